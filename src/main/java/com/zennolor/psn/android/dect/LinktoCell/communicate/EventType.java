/*
 * Maps notification sources and control messages to the byte codes sent to the paired device. Each
 * constant carries a message id, an event sub-code, a confirm flag and, for alert events, the
 * preference item that governs it. A static table resolves an app's package name to its alert
 * constant, while findByMsgId and getByOrdinal turn a received id or a stored index back into a
 * constant.
 */
package com.zennolor.psn.android.dect.LinktoCell.communicate;

import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils.AppAlertItem;

import java.util.HashMap;

public enum EventType {
    /**
     * All eight alert events share message id 0x80 and are told apart by the second byte; only
     * these constants ask for confirmation.
     */
    EVENT_TYPE_EMAIL((byte)0x80, (byte)0x01, true, AppAlertItem.EMAIL),
    EVENT_TYPE_GMAIL((byte)0x80, (byte)0x02, true, AppAlertItem.GMAIL),
    EVENT_TYPE_SMS((byte)0x80, (byte)0x03, true, AppAlertItem.SMS),
    EVENT_TYPE_FACEBOOK((byte)0x80, (byte)0x04, true, AppAlertItem.FACEBOOK),
    EVENT_TYPE_TWITTER((byte)0x80, (byte)0x05, true, AppAlertItem.TWITTER),
    EVENT_TYPE_INSTAGRAM((byte)0x80, (byte)0x06, true, AppAlertItem.INSTAGRAM),
    EVENT_TYPE_BATTERY((byte)0x80, (byte)0x07, true, AppAlertItem.LOW_BATTERY),
    EVENT_TYPE_CALENDAR((byte)0x80, (byte)0x08, true, AppAlertItem.CALENDAR),
    /**
     * Control messages use the short constructor, so their sub-code is 0x00 and they have no alert
     * item. Ordinals follow declaration order, so 0x84 comes before 0x83 here, and reordering
     * constants changes what getByOrdinal returns.
     */
    EVENT_TYPE_TIME_ADJUST((byte)0x81, false),
    EVENT_TYPE_GET_SETTINGS_REQUEST((byte)0x82, false),
    EVENT_TYPE_SET_SETTINGS_REQUEST((byte)0x84, false),
    EVENT_TYPE_GET_SETTINGS_REPLY((byte)0x83, false),
    EVENT_TYPE_SET_SETTINGS_REPLY((byte)0x85, false);

    private static final String TAG = "EventType";
    private static final HashMap<String, EventType> sPackageMap;
    private final byte mMsgId;
    private final byte mEventType;
    private final boolean mShouldConfirm;
    private final AppAlertItem mAppAlertItem;

    static {
        // Packages not listed here have no entry, and neither do the SMS and low-battery events,
        // so get returns null for them.
        sPackageMap = new HashMap<String, EventType>();

        // Google
        sPackageMap.put("com.google.android.gm", EVENT_TYPE_GMAIL);
        sPackageMap.put("com.google.android.email", EVENT_TYPE_EMAIL);
        sPackageMap.put("com.android.email", EVENT_TYPE_EMAIL);

        // Outlook
        sPackageMap.put("com.outlook.Z7", EVENT_TYPE_EMAIL);

        // Yahoo
        sPackageMap.put("com.yahoo.mobile.client.android.mail", EVENT_TYPE_EMAIL);

        // HTC
        sPackageMap.put("com.htc.android.mail", EVENT_TYPE_EMAIL);
        sPackageMap.put("com.htc.htcmailwidgets", EVENT_TYPE_EMAIL);

        // Motorola
        sPackageMap.put("com.motorola.emailconfig", EVENT_TYPE_EMAIL);
        sPackageMap.put("com.motorola.motoemail", EVENT_TYPE_EMAIL);

        // Calendar apps
        sPackageMap.put("com.google.android.calendar", EVENT_TYPE_CALENDAR);
        sPackageMap.put("com.android.calendar", EVENT_TYPE_CALENDAR);
        sPackageMap.put("com.htc.calendar", EVENT_TYPE_CALENDAR);
        sPackageMap.put("com.htc.htccalendarwidgets", EVENT_TYPE_CALENDAR);

        sPackageMap.put("com.facebook.katana", EVENT_TYPE_FACEBOOK);
        sPackageMap.put("com.twitter.android", EVENT_TYPE_TWITTER);
        sPackageMap.put("com.instagram.android", EVENT_TYPE_INSTAGRAM);
    }

    private EventType(byte msgId, byte eventType, boolean shouldConfirm, AppAlertItem appAlertItem) {
        mMsgId = msgId;
        mEventType = eventType;
        mShouldConfirm = shouldConfirm;
        mAppAlertItem = appAlertItem;
    }

    private EventType(byte msgId, boolean shouldConfirm) {
        this(msgId, (byte)0x00, shouldConfirm, null);
    }

    /**
     * Returns null for an unmapped package name, and also for a null name, since no null key is
     * ever stored in the map.
     */
    public static EventType get(String packageName) {
        return sPackageMap.get(packageName);
    }

    /**
     * Returns null when ordinal is negative or not below the number of constants.
     */
    public static EventType getByOrdinal(int ordinal) {
        EventType[] allEventType = values();

        for (EventType eventType : allEventType) {
            if (ordinal == eventType.ordinal()) {
                return eventType;
            }
        }

        return null;
    }

    public byte getMsgId() {
        return mMsgId;
    }

    /**
     * Scans in declaration order and returns the first match, so for 0x80 the result is always
     * EVENT_TYPE_EMAIL and never another alert type; an unknown id gives null.
     */
    public static EventType findByMsgId(byte msgId) {
        EventType[] allEventType = values();

        for (EventType eventType : allEventType) {
            if (eventType.mMsgId == msgId) {
                return eventType;
            }
        }

        return null;
    }

    public byte getEventType() {
        return mEventType;
    }

    public boolean shouldConfirm() {
        return mShouldConfirm;
    }

    public AppAlertItem getAppAlertItem() {
        return mAppAlertItem;
    }
}
