/*
 * Tracks whether the target device is connected or disconnected, or whether Bluetooth is off, and
 * tells listeners when that changes. register seeds the state from the pairing check without
 * notifying anyone, then listens for ACL connect and disconnect broadcasts and for adapter state
 * changes. onReceive derives a new state, stores it, stamps the time on entering the connected
 * state and calls each listener with the new value. getConnectedTime hands out a copy of that
 * stamp.
 */
package com.zennolor.psn.android.dect.LinktoCell.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;
import com.zennolor.psn.android.dect.LinktoCell.communicate.BluetoothProxy;

import java.util.ArrayList;
import java.util.Calendar;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothConnectionReceiver";

    public static final int DEVICE_STATE_BLUETOOTH_OFF = 0;
    public static final int DEVICE_STATE_DISCONNECTED = 1;
    public static final int DEVICE_STATE_CONNECTED    = 2;

    /**
     * Holds one of the three DEVICE_STATE values; it starts at DEVICE_STATE_BLUETOOTH_OFF until
     * register seeds it.
     */
    int mConnectionState;
    /**
     * Null until the first move into the connected state; a disconnect does not clear it.
     */
    private Calendar mConnectedTime;

    // 接続状態リスナ
    private final ArrayList<OnConnectionStateChangedListener> mListeners;

    public interface OnConnectionStateChangedListener {
        public void onConnectionStateChanged(int state);
    }

    public BluetoothConnectionReceiver() {
        mConnectionState = DEVICE_STATE_BLUETOOTH_OFF;
        mListeners = new ArrayList<OnConnectionStateChangedListener>();
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        final BluetoothDevice device = intent == null ? null : (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        final String deviceName = device == null ? "" : device.getName();

        int state;

        // Starting from the stored state means an unrelated broadcast computes the same value and
        // triggers no notification; ACL events for other devices or with no device extra change
        // nothing.
        state = mConnectionState;

        if (BluetoothProxy.TARGET_DEVICE_NAME.equals(deviceName)) {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // DECTが接続済みの場合
                state = DEVICE_STATE_CONNECTED;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // DECTが未接続の場合
                state = DEVICE_STATE_DISCONNECTED;
            }
        }

        // BLUETOOTHの状態が変化した場合
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // This check runs after the device check and overrides it. Only STATE_ON counts as
            // enabled, and the TURNING_ON, TURNING_OFF and OFF states all map to Bluetooth off.
            // After switching on, the state is disconnected until an ACL connect arrives. intent
            // cannot be null here because the action matched.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
                // BLUETOOTHが有効の場合
                state = DEVICE_STATE_DISCONNECTED;
            } else {
                // BLUETOOTHが無効の場合
                state = DEVICE_STATE_BLUETOOTH_OFF;
            }
        }

        // Example: two ACL connects in a row notify once, because the second one computes
        // CONNECTED again and equals the stored state.
        if (mConnectionState != state) {
            mConnectionState = state;

            if (mConnectionState == DEVICE_STATE_CONNECTED) {
                // A new stamp is taken on each entry into the connected state, so a reconnect
                // replaces the earlier time.
                mConnectedTime = Calendar.getInstance();
            }

            // notify events to listeners
            synchronized (mListeners) {
                final int N = mListeners.size();

                if (N != 0) {
                    for (int i = 0; i < N; i++) {
                        mListeners.get(i).onConnectionStateChanged(state);
                    }
                }
            }
        }
    }

    /**
     * Returns connection state.
     * @return BLUETOOTH off: DEVICE_STATE_BLUETOOTH_OFF
     *         disconnected: DEVICE_STATE_DISCONNECTED
     *         connected: DEVICE_STATE_CONNECTED
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    public static BluetoothConnectionReceiver register(OnConnectionStateChangedListener listener) {
        final BluetoothConnectionReceiver receiver = new BluetoothConnectionReceiver();
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The listener is added before the initial state is read. That read sets the field
        // directly and does not notify, so the listener learns the starting value only by calling
        // getConnectionState.
        synchronized (receiver.mListeners) {
            receiver.mListeners.add(listener);
        }

        // 現在の接続状態を取得する
        receiver.getActualConnectionState();

        // Registration comes last, so broadcasts received afterwards start from the seeded state.
        Link2CellApp.getInstance().registerReceiver(receiver, intentFilter);

        return receiver;
    }

    /**
     * 現在の接続状態を取得する
     * @return
     *      BLUETOOTH無効 : DEVICE_STATE_BLUETOOTH_OFF
     *      切断中 : DEVICE_STATE_DISCONNECTED
     *      接続済み : DEVICE_STATE_CONNECTED
     */
    private int getActualConnectionState() {
        // No adapter and a disabled adapter count as Bluetooth off, and no target or a missing
        // permission as disconnected. One or more bonded targets count as connected.
        int state = BluetoothProxy.getPairingState();

        switch(state) {
            case BluetoothProxy.PAIRING_STATE_BLUETOOTH_NOT_AVAILABLE:
            case BluetoothProxy.PAIRING_STATE_BLUETOOTH_DISABLED:
                // BLUETOOTHが無効の場合
                mConnectionState = DEVICE_STATE_BLUETOOTH_OFF;
                break;

            case BluetoothProxy.PAIRING_STATE_NO_TARGET:
                // DECTが未接続の場合
                mConnectionState = DEVICE_STATE_DISCONNECTED;
                break;

            case BluetoothProxy.PAIRING_STATE_BLUETOOTH_PERMISSION_DENIED:
                // Bluetooth権限がない場合
                mConnectionState = DEVICE_STATE_DISCONNECTED;
                break;

            default:
                // Only a change into the connected state stamps the time, so a call made while
                // already connected keeps the earlier stamp.
                if (mConnectionState != DEVICE_STATE_CONNECTED) {
                    mConnectedTime = Calendar.getInstance();
                }

                // DECTが接続済みの場合
                mConnectionState = DEVICE_STATE_CONNECTED;
                break;
        }

        return mConnectionState;
    }

    public Calendar getConnectedTime() {
        if (mConnectedTime == null) {
            return null;
        }

        // A new Calendar holding the same instant is returned, so callers can shift it, for
        // example by adding seconds, without moving the stored stamp.
        final Calendar connectedTime = Calendar.getInstance();

        connectedTime.setTimeInMillis(mConnectedTime.getTimeInMillis());

        return connectedTime;
    }
}
