/*
 * Shows the app-alert settings screen: a master on/off checkbox plus two entries, the app list and
 * the confirmation choice, that refresh enables only while the master is on. onResume syncs the
 * screen from PreferenceUtils, and onPreferenceChange reacts to the user toggling the checkbox,
 * showing an info dialog when alerts are turned on unless never-ask was saved. Clicking the
 * confirmation entry opens a single-choice dialog that stores the picked integer value, and the
 * list entry opens AppAlertsListSettings. On API S and later, Bluetooth permission is requested
 * through requestBluetooth, and both result callbacks finish the app when it is still not granted.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zennolor.psn.android.dect.LinktoCell.app.StyledAlertDialog;
import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

@SuppressWarnings("deprecation")
public class AppAlertsSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, BluetoothRuntimePermission {
    
    /**
     * Request code for the runtime permission dialog; onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 10000;
    /**
     * Request code for the app details settings screen opened by requestBluetooth;
     * onActivityResult acts only on this value.
     */
    private static final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 30000;
    private static final String TAG = "AppAlertsSettings";
    /**
     * Master switch whose checked state is passed to refresh, which gates the two entries below.
     */
    private CheckBoxPreference mPrefAppAlerts;
    private Preference mPrefAppAlertsList;
    private Preference mPrefConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls, which look up the preferences created from
        // this XML.
        addPreferencesFromResource(R.xml.preferences_app_alerts);

        mPrefAppAlerts =
                (CheckBoxPreference) findPreference(getString(R.string.pref_key_app_alerts));
        mPrefAppAlertsList = findPreference(getString(R.string.pref_key_app_alerts_list));
        mPrefConfirmation = findPreference(getString(R.string.pref_key_confirmation));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPrefAppAlerts.setLayoutResource(R.layout.preference);
            mPrefAppAlertsList.setLayoutResource(R.layout.preference);
            mPrefConfirmation.setLayoutResource(R.layout.preference);
        } else {
            mPrefAppAlerts.setLayoutResource(R.layout.preference_old_version);
            mPrefAppAlertsList.setLayoutResource(R.layout.preference_old_version);
            mPrefConfirmation.setLayoutResource(R.layout.preference_old_version);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Finish settings if turning off accessibility option
        if (!Link2CellApp.isAccessibilityEnabled()) {
            finish();
            // Returning here skips refresh for a screen that is already finishing.
            return;
        }
        // Syncs the checkbox and entry states with the stored setting each time the screen comes
        // back, such as after returning from AppAlertsListSettings.
        refresh(PreferenceUtils.getAppAlertsSettings());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The change listener is attached only while the window has focus, so a toggle that
        // happens without focus runs neither refresh nor the info dialog.
        if (hasFocus) {
            mPrefAppAlerts.setOnPreferenceChangeListener(this);
        } else {
            mPrefAppAlerts.setOnPreferenceChangeListener(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (TextUtils.equals(mPrefAppAlerts.getKey(), preference.getKey())) {
            Boolean b = (Boolean) newValue;

            // Refreshing with the new value before it is stored enables or disables the dependent
            // entries at once; returning true below lets the preference save it.
            refresh(b.booleanValue());
            // True when the user has not ticked the never-ask box in an earlier info dialog.
            boolean savedNeverAsk = !PreferenceUtils.getAppAlertsInfoNeverAsk();
            // Show info dialog if turning on AppAlerts.
            if (b.booleanValue() && savedNeverAsk) {
                showAppAlertsInfoDialog();
            }
        }

        // Accept the new value
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        final String key = preference.getKey();
        if (getString(R.string.pref_key_confirmation).equals(key)) {
            // Confirmation setting
            StyledAlertDialog dialog =
                    new StyledAlertDialog(this, StyledAlertDialog.Style.FULL_SET);
            Context context = dialog.getContext();
            dialog.setTitle(R.string.dialog_title_confirmation);
            final ListView listView = new ListView(context);
            String[] choices = getResources().getStringArray(
                    R.array.confirmation_choices);
            listView.setAdapter(new ArrayAdapter<String>(context
                    , R.layout.list_item_single_choice
                    , android.R.id.checkbox
                    , choices));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Stays -1 when no entry of confirmation_choice_values equals the saved setting;
            // otherwise it is the index of the match, so a saved value equal to values[2]
            // pre-checks the third row.
            int checked = -1;
            final int[] values = getResources().getIntArray(
                    R.array.confirmation_choice_values);
            final int currentValue = PreferenceUtils.getConfirmationSetting();
            for (int i = 0; i < values.length; i++) {
                if (values[i] == currentValue) {
                    // The single-choice list is pre-checked at the position of the value that
                    // matches the saved confirmation setting.
                    checked = i;
                    break;
                }
            }
            listView.setItemChecked(checked, true);
            dialog.setView(listView);
            dialog.setPositiveButton(R.string.dialog_button_confirmation_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Returns -1 when nothing is checked, which the range test below
                            // rejects, so the saved setting then stays unchanged.
                            int position = listView.getCheckedItemPosition();
                            if (position >= 0 && position < values.length) {
                                PreferenceUtils
                                        .setConfirmationSetting(values[position]);
                            }
                        }
                    });
            dialog.show();
            return true;
        } else if (getString(R.string.pref_key_app_alerts_list).equals(key)) {
            // Show list setting
            startActivity(new Intent(this, AppAlertsListSettings.class));
            return true;
        }
        // Keys other than the two handled entries fall through so default handling continues.
        return false;
    }

    /**
     * Keeps the rule that the list and confirmation entries are usable only while the master
     * checkbox is on.
     */
    private void refresh(boolean b) {
        mPrefAppAlerts.setChecked(b);
        mPrefAppAlertsList.setEnabled(b);
        mPrefConfirmation.setEnabled(b);
    }

    /*
     * Show dialog for App Alerts information.
     */
    private void showAppAlertsInfoDialog() {
        StyledAlertDialog dialog =
                new StyledAlertDialog(this, StyledAlertDialog.Style.FULL_SET);
        dialog.setTitle(R.string.dialog_app_alerts_title);
        LayoutInflater inflater =
                (LayoutInflater) dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_content_app_alerts_info, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.dialog_app_alerts_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button stores the checkbox, so a ticked box persists never-ask
                // and onPreferenceChange stops showing this dialog.
                PreferenceUtils.setAppAlertsInfoNeverAsk(checkBox.isChecked());
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs when the user returns from the app details screen opened by requestBluetooth.
        if (requestCode == REQUEST_CODE_APPLICATION_DETAILS_SETTINGS) {
            // 「権限」から許可されなかった場合の処理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !PermissionUtils.isBluetoothPermissionGranted()) {
                // 許可されなかったので、アプリを終了させる
                Link2CellApp.getInstance().finish(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles the answer to the request made in requestBluetooth; grantResults are not read,
        // and the granted state is checked again through PermissionUtils instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && requestCode == REQUEST_CODE_PERMISSION_BLUETOOTH) {
            if (!PermissionUtils.isBluetoothPermissionGranted()) {
                // 権限が許可されなかった場合
                PermissionUtils.bluetoothDeniedOnce(this);
                // 許可されなかったので、アプリを終了させる
                Link2CellApp.getInstance().finish(this);
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void requestBluetooth() {
        // When bluetoothPermissionNeverAskAgain reports true the user is sent to the app settings
        // screen, whose return is checked in onActivityResult; otherwise the runtime request is
        // made and answered in onRequestPermissionsResult.
        if (PermissionUtils.bluetoothPermissionNeverAskAgain(this)) {
            PermissionUtils.showAppSettings(this,
                    REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);
        } else {
            PermissionUtils.requestBluetoothRuntimePermission(this, REQUEST_CODE_PERMISSION_BLUETOOTH, false);
        }
    }
}
