/*
 * Hosts the app's top-level settings screen and gates it behind the EULA (end-user licence
 * agreement) and a usable Bluetooth pairing before the user can stay on it. onCreate either shows
 * the EULA or goes straight to checkBluetoothState. Each outcome then flows back through
 * onActivityResult or onRequestPermissionsResult, keyed by the request codes below, and usually
 * ends in another checkBluetoothState call or in finish(). Preference clicks open the app-alert,
 * handset, phonebook-guide and help screens or dialogs. The mIsLaunchingAccessibility flag carries
 * state from the accessibility dialog to the next onResume.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zennolor.psn.android.dect.LinktoCell.app.StyledAlertDialog;
import com.zennolor.psn.android.dect.LinktoCell.communicate.BluetoothProxy;
import com.zennolor.psn.android.dect.LinktoCell.communicate.EventType;
import com.zennolor.psn.android.dect.LinktoCell.preference.IconPreference;
import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

public class RootSettings extends PreferenceActivity implements BluetoothRuntimePermission{
    private static final String TAG = RootSettings.class.getSimpleName();
    private static final String SMS = "android.permission.READ_CONTACTS";
    private static final String CALENDAR = "android.permission.READ_CALENDAR";
    /**
     * Step texts for the phonebook guide, loaded once in onCreate; showHowToTransferPhonebook
     * indexes into it, so it must be set before any preference click.
     */
    private String[] mMessagesHowToTransferPhonebook;
    /**
     * Each request code is distinct so onActivityResult and onRequestPermissionsResult can tell
     * which flow a result belongs to.
     */
    public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 102;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH = 10000;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH_INIT = 20000;
    private static final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 30000;
    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * Set just before the accessibility settings screen is launched and cleared on the next
     * onResume, so the check there runs only after returning from that screen.
     */
    private boolean mIsLaunchingAccessibility = false;

    /** {@inheritDoc} */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessagesHowToTransferPhonebook = getResources().getStringArray(R.array.messages_how_to_transfer_phonebook);
        // Before Honeycomb a separate preference XML is used and the icons are set in code; the
        // casts assume each of these keys exists in that XML as an IconPreference, otherwise
        // findPreference yields null or the cast fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addPreferencesFromResource(R.xml.preferences_root);
        } else {
            addPreferencesFromResource(R.xml.preferences_root_old_version);
            final IconPreference appAlertsPref
                    = (IconPreference)findPreference(getString(R.string.pref_key_app_alerts_settings));
            appAlertsPref.setIcon(R.drawable.pref_title_app_alerts);
            final IconPreference handsetPref
                    = (IconPreference)findPreference(getString(R.string.pref_key_handset_settings));
            handsetPref.setIcon(R.drawable.pref_title_handset);
            final IconPreference pbPref
                    = (IconPreference)findPreference(getString(R.string.pref_key_how_to_transfer_phonebook));
            pbPref.setIcon(R.drawable.pref_title_phonebook);
            final IconPreference helpPref = (IconPreference)findPreference(getString(R.string.pref_key_help));
            helpPref.setIcon(R.drawable.pref_title_help);
        }

        // Bluetooth is checked only once the EULA is accepted; otherwise the accept path of the
        // EULA dialog starts the check itself.
        if (!PreferenceUtils.isEulaAccepted()) {
            showEula(true);
        } else {
            checkBluetoothState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_eula:
                showEula(false);
                break;

            default:
                break;
        }
        // Returns true for every item, including ones not handled by the switch.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // The value from isAccessibilityEnabled is not used here; the flag is reset so later
        // resumes skip this call.
        if (mIsLaunchingAccessibility) {
            Link2CellApp.isAccessibilityEnabled();
            mIsLaunchingAccessibility = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        final String key = preference.getKey();
        if (getString(R.string.pref_key_app_alerts_settings).equals(key)) {
            // App alerts open only when accessibility is enabled; otherwise the user is sent to a
            // dialog that leads to the system accessibility settings.
            if (Link2CellApp.isAccessibilityEnabled()) {
                startAppAlertsActivity();
            } else {
                showGoToAccessibilityDialog();
            }
        } else if (getString(R.string.pref_key_how_to_transfer_phonebook).equals(key)) {
            showHowToTransferPhonebook(0);
        } else if (getString(R.string.pref_key_help).equals(key)) {
            showHelp();
        } else if (getString(R.string.pref_key_handset_settings).equals(key)) {
            startActivity(new Intent(this,HandsetSettings.class));
        } else {
            // Unknown keys return false so the default preference handling still runs for them.
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_ENABLE_BLUETOOTH:
            // Any result other than RESULT_OK, including the user backing out of the enable
            // prompt, closes the activity; on success the pairing state is checked again.
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                checkBluetoothState();
            }
            break;
        case REQUEST_CODE_APPLICATION_DETAILS_SETTINGS:
            // Only on Android 12 (S) and later is the permission re-checked after returning from
            // the app details screen; on older versions this result is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(PermissionUtils.isBluetoothPermissionGranted()){
                    checkBluetoothState();
                }else{
                    finish();
                }
            }
            break;
        default:
            // Do nothing.
        }
    }

    /**
     * @param needsToAccept whether requires a user to accept.
     */
    @SuppressLint("InflateParams")
    private void showEula(final boolean needsToAccept) {
        @SuppressWarnings("ConstantConditions")
        final StyledAlertDialog eulaDialog = new StyledAlertDialog(this, StyledAlertDialog.Style.FULL_SET);
        eulaDialog.setTitle(R.string.eula_title);

        @SuppressLint("InflateParams")
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_content_eula, null);
        eulaDialog.setView(contentView);

        final Activity activity = this;
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // Acceptance is saved before anything else so that the dismiss listener below
                    // sees it and keeps the activity open.
                    if (needsToAccept) {
                        PreferenceUtils.acceptEula();
                        // On S and later without the Bluetooth permission, the request is made
                        // with the INIT code; its result continues in onRequestPermissionsResult,
                        // which goes on to request the other runtime permissions. Otherwise the
                        // pairing check runs at once, followed by the contacts and calendar
                        // request on M and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtils.isBluetoothPermissionGranted()) {
                            PermissionUtils.requestBluetoothRuntimePermission(activity,REQUEST_CODE_PERMISSION_BLUETOOTH_INIT,true);
                        }else {
                            checkBluetoothState();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{SMS, CALENDAR}, REQUEST_CODE_PERMISSION);
                            }
                       }
                    }
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
                default:
                    // Do nothing.
                }
            }
        };
        // In acceptance mode both buttons share buttonListener; in view-only mode there is just
        // the close button.
        if (needsToAccept) {
            eulaDialog.setNegativeButton(R.string.eula_accept, buttonListener);
            eulaDialog.setPositiveButton(R.string.eula_decline, buttonListener);
        } else {
            eulaDialog.setNegativeButton(R.string.eula_close, buttonListener);
        }
        eulaDialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Consumes only the search key; other keys fall through to default handling, and
                // back cannot close the dialog because it is not cancelable.
                return (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
        eulaDialog.setCancelable(false);
        eulaDialog.setCanceledOnTouchOutside(false);
        eulaDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Runs on any dismissal: if the EULA is still not accepted, the activity finishes,
                // so the screen cannot be used without acceptance.
                if (!PreferenceUtils.isEulaAccepted()) {
                    finish();
                }
            }
        });
        eulaDialog.show();
    }

    /**
     * Maps BluetoothProxy.getPairingState to one action, and only a single paired target leaves
     * the screen open without further steps. Example: if Bluetooth is off, the enable prompt is
     * launched, and its result returns to onActivityResult with REQUEST_CODE_ENABLE_BLUETOOTH,
     * which calls this method again.
     */
    public void checkBluetoothState() {
        final int result = BluetoothProxy.getPairingState();
        switch (result) {
        case BluetoothProxy.PAIRING_STATE_SINGLE_TARGET:
            break;
        case BluetoothProxy.PAIRING_STATE_BLUETOOTH_NOT_AVAILABLE:
            Toast.makeText(this, R.string.bluetooth_error_not_available,Toast.LENGTH_SHORT).show();
            finish();
            break;
        case BluetoothProxy.PAIRING_STATE_BLUETOOTH_DISABLED:
            final Intent requestEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(requestEnableIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
            break;
        case BluetoothProxy.PAIRING_STATE_NO_TARGET:
        case BluetoothProxy.PAIRING_STATE_MULTIPLE_TARGETS:
            // Zero or several registered devices share one dialog; only the message differs.
            final StyledAlertDialog errorDialog = new StyledAlertDialog(this, StyledAlertDialog.Style.FULL_SET);
            if (result == BluetoothProxy.PAIRING_STATE_NO_TARGET) {
                errorDialog.setMessage(R.string.bluetooth_error_no_device_registered);
            } else {
                errorDialog.setMessage(R.string.bluetooth_error_multiple_devices_registered);
            }
            errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    // The system Bluetooth settings open in a new task. This activity finishes
                    // whether or not they launched, because a missing settings screen is caught
                    // and ignored.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {
                        //do nothing;
                    }
                    finish();
                }
            });
            errorDialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH);
                }
            });
            errorDialog.setCancelable(false);
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
            break;
        // On S and later, if the user has chosen never to be asked again, only the app details
        // screen can grant the permission, and its result comes back with
        // REQUEST_CODE_APPLICATION_DETAILS_SETTINGS. Otherwise the runtime prompt is shown again.
        // On older versions nothing happens in this case.
        case BluetoothProxy.PAIRING_STATE_BLUETOOTH_PERMISSION_DENIED:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(PermissionUtils.bluetoothPermissionNeverAskAgain(this)){
                    PermissionUtils.showAppSettings(this,REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);
                }else{
                    PermissionUtils.requestBluetoothRuntimePermission(this, REQUEST_CODE_PERMISSION_BLUETOOTH,false);
                }
            }
            break;
        default:
            // Any pairing state not listed above closes the activity.
            finish();
            break;
        }
    }

    private void showGoToAccessibilityDialog() {
        final StyledAlertDialog go2AccessibilityDialog = new StyledAlertDialog(this, StyledAlertDialog.Style.FULL_SET);
        go2AccessibilityDialog.setTitle(R.string.dialog_title_go_to_accessibility);
        go2AccessibilityDialog.setMessage(R.string.dialog_message_go_to_accessibility);
        go2AccessibilityDialog.setCancelable(false);
        go2AccessibilityDialog.setPositiveButton(
                R.string.dialog_button_go_to_accessibility,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Set before launching so that onResume knows the return is from the
                        // accessibility settings.
                        mIsLaunchingAccessibility = true;
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    }
                }
                );
        // The cancel button has no listener, so it only closes the dialog and leaves the activity
        // as it is.
        go2AccessibilityDialog.setNegativeButton(R.string.dialog_button_go_to_accessibility_cancel, null);
        go2AccessibilityDialog.setCanceledOnTouchOutside(false);
        go2AccessibilityDialog.show();
    }

    private void startAppAlertsActivity() {
        startActivity(new Intent(this,AppAlertsSettings.class));
    }

    /**
     * Shows one step of the phonebook guide; each button press builds a new dialog for the
     * neighbouring step.
     */
    private void showHowToTransferPhonebook(final int stepNumber) {
        // Out-of-range steps show nothing, which ends the guide when stepping past either end, and
        // also when the array is empty.
        if (stepNumber < 0 || stepNumber >= mMessagesHowToTransferPhonebook.length) {
            return;
        }
        final StyledAlertDialog dialog = new StyledAlertDialog(this, StyledAlertDialog.Style.FULL_SET);
        dialog.setTitle(R.string.how_to_transfer_phonebook_title);
        dialog.setMessage(mMessagesHowToTransferPhonebook[stepNumber]);
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    showHowToTransferPhonebook(stepNumber + 1);
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    showHowToTransferPhonebook(stepNumber - 1);
                    break;
                case Dialog.BUTTON_POSITIVE:
                    break;
                default:
                    // Do nothing.
                }
            }
        };
        dialog.setNegativeButton(R.string.how_to_transfer_phonebook_close, buttonListener);
        // The prev button appears only after the first step, and next only before the last.
        // Example: with 3 steps, step 0 has close and next, step 1 has all three, and step 2 has
        // close and prev.
        if (stepNumber > 0) {
            dialog.setNeutralButton(R.string.prev, buttonListener);
        }
        if (stepNumber < (mMessagesHowToTransferPhonebook.length - 1)) {
            dialog.setPositiveButton(R.string.next, buttonListener);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showHelp() {
        @SuppressWarnings("ConstantConditions")
        final StyledAlertDialog helpDialog = new StyledAlertDialog(this, StyledAlertDialog.Style.FULL_SET);
        helpDialog.setTitle(R.string.help_title);
        helpDialog.setView(getLayoutInflater().inflate(R.layout.dialog_content_help, null));
        helpDialog.setPositiveButton(R.string.help_close, null);
        helpDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // i walks grantResults in step with permissions, since the two arrays are parallel.
        int i = 0;
        for (final String permission : permissions) {
            // A denied permission switches off the matching app alert preference so that alert
            // stays off. Grants change nothing here.
            if (grantResults[i++] == PackageManager.PERMISSION_DENIED) {
                switch (permission) {
                // SMS and CALENDAR are the constants passed in the contacts and calendar request,
                // so this switch matches that request's results.
                case SMS:
                    EventType.EVENT_TYPE_SMS.getAppAlertItem().setPreferenceValue(Link2CellApp.getInstance(), false);
                    break;
                case CALENDAR:
                    EventType.EVENT_TYPE_CALENDAR.getAppAlertItem().setPreferenceValue(Link2CellApp.getInstance(), false);
                    break;
                default:
                    // do nothing.
                }
            }
        }
        // The Bluetooth follow-ups by request code run only on S and later; below S only the alert
        // switches above apply.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            switch (requestCode){
                // After the other runtime permissions are answered, the pairing check runs, but
                // only if Bluetooth is granted.
                case REQUEST_CODE_PERMISSION:
                    if(PermissionUtils.isBluetoothPermissionGranted()){
                        checkBluetoothState();
                    }
                    break;
                // The first request after EULA acceptance: on grant, the other runtime permissions
                // are requested next, and their result returns under REQUEST_CODE_PERMISSION; on
                // denial, bluetoothDeniedOnce is recorded and the activity finishes.
                case REQUEST_CODE_PERMISSION_BLUETOOTH_INIT:
                    if(PermissionUtils.isBluetoothPermissionGranted()) {
                        PermissionUtils.bluetoothGrantedOnce();
                        PermissionUtils.requestRuntimePermission(this, REQUEST_CODE_PERMISSION);
                    }else{
                        PermissionUtils.bluetoothDeniedOnce(this);
                        finish();
                    }
                    break;
                // A repeat request from checkBluetoothState or requestBluetooth: a grant is
                // recorded, and a denial is recorded and closes the activity.
                case REQUEST_CODE_PERMISSION_BLUETOOTH:
                    if(PermissionUtils.isBluetoothPermissionGranted()){
                        PermissionUtils.bluetoothGrantedOnce();
                    }else{
                        PermissionUtils.bluetoothDeniedOnce(this);
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    @RequiresApi(Build.VERSION_CODES.S)
    public void requestBluetooth() {
        if (PermissionUtils.bluetoothPermissionNeverAskAgain(this)) {
            PermissionUtils.showAppSettings(this,REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);
        } else {
            PermissionUtils.requestBluetoothRuntimePermission(this,REQUEST_CODE_PERMISSION_BLUETOOTH,false);
        }
    }
}
