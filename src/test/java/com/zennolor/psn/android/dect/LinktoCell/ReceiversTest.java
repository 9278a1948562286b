/*
 * Sends battery-low, time-tick, ACL and adapter-state broadcasts through the application. It then
 * checks which frames reach a connected DectBaseUnit, keyed by type byte, and which receivers are
 * registered. Battery alerts arrive as type 0x80 and time updates as 0x81. A confirmation dialog
 * can hold a battery alert back until it is answered or ten seconds pass. Receiver registration
 * follows the connection, EULA acceptance and the alert settings.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zennolor.psn.android.dect.LinktoCell.communicate.CommunicationManager;
import com.zennolor.psn.android.dect.LinktoCell.communicate.EventType;
import com.zennolor.psn.android.dect.LinktoCell.receiver.BatteryReceiver;
import com.zennolor.psn.android.dect.LinktoCell.receiver.TimeTickReceiver;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import standin.DectBaseUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Battery, time and connection broadcasts as the system sends them, and the send confirmation. */
public class ReceiversTest extends AppTestBase {
    /**
     * Parameter bytes of a battery alert: the event code 0x07, then a zero text length.
     */
    private static final byte[] BATTERY = {0x07, 0};

    /**
     * Returns true if any receiver of the given class appears in Robolectric's list of receivers
     * registered on the application.
     */
    private boolean registered(Class<? extends BroadcastReceiver> type) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.getBroadcastReceiver())) {
                return true;
            }
        }
        return false;
    }

    private void batteryLow() {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
    }

    @Test
    public void lowBatteryReachesTheUnitWhileConnected() {
        DectBaseUnit unit = connectUnit();

        batteryLow();

        assertArrayEquals(BATTERY, awaitFrames(unit, 0x80, 1).get(0));
    }

    /**
     * Turns confirmation on and allows overlays, so a battery alert shows the confirm dialog
     * instead of sending. idleUntil waits until the dialog exists. reset() clears the latest
     * dialog so that the next call sees only its own.
     */
    private AlertDialog confirmation() {
        PreferenceUtils.setConfirmationSetting(app.getResources().getInteger(R.integer.pref_value_confirmation_yes));
        ShadowSettings.setCanDrawOverlays(true);
        batteryLow();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_confirm_message), shadowOf(dialog).getMessage());
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void confirmationOkSendsCancelDropsAndTenSecondsSend() {
        DectBaseUnit unit = connectUnit();

        // Of the three alerts, the cancelled one sends nothing, while the accepted one and the one
        // left for ten seconds each send a frame. That gives the two 0x80 frames checked at the
        // end.
        confirmation().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // cancel
        idle();
        confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // ok
        awaitFrames(unit, 0x80, 1);
        AlertDialog unanswered = confirmation();
        // Advancing the main looper's clock by ten seconds lets the dialog's timeout fire and
        // dismiss it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(unanswered.isShowing());
        // Sends run in order, so once this last one arrives every earlier send has too.
        CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_TIME_ADJUST);
        awaitFrames(unit, 0x81, 1);

        assertEquals(2, unit.received(0x80).size());
    }

    @Test
    public void withoutOverlayPermissionItSendsAtOnce() {
        DectBaseUnit unit = connectUnit();
        PreferenceUtils.setConfirmationSetting(app.getResources().getInteger(R.integer.pref_value_confirmation_yes));
        // Without overlay permission no dialog can show, so the alert is sent at once even with
        // confirmation on.
        ShadowSettings.setCanDrawOverlays(false);

        batteryLow();

        assertArrayEquals(BATTERY, awaitFrames(unit, 0x80, 1).get(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void tick() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
    }

    @Test
    public void aTickTenSecondsAfterConnectingSendsTheTimeOnce() {
        DectBaseUnit unit = connectUnit();
        tick();
        batteryLow(); // a frame behind the tick's, to see that the tick sent nothing
        awaitFrames(unit, 0x80, 1);
        assertTrue(unit.received(0x81).isEmpty());

        // Backdates the connection receiver's connection time to 11 seconds ago through
        // reflection. That is past the ten-second wait, so the next tick sends the time.
        Object connection = ReflectionHelpers.getField(app, "mBluetoothConnectionReceiver");
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.SECOND, -11);
        ReflectionHelpers.setField(connection, "mConnectedTime", earlier);
        Date before = new Date();
        tick();

        String sent = new String(awaitFrames(unit, 0x81, 1).get(0));
        // The payload is yyMMddHHmm text. The minute may roll over between "before" and now, so
        // either value passes.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        assertTrue(sent, sent.equals(format.format(before)) || sent.equals(format.format(new Date())));
        // After sending, the tick receiver is unregistered. A later tick sends nothing: with two
        // 0x80 frames in, there is still only one 0x81.
        idleUntil(() -> !registered(TimeTickReceiver.class));
        tick();
        batteryLow();
        awaitFrames(unit, 0x80, 2);
        assertEquals(1, unit.received(0x81).size());
    }

    @Test
    public void connectionAndSettingsRegisterAndDropTheReceivers() {
        grantBluetooth();
        DectBaseUnit unit = DectBaseUnit.pair(com.zennolor.psn.android.dect.LinktoCell.communicate.BluetoothProxy.TARGET_DEVICE_NAME)[0];
        PreferenceUtils.setAppAlertsSettings(true);
        aclBroadcast(unit, android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED);
        // An ACL connect before the EULA registers neither receiver. Accepting the EULA then
        // registers both without another connect.
        assertFalse("nothing before the EULA", registered(BatteryReceiver.class) || registered(TimeTickReceiver.class));

        PreferenceUtils.acceptEula();
        assertTrue(registered(BatteryReceiver.class));
        assertTrue(registered(TimeTickReceiver.class));

        // The battery receiver follows both its own LOW_BATTERY item and the app-alerts master
        // switch.
        PreferenceUtils.AppAlertItem.LOW_BATTERY.setPreferenceValue(app, false);
        assertFalse(registered(BatteryReceiver.class));
        PreferenceUtils.AppAlertItem.LOW_BATTERY.setPreferenceValue(app, true);
        assertTrue(registered(BatteryReceiver.class));
        PreferenceUtils.setAppAlertsSettings(false);
        assertFalse(registered(BatteryReceiver.class));
        PreferenceUtils.setAppAlertsSettings(true);

        aclBroadcast(unit, android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertFalse(registered(BatteryReceiver.class) || registered(TimeTickReceiver.class));
        aclBroadcast(unit, android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED);
        assertTrue(registered(BatteryReceiver.class));

        // The adapter turning off marks the app disconnected and drops both receivers.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFalse(app.isDectConnected());
        assertFalse(registered(BatteryReceiver.class) || registered(TimeTickReceiver.class));
    }
}
