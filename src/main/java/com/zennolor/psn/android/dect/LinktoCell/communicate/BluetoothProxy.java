package com.zennolor.psn.android.dect.LinktoCell.communicate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.zennolor.psn.android.dect.LinktoCell.Log;
import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Class that works as a Bluetooth proxy.
 */
public class BluetoothProxy {
    // uniq id is set.
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // single Bluetooth Adapter is set.
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    // current connected target device is set.
    private RunningConnection mRunningConnection;
    private ConnectionListener mConnectionListener;

    /**
     * A bonded device counts as a target only when its name equals this exactly. A device with a
     * null name never matches.
     */
    public static final String TARGET_DEVICE_NAME = "Panasonic DECT";

    private static final String TAG = "BluetoothProxy";

    public static final int PAIRING_STATE_NO_TARGET = 0;
    public static final int PAIRING_STATE_SINGLE_TARGET = 1;
    public static final int PAIRING_STATE_MULTIPLE_TARGETS = 2;
    public static final int PAIRING_STATE_BLUETOOTH_DISABLED = -1;
    public static final int PAIRING_STATE_BLUETOOTH_NOT_AVAILABLE = -2;
    /**
     * Unlike the other failure states this value is positive, so callers cannot tell failures by
     * sign alone.
     */
    public static final int PAIRING_STATE_BLUETOOTH_PERMISSION_DENIED = 3;

