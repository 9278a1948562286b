/*
 * Reacts when this app's own package is replaced by an update, asking the application object to
 * show its reinstallation dialog if needed; any other action or package is ignored.
 */
package com.zennolor.psn.android.dect.LinktoCell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;

public class PackageInstallationDetector extends BroadcastReceiver {

    private static final String TAG = "PackageInstallationDetector";

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent == null ? null : intent.getAction();

        if (!TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
            return;
        }

        final Uri data = intent == null ? null : intent.getData();
        // For package broadcasts the data URI is "package:" followed by the name, so the
        // scheme-specific part is the package name. A missing URI gives null, which never equals
        // the app's own package name.
        final String packageName = data == null ? null : data.getSchemeSpecificPart();

        if (TextUtils.equals(packageName, context.getPackageName())) {
            // This app itself was replaced
            Link2CellApp.showReinstallationDialogIfNeeded();
        }
    }
}
