/*
 * Forwards the system low-battery broadcast to the paired device as a battery alert event.
 * register creates an instance and registers it on the application object for that one action. The
 * caller keeps the returned instance and later calls unregister on that same object.
 */
package com.zennolor.psn.android.dect.LinktoCell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;
import com.zennolor.psn.android.dect.LinktoCell.communicate.CommunicationManager;
import com.zennolor.psn.android.dect.LinktoCell.communicate.EventType;

public class BatteryReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryReceiver";

    /**
     * Constructor
     */
    public BatteryReceiver() {
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent == null ? null : intent.getAction();

        // Check intent action
        if (!Intent.ACTION_BATTERY_LOW.equals(action)) {
            return;
        }

        CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_BATTERY);
    }

    public static BatteryReceiver register() {
        final BatteryReceiver receiver = new BatteryReceiver();
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);

        Link2CellApp.getInstance().registerReceiver(receiver, intentFilter);

        return receiver;
    }

    public void unregister() {
        // Context.unregisterReceiver throws if this instance is not currently registered, so call
        // this only once per register.
        Link2CellApp.getInstance().unregisterReceiver(this);
    }
}