    /**
     * Get pairing state.
     * 
     * @return Pairing state.
     */
    public static int getPairingState() {
        // Check order matters: no adapter, then the runtime permission on API 31 and later, then
        // enabled. On those levels isEnabled and getBondedDevices need the permission, so it is
        // checked before either call.
        int ret = PAIRING_STATE_NO_TARGET;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            ret = PAIRING_STATE_BLUETOOTH_NOT_AVAILABLE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !PermissionUtils.isBluetoothPermissionGranted()) {
            ret = PAIRING_STATE_BLUETOOTH_PERMISSION_DENIED;
        } else if (adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (TARGET_DEVICE_NAME.equals(device.getName())) {
                    // check original pairing.
                    switch (ret) {
                        case PAIRING_STATE_NO_TARGET:
                            ret = PAIRING_STATE_SINGLE_TARGET;
                            break;
                        default:
                            ret = PAIRING_STATE_MULTIPLE_TARGETS;
                    }
                }
            }
        } else {
            ret = PAIRING_STATE_BLUETOOTH_DISABLED;
        }
        return ret;
    }

    // device status is set.
    private int mState = STATE_NONE;

    // device status is defined.
    public static final int STATE_NONE = 0;       // we're doing nothing
    /**
     * Value 1 is unused; stateToString reports it as UNKNOWN.
     */
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    /**
     * Update the current connection state.
     * 
     * @param state Current connection state. Must be one of {@link #STATE_NONE},
     *            {@link #STATE_CONNECTING}, or {@link #STATE_CONNECTED}.
     */
    private synchronized void setState(int state) {
        // Written only under the proxy lock. No listener is told of the change.
        if (mState != state) {
            mState = state;
        }
    }

    /**
     * Return the current connection state.
     * 
     * @return current status.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Connect to device. If already connected, nothing is done. If a connection is made through
     * another socket, the existing connection is disconnected.
     * 
     * @param device Destination BT device.
     * @return {@code true} if and only if it is connected now, {@code false} otherwise.
     */
    private synchronized boolean connect(BluetoothDevice device) {
        // The whole method holds the proxy lock, including the blocking socket.connect(), so
        // write, close and getState wait until it returns.
        if (mState == STATE_CONNECTED) {
            return true;
        }
        // Create an RFCOMM socket to the device.
        BluetoothSocket socket = null;
        try {
            // A socket creation failure is treated the same as getting no socket.
            socket = device.createRfcommSocketToServiceRecord(
                    MY_UUID);
        } catch (IOException e) {
            // NOP.
        }
        if (socket == null) {
            // Tears down any previous running connection and resets to STATE_NONE.
            onDisconnected();
            return false;
        }
        // Cancel discovery because it will slow down the connection.
        mAdapter.cancelDiscovery();

        // Make a connection to the BluetoothSocket
        try {
            // Blocks until connected or failed.
            socket.connect();
        } catch (IOException e) {
            // Close the socket
            onDisconnected();
            try {
                socket.close();
            } catch (IOException e2) {
                // NOP.
            }
            return false;
        }
        // On success this sets STATE_CONNECTED. If the streams cannot be obtained, it closes and
        // leaves STATE_NONE.
        onConnected(socket);
        return (mState == STATE_CONNECTED);
    }

    interface ConnectionListener {
        /**
         * Callback function. Called when it becomes disconnected from device.
         */
        void onDisconnected();

        /**
         * Message receiving event processing.
         * 
         * @param buffer Contents of received message.
         * @return {@code true} if successfully parsed as a message, {@code false} otherwise.
         */
        boolean onInput(ByteArrayBuffer buffer);
    }

    /**
     * Listener setting.
     * 
     * @param listener Listener notified of disconnection and received input.
     */
    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * Set a lower layer thread function.
     * 
     * @param socket Communication socket with the device.
     * @return {@code true} if and only if it is connected now, {@code false} otherwise.
     */
    public synchronized boolean onConnected(BluetoothSocket socket) {
        // When existing running connection is eliminated.
        if (mRunningConnection != null && mRunningConnection.mSocket != socket) {
            mRunningConnection.cancel();
            mRunningConnection = null;
        }

        // forwards events to the registered listener.
        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public void onDisconnected() {
                // Runs on the reader thread. It closes the proxy first and then notifies the
                // registered listener, unless a newer connection has replaced this one.
                synchronized (BluetoothProxy.this) {
                    if (mRunningConnection != null && mRunningConnection.mSocket != socket) {
                        return;
                    }
                    BluetoothProxy.this.onDisconnected();
                }
                if (mConnectionListener != null) {
                    mConnectionListener.onDisconnected();
                }
            }

            // Push received message in up layer.
            @Override
            public boolean onInput(ByteArrayBuffer buffer) {
                if (mConnectionListener != null) {
                    return mConnectionListener.onInput(buffer);
                }
                return false;
            }
        };

        // a lower layer is initialized.
        try {
            // Fails only when the socket streams cannot be obtained. close() then tears down
            // whatever connection remains and sets STATE_NONE, and the socket is closed.
            mRunningConnection = new RunningConnection(socket, connectionListener);
        } catch (IOException e1) {
            // NOP.
            close();
            try {
                socket.close();
            } catch (IOException e2) {
                // NOP.
            }
            return false;
        }

        // Start the thread to manage the lower layer and perform transmission and reception
        mRunningConnection.start();

        // update actual connectivity status.
        setState(STATE_CONNECTED);
        // The thread starts while the lock is held. If it fails at once, its close() waits for
        // this method to return, so the final state is STATE_NONE rather than CONNECTED.
        return true;
    }

    /**
     * Cut off resources related to confirmed connections and threads.
     */
    public synchronized void close() {
        // Safe to call repeatedly. A second call only re-sets STATE_NONE.
        if (mRunningConnection != null) {
            mRunningConnection.cancel();
            mRunningConnection = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Reflects only whether a running connection exists, not mState.
     */
    public synchronized boolean isClosed() {
        return (mRunningConnection == null);
    }

    /**
     * Send instruction message.
     * 
     * @param device Instruction message destination device.
     * @param message CommandMessage to send
     * @return {@code true} if and only if the message is written, {@code false} otherwise.
     */
    public boolean sendMessage(BluetoothDevice device, CommandMessage message) {
        boolean success = true;
        // This state read is not under the lock. write() checks again under the lock, so a
        // connection lost in between gives false.
        if (mState != STATE_CONNECTED) {
            success = connect(device);
        }
        if (success) {
            success = write(message.getBytes());
        }
        return success;
    }

    /**
     * Request a write to the device in Message ( byte data ).
     * 
     * @param out Instruction message to send
     * @return {@code true} if and only if succeed to write, {@code false} otherwise.
     */
    public boolean write(byte[] out) {
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return false;
            }
            // On an IOException, RunningConnection.write reports the disconnection on this thread
            // and close() re-enters the lock already held. Java monitors are reentrant, so this
            // does not block.
            return mRunningConnection.write(out);
        }
    }

    /**
     * Called when the lower layer is disconnected.
     */
    private void onDisconnected() {
        close();
    }

    /**
     * Get a readable name of a connection state.
     *
     * @param state Connection state.
     * @return Name of the state.
     */
    public static String stateToString(int state) {
        switch (state) {
            case STATE_NONE:
                return "STATE_NONE";
            case STATE_CONNECTING:
                return "STATE_CONNECTING";
            case STATE_CONNECTED:
                return "STATE_CONNECTED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Bluetooth lower layer. Thread handling input and output over the SPP (Serial Port Profile)
     * socket.
     */
    private static class RunningConnection extends Thread {
        /**
         * Currently used communication socket.
         */
        private final BluetoothSocket mSocket;

        /**
         * I/O used currently.
         */
        private final InputStream mInputStream;
        private final OutputStream mOutputStream;
        private final ConnectionListener mConnectionListener;

        /**
         * Status whether this thread is canceled.
         */
        private boolean mIsCanceled;

        private static final String TAG = "RunningConnection";

        /**
         * Initialize the processing of the input and output streams of the SPP (serial port
         * profile) connection socket.
         */
        public RunningConnection(BluetoothSocket socket,
                ConnectionListener connectionListener) throws IOException {
            // The streams are obtained here, so a failure surfaces before the thread starts.
            mSocket = socket;
            mInputStream = socket.getInputStream();
            mOutputStream = socket.getOutputStream();
            mConnectionListener = connectionListener;

            mIsCanceled = false;
        }

        /**
         * Read input from the device until the stream ends or fails, then report the
         * disconnection.
         */
        @Override
        public void run() {
            /**
             * Receive the data.
             */
            ByteArrayBuffer buffer = new ByteArrayBuffer(256);
            // Reads one byte at a time into a buffer that grows as needed.
            int readByte;
            {
                try {
                    while ((readByte = mInputStream.read()) >= 0) {
                        buffer.append(readByte);
                        // With no listener every byte is discarded at once. A false return keeps
                        // the bytes so the next byte extends the same partial message.
                        boolean complete = (mConnectionListener == null || mConnectionListener
                                .onInput(buffer));
                        if (complete) {
                            buffer.clear();
                        }
                    }
                    // read() returns -1 only at the end of the stream.
                    Log.message(TAG, "run() input loop breaks. because the end of the stream has been reached");
                } catch (IOException e) {
                    // NOP.
                } finally {
                    // The disconnection is reported on end of stream, on a read error, and after
                    // cancel() closes the socket.
                    if (mConnectionListener != null) {
                        mConnectionListener.onDisconnected();
                    }
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer Data to write.
         * @return {@code true} if and only if succeed to write, {@code false} otherwise.
         */
        public boolean write(byte[] buffer) {
            try {
                // Runs on the caller's thread, not the reader thread.
                mOutputStream.write(buffer);
                return true;
            } catch (IOException e) {
                // NOP.
                if (mConnectionListener != null) {
                    mConnectionListener.onDisconnected();
                }
                return false;
            }
        }

        /**
         * Close the communication thread.
         */
        public void cancel() {
            // Closing the socket makes a blocked read or write on another thread fail with an
            // IOException.
            try {
                mIsCanceled = true;
                // -> IOException is raised in write/read.
                mSocket.close();
            } catch (IOException e) {
                // NOP.
            }
        }
    }

} // end class BluetoothProxy
