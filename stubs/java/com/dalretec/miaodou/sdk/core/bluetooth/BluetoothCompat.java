// Stand-in for the Miaodou door SDK's BluetoothCompat (outside code not available): which RFCOMM
// socket BluetoothService makes on this platform.
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.os.Build;

public class BluetoothCompat {

    /** Before API 10 there is no public insecure RFCOMM socket, so it is reached by reflection. */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < 10;
    }

    /** createRfcommSocketToServiceRecord exists from API 5. */
    public static boolean isSecureSocketSupported() {
        return Build.VERSION.SDK_INT >= 5;
    }
}
