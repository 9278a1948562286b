package com.zennolor.psn.android.dect.LinktoCell;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityEvent;

import com.zennolor.psn.android.dect.LinktoCell.communicate.CommunicationManager;
import com.zennolor.psn.android.dect.LinktoCell.communicate.EventType;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accessibility service that turns other apps' notifications into events for the DECT unit.
 * Calendar alerts are sent only when they match a reminder time, and SMS alerts carry the sender.
 */
public class AppAlertsService extends AccessibilityService {
	private static final String TAG = "AppAlertsService";

	/**
	 * Number of seconds allowed as difference between the date and time when
	 * the calender alarm timer is raised and the time when the Calendar App
	 * notification is detected. Difference of {@value} seconds or more will
	 * cause the application to judge they are different date and time, and do
	 * not run the Calendar App process.
	 */
	private static final int ACCEPTABLE_SUBTRACTION_TIME = 5; // in seconds

	/**
	 * Events that begin up to 29 days after the target minute are searched, so reminders set up to
	 * 29 days ahead can be matched (2,505,600,000 ms).
	 */
	private static final long EVENT_TIME_RANGE_IN_MILLI_SECONDS = 29L * 24L
			* 60L * 60L * 1000L; // 29 days

	/**
	 * The caller appends a parenthesized list of event IDs after "IN ".
	 */
	@SuppressLint("InlinedApi")
	private static final String REMINDERS_WHERE = Reminders.METHOD + "="
			+ Reminders.METHOD_ALERT + " AND " + Reminders.EVENT_ID + " IN ";

	private static final String KEY_TITLE = "title";
	private static final String KEY_REMIND_TIME = "reminder_time";

	@SuppressLint("InlinedApi")
	static final String[] EVENTS_PROJECTION = new String[] {
			Instances.EVENT_ID, // 0
			Instances.BEGIN, // 1
			Instances.ALL_DAY, // 2
			Instances.TITLE // 3
	};
	/**
	 * These indexes must follow the order of EVENTS_PROJECTION.
	 */
	private static final int EVENTS_INDEX_EVENTID = 0;
	private static final int EVENTS_INDEX_BEGIN = 1;
	private static final int EVENTS_INDEX_ALL_DAY = 2;
	private static final int EVENTS_INDEX_TITLE = 3;

	/**
	 * The number of events whose reminders are queried at once.
	 */
	private static final int REMINDER_QUERY_BATCH_SIZE = 50;

	@SuppressLint("InlinedApi")
	private static final String EVENTS_RANGE = Instances.BEGIN + ">=? AND "
			+ Instances.BEGIN + "<=? AND " + Instances.ALL_DAY + "=?";

	@SuppressLint("InlinedApi")
	private static final String EVENTS_WHERE = Instances.VISIBLE
			+ "=? AND((" + Instances.BEGIN + ">=? AND " + Instances.BEGIN
			+ "<=? AND " + Instances.ALL_DAY + "=?)OR(" + Instances.BEGIN
			+ ">=? AND " + Instances.BEGIN + "<=? AND " + Instances.ALL_DAY
			+ "=?))";

	/* constants for Reminders */
	@SuppressLint("InlinedApi")
	static final String[] REMINDERS_PROJECTION = new String[] {
			Reminders.EVENT_ID, // 0
			Reminders.MINUTES // 1
	};
	private static final int REMINDERS_INDEX_EVENT_ID = 0;
	private static final int REMINDERS_INDEX_MINUTES = 1;

