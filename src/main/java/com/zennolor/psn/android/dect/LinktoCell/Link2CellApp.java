/*
 * Keeps one static reference to the running Application so its static helpers can reach the
 * receiver fields. At startup it registers a Bluetooth connection receiver and then calls its own
 * state listener once. That listener registers or drops the SMS, battery and time-tick receivers
 * to follow the link state and the user's preferences. On API 31 and later, an activity lifecycle
 * callback asks resumed activities for Bluetooth permission when it is missing. Separate helpers
 * compare the saved version name with the installed one, and can show an overlay dialog and reset
 * the EULA flag.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zennolor.psn.android.dect.LinktoCell.app.StyledAlertDialog;
import com.zennolor.psn.android.dect.LinktoCell.receiver.BatteryReceiver;
import com.zennolor.psn.android.dect.LinktoCell.receiver.BluetoothConnectionReceiver;
import com.zennolor.psn.android.dect.LinktoCell.receiver.SmsReceiver;
import com.zennolor.psn.android.dect.LinktoCell.receiver.TimeTickReceiver;
import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import java.util.Calendar;

/**
 * Application
 */
public class Link2CellApp extends Application implements BluetoothConnectionReceiver.OnConnectionStateChangedListener {

	private static final String TAG = "Application";

	/**
	 * Every static helper below dereferences this without a null check, so calling one before
	 * onCreate has run throws a NullPointerException.
	 */
	private static Link2CellApp sApplication;

	private BluetoothConnectionReceiver mBluetoothConnectionReceiver;

	/**
	 * Each of these three fields is non-null only while its receiver is registered; the
	 * register/unregister pairs below rely on that to keep at most one instance of each.
	 */
	private SmsReceiver mSmsReceiver;
	private BatteryReceiver mBatteryReceiver;
	private TimeTickReceiver mTimeTickReceiver;

	@Override
	public void onCreate() {
		// Assigned before super.onCreate() and PreferenceUtils.init(), so any code reached from
		// here through getInstance() already gets a non-null instance.
		sApplication = this;
		super.onCreate();

		PreferenceUtils.init();

		// The listener is invoked directly with the current state so the optional receivers match
		// the link right away, instead of waiting for the next state change.
		mBluetoothConnectionReceiver = BluetoothConnectionReceiver.register(this);
		// force invocation
		onConnectionStateChanged(mBluetoothConnectionReceiver.getConnectionState());

		// The lifecycle callbacks are only registered on API 31+; the callback repeats the same
		// version check itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		}
	}

	public static Link2CellApp getInstance() {
		return sApplication;
	}

	@Override
	public void onConnectionStateChanged(int state) {
		// Before the EULA check passes, nothing is registered and, on disconnect, nothing is
		// unregistered either, so receivers keep whatever state they already had.
		if (!PreferenceUtils.isEulaAccepted()) {
			return;
		}
		// Only STATE_CONNECTED counts as connected; connecting, disconnecting and disconnected all
		// take the else branch and tear down all three receivers.
		boolean connected = (state == BluetoothProfile.STATE_CONNECTED);
		if (connected) {
			// SMS and low-battery receivers need both the app-alerts master setting and their own
			// item setting; the time-tick receiver depends only on its own setting.
			if (PreferenceUtils.getAppAlertsSettings()) {
				if (PreferenceUtils.AppAlertItem.SMS.getPreferenceValue(this)) {
					registerSms();
				}
				if (PreferenceUtils.AppAlertItem.LOW_BATTERY.getPreferenceValue(this)) {
					registerBattery();
				}
			}

			if (PreferenceUtils.getTimeAdjustmentSetting()) {
				registerTimeTick();
			}
		} else {
			// Safe to call when nothing is registered: each unregister helper skips a null field.
			unregisterSms();
			unregisterBattery();
			unregisterTimeTick();
		}
	}

	public boolean isDectConnected() {
		if (mBluetoothConnectionReceiver != null) {
			return mBluetoothConnectionReceiver.getConnectionState() == BluetoothProfile.STATE_CONNECTED;
		}
		return false;
	}

	/**
	 * Returns true only if accessibility is on (ACCESSIBILITY_ENABLED == 1, a missing setting
	 * counts as 0) and the colon-separated ENABLED_ACCESSIBILITY_SERVICES list holds an entry
	 * exactly equal to "<package>/<full AppAlertsService class name>". The match is exact, so an
	 * entry written in the short form "<package>/.AppAlertsService" would not match.
	 */
	public static boolean isAccessibilityEnabled() {
		Context c = sApplication;
		final String service = c.getPackageName() + "/" + AppAlertsService.class.getName();

		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) { }

		TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(c.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				stringColonSplitter.setString(settingValue);
				while (stringColonSplitter.hasNext()) {
					String accessibilityService = stringColonSplitter.next();
					if (accessibilityService.equals(service)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private final ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityResumed(@NonNull Activity activity) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				return;
			}
			// Runs for every resumed activity: if permission was once granted and is now missing,
			// the denied flag is recorded.
			if (PreferenceUtils.getBluetoothGrantedOnce() && !PermissionUtils.isBluetoothPermissionGranted()) {
				PreferenceUtils.setBluetoothDeniedOnce(true);
			}
			// Only activities implementing BluetoothRuntimePermission are prompted, and only after
			// the EULA check passes and while permission is missing; the two app-alert settings
			// screens are also skipped until accessibility is enabled.
			if (activity instanceof BluetoothRuntimePermission) {
				if (!PreferenceUtils.isEulaAccepted()) {
					return;
				}
				if (PermissionUtils.isBluetoothPermissionGranted()) {
					return;
				}
				if (activity instanceof AppAlertsListSettings || activity instanceof AppAlertsSettings) {
					if (!isAccessibilityEnabled()) {
						return;
					}
				}
				((BluetoothRuntimePermission)activity).requestBluetooth();
			}
		}

		@Override
		public void onActivityStarted(@NonNull Activity activity) {
		}

		@Override
		public void onActivityStopped(@NonNull Activity activity) {
		}

		@Override
		public void onActivityPaused(@NonNull Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(@NonNull Activity activity) {
		}

		@Override
		public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
		}
	};

	/**
	 * Idempotent: a second call while a receiver is held does nothing.
	 */
	public static void registerSms() {
		if (sApplication.mSmsReceiver == null) {
			sApplication.mSmsReceiver = SmsReceiver.register();
		}
	}

	public static void unregisterSms() {
		if (sApplication.mSmsReceiver != null) {
			sApplication.mSmsReceiver.unregister();
			sApplication.mSmsReceiver = null;
		}
	}

	public static void registerBattery() {
		if (sApplication.mBatteryReceiver == null) {
			sApplication.mBatteryReceiver = BatteryReceiver.register();
		}
	}

	public static void unregisterBattery() {
		if (sApplication.mBatteryReceiver != null) {
			sApplication.mBatteryReceiver.unregister();
			sApplication.mBatteryReceiver = null;
		}
	}

	public static void registerTimeTick() {
		if (sApplication.mTimeTickReceiver == null) {
			sApplication.mTimeTickReceiver = TimeTickReceiver.register();
		}
	}

	public static void unregisterTimeTick() {
		if (sApplication.mTimeTickReceiver != null) {
			sApplication.mTimeTickReceiver.unregister();
			sApplication.mTimeTickReceiver = null;
		}
	}

	/**
	 * Returns null when no connection receiver exists.
	 */
	public static Calendar getConnectedTime() {
		if (sApplication.mBluetoothConnectionReceiver != null) {
			return sApplication.mBluetoothConnectionReceiver.getConnectedTime();
		}
		return null;
	}

	/**
	 * Returns null if the package manager cannot find this package.
	 */
	public static String getVersionName() {
		Context context = sApplication;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			return pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Three cases: no saved name (first run) stores the current one. A different saved name with
	 * the EULA check passing shows the dialog, stores the new name and resets the EULA flag.
	 * Otherwise nothing changes, so the old name stays stored. Example: saved "1.0", installed
	 * "1.1", EULA accepted leads to the dialog, saved becomes "1.1", and the EULA flag becomes
	 * false.
	 */
	public static void showReinstallationDialogIfNeeded() {
		String savedVersionName = PreferenceUtils.getSavedVersionName();
		if (savedVersionName != null && !TextUtils.equals(savedVersionName, getVersionName())
				&& PreferenceUtils.isEulaAccepted()) {
			showReinstallationDialog();

			PreferenceUtils.saveVersionName();
			setShowEula();
		} else if (savedVersionName == null) {
			PreferenceUtils.saveVersionName();
		}
	}

	private static void showReinstallationDialog() {
		StyledAlertDialog dialog = new StyledAlertDialog(sApplication, StyledAlertDialog.Style.FULL_SET);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without overlay permission this returns silently; the caller still saves the version
			// and resets the EULA flag.
			if (!Settings.canDrawOverlays(sApplication)) {
				return;
			}
		}
		// The dialog is shown from the Application context, not an Activity, so it needs an
		// overlay window type: TYPE_APPLICATION_OVERLAY on API 26+ and TYPE_SYSTEM_ALERT on older
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setTitle(R.string.dialog_reinstall_title);
		dialog.setMessage(R.string.dialog_reinstall_message);
		dialog.setPositiveButton(R.string.dialog_button_go_to_accessibility, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
				// Application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				sApplication.startActivity(intent);
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private static void setShowEula() {
		Context context = Link2CellApp.getInstance();
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		sp.putBoolean(context.getString(R.string.pref_key_eula_acceptance), false);
		// commit() writes synchronously, so the reset flag is stored before the method returns.
		sp.commit();
	}

	/**
	 * Starts BlankActivity with NEW_TASK|CLEAR_TASK, which clears the task's existing activities,
	 * then finishes the given activity.
	 */
	public void finish(@NonNull Activity activity) {
		Intent intent = new Intent();
		intent.setClass(this, BlankActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		activity.finish();
	}
}
