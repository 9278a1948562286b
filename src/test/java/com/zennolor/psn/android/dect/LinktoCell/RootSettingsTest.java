/*
 * Covers the launch path and the settings screen. LauncherActivity saves the version and forwards
 * to RootSettings, which shows the EULA on first open. Accepting stores the acceptance and moves
 * on to the Bluetooth rationale, while declining closes the screen. With the EULA accepted,
 * Bluetooth granted and one target unit paired, the tests click preferences. They check which
 * screen, system setting or dialog each one opens, including the three-step phonebook guide.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.zennolor.psn.android.dect.LinktoCell.communicate.BluetoothProxy;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DectBaseUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RootSettingsTest extends AppTestBase {

    /**
     * Built through resume, so any startup dialog is already showing when this returns.
     */
    private RootSettings open() {
        return Robolectric.buildActivity(RootSettings.class).setup().get();
    }

    /**
     * Presses the button in the given slot and idles, so that posted work such as the next dialog
     * runs.
     */
    private static void click(AlertDialog dialog, int slot) {
        dialog.getButton(slot).performClick();
        idle();
    }

    @Test
    public void launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertEquals("1.0", PreferenceUtils.getSavedVersionName());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RootSettings.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // Opening RootSettings with the launcher's intent shows the EULA, since nothing has been
        // accepted yet.
        Robolectric.buildActivity(RootSettings.class, next).setup();
        assertEquals(app.getString(R.string.eula_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void eulaAcceptStoresAcceptanceAndAsksForBluetooth() {
        RootSettings activity = open();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.eula_accept), eula.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        click(eula, DialogInterface.BUTTON_POSITIVE);

        assertTrue(PreferenceUtils.isEulaAccepted());
        assertFalse(activity.isFinishing());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The first-time rationale uses the _init message, unlike the one shown on later opens.
        assertEquals(app.getString(R.string.dialog_permission_bluetooth_message_init), shadowOf(rationale).getMessage());
    }

    @Test
    public void eulaDeclineClosesTheScreen() {
        RootSettings activity = open();

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(PreferenceUtils.isEulaAccepted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eulaMenuItemShowsItWithACloseButtonOnly() {
        PreferenceUtils.acceptEula();
        grantBluetooth();
        DectBaseUnit.pair(BluetoothProxy.TARGET_DEVICE_NAME);
        RootSettings activity = open();

        shadowOf(activity).clickMenuItem(R.id.menu_item_eula);
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.eula_close), eula.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Shown from the menu, the EULA has only a close button. The negative button is hidden,
        // and closing keeps the screen open.
        assertEquals(android.view.View.GONE, eula.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(eula, DialogInterface.BUTTON_POSITIVE);

        assertFalse(eula.isShowing());
        assertFalse(activity.isFinishing());
    }

    /**
     * Sets up the state in which the screen passes its checks and shows the preferences with no
     * dialog in front.
     */
    private RootSettings openPaired() {
        PreferenceUtils.acceptEula();
        grantBluetooth();
        DectBaseUnit.pair(BluetoothProxy.TARGET_DEVICE_NAME);
        return open();
    }

    /**
     * Gives the next started activity as its class for explicit intents, its action for implicit
     * ones such as system settings, or null when nothing started. Each call consumes that intent.
     */
    private static String started(RootSettings activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void appAlertsOpensItsScreenOnlyWithAccessibilityOn() {
        RootSettings activity = openPaired();

        // With accessibility off, the click starts nothing and offers the accessibility settings
        // instead.
        clickPreference(activity, R.string.pref_key_app_alerts_settings);
        assertNull(started(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_go_to_accessibility), shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, started(activity));

        enableAccessibility();
        clickPreference(activity, R.string.pref_key_app_alerts_settings);
        assertEquals(AppAlertsSettings.class.getName(), started(activity));
    }

    @Test
    public void handsetSettingsOpensItsScreen() {
        RootSettings activity = openPaired();

        clickPreference(activity, R.string.pref_key_handset_settings);

        assertEquals(HandsetSettings.class.getName(), started(activity));
    }

    @Test
    public void phonebookGuideStepsNextPrevAndCloses() {
        RootSettings activity = openPaired();
        String[] steps = app.getResources().getStringArray(R.array.messages_how_to_transfer_phonebook);

        clickPreference(activity, R.string.pref_key_how_to_transfer_phonebook);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(steps[0], shadowOf(first).getMessage());
        // Each step is a new dialog. The first step hides prev (neutral), and the last hides next
        // (negative).
        assertEquals(android.view.View.GONE, first.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(first, DialogInterface.BUTTON_NEGATIVE); // next
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(steps[2], shadowOf(last).getMessage());
        assertEquals(android.view.View.GONE, last.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(last, DialogInterface.BUTTON_NEUTRAL); // prev
        AlertDialog middle = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(steps[1], shadowOf(middle).getMessage());
        // Close dismisses the dialog without opening another, so the latest dialog is still the
        // middle one.
        click(middle, DialogInterface.BUTTON_POSITIVE); // close

        assertFalse(middle.isShowing());
        assertEquals(middle, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void helpShowsItsDialog() {
        RootSettings activity = openPaired();

        clickPreference(activity, R.string.pref_key_help);

        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(app.getString(R.string.help_title), shadowOf(help).getTitle());
    }
}
