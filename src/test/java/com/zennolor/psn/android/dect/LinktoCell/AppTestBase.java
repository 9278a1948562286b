package com.zennolor.psn.android.dect.LinktoCell;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zennolor.psn.android.dect.LinktoCell.communicate.BluetoothProxy;
import com.zennolor.psn.android.dect.LinktoCell.communicate.CommunicationManager;
import com.zennolor.psn.android.dect.LinktoCell.util.PermissionUtils;
import com.zennolor.psn.android.dect.LinktoCell.util.PreferenceUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DectBaseUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the manifest starts it. Statics of the app outlive one test, so they are cleared.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected Link2CellApp app;

    @Before
    public void clearStatics() {
        app = Link2CellApp.getInstance();
        CommunicationManager.sInstance = null;
        ReflectionHelpers.setStaticField(PermissionUtils.class, "mDialog", null);
        ReflectionHelpers.setStaticField(PermissionUtils.class, "mAppSettingDialog", null);
    }

    protected void grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Pairs the unit, with alerts on, and reports its link up as the system would. */
    protected DectBaseUnit connectUnit() {
        PreferenceUtils.acceptEula();
        grantBluetooth();
        PreferenceUtils.setAppAlertsSettings(true);
        DectBaseUnit unit = DectBaseUnit.pair(BluetoothProxy.TARGET_DEVICE_NAME)[0];
        aclBroadcast(unit, BluetoothDevice.ACTION_ACL_CONNECTED);
        assertTrue(app.isDectConnected());
        return unit;
    }

    protected void aclBroadcast(DectBaseUnit unit, String action) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, unit.getDevice()));
        idle();
    }

    /** Waits until the unit has received this many frames of the type, and returns them. */
    protected static List<byte[]> awaitFrames(DectBaseUnit unit, int type, int count) {
        idleUntil(() -> unit.received(type).size() >= count);
        return unit.received(type);
    }

    /** Turns this app's accessibility service on, as the system settings would. */
    protected void enableAccessibility() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AppAlertsService.class.getName());
    }

    /** Clicks a preference row of a settings screen by its key, as a tap on the list would. */
    protected static void clickPreference(PreferenceActivity activity, int keyId) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        String key = activity.getString(keyId);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