	// For older API Level
	public static final String OLD_API_COLUMN_NAME_TITLE = Reminders.TITLE;
	public static final int OLD_API_COLUMN_INDEX_TITLE = 0;
	public static final String OLD_API_COLUMN_NAME_ALARM_TIME = "alarmTime";
	public static final int OLD_API_COLUMN_INDEX_ALARM_TIME = 1;
	public static final String OLD_API_COLUMN_NAME_BEGIN = Instances.BEGIN;
	public static final String[] OLD_API_CALENDAR_SELECT = new String[] {
			OLD_API_COLUMN_NAME_TITLE, OLD_API_COLUMN_NAME_ALARM_TIME };
	public static final Uri OLD_API_CALENDAR_URI = Uri
			.parse("content://com.android.calendar/calendar_alerts");
	public static final String OLD_API_CALENDAR_WHERE = OLD_API_COLUMN_NAME_ALARM_TIME
			+ "=?";
	/**
	 * The query call has no separate limit argument, so "LIMIT 1" rides on the sort order.
	 */
	public static final String OLD_API_DEFAULT_SORT_ORDER = OLD_API_COLUMN_NAME_ALARM_TIME
			+ " ASC,"
			+ OLD_API_COLUMN_NAME_BEGIN
			+ " ASC,"
			+ OLD_API_COLUMN_NAME_TITLE
			+ " ASC LIMIT 1";

	private static final String MOBILE_TYPE = "2"; // String constant type for
													// mobile phone (Data2
													// column)
	private static final int NUMBER = 1; // Column index of the phone number.

	/**
	 * Time the last calendar alert was sent, used to drop repeats within the next minute.
	 */
	private Calendar mLastCalendarEventTime;

	@SuppressLint("InlinedApi")
	@Override
	public void onServiceConnected() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		// A timeout of 0 delivers every notification change without throttling.
		info.notificationTimeout = 0;
		info.flags = AccessibilityServiceInfo.DEFAULT;

