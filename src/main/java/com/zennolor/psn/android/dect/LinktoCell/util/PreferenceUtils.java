/*
 * Typed getters and setters over the app's default SharedPreferences; each key name and default
 * value comes from resources, and every setter commits synchronously. init registers a listener
 * that turns SMS, battery and time-tick registration in the application on or off when a related
 * setting changes, but only once the EULA has been accepted. Alert receivers are registered only
 * when the DECT link is connected and both the master app-alert switch and the item's own switch
 * are on. AppAlertItem maps each alert type to its resource key and reads or writes its on/off
 * state.
 */
package com.zennolor.psn.android.dect.LinktoCell.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zennolor.psn.android.dect.LinktoCell.Link2CellApp;
import com.zennolor.psn.android.dect.LinktoCell.R;

/**
 * SharedPreference用ユーティリティ
 */
public class PreferenceUtils {

    /**
     * Log Tag
     */
    private static final String TAG = PreferenceUtils.class.getSimpleName();

    /**
     * Kept in a static field because SharedPreferences holds change listeners only weakly; without
     * this reference the listener could be garbage collected and stop firing.
     */
    private static OnSettingChangedListener sOnSettingChangedListener;

    /**
     * 隠蔽コンストラクタ
     */
    private PreferenceUtils() {

    }

