// Stand-in for the Miaodou door SDK's CommonUtil (outside code not available): the helpers
// BluetoothScanner calls.
package com.dalretec.miaodou.sdk.common.util;

public class CommonUtil {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
