/*
 * Shows the handset settings screen and keeps it in step with the device through
 * CommunicationManager. On start it sends a get-settings request and stores the reply in
 * mSettings. Each edit first copies mSettings into mBackupSettings, changes mSettings and sends a
 * set-settings request. An edit is either the cell-only checkbox, applied directly, or a code
 * typed in InputCodeActivity. While a request is out, a progress dialog is shown and all five
 * preferences are disabled; onFinished closes the dialog, re-enables them, rolls back to the
 * backup on a failed set and redraws the checkbox. On Android 12 and later, the app closes when
 * Bluetooth permission stays denied.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.zennolor.psn.android.dect.LinktoCell.app.StyledProgressDialog;
import com.zennolor.psn.android.dect.LinktoCell.communicate.CommandMessage;
import com.zennolor.psn.android.dect.LinktoCell.communicate.CommunicationManager;
import com.zennolor.psn.android.dect.LinktoCell.communicate.EventType;
import com.zennolor.psn.android.dect.LinktoCell.communicate.ResponseContainer;
import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;

public class HandsetSettings extends PreferenceActivity implements CommunicationManager.RequestCallback
        , BluetoothRuntimePermission {
    private static final String TAG = HandsetSettings.class.getSimpleName();
    /**
     * Request code for InputCodeActivity; onActivityResult applies a typed code only when this
     * code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE = 100;
    private static final String INSTANCE_STATE_KEY_SETTINGS = "settings";
    /**
     * Carries the clicked preference key to InputCodeActivity and back, so the result can be
     * matched to the field it edits.
     */
    private static final String EXTRA_KEY_PREF_KEY = "key";
    private Preference mPrefTimeAdjust;
    private CheckBoxPreference mPrefCellOnlyMode;
    private Preference mPrefInternationalCode;
    private Preference mPrefCountryCode;
    private Preference mPrefNationalAccessCode;

    /**
     * Latest settings known from the device, sent whole with every request; null until the first
     * get reply is stored.
     */
    private ResponseContainer mSettings;
    /**
     * Copy taken just before a local change and put back into mSettings if the set request fails.
     */
    private ResponseContainer mBackupSettings;
    private StyledProgressDialog mProgress;

    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 10000;
    private static final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 30000;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_handset_settings);

        mPrefTimeAdjust = findPreference(getString(R.string.pref_key_time_adjust));
        mPrefCellOnlyMode = (CheckBoxPreference) findPreference(getString(R.string.pref_key_cell_line_only_mode));
        mPrefInternationalCode = findPreference(getString(R.string.pref_key_international_code));
        mPrefCountryCode = findPreference(getString(R.string.pref_key_country_code));
        mPrefNationalAccessCode = findPreference(getString(R.string.pref_key_national_access_code));

        // Picks a row layout by platform level; within each branch all five preferences get the
        // same layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPrefTimeAdjust.setLayoutResource(R.layout.preference);
            mPrefCellOnlyMode.setLayoutResource(R.layout.preference);
            mPrefInternationalCode.setLayoutResource(R.layout.preference);
            mPrefCountryCode.setLayoutResource(R.layout.preference);
            mPrefNationalAccessCode.setLayoutResource(R.layout.preference);

        } else {
            mPrefTimeAdjust.setLayoutResource(R.layout.preference_old_version);
            mPrefCellOnlyMode.setLayoutResource(R.layout.preference_old_version);
            mPrefInternationalCode.setLayoutResource(R.layout.preference_old_version);
            mPrefCountryCode.setLayoutResource(R.layout.preference_old_version);
            mPrefNationalAccessCode.setLayoutResource(R.layout.preference_old_version);
        }

        // On recreation the saved copy is reused instead of asking the device again. refresh()
        // then runs from onRestoreInstanceState. A copy saved before the first reply is null, so
        // the device is asked again.
        if (savedInstanceState != null) {
            mSettings = savedInstanceState.getParcelable(INSTANCE_STATE_KEY_SETTINGS);
        }
        if (mSettings == null) {
            sendNewSettings(EventType.EVENT_TYPE_GET_SETTINGS_REQUEST);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same saved copy that onCreate read, then redraws the checkbox from it; refresh
        // does nothing if the copy is null.
        mSettings = savedInstanceState.getParcelable(INSTANCE_STATE_KEY_SETTINGS);
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(INSTANCE_STATE_KEY_SETTINGS, mSettings);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        int title = 0;
        String defaultValue = null;
        boolean enter = false;

        // The framework has already toggled the checkbox when this runs, so its new state is
        // copied into the settings and sent at once. The method then returns false for this key.
        if (getString(R.string.pref_key_cell_line_only_mode).equals(key)) {
            mBackupSettings = new ResponseContainer(mSettings);
            mSettings.setCellOnlyMode(mPrefCellOnlyMode.isChecked());
            sendNewSettings(EventType.EVENT_TYPE_SET_SETTINGS_REQUEST);

        } else if (getString(R.string.pref_key_international_code).equals(key)) {
            enter = true;
            title = R.string.app_title_international_code;
            defaultValue = mSettings.getInternationalCode();

        } else if (getString(R.string.pref_key_country_code).equals(key)) {
            enter = true;
            title = R.string.app_title_country_code;
            defaultValue = mSettings.getCountryCode();

        } else if (getString(R.string.pref_key_national_access_code).equals(key)) {
            enter = true;
            title = R.string.app_title_national_access_code;
            defaultValue = mSettings.getNationalAccessCode();
        }

        // Only the three code preferences set enter; they open InputCodeActivity with the current
        // value prefilled and consume the click. Any other key, including time adjust, returns
        // false.
        if (enter) {
            Intent intent = new Intent(this, InputCodeActivity.class);
            intent.putExtra(EXTRA_KEY_PREF_KEY, key);

            if (title != 0) {
                intent.putExtra(InputCodeActivity.EXTRA_KEY_TITLE, title);
            }

            intent.putExtra(InputCodeActivity.EXTRA_KEY_DEFAULT_VALUE, defaultValue);
            startActivityForResult(intent, REQUEST_CODE);
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The backup is taken before the typed value overwrites a field, so a failed send
                // can restore the old code.
                mBackupSettings = new ResponseContainer(mSettings);

                String result = data.getStringExtra(InputCodeActivity.EXTRA_KEY_RESULT);
                // The key is present because InputCodeActivity copies the starting intent's extras
                // into its result.
                String key = data.getStringExtra(EXTRA_KEY_PREF_KEY);

                if (getString(R.string.pref_key_international_code).equals(key)) {
                    mSettings.setInternationalCode(result);

                } else if (getString(R.string.pref_key_country_code).equals(key)) {
                    mSettings.setCountryCode(result);

                } else if (getString(R.string.pref_key_national_access_code).equals(key)) {
                    mSettings.setNationalAccessCode(result);
                }

                sendNewSettings(EventType.EVENT_TYPE_SET_SETTINGS_REQUEST);
            }
        } else if (requestCode == REQUEST_CODE_APPLICATION_DETAILS_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !PermissionUtils.isBluetoothPermissionGranted()) {
                Link2CellApp.getInstance().finish(this);
            }
        }
    }

    /**
     * Replaces any progress dialog still open, so only one is shown, and disables every preference
     * so no second edit can start before onFinished re-enables them. The whole mSettings is passed
     * for both get and set events.
     */
    private void sendNewSettings(EventType eventType) {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        mProgress = new StyledProgressDialog(this);
        mProgress.show();
        setAllEnabled(false);
        CommunicationManager.getInstance().sendEvent(eventType, mSettings, this);
    }

    @Override
    public void onFinished(EventType eventType, CommandMessage response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        setAllEnabled(true);
        ResponseContainer data = null;
        // 0 means success, 1 means a valid message whose content is missing or not RESULT_OK, 2
        // means no valid message. Example: a reply that parses but reports a non-OK result gives
        // 1, which for a get shows the busy toast and closes the screen.
        int errorType = 0;

        if ((response != null) && response.isValid()) {
            data = response.getResponceContent();
            if ((data == null) || (data.getResult() != ResponseContainer.RESULT_OK)) {
                errorType = 1;
            }
        } else {
            errorType = 2;
        }

        int message = 0;

        switch (eventType) {
            case EVENT_TYPE_GET_SETTINGS_REQUEST:
                switch (errorType) {
                    case 1:
                        message = R.string.comunication_error_busy;
                        break;
                    case 2:
                        message = R.string.comunication_error_bluetooth;
                        break;
                    default:
                        // Nothing.
                }

                // A failed first read leaves no settings to show, so the screen closes instead of
                // staying open with null settings.
                if (message != 0) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    finish();

                } else {
                    mSettings = data;
                }

                break;

            case EVENT_TYPE_SET_SETTINGS_REQUEST:
                switch (errorType) {
                    case 0:
                        message = R.string.comunication_set_setting_ok;
                        break;
                    case 1:
                    case 2:
                        message = R.string.comunication_set_setting_failed;
                        break;
                    default:
                        // Nothing.
                }

                // Undoes the change made before sending; refresh below then resets the checkbox to
                // the restored value.
                if (errorType != 0) {
                    mSettings = mBackupSettings;
                }

                if (message != 0) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                // Nothing.
        }

        // Runs after every reply, so the checkbox is reset from mSettings even when a set failed.
        refresh();
    }

    private void refresh() {
        // Only the cell-only checkbox is driven from the settings here; the code values are read
        // from mSettings only when their editor is opened.
        if (mSettings != null) {
            mPrefCellOnlyMode.setChecked(mSettings.isCellOnlyMode());
        }
    }

    private void setAllEnabled(boolean enable) {
        mPrefTimeAdjust.setEnabled(enable);
        mPrefCellOnlyMode.setEnabled(enable);
        mPrefInternationalCode.setEnabled(enable);
        mPrefCountryCode.setEnabled(enable);
        mPrefNationalAccessCode.setEnabled(enable);
    }

    @Override
    public void onRequestCompleted(EventType eventType, boolean result) {
        if (!result) {
            onFinished(eventType, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On Android 12 and later, a denied Bluetooth request is recorded as denied once and the
        // app is closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && requestCode == REQUEST_CODE_PERMISSION_BLUETOOTH
                && !PermissionUtils.isBluetoothPermissionGranted()) {
            PermissionUtils.bluetoothDeniedOnce(this);
            Link2CellApp.getInstance().finish(this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void requestBluetooth() {
        // When the permission can no longer be asked for, the app details screen is opened
        // instead, and its return is handled in onActivityResult; otherwise the permission is
        // requested directly.
        if (PermissionUtils.bluetoothPermissionNeverAskAgain(this)) {
            PermissionUtils.showAppSettings(this, REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);
        } else {
            PermissionUtils.requestBluetoothRuntimePermission(this, REQUEST_CODE_PERMISSION_BLUETOOTH, false);
        }
    }
}
