/*
 * Queues outgoing events to a paired DECT Bluetooth device and fetches and parses an inbox Atom
 * feed over HTTPS. A call to sendEvent is handed to a dedicated sender thread, which may first ask
 * the main thread to show a confirmation dialog, and then builds a CommandMessage and pushes it
 * through a shared BluetoothProxy. Results and disconnections come back to the caller's
 * RequestCallback on the main looper. The sender thread blocks after each send until the Bluetooth
 * link reports disconnection, so queued events go out one connection at a time. XmlTag holds the
 * parsed feed as a tree with path lookup and printing helpers.
 */
package com.zennolor.psn.android.dect.LinktoCell.communicate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;
import android.view.WindowManager;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;
import com.zennolor.psn.android.dect.LinktoCell.R;
import com.zennolor.psn.android.dect.LinktoCell.app.StyledAlertDialog;
import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reached through getInstance; the three handlers are created lazily on the first sendEvent, so
 * sendEvent must run before any handler or Bluetooth state is used.
 */
public class CommunicationManager {
    private static final String TAG = CommunicationManager.class.getSimpleName();

    /**
     * Both methods are delivered through MainThreadHandler, so they run on the main looper
     * whatever thread called sendEvent.
     */
    public interface RequestCallback {
        /* 要求処理結果(送信の成否)を通知 */
        public void onRequestCompleted(EventType requestedEventType, boolean isSucceeded);
        /* Bluetooth切断時に通知 */
        public void onFinished(EventType requestedEventType, CommandMessage command);
    }

    /**
     * Runs on its own HandlerThread, so confirmation, message building and the blocking wait in
     * sendEventInner never block the caller or the main thread.
     */
    private static class MessageSenderHandler extends Handler {
        private static final String TAG = MessageSenderHandler.class.getSimpleName();
        private static final String THREAD_NAME = TAG;
        private static final int WHAT_SEND_EVENT = 100;
        private static final int WHAT_SEND_EVENT_WITH_DIALOG_LISTENER = 101;
        /**
         * A single listener is reused for every confirmation, so it holds at most one pending
         * event at a time.
         */
        private ConfirmDialogListener mConfirmDialogListener;
        private MainThreadHandler mMainThreadHandler;

        /**
         * The confirm listener needs this handler to post the confirmed send back onto the sender
         * thread.
         */
        MessageSenderHandler(MainThreadHandler mainThreadHandler) {
            super(createLooper());
            mMainThreadHandler = mainThreadHandler;
            mConfirmDialogListener = new ConfirmDialogListener(this, mMainThreadHandler);
        }

        private static Looper createLooper() {
            HandlerThread thread = new HandlerThread(THREAD_NAME);
            thread.start();
            return thread.getLooper();
        }

        /**
         * Two message kinds arrive here: a fresh event carrying a RequestInfo, and an empty
         * confirmation message whose event data is read from the dialog listener instead.
         */
        @Override
        public void handleMessage(Message msg) {
            // 2.メッセージの解析...本スレッドでの受信処理

            RequestInfo info = (RequestInfo) msg.obj;
            // For the confirmation message arg1 is 0 and obj is null; the values decoded here are
            // replaced further down.
            EventType eventType = EventType.getByOrdinal(msg.arg1);
            Object param = null;
            RequestCallback listener = null;
            if (info != null) {
                listener = info.listener;
                param = info.param;
            }
            switch (msg.what) {
            case WHAT_SEND_EVENT:
                //確認ダイアログの要否判定をして処理を行う
                if (shouldConfirm(eventType)) {
                    //パラメータ等を保持しておく
                    mConfirmDialogListener.setSendingEvent(eventType, param, listener);
                    // If a dialog is already up, only the held event is overwritten and no second
                    // dialog opens. For example, two SMS events queued while one dialog shows lead
                    // to a single send of the second SMS when it is confirmed.
                    if (!mConfirmDialogListener.isShowing()) {
                        // ダイアログを表示したことを通知しておく
                        mConfirmDialogListener.onShow();
                        // メインスレッドへダイアログの表示を依頼する
                        mMainThreadHandler.showConfirmDialog(mConfirmDialogListener);
                    }
                } else {
                    // Runs synchronously on this thread and returns only after the Bluetooth link
                    // has closed, so later queued messages wait.
                    getInstance().sendEventInner(eventType, param, listener);
                }
                break;
            case WHAT_SEND_EVENT_WITH_DIALOG_LISTENER:
                //ダイアログ表示中の状態を解除する
                mConfirmDialogListener.onDismiss();
                // The event, parameter and callback held by setSendingEvent are used, not the
                // message fields.
                eventType = mConfirmDialogListener.mSendingEventType;
                param = mConfirmDialogListener.mSendingEventParam;
                listener = mConfirmDialogListener.mRequestCallback;
                //送信処理
                getInstance().sendEventInner(eventType, param, listener);
                break;
            }
        }

