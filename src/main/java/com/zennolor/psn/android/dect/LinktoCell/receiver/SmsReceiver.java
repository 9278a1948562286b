/*
 * Declares a receiver whose onReceive ignores every broadcast. register only constructs an
 * instance and does not register it with the system, and unregister does nothing, so callers can
 * pair the two calls without side effects.
 */
package com.zennolor.psn.android.dect.LinktoCell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Constructor
     */
    public SmsReceiver() {
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public static SmsReceiver register() {
        final SmsReceiver receiver = new SmsReceiver();

        return receiver;
    }

    public void unregister() {
    }
}