    /**
     * 初期化処理.
     */
    public static void init() {
        Context app = Link2CellApp.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                app);
        // A second call to init registers a new instance and drops the strong reference to the
        // first.
        sOnSettingChangedListener = new OnSettingChangedListener();
        preferences.registerOnSharedPreferenceChangeListener(sOnSettingChangedListener);
    }

    /**
     * AppAlert設定値取得.
     *
     * @return AppAlert設定値
     */
    public static boolean getAppAlertsSettings() {
        Context context = Link2CellApp.getInstance();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        // The resource default applies until the key has been written.
        boolean defaultValue = context.getResources().getBoolean(R.bool.pref_default_value_app_alerts);
        return sharedPreferences.getBoolean(context.getString(R.string.pref_key_app_alerts), defaultValue);
    }

    /**
     * AppAlert設定値保存.
     *
     * @param value AppAlert設定値
     */
    public static void setAppAlertsSettings(boolean value) {
        Context context = Link2CellApp.getInstance();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean(context.getString(R.string.pref_key_app_alerts), value);
        editor.commit();
    }

    /**
     * Preferenceから確認有無を取得.
     *
     * @return true YES/false NO
     */
    public static boolean shouldConfirm() {
        Context context = Link2CellApp.getInstance();
        int val = getConfirmationSetting();
        // True only when the stored integer equals the resource's yes value; any other stored
        // value counts as no.
        return val == context.getResources().getInteger(R.integer.pref_value_confirmation_yes);
    }

    /**
     * 確認設定値取得.
     *
     * @return 確認設定値
     */
    public static int getConfirmationSetting() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        int defaultValue = resources.getInteger(R.integer.pref_default_value_confirmation);
        return sharedPreferences.getInt(resources.getString(R.string.pref_key_confirmation), defaultValue);
    }

    /**
     * 確認設定値保存.
     *
     * @param value 確認設定値
     */
    public static void setConfirmationSetting(int value) {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putInt(resources.getString(R.string.pref_key_confirmation), value);
        editor.commit();
    }

    /**
     * 時刻調整設定値取得.
     *
     * @return true 有効/false 無効
     */
    public static boolean getTimeAdjustmentSetting() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        boolean defaultValue = resources.getBoolean(R.bool.pref_default_value_time_adjust);
        // The change listener reads this value to decide whether time-tick registration is on.
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_time_adjust), defaultValue);
    }

    /**
     * Gmailアカウント確認有無の保存.
     *
     * @param value true/false
     */
    public static void setGmailAccountInfoNeverAsk(boolean value) {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean(resources.getString(R.string.pref_key_app_alerts_info_gmail_account), value);
        editor.commit();
    }

    /**
     * Gmailアカウント確認有無の取得.
     *
     * @return true/false
     */
    public static boolean getGmailAccountInfoNeverAsk() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        boolean defaultValue = resources.getBoolean(R.bool.pref_default_value_info_gmail_account);
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_app_alerts_info_gmail_account),
                defaultValue);
    }

    /**
     * AppAlert有効化確認有無の保存.
     *
     * @param value true/false
     */
    public static void setAppAlertsInfoNeverAsk(boolean value) {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean(resources.getString(R.string.pref_key_app_alerts_info_app_alerts), value);
        editor.commit();
    }

    /**
     * AppAlert有効化確認有無の取得.
     *
     * @return true/false
     */
    public static boolean getAppAlertsInfoNeverAsk() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        boolean defaultValue = resources.getBoolean(R.bool.pref_default_value_info_app_alerts);
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_app_alerts_info_app_alerts),
                defaultValue);
    }

    /**
     * Eula同意状態取得
     *
     * @return true 同意済/false 未同意
     */
    public static boolean isEulaAccepted() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        boolean defaultValue = resources.getBoolean(R.bool.pref_default_value_eula_acceptance);
        // While this is false, the change listener ignores every setting change.
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_eula_acceptance), defaultValue);
    }

    /**
     * Eula同意状態設定
     */
    public static void acceptEula() {
        Context context = Link2CellApp.getInstance();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        // When the stored value changes to true, the listener's EULA branch registers every
        // enabled receiver, provided the link is connected.
        editor.putBoolean(context.getString(R.string.pref_key_eula_acceptance), true);
        editor.commit();
    }

    /**
     * バージョン名保存.
     */
    public static void saveVersionName() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        // getSavedVersionName returns this value, or null before the first save.
        editor.putString(resources.getString(R.string.pref_key_version_name), Link2CellApp.getVersionName());
        editor.commit();
    }

    /**
     * 保存したバージョン名を取得
     *
     * @return null/バージョン名
     */
    public static String getSavedVersionName() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        return sharedPreferences.getString(resources.getString(R.string.pref_key_version_name), null);
    }

    /**
     * Bluetooth関連権限許可履歴取得.
     *
     * @return Bluetooth関連権限許可履歴
     */
    public static boolean getBluetoothGrantedOnce() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        boolean defaultValue = resources.getBoolean(R.bool.pref_default_value_granted_once_bluetooth);
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_granted_once_bluetooth), defaultValue);
    }

    /**
     * Bluetooth関連権限リクエスト履歴保存(一度許可).
     *
     * @param value 一度許可したか
     */
    public static void setBluetoothGrantedOnce(boolean value) {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean(resources.getString(R.string.pref_key_granted_once_bluetooth), value);
        editor.commit();
    }

    /**
     * Bluetooth関連権限リクエスト履歴取得(一度拒否).
     *
     * @return Bluetooth関連権限リクエスト履歴
     */
    public static boolean getBluetoothDeniedOnce() {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                context);
        boolean defaultValue = resources.getBoolean(R.bool.pref_default_value_denied_once_bluetooth);
        // PermissionUtils.bluetoothPermissionNeverAskAgain depends on this value, and the resource
        // default applies until it is first written.
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_denied_once_bluetooth), defaultValue);
    }

    /**
     * Bluetooth関連権限リクエスト履歴保存(一度拒否).
     *
     * @param value 一度拒否したか
     */
    public static void setBluetoothDeniedOnce(boolean value) {
        Context context = Link2CellApp.getInstance();
        Resources resources = context.getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean(resources.getString(R.string.pref_key_denied_once_bluetooth), value);
        editor.commit();
    }

    /**
     * OnSettingChangedListener
     */
    private static class OnSettingChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Log Tag
         */
        private static final String TAG = OnSettingChangedListener.class.getSimpleName();

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Link2CellApp app = Link2CellApp.getInstance();
            // The connection state is read once here and used by every branch below.
            boolean connected = app.isDectConnected();
            // Changes made before EULA acceptance have no effect here; the EULA branch applies
            // them later.
            if (!PreferenceUtils.isEulaAccepted()) {
                return;
            }
            // A null key, or one matched by no branch, changes nothing.
            if (TextUtils.equals(key, app.getString(R.string.pref_key_app_alerts))) {
                // With the master switch on and a connection, only items whose own switch is on
                // are registered. With the switch off, or no connection, both SMS and battery are
                // unregistered whatever the item switches say.
                if (connected && getAppAlertsSettings()) {
                    // Of the alert items, only SMS and LOW_BATTERY drive registrations in this
                    // listener.
                    if (AppAlertItem.SMS.getPreferenceValue(app)) {
                        Link2CellApp.registerSms();
                    }
                    if (AppAlertItem.LOW_BATTERY.getPreferenceValue(app)) {
                        Link2CellApp.registerBattery();
                    }
                } else {
                    Link2CellApp.unregisterSms();
                    Link2CellApp.unregisterBattery();
                }
            } else if (TextUtils.equals(key, AppAlertItem.SMS.getKey(app))) {
                // Each item branch needs all three conditions: a connection, the item's switch and
                // the master switch. Example: while connected with the master switch on, turning
                // SMS on registers it; turning the master switch off later unregisters it through
                // the branch above.
                if (connected && AppAlertItem.SMS.getPreferenceValue(app) && getAppAlertsSettings()) {
                    Link2CellApp.registerSms();
                } else {
                    Link2CellApp.unregisterSms();
                }
            } else if (TextUtils.equals(key, AppAlertItem.LOW_BATTERY.getKey(app))) {
                if (connected && AppAlertItem.LOW_BATTERY.getPreferenceValue(app) && getAppAlertsSettings()) {
                    Link2CellApp.registerBattery();
                } else {
                    Link2CellApp.unregisterBattery();
                }
            } else if (TextUtils.equals(key, app.getString(R.string.pref_key_time_adjust))) {
                // Time adjustment does not depend on the master app-alert switch.
                if (connected && getTimeAdjustmentSetting()) {
                    Link2CellApp.registerTimeTick();
                } else {
                    Link2CellApp.unregisterTimeTick();
                }
            } else if (TextUtils.equals(key, app.getString(R.string.pref_key_eula_acceptance))) {
                // Accepting the EULA applies every enabled setting at once, since earlier changes
                // were skipped by the early return; without a connection, nothing is registered.
                if (connected) {
                    if (PreferenceUtils.getAppAlertsSettings()) {
                        if (AppAlertItem.SMS.getPreferenceValue(app)) {
                            Link2CellApp.registerSms();
                        }
                        if (AppAlertItem.LOW_BATTERY.getPreferenceValue(app)) {
                            Link2CellApp.registerBattery();
                        }
                    }
                    if (PreferenceUtils.getTimeAdjustmentSetting()) {
                        Link2CellApp.registerTimeTick();
                    }
                }
            }
        }

    }

    /**
     * AppAlertのリストアイテム.
     */
    public enum AppAlertItem {

        /**
         * カレンダー
         */
        CALENDAR(R.string.pref_key_app_alerts_list_item_calendar),
        /**
         * メール
         */
        EMAIL(R.string.pref_key_app_alerts_list_item_email),
        /**
         * Gmail
         */
        GMAIL(R.string.pref_key_app_alerts_list_item_gmail),
        /**
         * SMS
         */
        SMS(R.string.pref_key_app_alerts_list_item_sms),
        /**
         * Facebook
         */
        FACEBOOK(R.string.pref_key_app_alerts_list_item_facebook),
        /**
         * Twitter
         */
        TWITTER(R.string.pref_key_app_alerts_list_item_twitter),
        /**
         * Instagram
         */
        INSTAGRAM(R.string.pref_key_app_alerts_list_item_instagram),
        /**
         * Battery
         */
        LOW_BATTERY(R.string.pref_key_app_alerts_list_item_low_battery);

        /**
         * Resolved lazily from mKeyResId on the first getKey call and cached for the life of the
         * enum constant.
         */
        private String mKey;
        private int mKeyResId;

        /**
         * コンストラクタ.
         *
         * @param keyResId key
         */
        private AppAlertItem(int keyResId) {
            mKeyResId = keyResId;
        }

        /**
         * Key取得.
         *
         * @param context コンテキスト
         * @return Key
         */
        public String getKey(Context context) {
            // The context passed on the first call fixes the cached key, and later calls reuse it.
            if (mKey == null) {
                mKey = context.getString(mKeyResId);
            }
            return mKey;
        }


        /**
         * AppAlertItem設定状態取得.
         *
         * @param context コンテキスト
         * @return true 有効/false 無効
         */
        public boolean getPreferenceValue(Context context) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    context);
            // All items share a single default value.
            boolean defaultValue = context.getResources().getBoolean(R.bool.pref_default_value_app_alerts_item);
            return sharedPreferences.getBoolean(getKey(context), defaultValue);
        }

        /**
         * AppAlertItem設定状態保存.
         *
         * @param context コンテキスト
         * @param value 設定状態
         */
        public void setPreferenceValue(Context context, boolean value) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                    context).edit();
            editor.putBoolean(getKey(context), value);
            editor.commit();
        }

        /**
         * 設定キーからAppAlertItem取得.
         *
         * @param context コンテキスト
         * @param key     設定キー
         * @return null/AppAlertItem
         */
        public static AppAlertItem findByKey(Context context, String key) {
            for (AppAlertItem item : values()) {
                // Returns null for an unknown key, and for a null key, since no item key equals
                // null.
                if (item.getKey(context).equals(key)) {
                    return item;
                }
            }
            return null;
        }

    }

}
