/*
 * Tests the app alerts settings screen and its list screen as Robolectric activities. Before each
 * test the EULA is accepted, Bluetooth is granted and the app's accessibility service is turned
 * on. Taps go through clickPreference or performItemClick, followed by an idle of the main looper,
 * so values read back through PreferenceUtils and AppAlertItem show what the screens stored.
 * Dialogs are found as the latest AlertDialog shown, and started screens as the next activity the
 * shadow recorded.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils.AppAlertItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app alerts screens, opened as the root menu opens them. */
public class AppAlertsSettingsTest extends AppTestBase {

    @Before
    public void accept() {
        PreferenceUtils.acceptEula();
        grantBluetooth();
        // bothScreensCloseWhenAccessibilityIsOff shows that, without this step, both screens
        // finish during setup.
        enableAccessibility();
    }

    private AppAlertsSettings openSettings() {
        return Robolectric.buildActivity(AppAlertsSettings.class).setup().windowFocusChanged(true).get();
    }

    @SuppressWarnings("deprecation")
    private static Preference pref(AppAlertsSettings activity, int keyId) {
        return activity.findPreference(activity.getString(keyId));
    }

    @Test
    public void masterSwitchIsStoredAndTheEntriesFollowIt() {
        AppAlertsSettings activity = openSettings();
        // With the master setting at its starting value the list entry is disabled. One click on
        // the master switch stores it on and enables both the list entry and the confirmation
        // entry.
        assertFalse(pref(activity, R.string.pref_key_app_alerts_list).isEnabled());

        clickPreference(activity, R.string.pref_key_app_alerts);

        assertTrue(PreferenceUtils.getAppAlertsSettings());
        assertTrue(pref(activity, R.string.pref_key_app_alerts_list).isEnabled());
        assertTrue(pref(activity, R.string.pref_key_confirmation).isEnabled());
        // Clicking the list entry must start AppAlertsListSettings; only the class name of the
        // started component is checked.
        clickPreference(activity, R.string.pref_key_app_alerts_list);
        assertEquals(AppAlertsListSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoDialogShowsOnSwitchingOnUntilItsNeverAskBoxIsTicked() {
        AppAlertsSettings activity = openSettings();
        clickPreference(activity, R.string.pref_key_app_alerts);
        // The first switch-on shows the info dialog. Ticking its checkbox and pressing the
        // negative button stores the never-ask flag; idle runs whatever the click posted before
        // the flag is read.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_app_alerts_title), shadowOf(info).getTitle());
        ((CheckBox) info.findViewById(android.R.id.checkbox)).setChecked(true);
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(PreferenceUtils.getAppAlertsInfoNeverAsk());

        // Switching off and then on again, with the dialog record reset in between, must show no
        // dialog once the flag is stored.
        clickPreference(activity, R.string.pref_key_app_alerts); // off
        ShadowAlertDialog.reset();
        clickPreference(activity, R.string.pref_key_app_alerts); // on again
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void confirmationDialogPreChecksAndStoresTheChoice() {
        PreferenceUtils.setAppAlertsSettings(true);
        // values[1] is stored, so the dialog opens with position 1 checked. Picking position 0 and
        // closing with the negative button is expected to store values[0].
        int[] values = app.getResources().getIntArray(R.array.confirmation_choice_values);
        PreferenceUtils.setConfirmationSetting(values[1]);
        AppAlertsSettings activity = openSettings();

        clickPreference(activity, R.string.pref_key_confirmation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = (ListView) shadowOf(dialog).getView();
        assertEquals(1, choices.getCheckedItemPosition());
        choices.performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(values[0], PreferenceUtils.getConfirmationSetting());
    }

    @Test
    public void bothScreensCloseWhenAccessibilityIsOff() {
        // Clears ACCESSIBILITY_ENABLED, which the before-step had set, so both screens are
        // expected to finish during setup.
        android.provider.Settings.Secure.putInt(app.getContentResolver(),
                android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, 0);

        assertTrue(openSettings().isFinishing());
        assertTrue(Robolectric.buildActivity(AppAlertsListSettings.class).setup().get().isFinishing());
    }

    private AppAlertsListSettings openList() {
        // The master setting is stored on first;
        // sendAlertSwitchStoresTheMasterSettingAndHidesTheRows shows the rows hidden while it is
        // off.
        PreferenceUtils.setAppAlertsSettings(true);
        return Robolectric.buildActivity(AppAlertsListSettings.class).setup().get();
    }

    private static void tapRow(AppAlertsListSettings activity, int position) {
        ListView list = activity.getListView();
        // The row view comes from the adapter because performItemClick takes a view; the position
        // is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void listRowsFollowStoredValuesAndATapStoresTheRow() {
        // Only FACEBOOK is stored off, so every other row starts checked. Rows are matched to
        // items by ordinal, so the list must follow the declaration order of AppAlertItem.
        AppAlertItem.FACEBOOK.setPreferenceValue(app, false);
        AppAlertsListSettings activity = openList();
        ListView list = activity.getListView();
        assertEquals(AppAlertItem.values().length, list.getCount());
        for (AppAlertItem item : AppAlertItem.values()) {
            assertEquals(item.name(), item != AppAlertItem.FACEBOOK, list.isItemChecked(item.ordinal()));
        }

        // One tap flips each row's stored value: FACEBOOK goes from off to on, and EMAIL from on
        // to off.
        tapRow(activity, AppAlertItem.FACEBOOK.ordinal());
        tapRow(activity, AppAlertItem.EMAIL.ordinal());

        assertTrue(AppAlertItem.FACEBOOK.getPreferenceValue(app));
        assertFalse(AppAlertItem.EMAIL.getPreferenceValue(app));

        // The GMAIL row's button must be visible, and a click on it must start
        // GmailAccountSettings.
        View account = list.getAdapter().getView(AppAlertItem.GMAIL.ordinal(), null, list).findViewById(R.id.button);
        assertEquals(View.VISIBLE, account.getVisibility());
        account.performClick();
        assertEquals(GmailAccountSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningOnCalendarOrSmsAsksForItsPermissionAndADenialUnchecks() {
        // Both items start off, so a tap turns each one on and leads to a permission request.
        AppAlertItem.CALENDAR.setPreferenceValue(app, false);
        AppAlertItem.SMS.setPreferenceValue(app, false);
        AppAlertsListSettings activity = openList();
        String[][] asked = {{Manifest.permission.READ_CALENDAR}, {Manifest.permission.READ_CONTACTS}};
        AppAlertItem[] items = {AppAlertItem.CALENDAR, AppAlertItem.SMS};

        // For each item, a tap stores the item on and requests exactly one permission: calendar
        // read for CALENDAR, contacts read for SMS. A denied result then unchecks the row and
        // stores the item off again.
        for (int i = 0; i < items.length; i++) {
            int row = items[i].ordinal();
            tapRow(activity, row);
            assertTrue(items[i].getPreferenceValue(app));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(asked[i], request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            assertFalse(activity.getListView().isItemChecked(row));
            assertFalse(items[i].getPreferenceValue(app));
        }
    }

    @Test
    public void sendAlertSwitchStoresTheMasterSettingAndHidesTheRows() {
        // Opened without turning the master setting on, so the list starts gone. Each click on the
        // send alert switch flips the stored setting and the list's visibility, and after
        // switching on, the text1 view must report checked.
        AppAlertsListSettings activity = Robolectric.buildActivity(AppAlertsListSettings.class).setup().get();
        View sendAlert = activity.findViewById(R.id.send_alert_switch);
        assertEquals(View.GONE, activity.getListView().getVisibility());

        sendAlert.performClick();
        assertTrue(PreferenceUtils.getAppAlertsSettings());
        assertEquals(View.VISIBLE, activity.getListView().getVisibility());
        assertTrue(((android.widget.Checkable) activity.findViewById(android.R.id.text1)).isChecked());

        sendAlert.performClick();
        assertFalse(PreferenceUtils.getAppAlertsSettings());
        assertEquals(View.GONE, activity.getListView().getVisibility());
    }
}