		setServiceInfo(info);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		boolean send = false; // if the event is sent with its title below
		Object eventTitle = null;

		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			return;
		}

		CharSequence packageName = event.getPackageName();
		EventType eventType = EventType.get(packageName == null ? null : packageName
				.toString());

		Parcelable data = event.getParcelableData();
		// A recognized package name takes priority; notification content is inspected only for
		// unknown packages.
		if (data != null && eventType == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Check message category of notification data
				if (Notification.CATEGORY_MESSAGE.equals(((Notification) data).category)) {
					// Message category is set means SMS or MMS.
					eventType = EventType.EVENT_TYPE_SMS;
				}
			} else {
				final CharSequence tickerText = ((Notification) data).tickerText;
				if (tickerText != null) {
					final int index = tickerText.toString().indexOf(":");
					if (index != -1) {
						final String sender = tickerText.toString()
								.substring(0, index).trim();
						// check if sender is phone number as tickerText.
						Pattern pattern = Pattern.compile("^[＋+]?[0-9]+$"); // regulation
						Matcher matcher = pattern.matcher(sender.replaceAll(
								"\\s", "")); // remove blank
						if (matcher.find()) {
							eventType = EventType.EVENT_TYPE_SMS;
						}
					}
				}
			} // < Build.VERSION_CODES.LOLLIPOP
		}

		if (eventType == null) {
			return;
		}

		if ((data instanceof Notification) == false) {
			return;
		}

		// Events are dropped, not queued, while the DECT unit is not connected.
		if (!Link2CellApp.getInstance().isDectConnected()) {
			return;
		}
		
		final long presentTime = System.currentTimeMillis();
		final PreferenceUtils.AppAlertItem item = eventType.getAppAlertItem();
		// Check if app alerts is enabled.
		if (!PreferenceUtils.getAppAlertsSettings() || item == null
				|| !item.getPreferenceValue(this)) {
			return;
		}

		if (eventType == EventType.EVENT_TYPE_CALENDAR) {
			// Load time of last calendar event
			final Calendar lastTime = mLastCalendarEventTime != null ? newCalendar(mLastCalendarEventTime)
					: null;
			// Present time
			final Calendar nowTime = newCalendar(presentTime);
			Calendar nowTimeWithMargin = null;
			if (lastTime != null) {
				nowTimeWithMargin = (Calendar) lastTime.clone();
				nowTimeWithMargin.add(Calendar.MINUTE, 1);
			}
			/*
			 *  Check if calendar notification is new.
			 *  It's not new while the last calendar event time plus 1 minute
			 *  is still after the present time and not near it.
			 */
			if ((lastTime == null || (nearlyEquals(nowTimeWithMargin, nowTime) || 
					nowTimeWithMargin.compareTo(nowTime) < 0))
					&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
					checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
					// Check reminder
					final HashMap<String, Object> remindEvent = getEventToRemind(presentTime);
					// The lookup returns an empty map rather than null when nothing matches, so
					// the null remind time below is what stops the send.
					if (remindEvent != null) {
						// Calendar Event
						eventTitle = remindEvent.get(KEY_TITLE);
						final Calendar remindTime = (Calendar) remindEvent.get(KEY_REMIND_TIME);
						// Only a reminder within 5 seconds of now is sent, and only then is the
						// last time updated.
						if (remindTime != null && nearlyEquals(nowTime, remindTime)) {
							send = true;
							// Update time of calendar event
							mLastCalendarEventTime = nowTime;
						}
					}
			}
		} else if (eventType == EventType.EVENT_TYPE_SMS) {
			// Sent without title unless the ticker text names the sender
			send = true;
			final CharSequence tickerText = ((Notification) data).tickerText;
			if (tickerText != null) {
				final int index = tickerText.toString().indexOf(":");
				if (index != -1) {
					// The sender is sent directly below
					send = false;
					final String sender = tickerText.toString()
							.substring(0, index).trim();

					// Full-width plus sign is accepted like "+".
					Pattern pattern = Pattern.compile("^[＋+]?[0-9]+$"); // regulation
					// Remove blank
					Matcher matcher = pattern.matcher(sender
							.replaceAll("\\s", ""));
					if (matcher.find()) {
						// The sender is sent as written, with its original spacing.
						CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_SMS, sender);
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
								checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
							// Send the name as it is without contacts permission
							CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_SMS, sender);
						} else {
							// Look up the phone number of the contact by display name
							final ContentResolver cr = Link2CellApp
									.getInstance().getContentResolver();
							// Mobile numbers are tried first; the second query below accepts any
							// phone type.
							Cursor csr = cr.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									new String[] {
											ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
											ContactsContract.CommonDataKinds.Phone.NUMBER },
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
											+ "=? AND "
											+ ContactsContract.CommonDataKinds.Phone.TYPE
											+ "=?", new String[] { sender,
											MOBILE_TYPE }, null);
							if (csr != null) {
								// NUMBER is both the minimum row count (one) and the index of the
								// number column in the projection.
								if (csr.getCount() >= NUMBER
										&& csr.moveToFirst()) {
									final String pn = csr.getString(NUMBER);
									csr.close();
									CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_SMS, pn);
								} else {
									csr.close();
									csr = cr.query(
											ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											new String[] {
													ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
													ContactsContract.CommonDataKinds.Phone.NUMBER },
											ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
													+ "=?",
											new String[] { sender }, null);
									if (csr != null) {
										if (csr.getCount() >= NUMBER
												&& csr.moveToFirst()) {
											final String pn = csr
													.getString(NUMBER);
											csr.close();
											CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_SMS, pn);
										} else {
											CommunicationManager.getInstance().sendEvent(EventType.EVENT_TYPE_SMS, sender);
										}
									}
								}
							}
							if (csr != null) {
								csr.close();
							}
						}
					}// Matcher
				}// if (index != -1) {
			}// if (tickerText != null) {
		} else {
			// Other applications are sent without title
			send = true;
		}

		// eventTitle is set only for calendar alerts; other types are sent with a null title.
		if (send) {
			// Send event to DECT Unit
			CommunicationManager.getInstance().sendEvent(eventType, eventTitle, null);
		}
	}

	@Override
	public void onInterrupt() {
	}

	/* ----------------------------------------------------------------- */
	private static boolean nearlyEquals(long time1, long time2) {
		// Strictly less than 5000 ms counts as equal, so exactly 5 seconds apart does not.
		return Math.abs((time1 - time2)) < ACCEPTABLE_SUBTRACTION_TIME * 1000L;
	}

	/**
	 * Judge if 2 times are join in the specified time.
	 * 
	 * @param time1
	 * @param time2
	 * @return true if NOT over the specified time.
	 */
	private static boolean nearlyEquals(Calendar time1, Calendar time2) {
		return nearlyEquals(time1.getTimeInMillis(), time2.getTimeInMillis());
	}

	/**
	 * Make time to be rounded to the minute. If the seconds of the time are
	 * 5 or more, round up minutes.
	 * 
	 * @param time
	 * @return Time to be rounded
	 */
	private static long getSecondRounded(long time) {
		final Calendar c = newCalendar(time);
		// Adding 5 seconds then checking for 10 or more rounds seconds 5 to 54 up. 12:00:03 gives
		// 12:00:00, 12:00:07 gives 12:01:00, and 12:00:57 carries to 12:01:02 and gives 12:01:00.
		c.add(Calendar.SECOND, ACCEPTABLE_SUBTRACTION_TIME);
		if (c.get(Calendar.SECOND) >= 10) {
			c.add(Calendar.MINUTE, 1);
		}
		// Round down seconds
		c.set(Calendar.SECOND, 0);
		// Round down millisecond
		c.set(Calendar.MILLISECOND, 0);

		return c.getTimeInMillis();
	}

	private static HashMap<String, Object> getEventToRemindWithOldApi(long time) {
		final ContentResolver cr = Link2CellApp.getInstance()
				.getContentResolver();
		// Round time by first 5 seconds, then truncate
		final long target = getSecondRounded(time);
		// The alarm time must equal the rounded minute exactly.
		Cursor csr = cr.query(OLD_API_CALENDAR_URI, OLD_API_CALENDAR_SELECT,
				OLD_API_CALENDAR_WHERE, new String[] { String.valueOf(target) },
				OLD_API_DEFAULT_SORT_ORDER);
		if (csr == null)
			return null;
		HashMap<String, Object> event = new HashMap<String, Object>();
		try {
			if (csr.moveToFirst()) {
				event.put(KEY_REMIND_TIME,
						newCalendar(csr
								.getLong(OLD_API_COLUMN_INDEX_ALARM_TIME)));
				event.put(KEY_TITLE, csr.getString(OLD_API_COLUMN_INDEX_TITLE));
			}
		} finally {
			csr.close();
		}
		return event;
	}

	@SuppressLint("NewApi")
	private static HashMap<String, Object> getEventToRemind(long time) {
		// Below API 14 Instances and Reminders are unavailable, so the calendar_alerts table is
		// read.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return getEventToRemindWithOldApi(time);
		final ContentResolver cr = Link2CellApp.getInstance()
				.getContentResolver();
		HashMap<String, Object> event = new HashMap<String, Object>();

		final Time localTime = new Time();
		localTime.normalize(false);
		// gmtoff is in seconds east of UTC. For example UTC+9 gives 32,400,000 ms.
		final long timeOffset = localTime.gmtoff * 1000;
		// Round time down seconds by first 5 seconds, then truncate.
		final long targetTime = getSecondRounded(time);
		final long endTime = targetTime + EVENT_TIME_RANGE_IN_MILLI_SECONDS;
		// All-day instances keep BEGIN at UTC midnight, so their window is shifted by the zone
		// offset. Timed instances use the unshifted window.
		final long localStartTime = targetTime - timeOffset;
		final long localEndTime = endTime - timeOffset;
		// Add 1 day on both ends as margin.
		final Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		// The instance URI range is one day wider on each side; EVENTS_WHERE narrows it.
		ContentUris.appendId(builder, targetTime - 24L * 60L * 60L * 1000L);
		ContentUris.appendId(builder, endTime + 24L * 60L * 60L * 1000L);

		final String localStartTimeString = String.valueOf(localStartTime);
		final String localEndTimeString = String.valueOf(localEndTime);
		final String allDayTs = "1";
		final String notAllDayTs = "0";
		final String visible = "1";

		// The order must match the placeholders in EVENTS_WHERE: visible, the all-day window, then
		// the timed window.
		final String[] whereArgs = { visible, localStartTimeString,
				localEndTimeString, allDayTs,
				String.valueOf(targetTime),
				String.valueOf(endTime),
				notAllDayTs };

		final Cursor eventCursor = cr.query(builder.build(), EVENTS_PROJECTION,
				EVENTS_WHERE, whereArgs, null);
		if (eventCursor == null) {
			return event;
		}

		try {
			final SparseArray<String> titlesByEvent = new SparseArray<String>();
			final SparseArray<List<Long>> dtstartsByEventUtc = new SparseArray<List<Long>>();

			final Time tempTime = new Time();
			// Starting before the first row lets moveToNext in the batch loop read row 0.
			eventCursor.moveToPosition(-1);

			// Take only specified number then query reminders at a time to
			// avoid fault caused by too long atomic query.
			while (!eventCursor.isAfterLast()) {
				// Cleared per batch so reminder rows only match instances of this batch. Titles
				// are kept across batches.
				dtstartsByEventUtc.clear();

				final StringBuilder idsStringBuilder = new StringBuilder();
				idsStringBuilder.append('(');
				for (int i = 0; i < REMINDER_QUERY_BATCH_SIZE
						&& eventCursor.moveToNext(); i++) {
					final int key = eventCursor
							.getInt(EVENTS_INDEX_EVENTID);
					final long dtstartUtc = eventCursor
							.getLong(EVENTS_INDEX_BEGIN);

					final boolean isAllDay = eventCursor
							.getInt(EVENTS_INDEX_ALL_DAY) != 0;

					long eventDtstart;
					// Reinterprets the UTC midnight of an all-day event as local midnight of the
					// same date.
					if (isAllDay) {
						tempTime.timezone = Time.TIMEZONE_UTC;
						tempTime.set(dtstartUtc);
						tempTime.timezone = Time.getCurrentTimezone();
						eventDtstart = tempTime.normalize(true);
					} else {
						eventDtstart = dtstartUtc;
					}
					List<Long> dtstartForEvent = dtstartsByEventUtc.get(key);
					if (dtstartForEvent == null) {
						dtstartForEvent = new ArrayList<Long>();
						dtstartsByEventUtc.put(key, dtstartForEvent);

						// Each event ID is listed once per batch even when it has several
						// instances.
						idsStringBuilder.append(key).append(',');
					}
					// Keep the title of the first instance for the same
					// event ID.
					if (titlesByEvent.get(key) == null) {
						titlesByEvent.put(key,
								eventCursor.getString(EVENTS_INDEX_TITLE));
					}
					dtstartForEvent.add(eventDtstart);
				}

				// Drops the trailing comma, so "(12,15," becomes "(12,15)".
				if (idsStringBuilder.charAt(idsStringBuilder.length() - 1) == ',') {
					idsStringBuilder.deleteCharAt(idsStringBuilder.length() - 1);
				}
				idsStringBuilder.append(')');

				final Cursor reminderCursor = cr.query(Reminders.CONTENT_URI,
						REMINDERS_PROJECTION, REMINDERS_WHERE
								+ idsStringBuilder, null, null);
				try {
					if (reminderCursor != null && reminderCursor.moveToFirst()) {
						do {
							final int eventId = reminderCursor
									.getInt(REMINDERS_INDEX_EVENT_ID);
							final int minutes = reminderCursor
									.getInt(REMINDERS_INDEX_MINUTES);
							final List<Long> dtstartList = dtstartsByEventUtc
									.get(eventId);
							if (dtstartList != null) {
								for (long dtstart : dtstartList) {
									// An event at 10:00 with a 15-minute reminder gives 9:45
									// (900,000 ms earlier).
									final long dtstartMinusMinutes = dtstart
											- minutes * 60L * 1000L;
									if (nearlyEquals(targetTime,
											dtstartMinusMinutes)) {
										// A later match overwrites an earlier one.
										event.put(KEY_REMIND_TIME, newCalendar(dtstartMinusMinutes));
										event.put(KEY_TITLE, 
												titlesByEvent.get(eventId));
									}
								}
							}
						} while (reminderCursor.moveToNext()
								&& !reminderCursor.isAfterLast());
					}
				} finally {
					if (reminderCursor != null) {
						reminderCursor.close();
					}
				}
			}

		} finally {
			eventCursor.close();
		}

		return event;
	}

	/**
	 * Copies only the instant into a calendar in the default zone and locale.
	 */
	private static Calendar newCalendar(Calendar src) {
		Calendar dest = Calendar.getInstance();
		dest.setTimeInMillis(src.getTimeInMillis());
		return dest;
	}

	private static Calendar newCalendar(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		return c;
	}
}
