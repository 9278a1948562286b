package com.zennolor.psn.android.dect.LinktoCell;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import com.zennolor.psn.android.dect.LinktoCell.communicate.BluetoothProxy;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.DectBaseUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HandsetSettingsTest extends AppTestBase {
    private DectBaseUnit unit;

    @Before
    public void pairUnit() {
        PreferenceUtils.acceptEula();
        grantBluetooth();
        unit = DectBaseUnit.pair(BluetoothProxy.TARGET_DEVICE_NAME)[0];
        // The unit starts with cell-only on and with codes 0F1 and 44 at indexes 0 and 1; the last
        // argument is passed as given.
        unit.setSettings(true, "0F1", "44", "0");
    }

    /** Opens the screen and waits for the unit's settings to arrive. */
    private HandsetSettings open() {
        HandsetSettings activity = Robolectric.buildActivity(HandsetSettings.class).setup().get();
        // Either condition ends the wait; the isFinishing branch lets the failed-read test go on
        // without timing out.
        idleUntil(() -> cellOnly(activity).isEnabled() || activity.isFinishing());
        return activity;
    }

    @SuppressWarnings("deprecation")
    private static CheckBoxPreference cellOnly(HandsetSettings activity) {
        return (CheckBoxPreference) activity.findPreference(activity.getString(R.string.pref_key_cell_line_only_mode));
    }

    /**
     * The toast record is reset first so that the wait ends only on the toast this toggle
     * produces.
     */
    private void toggleCellOnly(HandsetSettings activity) {
        ShadowToast.reset();
        clickPreference(activity, R.string.pref_key_cell_line_only_mode);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void readsTheUnitsSettingsAndSendsACellOnlyToggle() {
        HandsetSettings activity = open();
        assertTrue(cellOnly(activity).isChecked());

        toggleCellOnly(activity);

        // On success the OK toast shows, the box goes unchecked, the unit holds cell-only off, and
        // code 0 stays 0F1.
        assertEquals(app.getString(R.string.comunication_set_setting_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(cellOnly(activity).isChecked());
        assertFalse(unit.isCellOnly());
        assertEquals("0F1", unit.getCode(0));
    }

    @Test
    public void aScreenRecreatedBeforeTheReplyAsksAgain() {
        // The screen is recreated right after resume. The unit is expected to receive two frames
        // of type 0x82, and the new instance must end up enabled and checked.
        HandsetSettings activity = Robolectric.buildActivity(HandsetSettings.class)
                .create().start().resume().recreate().get();
        idleUntil(() -> unit.received(0x82).size() == 2 && cellOnly(activity).isEnabled());
        assertTrue(cellOnly(activity).isChecked());
    }

    @Test
    public void aRefusedToggleRollsBack() {
        HandsetSettings activity = open();
        // The unit's result is set to 1 only after opening, so the read succeeds. The toggle is
        // then expected to toast failure and to leave both the box and the unit on.
        unit.setResult(1);

        toggleCellOnly(activity);

        assertEquals(app.getString(R.string.comunication_set_setting_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(cellOnly(activity).isChecked());
        assertTrue(unit.isCellOnly());
    }

    @Test
    public void aFailedReadToastsAndCloses() {
        // Here the result is set to 1 before opening, so the screen closes with the busy toast. A
        // silent unit leads to closing with the Bluetooth error toast instead.
        unit.setResult(1);
        HandsetSettings busy = open();
        assertTrue(busy.isFinishing());
        assertEquals(app.getString(R.string.comunication_error_busy), ShadowToast.getTextOfLatestToast());

        unit.setSilent(true);
        HandsetSettings unanswered = open();
        assertTrue(unanswered.isFinishing());
        assertEquals(app.getString(R.string.comunication_error_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeAdjustSwitchIsStored() {
        HandsetSettings activity = open();
        // The stored value is read before the click, so the test holds whatever the starting value
        // is.
        boolean before = PreferenceUtils.getTimeAdjustmentSetting();

        clickPreference(activity, R.string.pref_key_time_adjust);

        assertEquals(!before, PreferenceUtils.getTimeAdjustmentSetting());
    }

    /** Opens the international code from the screen, as a tap does. */
    private InputCodeActivity openCode(HandsetSettings activity, ShadowActivity.IntentForResult[] request) {
        // The one-slot array hands the recorded start request back to the caller along with the
        // new activity.
        clickPreference(activity, R.string.pref_key_international_code);
        request[0] = shadowOf(activity).getNextStartedActivityForResult();
        // The code screen is built from the recorded intent, so it opens with what HandsetSettings
        // passed.
        return Robolectric.buildActivity(InputCodeActivity.class, request[0].intent).setup().get();
    }

    private static void key(InputCodeActivity activity, int code) {
        KeyboardView keyboard = activity.findViewById(R.id.keyboard);
        // The listener is fetched by reflection and called with the key code alone in its codes
        // array, so touch handling on the view is skipped.
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        listener.onKey(code, new int[] {code});
    }

    private void returnResult(HandsetSettings handset, ShadowActivity.IntentForResult request, InputCodeActivity input) {
        // The code screen's result code and intent are delivered to the settings screen as the
        // reply to the recorded request. The toast record is reset so that a later wait sees only
        // the toast from sending.
        ShadowActivity shadow = shadowOf(input);
        ShadowToast.reset();
        shadowOf(handset).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    @Test
    public void codeEntryEditsWithTheKeyboardAndFinishSendsTheCode() {
        HandsetSettings handset = open();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        InputCodeActivity input = openCode(handset, request);
        EditText text = input.findViewById(R.id.input_code);
        assertEquals(app.getString(R.string.app_title_international_code), input.getTitle());
        // The unit's code 0F1 is shown as 0R1, so F is displayed as R.
        assertEquals("0R1", text.getText().toString());

        // Puts the cursor after the last of the three characters before the edits below.
        text.setSelection(3);
        key(input, -5);      // delete: "0R"
        key(input, 55002);   // left: cursor 1
        key(input, '2');     // "02R"
        key(input, 55003);   // right: cursor 3
        key(input, 'A');     // unacceptable, dropped
        key(input, 'F');     // flash, shown as R: "02RR"
        assertEquals("02RR", text.getText().toString());
        // setSelection(4, 2) makes a backward selection over positions 2 to 4, and typing F
        // replaces it with a single R, which leaves the cursor at 3.
        text.setSelection(4, 2);
        key(input, 'F');     // backward selection replaced: "02R"
        assertEquals(3, text.getSelectionStart());
        // A backward selection over the last character, which the delete key removes.
        text.setSelection(3, 2);
        key(input, -5);      // backward selection deleted: "02"
        key(input, 'F');     // "02R"
        key(input, 'F');     // "02RR"
        assertEquals("02RR", text.getText().toString());

        // Finish returns RESULT_OK with each R turned back into F, so 02RR becomes 02FF. After
        // sending, the unit holds 02FF as code 0 while code 1 stays 44.
        input.findViewById(R.id.finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("02FF", shadowOf(input).getResultIntent().getStringExtra(InputCodeActivity.EXTRA_KEY_RESULT));
        returnResult(handset, request[0], input);
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("02FF", unit.getCode(0));
        assertEquals("44", unit.getCode(1));
    }

    @Test
    public void codeEntryCancelSendsNothing() {
        HandsetSettings handset = open();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        InputCodeActivity input = openCode(handset, request);
        // One key is typed so that there is an edit for cancel to discard.
        key(input, '9');

        input.findViewById(R.id.cancel).performClick();
        assertTrue(input.isFinishing());
        returnResult(handset, request[0], input);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
        // No frame of type 0x84 reached the unit, and code 0 is unchanged.
        assertTrue(unit.received(0x84).isEmpty());
        assertEquals("0F1", unit.getCode(0));

        // Started with no intent, cancel still returns RESULT_CANCELED, with an empty string as
        // its result extra rather than a missing one.
        InputCodeActivity bare = Robolectric.buildActivity(InputCodeActivity.class).setup().get();
        bare.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).getResultCode());
        assertEquals("", shadowOf(bare).getResultIntent().getStringExtra(InputCodeActivity.EXTRA_KEY_RESULT));
    }
}
