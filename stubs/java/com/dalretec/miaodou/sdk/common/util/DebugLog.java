// Stand-in for the Miaodou door SDK's DebugLog (outside code not available): writes to
// android.util.Log.
package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

public class DebugLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
