/*
 * Drives RootSettings' Bluetooth check by launching the screen and then looking at which dialog,
 * toast or started activity follows. The cases are exactly one paired unit with the target name,
 * none or more than one, Bluetooth switched off, no adapter at all, and the Bluetooth permission
 * not yet granted. The @Before step accepts the EULA for every test. Without it, a fresh open
 * shows the EULA dialog in front of the check.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zennolor.psn.android.dect.LinktoCell.communicate.BluetoothProxy;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.DectBaseUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RootSettings.checkBluetoothState, reached by opening the screen once the EULA is accepted. */
public class PairingCheckTest extends AppTestBase {
    /**
     * This is the name the check counts. Units paired under any other name are ignored, as the
     * "Headset" cases show.
     */
    private static final String NAME = BluetoothProxy.TARGET_DEVICE_NAME;

    @Before
    public void accept() {
        PreferenceUtils.acceptEula();
    }

    /**
     * Builds the screen through create, start and resume, so the check has already run when this
     * returns.
     */
    private RootSettings open() {
        return Robolectric.buildActivity(RootSettings.class).setup().get();
    }

    /**
     * Presses the dialog's negative button, which these tests use to answer each dialog. It then
     * idles so that work posted by the click runs before the asserts.
     */
    private static void clickOnly(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void oneBondedUnitKeepsTheScreen() {
        grantBluetooth();
        // One target-named unit next to a differently named one still counts as exactly one, so no
        // dialog appears.
        DectBaseUnit.pair(NAME, "Headset");

        RootSettings activity = open();

        assertFalse(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noneOrSeveralUnitsShowAnErrorThatOpensBluetoothSettings() {
        grantBluetooth();
        // Only a "Headset" is paired, so no target unit is found and the no-device message shows.
        DectBaseUnit.pair("Headset");
        RootSettings none = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.bluetooth_error_no_device_registered), shadowOf(dialog).getMessage());
        clickOnly(dialog);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(none).getNextStartedActivity().getAction());
        assertTrue(none.isFinishing());

        // Two units with the target name give the multiple-devices message instead.
        DectBaseUnit.pair(NAME, NAME);
        open();
        assertEquals(app.getString(R.string.bluetooth_error_multiple_devices_registered),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndFollowsTheAnswer() {
        grantBluetooth();
        DectBaseUnit.pair(NAME);
        // The adapter exists but is off. The screen asks the system to enable it and waits for the
        // result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RootSettings activity = open();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // RESULT_OK with Bluetooth now on keeps the screen open. The cancelled request below
        // closes it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RootSettings declined = open();
        shadowOf(declined).receiveResult(shadowOf(declined).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());
    }

    @Test
    public void noAdapterToastsAndCloses() {
        // With no adapter the screen shows a toast and finishes, before pairing or permission
        // matter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        RootSettings activity = open();

        assertEquals(app.getString(R.string.bluetooth_error_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionShowsRationaleThenTheSystemRequestOrAppSettings() {
        // grantBluetooth is not called here, so the rationale dialog appears before any system
        // request.
        DectBaseUnit.pair(NAME);
        RootSettings activity = open();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_permission_bluetooth_message), shadowOf(rationale).getMessage());
        clickOnly(rationale);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The system request asks for two permissions at once, hence the two results passed below.
        assertEquals(2, request.requestedPermissions.length);

        // Denied: the screen closes.
        shadowOf(activity).denyPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());

        // The system will no longer ask: app settings open instead.
        PreferenceUtils.setBluetoothDeniedOnce(true);
        RootSettings again = open();
        AlertDialog appSettings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_permission_all_message), shadowOf(appSettings).getMessage());
        // Answering this dialog starts the app details screen for a result rather than a new
        // permission request.
        clickOnly(appSettings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(again).getNextStartedActivityForResult().intent.getAction());
    }
}