        private boolean shouldConfirm(EventType eventType) {
            //ユーザ設定で確認ダイアログを表示させるかどうかの判定
            return eventType.shouldConfirm() && PreferenceUtils.shouldConfirm();
        }

        /**
         * Called on the caller's thread; the event type travels as its ordinal in arg1 and the
         * parameter and callback in obj.
         */
        public void sendEventMessage(EventType eventType, Object param, RequestCallback listener) {

            // 1.メッセージの生成...呼び出し元スレッドでの送信処理
            RequestInfo info = new RequestInfo();
            info.param = param;
            info.listener = listener;
            Message message = Message.obtain(this, WHAT_SEND_EVENT, eventType.ordinal(), 0, info);
            // 3.メッセージの送信
            sendMessage(message);
        }

        /**
         * Posts an empty message, so it relies on setSendingEvent having been called beforehand.
         */
        public void sendForceToDectMessageWithDialogListener() {
            sendEmptyMessage(WHAT_SEND_EVENT_WITH_DIALOG_LISTENER);
        }

        private static class RequestInfo {
            public Object param;
            public RequestCallback listener;
        }

        /**
         * Connects dialog outcomes to the sender thread: confirming or timing out re-posts the
         * held event, cancelling drops it, and dismissing clears the showing flag.
         */
        private static class ConfirmDialogListener extends MainThreadHandler.ConfirmDialogListener {

            private boolean mIsShowing = false;
            private MessageSenderHandler mOwnerHandler;
            private EventType mSendingEventType = null;
            private Object mSendingEventParam = null;
            private RequestCallback mRequestCallback;

            public ConfirmDialogListener(MessageSenderHandler ownerHandler,
                    MainThreadHandler mainThreadHandler) {
                super(mainThreadHandler);
                mOwnerHandler = ownerHandler;
            }

            @Override
            void onPositive() {
                //確認ダイアログのポジティブボタンが押下されたとき
                //保持しているパラメータを利用して送信を行う
                mOwnerHandler.sendForceToDectMessageWithDialogListener();
            }

            @Override
            void onNegative() {
                //送信は行わない
            }

            /**
             * A dialog left unanswered for MainThreadHandler.TIMEOUT ms still sends the event.
             */
            @Override
            void onTimeout() {
                //タイムアウトが発生した場合、ポジティブボタンと同等の動作を行う
                onPositive();
            }

            public void onShow() {
                mIsShowing = true;
            }

            @Override
            public void onDismiss() {
                mIsShowing = false;
            }

            public boolean isShowing() {
                return mIsShowing;
            }

            /**
             * Called on every confirmable event, even while a dialog is open, so the latest event
             * replaces any earlier one that was not yet confirmed.
             */
            public void setSendingEvent(EventType type, Object param, RequestCallback cb) {
                mSendingEventType = type;
                mSendingEventParam = param;
                mRequestCallback = cb;
            }
        }
    }

