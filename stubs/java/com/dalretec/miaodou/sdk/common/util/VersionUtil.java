// Stand-in for the Miaodou door SDK's VersionUtil (outside code not available): the platform's
// API level.
package com.dalretec.miaodou.sdk.common.util;

import android.os.Build;

public class VersionUtil {

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
