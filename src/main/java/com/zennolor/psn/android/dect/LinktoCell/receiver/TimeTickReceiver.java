/*
 * Sends a time-adjust event to the paired device on each minute tick once a connection has lasted
 * more than ten seconds. register installs it on the application object, since the system delivers
 * time ticks only to receivers registered at run time. The receiver also acts as the request
 * callback: when a send reports success the application unregisters the tick, so a failed send is
 * retried on later ticks.
 */
package com.zennolor.psn.android.dect.LinktoCell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;
import com.zennolor.psn.android.dect.LinktoCell.communicate.CommandMessage;
import com.zennolor.psn.android.dect.LinktoCell.communicate.CommunicationManager;
import com.zennolor.psn.android.dect.LinktoCell.communicate.EventType;

import java.util.Calendar;

public class TimeTickReceiver extends BroadcastReceiver implements CommunicationManager.RequestCallback {

    private static final String TAG = "TimeTickReceiver";

    /**
     * Constructor
     */
    public TimeTickReceiver() {
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent == null ? null : intent.getAction();

        if (!Intent.ACTION_TIME_TICK.equals(action)) {
            return;
        }

        final Calendar connectedTime = Link2CellApp.getConnectedTime();

        if (connectedTime != null) {
            // Example: a connection at 10:00:55 gives a threshold of 10:01:05, so the tick at
            // 10:01:00 skips and the tick at 10:02:00 sends. add changes the Calendar object
            // returned by the application.
            connectedTime.add(Calendar.SECOND, 10);

            if (connectedTime.before(Calendar.getInstance())) {
                // Send event
                CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_TIME_ADJUST, this);
            }
        }
    }

    public static TimeTickReceiver register() {
        final TimeTickReceiver receiver = new TimeTickReceiver();
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

        Link2CellApp.getInstance().registerReceiver(receiver, intentFilter);

        return receiver;
    }

    public void unregister() {
        Link2CellApp.getInstance().unregisterReceiver(this);
    }

    @Override
    public void onRequestCompleted(EventType eventType, boolean success) {
        if (success) {
            Link2CellApp.unregisterTimeTick();
        }
    }

    @Override
    public void onFinished(EventType eventType, CommandMessage message) {
    }
}