    /**
     * Bound to the main looper, so dialog creation and all RequestCallback calls happen on the UI
     * thread.
     */
    private static class MainThreadHandler extends Handler {
        private static final String TAG = "MainThreadHandler";
        /**
         * In milliseconds; an unanswered confirmation dialog is auto-confirmed after 10 seconds.
         */
        private static final int TIMEOUT = 10000;
        private static final int WHAT_SHOW_CONFIRM_DIALOG = 200;
        private static final int WHAT_TIMEOUT_CONFIRM_DIALOG = 201;
        private static final int WHAT_SEND_REQUEST_COMPLETED = 202;
        private static final int WHAT_SEND_ON_FINISHED = 203;

        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The dialog is built on the application context, so it needs a system overlay window
            // type rather than an activity window.
            case WHAT_SHOW_CONFIRM_DIALOG:
                //アプリ利用者に確認ダイアログの表示を行う
                StyledAlertDialog dialog =
                        new StyledAlertDialog(Link2CellApp.getInstance(), StyledAlertDialog.Style.FULL_SET);
                boolean shouldShowDialog = true;
                //Android 6以上の場合、権限取得済みかのチェックを行う
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(Link2CellApp.getInstance())) {
                    shouldShowDialog = false;
                    // 権限がない場合は確認せずに送信を実行する
                    getInstance().mHandler.sendForceToDectMessageWithDialogListener();
                }
                //権限取得済みの場合、ダイアログの表示を行う
                if (shouldShowDialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    dialog.setTitle(R.string.dialog_confirm_title);
                    dialog.setMessage(R.string.dialog_confirm_message);
                    ConfirmDialogListener listener = (ConfirmDialogListener) msg.obj;
                    dialog.setNegativeButton(R.string.dialog_confirm_ok, listener);
                    dialog.setPositiveButton(R.string.dialog_confirm_cancel, listener);
                    dialog.setOnCancelListener(listener);
                    dialog.setOnDismissListener(listener);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // Keeps the dialog so the timeout path can dismiss it; the delayed timeout
                    // message carries this listener as its obj so it can be removed per listener.
                    listener.mDialog = dialog;

                    //タイムアウトを設定
                    sendMessageDelayed(Message.obtain(this, WHAT_TIMEOUT_CONFIRM_DIALOG, listener),
                            TIMEOUT);
                }
                break;

            // onTimeout posts the send first; the dismiss that follows triggers onDismiss, which
            // clears the showing flag and removes any leftover timeout.
            case WHAT_TIMEOUT_CONFIRM_DIALOG:
                ConfirmDialogListener listener = (ConfirmDialogListener) msg.obj;
                listener.onTimeout();
                listener.mDialog.dismiss();

