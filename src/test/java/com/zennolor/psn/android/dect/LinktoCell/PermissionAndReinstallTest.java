/*
 * Covers two paths: the package-replaced broadcast handled by PackageInstallationDetector, and the
 * Bluetooth permission check that the code-entry and alert screens run when resumed. A reinstall
 * notice shows only when the broadcast names this app, a different version name was stored, the
 * EULA was accepted and overlays are allowed. A version change for this app resets the EULA even
 * when overlays are refused. The permission tests follow the rationale, denial and app-settings
 * flows through dialog buttons and activity results.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zennolor.psn.android.dect.LinktoCell.receiver.PackageInstallationDetector;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionAndReinstallTest extends AppTestBase {

    /**
     * Hands the system's broadcast to the receiver the manifest registered. Robolectric registers
     * manifest receivers by action alone, so a broadcast with a package URI would not match there.
     */
    private void packageReplaced(String packageName) {
        // The scheme-specific part is the replaced package name. The other-package case relies on
        // it to decide whether the broadcast concerns this app.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", packageName, null));
        // Scans the receivers registered on the application and calls the first detector whose
        // filter has the action. idle() then runs whatever the receiver posted, such as the notice
        // dialog.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof PackageInstallationDetector
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_REPLACED)) {
                wrapper.getBroadcastReceiver().onReceive(app, intent);
                idle();
                return;
            }
        }
        // Throwing here keeps a missing registration from passing silently as "no notice shown".
        throw new AssertionError("PackageInstallationDetector is not registered");
    }

    /**
     * Saves a version name as if an earlier install had stored it. commit writes synchronously, so
     * the receiver reads the value at once.
     */
    private void storeVersion(String version) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_version_name), version).commit();
    }

    @Test
    public void replacingThisPackageWithAnotherVersionShowsTheNoticeAndResetsTheEula() {
        PreferenceUtils.acceptEula();
        ShadowSettings.setCanDrawOverlays(true);
        // The stored 0.9 differs from the running 1.0, so this counts as a version change.
        storeVersion("0.9");

        packageReplaced(app.getPackageName());

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_reinstall_title), shadowOf(notice).getTitle());
        assertFalse(PreferenceUtils.isEulaAccepted());
        assertEquals("1.0", PreferenceUtils.getSavedVersionName());
    }

    @Test
    public void noNoticeOnAFirstRunTheSameVersionOrAnotherPackage() {
        PreferenceUtils.acceptEula();
        ShadowSettings.setCanDrawOverlays(true);

        // With no stored version, the first replace only saves 1.0. The second replace then finds
        // the same version. After 0.9 is stored, the other package's broadcast is still ignored.
        packageReplaced(app.getPackageName());
        assertEquals("1.0", PreferenceUtils.getSavedVersionName());
        packageReplaced(app.getPackageName());
        storeVersion("0.9");
        packageReplaced("com.example.other");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(PreferenceUtils.isEulaAccepted());
    }

    @Test
    public void withoutEulaOrOverlayNoNoticeShows() {
        ShadowSettings.setCanDrawOverlays(true);
        storeVersion("0.9");
        // The EULA was never accepted here, so no notice shows even with overlays allowed.
        packageReplaced(app.getPackageName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PreferenceUtils.acceptEula();
        // With overlays refused no notice shows, yet the assertion below shows that the version
        // change still resets the EULA.
        ShadowSettings.setCanDrawOverlays(false);
        packageReplaced(app.getPackageName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(PreferenceUtils.isEulaAccepted());
    }

    /**
     * Launches InputCodeActivity through resume, where the permission check runs.
     */
    private InputCodeActivity resumeCodeEntry() {
        return Robolectric.buildActivity(InputCodeActivity.class).setup().get();
    }

    @Test
    public void aRevokedPermissionIsAskedAgainOnResumeAndADenialClearsTheTask() {
        PreferenceUtils.acceptEula();
        // Bluetooth is not granted, so the rationale shows on resume.
        InputCodeActivity activity = resumeCodeEntry();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_permission_bluetooth_message), shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The denial starts BlankActivity with exactly NEW_TASK and CLEAR_TASK, which replaces the
        // current task, and finishes this screen.
        Intent blank = shadowOf(app).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), blank.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, blank.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onceGrantedThenRevokedItIsRecordedAndAppSettingsOpen() {
        PreferenceUtils.acceptEula();
        // Once the permission has been granted before, a missing permission counts as revoked. The
        // screen records denied-once and goes straight to the app-settings dialog without a system
        // request.
        PreferenceUtils.setBluetoothGrantedOnce(true);

        InputCodeActivity activity = resumeCodeEntry();

        assertTrue(PreferenceUtils.getBluetoothDeniedOnce());
        AlertDialog appSettings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_permission_all_message), shadowOf(appSettings).getMessage());
        appSettings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Coming back from settings with RESULT_CANCELED, and the permission still not granted,
        // finishes the screen.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertScreensAskOnlyWhileAccessibilityIsOn() {
        PreferenceUtils.acceptEula();
        // With accessibility off the alerts screen skips the permission check, so no dialog shows.
        Robolectric.buildActivity(AppAlertsListSettings.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        enableAccessibility();
        Robolectric.buildActivity(AppAlertsListSettings.class).setup();
        assertEquals(app.getString(R.string.dialog_permission_bluetooth_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
