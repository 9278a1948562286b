/*
 * Runtime-permission helpers cover the Bluetooth scan and connect pair on Android 12 and later,
 * and the contacts and calendar pair. Two confirmation dialogs are included: one shown before the
 * Bluetooth request, and one that sends the user to the app's system settings page. Both the
 * permission results and the return from the settings screen come back to the calling activity
 * under the request code given. A denied-once flag stored through PreferenceUtils is combined with
 * shouldShowRequestPermissionRationale to tell a first request apart from a permanent refusal.
 */
package com.zennolor.psn.android.dect.LinktoCell.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;
import com.zennolor.psn.android.dect.LinktoCell.R;
import com.zennolor.psn.android.dect.LinktoCell.app.StyledAlertDialog;

public class PermissionUtils {

    /**
     * Log Tag
     */
    private static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Each field holds the last dialog shown, so a second call while that dialog is visible
     * returns without stacking another one.
     */
    private static StyledAlertDialog mDialog;
    private static StyledAlertDialog mAppSettingDialog;

    /**
     * Bluetooth関連権限リクエストを永遠に聞かないのチェック.
     *
     * @param activity アクティビティ
     * @return チェック結果
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static boolean bluetoothPermissionNeverAskAgain(@NonNull final Activity activity) {
        // Rationale is false both before the first request and after the user chooses not to be
        // asked again. The stored denied-once flag separates the two cases, so true means both
        // permissions are refused for good.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT) &&
                PreferenceUtils.getBluetoothDeniedOnce()) {
            return true;
        }
        return false;
    }

    /**
     * Bluetooth関連権限リクエスト履歴保存(一度許可).
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static void bluetoothGrantedOnce() {
        PreferenceUtils.setBluetoothGrantedOnce(true);
    }

    /**
     * Bluetooth関連権限リクエスト履歴保存(一度拒否).
     *
     * @param activity アクティビティ
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static void bluetoothDeniedOnce(@NonNull final Activity activity) {
        // The flag is set only when rationale is true for both permissions, that is, after a
        // denial that still allows asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN) &&
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            PreferenceUtils.setBluetoothDeniedOnce(true);
        }
    }

    /**
     * Bluetooth関連権限チェック.
     *
     * @return チェック結果
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static boolean isBluetoothPermissionGranted() {
        Link2CellApp app = Link2CellApp.getInstance();
        // Returns false while the application instance does not exist.
        if (app == null) return false;
        boolean result = true;
        String[] runtime = getBluetoothRuntimePermissions();
        // Every listed permission must be granted, and each one is checked even after a false
        // result.
        for (String permission : runtime) {
            boolean granted = permissionGranted(app, permission);
            result = result && granted;
        }

        return result;
    }

    /**
     * Bluetooth関連権限リスト取得.
     *
     * @return Bluetooth関連権限リスト
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static String[] getBluetoothRuntimePermissions() {
        return new String[] {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
        };
    }

    /**
     * Bluetooth関連権限リクエスト.
     *
     * @param activity Activity
     * @param requestCode リクエストコード
     * @param isInit 初期接続かどうか
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static void requestBluetoothRuntimePermission(@NonNull final Activity activity, final int requestCode, final boolean isInit) {
        // Ignores the call while the previous Bluetooth dialog is still showing.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        // isInit only chooses the message text; the permissions requested are the same either way.
        int messageResId = isInit ? R.string.dialog_permission_bluetooth_message_init : R.string.dialog_permission_bluetooth_message;
        mDialog = new StyledAlertDialog(activity, StyledAlertDialog.Style.FULL_SET);
        mDialog.setMessage(messageResId);
        mDialog.setPositiveButton(R.string.dialog_app_alerts_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // The outcome of the system prompt is delivered to the activity's
               // onRequestPermissionsResult with requestCode.
               ActivityCompat.requestPermissions(activity, getBluetoothRuntimePermissions(), requestCode);
            }
        });
        // Marked not cancelable, so the back key and taps outside do not dismiss it.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Runtime権限リスト取得.
     * @return 権限リスト
     */
    public static String[] getRuntimePermissions() {
        return new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALENDAR
        };
    }

    /**
     * Runtime権限リクエスト.
     * @param activity アクティビティ
     * @param requestCode リクエストコード
     */
    public static void requestRuntimePermission(@NonNull final Activity activity, final int requestCode) {
        // Unlike the Bluetooth request, this asks at once, with no explanatory dialog.
        ActivityCompat.requestPermissions(activity, getRuntimePermissions(), requestCode);
    }

    /**
     * 単一権限許可チェック.
     * @param context コンテキスト
     * @param permission 権限
     * @return 権限許可/非許可
     */
    public static boolean permissionGranted(@NonNull final Context context, @NonNull final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * アプリ設定ページへの移動.
     * @param activity アクティビティ
     * @param requestCode リクエストコード
     */
    public static void showAppSettings(@NonNull final Activity activity, final int requestCode) {
        // Same guard as the Bluetooth dialog, but with its own field, so the two dialogs do not
        // block each other.
        if (mAppSettingDialog != null && mAppSettingDialog.isShowing()) {
            return;
        }
        mAppSettingDialog = new StyledAlertDialog(activity, StyledAlertDialog.Style.FULL_SET);
        mAppSettingDialog.setMessage(R.string.dialog_permission_all_message);
        mAppSettingDialog.setPositiveButton(R.string.dialog_app_alerts_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A package URI naming this app opens its details page in system settings; when
                // the user returns, the activity receives requestCode in onActivityResult.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
            }
        });
        mAppSettingDialog.setCancelable(false);
        mAppSettingDialog.show();
    }
}