                break;
            // Both callback cases unpack a CallbackInfo built by sendRequestCompleted or
            // sendFinished and call the listener on the main thread.
            case WHAT_SEND_REQUEST_COMPLETED:
                CallbackInfo info = (CallbackInfo) msg.obj;
                info.listener.onRequestCompleted(info.requestedEventType, info.isSucceeded);
                break;
            case WHAT_SEND_ON_FINISHED:
                info = (CallbackInfo) msg.obj;
                info.listener.onFinished(info.requestedEventType, info.command);
                break;
            }
        }

        /**
         * Posts instead of showing directly, because the caller is the sender thread and dialogs
         * must be created on the main looper.
         */
        public void showConfirmDialog(ConfirmDialogListener listener) {
            //非同期でダイアログ表示を依頼
            sendMessage(obtainMessage(WHAT_SHOW_CONFIRM_DIALOG, listener));
        }

        /**
         * The listener must be non-null; callers in this class check that before calling.
         */
        public void sendRequestCompleted(EventType requestedEventType, RequestCallback listener, boolean isSucceeded) {
            CallbackInfo info = new CallbackInfo();
            info.requestedEventType = requestedEventType;
            info.listener = listener;
            info.isSucceeded = isSucceeded;
            sendMessage(obtainMessage(WHAT_SEND_REQUEST_COMPLETED, info));
        }

        /**
         * The command is whatever reply the connection decoded last and can be null if nothing
         * valid arrived.
         */
        public void sendFinished(EventType requestedEventType, RequestCallback listener, CommandMessage command) {
            CallbackInfo info = new CallbackInfo();
            info.requestedEventType = requestedEventType;
            info.listener = listener;
            info.command = command;
            sendMessage(obtainMessage(WHAT_SEND_ON_FINISHED, info));
        }

        private static class CallbackInfo {
            public EventType requestedEventType;
            public RequestCallback listener;
            public CommandMessage command;
            public boolean isSucceeded;
        }

        /**
         * Maps dialog callbacks onto four abstract hooks and removes the pending timeout once the
         * user acts or the dialog closes.
         */
        public abstract static class ConfirmDialogListener
                implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
                DialogInterface.OnDismissListener {
            private MainThreadHandler mHandler;
            StyledAlertDialog mDialog;

            public ConfirmDialogListener(MainThreadHandler handler) {
                mHandler = handler;
            }

            /**
             * Any button click removes the timeout, so a user choice is never followed by a
             * timeout-driven send.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    onPositive();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    onNegative();
                    break;
                }
                releaseTimeoutCallBack();
            }

            /**
             * The dialog is set non-cancelable, so this path only runs if a cancel is triggered
             * some other way.
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                onNegative();
            }

            /**
             * Reached on both user and timeout dismissal; clearing the showing flag lets the next
             * confirmable event open a new dialog.
             */
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismiss();
                releaseTimeoutCallBack();
            }

            abstract void onNegative();

            abstract void onPositive();

            abstract void onTimeout();

            abstract void onDismiss();

            /**
             * Removes only timeout messages whose obj is this listener.
             */
            private void releaseTimeoutCallBack() {
                mHandler.removeMessages(WHAT_TIMEOUT_CONFIRM_DIALOG, this);
            }
        }
    }

    /**
     * Closes the shared Bluetooth connection a fixed delay after each send, which in turn ends the
     * sender thread's wait in sendEventInner.
     */
    private static class BluetoothTimeoutHandler extends Handler {
        private static final String TAG = "BluetoothTimeoutHandler";
        /**
         * In milliseconds; every send schedules a close 5 seconds later unless the link
         * disconnects first.
         */
        private static final long BLUETOOTH_TIMEOUT = 5000;
        private static final int WHAT_CLOSE_BT_CONNECTION = 300;
        private static final String THREAD_NAME = TAG;

        public BluetoothTimeoutHandler() {
            super(createLooper());
        }

        private static Looper createLooper() {
            HandlerThread thread = new HandlerThread(THREAD_NAME);
            thread.start();
            return thread.getLooper();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_CLOSE_BT_CONNECTION:
                //コネクションを切断する
                BluetoothProxy instance = getInstance().mBluetoothProxy;
                if (instance != null) {
                    instance.close();
                }
                break;
            }
        }

        /**
         * Each call adds another delayed message rather than replacing one;
         * sendCancelCloseConnection removes all of them together.
         */
        public void sendCloseConnection() {
            sendEmptyMessageDelayed(WHAT_CLOSE_BT_CONNECTION, BLUETOOTH_TIMEOUT);
        }

        /**
         * Called from onDisconnected so a stale close does not hit a later connection.
         */
        public void sendCancelCloseConnection() {
            removeMessages(WHAT_CLOSE_BT_CONNECTION);
        }
    }

    private static final String AUTH_HOST = "mail.google.com";
    private static final String XML_ENCODING = "UTF-8";
    /**
     * A port of -1 makes the AuthScope match any port on the host.
     */
    private static final int AUTH_PORT = -1;
    private static final URI URI_FEED_INBOX;
    static {
        URI uri = null;
        try {
            uri = new URI("https://"+AUTH_HOST+"/mail/feed/atom/inbox");
        } catch (URISyntaxException e) {
        }
        URI_FEED_INBOX = uri;
    }

    /**
     * In milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    public static volatile CommunicationManager sInstance;

    private MainThreadHandler mMainThreadHandler;
    private MessageSenderHandler mHandler;
    private BluetoothTimeoutHandler mBluetoothTimeoutHandler;
    private BluetoothProxy mBluetoothProxy;

    private CommunicationManager() {

    }

    /**
     * Creates the instance on first use; the constructor does nothing, so handler setup happens
     * later in initialize.
     */
    public static CommunicationManager getInstance() {
        if (sInstance == null) {
           sInstance = new CommunicationManager();
        }
        return sInstance;
    }

    /**
     * The sender handler must be created after the main handler, which it keeps a reference to;
     * each HandlerThread started here is never quit.
     */
    private void initialize() {
        mMainThreadHandler = new MainThreadHandler();
        mHandler = new MessageSenderHandler(mMainThreadHandler);
        mBluetoothTimeoutHandler = new BluetoothTimeoutHandler();
    }

    /**
     * The sender handler is the last one assigned in initialize, so a non-null value marks a
     * completed setup.
     */
    private boolean isInitialized() {
        return mHandler != null;
    }

    public void sendEvent(EventType eventType) {
        sendEvent(eventType, null, null);
    }

    public void sendEvent(EventType eventType, Object param) {
        sendEvent(eventType, param, null);
    }

    public void sendEvent(EventType eventType, RequestCallback listener) {
        sendEvent(eventType, null, listener);
    }

    /**
     * Returns at once; the event is sent later on the sender thread, and the outcome arrives only
     * through the listener if one is given.
     */
    public void sendEvent(EventType eventType, Object param, RequestCallback listener) {
        //初期化されていなければ初期化する(初めての呼び出しは必ずこう)
        if (!isInitialized()) {
            initialize();
        }
        //メッセージを生成して、メッセージを送信する
        mHandler.sendEventMessage(eventType, param, listener);
    }

    /**
     * A null event type is dropped without any callback.
     */
    private void sendEventInner(EventType eventType, Object param, RequestCallback listener) {
        //生成するCommandMessageとパラメタのセットを行う
        if (eventType == null) {
            return;
        }
        Object value = null;
        // Only the listed types carry a value: a time adjust carries the current epoch
        // milliseconds, three types pass the caller's param, and every other type sends null and
        // ignores param.
        switch (eventType) {
        case EVENT_TYPE_TIME_ADJUST:
            value = System.currentTimeMillis();
            break;
        case EVENT_TYPE_SMS:
        case EVENT_TYPE_CALENDAR:
        case EVENT_TYPE_SET_SETTINGS_REQUEST:
            value = param;
            break;
        default:
            break;
        }
        CommandMessage commandMessage = CommandMessage.getInstance(eventType, value);

        //コマンドメッセージの送信を行う
        sendMessage(commandMessage, listener);

        //BT処理完了まで待つため、notifyを検知するまで待機する
        synchronized (mHandler) {
            // Blocks the sender thread until onDisconnected clears the proxy and calls notifyAll;
            // if the send failed or found no device the proxy is already null and the loop ends at
            // once.
            try {
                while (mBluetoothProxy != null) {
                    mHandler.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the manager, so two sends cannot set up or replace the shared proxy at the
     * same time.
     */
    public synchronized void sendMessage(CommandMessage eventMessage, RequestCallback listener) {
        //Bluetooth関連の最新の情報の取得を行う
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> foundDevices = new HashSet<BluetoothDevice>();
        // On API 31 and later, bonded devices are read only with the Bluetooth permission; without
        // it the set stays empty, nothing is sent and isSucceeded stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionUtils.isBluetoothPermissionGranted()) {
                foundDevices = bta.getBondedDevices();
            }
        } else {
            foundDevices = bta.getBondedDevices();
        }
        boolean isSucceeded = false;
        EventType eventType = eventMessage.getEventType();

        //Find device instance
        BluetoothProxy proxy = null;

        // Only bonded devices are searched; the proxy == null check makes the first device with
        // the target name the only one used.
        for (Iterator<BluetoothDevice> iter = foundDevices.iterator(); iter.hasNext();) {
            BluetoothDevice device = iter.next();
            //DECTの名称の決まりを利用して詮索する
            if (BluetoothProxy.TARGET_DEVICE_NAME.equals(device.getName()) && proxy == null) {
                //インスタンスがあれば利用しまわす
                if (mBluetoothProxy != null) {
                    proxy = mBluetoothProxy;
                } else {
                    //ない場合は新しく作る
                    proxy = new BluetoothProxy();
                    mBluetoothProxy = proxy;
                }
                // The listener closes over this call's event type and callback, so disconnection
                // reports go to the request that set it. After setting it, a delayed close is
                // scheduled before the send so an idle link is always shut after
                // BLUETOOTH_TIMEOUT.
                proxy.setConnectionListener(new BluetoothProxy.ConnectionListener() {
                    CommandMessage mRepliedCommand = null;

                    @Override
                    public void onDisconnected() {
                        //通信が切れたときの対応
                        mBluetoothTimeoutHandler.sendCancelCloseConnection();
                        mBluetoothProxy = null;
                        if (listener != null) {
                            mMainThreadHandler.sendFinished(eventType, listener, mRepliedCommand);
                        }
                        synchronized (mHandler) {
                            mHandler.notifyAll();
                        }
                    }

                    @Override
                    public boolean onInput(ByteArrayBuffer bytes) {
                        //通信を受信したときの対応

                        //CommandMessageのデコードに成功しているかを調べ、確認する
                        mRepliedCommand = CommandMessage.getInstance(bytes);
                        // Each input replaces the stored reply; the return value reports whether
                        // the bytes decoded into a CommandMessage.
                        return mRepliedCommand != null;
                    }
                });
                //一定時間後にコネクションを切断するタイムアウトを設定する
                mBluetoothTimeoutHandler.sendCloseConnection();
                //メッセージを送信して、送信されたかを受け取る
                isSucceeded = proxy.sendMessage(device, eventMessage);
            }
        }

        // The completion callback is posted before any failure cleanup; when the send succeeds,
        // onFinished follows later once the link disconnects.
        if (listener != null) {
            //送信要求完了(送信の成否情報)を通知する
            mMainThreadHandler.sendRequestCompleted(eventType, listener, isSucceeded);
        }
        // Clearing the proxy after a failure is what lets the wait loop in sendEventInner exit
        // instead of blocking for good.
        if (!isSucceeded && mBluetoothProxy != null) {
            mBluetoothProxy.close();
            mBluetoothProxy = null;
        }
    }

    /**
     * Gmailの受信箱フィードを取得し、解析したXMLを返す<br>
     * このメソッドはサブスレッドで呼び出す必要がある
     * @return 解析したフィードのタグ
     */
    public XmlTag getLatestRawMessageFromGmail(String userName, String password) {
        // Returns null when the request or parsing throws an IOException or
        // XmlPullParserException; those errors are printed and swallowed.
        XmlTag result = null;

        // HTTPクライアントオブジェクトを作成
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpParams params = httpclient.getParams();

        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);

        // 認証情報を設定
        Credentials credentials = new UsernamePasswordCredentials(userName, password);
        // The credentials are offered only to the feed host, for whichever authentication
        // challenge the server sends.
        AuthScope scope = new AuthScope(AUTH_HOST, AUTH_PORT);
        httpclient.getCredentialsProvider().setCredentials(scope, credentials);

        // HTTPリクエストを作成して実行
        HttpGet httpget = new HttpGet();
        InputStream inputStream = null;
        try {
            httpget.setURI(URI_FEED_INBOX);
            // The response status is not checked; whatever body comes back is fed to the XML
            // parser.
            HttpResponse response = httpclient.execute(httpget);

            // レスポンスのXMLを解析
            inputStream = response.getEntity().getContent();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, XML_ENCODING);
            // The parser reads straight from the stream, so the stream has to stay open until
            // decoding ends; it is closed only in the finally block.
            result = XmlTag.decompileXml(parser);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Shutting down the connection manager releases the client's connections on every
            // path, since a new client is made per call.
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * A mutable element tree: each node keeps its attributes, concatenated text, ordered children
     * and a link to its parent.
     */
    static class XmlTag {

        String name;
        HashMap<String, String> attrs;
        String text;
        ArrayList<XmlTag> children;
        XmlTag parent;

        /**
         * Returns the index-th child (zero-based) whose name matches key. For example, with
         * children entry, title, entry, getChild("entry", 1) skips the first entry and returns the
         * third child; null if there are too few matches or no children.
         */
        XmlTag getChild(String key, int index) {
            if (children != null) {
                int len = children.size();
                for (int i = 0; i < len; ++i) {
                    XmlTag tag = children.get(i);
                    if (TextUtils.equals(key, tag.name)) {
                        if (index == 0) {
                            return tag;
                        } else {
                            --index;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Walks a slash-separated path from this node, where each segment may end in ":n" to pick
         * the n-th match. For example, "entry:1/title" returns the title of the second entry
         * child.
         */
        XmlTag getChildAt(String route) {
            if (route == null) {
                return null;
            }
            String[] keys = route.split("/");
            int len = keys.length;
            XmlTag child = this;
            for (int i = 0; i < len; ++i) {
                String key = keys[i];
                int index = 0;
                // A non-numeric index after the colon is ignored and stays 0, so "entry:x" picks
                // the first entry.
                int start = key.indexOf(':');
                if (start >= 0) {
                    try {
                        index = Integer.valueOf(key.substring(start + 1));
                    } catch (NumberFormatException e) {
                    }
                    key = key.substring(0, start);
                }
                // Stops at the first missing segment, so any unmatched step makes the whole lookup
                // return null.
                child = child.getChild(key, index);
                if (child == null) {
                    break;
                }
            }
            return child;
        }
        //<pre>
        //<entry>
        //  <title>Sometimes an email has a really long subject.</title>
        //  <summary>Texting body</summary>
        //</entry>
        //</pre>
        static XmlTag decompileXml(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            // Tracks the current open element; a start tag descends into a new child and an end
            // tag climbs back up, stopping at the root so the root is what is returned.
            XmlTag tag = null;
            try {
                // Starts from the parser's current event, so the parser should be positioned at
                // the document start; a document with no elements returns null.
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    switch (type) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The first start tag becomes the root; each later one is added to the
                        // current element's children.
                        if (tag == null) {
                            tag = new XmlTag();
                        } else {
                            if (tag.children == null) {
                                tag.children = new ArrayList<XmlTag>();
                            }
                            XmlTag t = new XmlTag();
                            t.parent = tag;
                            tag.children.add(t);
                            tag = t;
                        }
                        tag.name = parser.getName();
                        int count = parser.getAttributeCount();
                        if (count > 0) {
                            HashMap<String, String> attrs = new HashMap<String, String>();
                            tag.attrs = attrs;
                            for (int i = 0; i < count; ++i) {
                                attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text events are appended, so an element's text also gathers the
                        // whitespace between its child elements.
                        tag.text =
                                tag.text == null ? parser.getText() : tag.text + parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // The root has no parent, so after its end tag the tree's root stays
                        // current and is returned.
                        if (tag.parent != null) {
                            tag = tag.parent;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            // Errors are printed and rethrown, so callers still see the original exception.
            return tag;
        }

        @Override
        public String toString() {
            return toString(0);
        }

        /**
         * Indents by tab spaces and each nested level by 4 more. For example, a childless "a" with
         * text "x" prints as "<a>x</a>" and a line break, while an element with neither text nor
         * children prints as "<a />".
         */
        private String toString(int tab) {
            StringBuilder sb = new StringBuilder();
            // 階層のタブを挿入
            char[] tcs = new char[tab];
            Arrays.fill(tcs, ' ');
            sb.append(tcs);
            // <タグ名 属性
            sb.append('<');
            sb.append(name);
            // Continuation lines for the second and later attributes, and for text before
            // children, are indented 4 spaces deeper than the tag.
            char[] tcs2 = new char[tab + 4];
            // タグの開始括弧の後ろの最初の改行のタブを挿入
            Arrays.fill(tcs2, ' ');
            // 属性の項目数
            boolean hasAttr = attrs != null && attrs.size() != 0;
            // 子タグやテキストがあるか？
            boolean hasChild = children != null && children.size() > 0;
            boolean hasText = text != null && text.length() > 0;

            if (hasAttr) {
                sb.append(' ');
                Set<Map.Entry<String, String>> entrySet = attrs.entrySet();
                @SuppressWarnings("unchecked")
                Map.Entry<String, String>[] entries = new Map.Entry[entrySet.size()];
                entries = entrySet.toArray(entries);
                int size = entries.length;
                // hasAttr guarantees at least one entry, so the loop body can read entries[0]
                // before checking the bound.
                for (int i = 0;;) {
                    Map.Entry<String, String> entry = entries[i];
                    sb.append(entry.getKey());
                    sb.append("=\"");
                    sb.append(entry.getValue());
                    sb.append('"');
                    ++i;
                    if (i < size) {
                        sb.append('\n');
                        sb.append(tcs2);
                    } else {
                        break;
                    }
                }
            }
            // Text counts even if it is only whitespace, so an element whose text came from
            // indentation is never written as self-closing.
            if (!hasChild && !hasText) {
                sb.append(" />\n");
            } else {
                if (hasAttr) {
                    sb.append(" >");
                } else {
                    sb.append('>');
                }
                if (hasText) {
                    if (hasChild) {
                        sb.append('\n');
                        sb.append(tcs2);
                    }
                    sb.append(text);
                    if (hasChild) {
                        sb.append('\n');
                    }
                } else {
                    sb.append('\n');
                }
                if (hasChild) {
                    for (XmlTag tag : children) {
                        sb.append(tag.toString(tab + 4));
                    }
                }
                // The closing tag gets indentation only when children were printed on their own
                // lines and no text came before them.
                if (!hasText && hasChild) {
                    sb.append(tcs);
                }
                sb.append("</");
                sb.append(name);
                sb.append('>');
                sb.append('\n');
            }
            return sb.toString();
        }

        /**
         * Prints only the element's own tag and attributes on one line, always closing with "/>"
         * and adding "..." when children exist. For example, an entry with two children gives
         * "<entry/>...".
         */
        public String toSimpleString() {
            StringBuilder sb = new StringBuilder();
            sb.append('<');
            sb.append(name);
            boolean hasAttr = attrs != null && attrs.size() != 0;
            if (hasAttr) {
                sb.append(' ');
                Set<Map.Entry<String, String>> entrySet = attrs.entrySet();
                @SuppressWarnings("unchecked")
                Map.Entry<String, String>[] entries = new Map.Entry[entrySet.size()];
                entries = entrySet.toArray(entries);
                int size = entries.length;
                // Attributes are separated by single spaces; their order follows the HashMap, not
                // the document.
                for (int i = 0;;) {
                    Map.Entry<String, String> entry = entries[i++];
                    sb.append(entry.getKey());
                    sb.append("=\"");
                    sb.append(entry.getValue());
                    sb.append('"');
                    if (i < size) {
                        sb.append(' ');
                    } else {
                        break;
                    }
                }
            }
            // Closes with "/>" even for elements that have text or children; text is never printed
            // here.
            sb.append("/>");
            boolean hasChild = children != null && children.size() != 0;
            if (hasChild) {
                sb.append("...");
            }
            return sb.toString();
        }
    }

}
