package com.zennolor.psn.android.dect.LinktoCell;

import android.Manifest;
import android.app.Notification;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.DectBaseUnit;
import standin.TableProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Notifications reach the service as the system's accessibility events; the unit reads what arrives. */
@Config(instrumentedPackages = "com.zennolor.psn.android.dect.LinktoCell") // the service reads the clock Robolectric sets
public class AppAlertsServiceTest extends AppTestBase {
    /**
     * Frame type under which awaitFrames and received look up each alert frame; its value is only
     * compared.
     */
    private static final int ALERT = 0x80;
    private AppAlertsService service;
    private DectBaseUnit unit;

    @Before
    public void startService() {
        // Registered under both authorities so that the calendar and contacts URIs the tests
        // insert into resolve to TableProvider tables.
        Robolectric.setupContentProvider(TableProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
        unit = connectUnit();
        service = Robolectric.setupService(AppAlertsService.class);
    }

    /**
     * A null category or ticker is passed through as is; the calendar test and the gating test
     * rely on that.
     */
    private void notify(String packageName, String category, String ticker) {
        Notification notification = new Notification();
        notification.category = category;
        notification.tickerText = ticker;
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(notification);
        service.onAccessibilityEvent(event);
    }

    private void sms(String ticker) {
        notify("com.example.messages", Notification.CATEGORY_MESSAGE, ticker);
    }

    /**
     * Expected frame body: the kind byte, then the byte length of the UTF-8 text, then the text.
     * For kind 8 and "Dentist" that is 8, 7 and seven text bytes, nine bytes in all; an empty text
     * gives only the kind and 0. The cast keeps only the low eight bits of the length.
     */
    private static byte[] alert(int kind, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] params = new byte[2 + bytes.length];
        params[0] = (byte) kind;
        params[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, params, 2, bytes.length);
        return params;
    }

    /**
     * Inserts one phone row: data1 takes the number and data2 the type argument.
     */
    private void addContact(String name, String number, String type) {
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("data1", number);
        row.put("data2", type);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), row);
    }

    @Test
    public void appNotificationsReachTheUnitAsAlertFrames() {
        // Every package sends the same ticker with no category. The expected kinds, in this order,
        // are 1, 2, 4, 5 and 6, each with empty text, so the ticker is not carried for these
        // packages.
        String[] packages = {"com.android.email", "com.google.android.gm", "com.facebook.katana",
                "com.twitter.android", "com.instagram.android"};
        for (String packageName : packages) {
            notify(packageName, null, "Someone: hello");
        }

        List<byte[]> frames = awaitFrames(unit, ALERT, packages.length);
        for (int i = 0; i < packages.length; i++) {
            assertArrayEquals(alert(new int[] {1, 2, 4, 5, 6}[i], ""), frames.get(i));
        }
    }

    @Test
    public void smsSendsTheNumberAsWrittenOrLooksTheNameUp() {
        // The contacts permission is granted for the first four messages and denied before the
        // last one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        addContact("Alice", "0311112222", "1");
        addContact("Alice", "09012345678", "2");
        addContact("Bob", "0455556666", "3");

        // Every expected frame has kind 3 and carries only the part of the ticker before the
        // colon. A sender written as a number goes as written. A name with numbers of types 1 and
        // 2 gives the type 2 number, and a name with a single number gives that number whatever
        // its type. An unknown name goes as the name itself, and so does a known name once the
        // permission is denied.
        sms("+81 90 1234: hello");
        sms("Alice: hi");
        sms("Bob: hi");
        sms("Carol: hi");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        sms("Alice: again");

        List<byte[]> frames = awaitFrames(unit, ALERT, 5);
        String[] expected = {"+81 90 1234", "09012345678", "0455556666", "Carol", "Alice"};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], alert(3, expected[i]), frames.get(i));
        }
    }

    @Test
    public void calendarSendsTheTitleWhenAReminderIsDueNowAndNotTwice() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.DECEMBER, 17, 10, 0, 2);
        now.set(Calendar.MILLISECOND, 0);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        long minute = 60_000L;
        // The clock is two seconds past a whole minute, and dueMinute is that whole minute.
        // Dentist begins 15 minutes later with a 15-minute reminder, so its reminder falls in the
        // current minute. Later's 15-minute reminder falls 45 minutes on, so no frame is expected
        // for it.
        long dueMinute = now.getTimeInMillis() - 2000;
        addEvent(7, "Dentist", dueMinute + 15 * minute, 15);
        addEvent(8, "Later", dueMinute + 60 * minute, 15);

        // Two calendar notifications give one Dentist frame of kind 8, the unknown package gives
        // none, and com.google.android.gm gives a kind 2 frame, so exactly two frames are
        // expected, in this order.
        notify("com.google.android.calendar", null, null);
        notify("com.google.android.calendar", null, null);
        notify("com.example.messages", null, null); // unknown: nothing
        notify("com.google.android.gm", null, null);

        List<byte[]> frames = awaitFrames(unit, ALERT, 2);
        assertArrayEquals(alert(8, "Dentist"), frames.get(0));
        assertArrayEquals(alert(2, ""), frames.get(1));
    }

    /**
     * Each event gets an instance row with its begin time and title, plus a reminder row joined to
     * it by event_id, where minutes is the lead time before begin.
     */
    private void addEvent(int id, String title, long begin, int reminderMinutes) {
        ContentValues instance = new ContentValues();
        instance.put("event_id", id);
        instance.put("begin", begin);
        instance.put("allDay", 0);
        instance.put("title", title);
        instance.put("visible", 1);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/instances"), instance);
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", id);
        reminder.put("minutes", reminderMinutes);
        reminder.put("method", 1);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), reminder);
    }

    @Test
    public void nothingIsSentUnconnectedSwitchedOffOrWithTheItemOff() {
        // Each of the first three notifications meets a different gate: its item's own preference
        // off, then the master setting off, then the link down. Only the last one, sent after the
        // link is back up, is expected through.
        PreferenceUtils.AppAlertItem.FACEBOOK.setPreferenceValue(app, false);
        notify("com.facebook.katana", null, null);
        PreferenceUtils.setAppAlertsSettings(false);
        notify("com.twitter.android", null, null);
        PreferenceUtils.setAppAlertsSettings(true);
        aclBroadcast(unit, android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
        notify("com.instagram.android", null, null);
        aclBroadcast(unit, android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED);
        notify("com.google.android.gm", null, null);

        List<byte[]> frames = awaitFrames(unit, ALERT, 1);
        // The bytes are compared as string lists, so the actual bytes appear in a failure message.
        // The size check then shows that none of the three blocked events produced a frame.
        assertEquals(Arrays.asList(Arrays.toString(alert(2, ""))), Arrays.asList(Arrays.toString(frames.get(0))));
        assertEquals(1, unit.received(ALERT).size());
    }
}
