package com.zennolor.psn.android.dect.LinktoCell;

import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Interface for screens that can request the Bluetooth runtime permission.
 */

public interface BluetoothRuntimePermission {
    /**
     * Requests the Bluetooth runtime permission.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    void requestBluetooth();
}
