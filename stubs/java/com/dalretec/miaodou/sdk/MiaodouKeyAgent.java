// Stand-in for the Miaodou door SDK's MiaodouKeyAgent (outside code not available): keeps the
// door keys and opens a lock over Bluetooth through BluetoothScanner and BluetoothService.
package com.dalretec.miaodou.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalretec.miaodou.sdk.common.util.DebugLog;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothScanner;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothService;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * key_content, as the stand-in server issues it: {@code <pid>;<lock MAC>;<lock device name>;<valid
 * until yyyyMMddHHmmss>}, e.g. {@code 17;AA:BB:CC:DD:EE:01;SmartKey_0001L;20301231235959}
 * (the MAC in upper case with colons, as Android reports device addresses).
 * <p>
 * Lock protocol, over BluetoothService's RFCOMM link (SPP UUID): when the link is up the agent
 * writes the ASCII line {@code "OPEN <pid>\n"}; the lock answers with one line in one write,
 * {@code "OK\n"} when it opened, anything else when it refuses; the link then ends
 * (BluetoothService closes it after the first read).
 * <p>
 * Actions passed to the listener: 0 scanDevices, 1 openDoor. Error codes: 1 no lock of a key was
 * found by the scan; 2 the link to the lock could not be made; 3 the link ended before the lock
 * answered; 4 the lock refused.
 */
public class MiaodouKeyAgent {

    private static final String TAG = "MiaodouKeyAgent";
    private static final int ACTION_SCAN = 0;
    private static final int ACTION_OPEN = 1;
    private static final int ERR_NOT_FOUND = 1;
    private static final int ERR_LINK = 2;
    private static final int ERR_NO_ANSWER = 3;
    private static final int ERR_REFUSED = 4;

    public static List<MDVirtualKey> keyList;
    /** Set by BluetoothScanner when a classic name scan finds a lock named as speaking BLE. */
    public static boolean mBLE_Supported = false;

    private static Context context;
    private static Handler handler;
    private static BluetoothScanner scanner;
    private static BluetoothService service;
    private static MDActionListener listener;
    /** The stand-in has no shake sensor of its own; the app shakes for it. */
    private static boolean needSensor;
    private static int action;
    private static MDVirtualKey currentKey;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        handler = new AgentHandler();
    }

    public static void setNeedSensor(boolean need) {
        needSensor = need;
    }

    public static void registerBluetooth(Context ctx) {
        scanner = BluetoothScanner.getInstance(context);
        service = new BluetoothService(context, handler);
    }

    public static void setMDActionListener(MDActionListener l) {
        listener = l;
    }

    public static void unregisterMiaodouAgent() {
        listener = null;
        currentKey = null;
        if (service != null) {
            service.stop();
        }
    }

    /** userId is not part of the stand-in's key: the server binds a key to its user. */
    public static MDVirtualKey makeVirtualKey(Context ctx, String userId, String keyName,
                                              String community, String keyContent) {
        String[] parts = keyContent.split(";", -1);
        MDVirtualKey key = new MDVirtualKey();
        key.pid = parts[0];
        key.address = parts[1].replace(":", "");
        key.server_ssid = parts[2];
        key.time = parts[3];
        key.name = keyName;
        key.community = community;
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        key.invalid = key.time.compareTo(now) < 0;
        return key;
    }

    /** Looks for the lock of any key in keyList; reports findAvaliableKey for the first found. */
    public static void scanDevices() {
        action = ACTION_SCAN;
        currentKey = null;
        if (listener != null) {
            listener.scaningDevices();
        }
        scanner.startScan(handler);
    }

    public static void openDoor(MDVirtualKey key) {
        action = ACTION_OPEN;
        currentKey = key;
        scanner.startKeyScan(handler, key);
    }

    private static void fail(int errorCode) {
        DebugLog.d(TAG, "action " + action + " failed: " + errorCode);
        if (listener != null) {
            listener.onError(action, errorCode, currentKey);
        }
        currentKey = null;
    }

    /** Messages of BluetoothScanner (1001 found, 1002 not found) and BluetoothService (1 state,
     *  2 bytes read, 9999999 link ended). */
    @SuppressLint("HandlerLeak")
    private static class AgentHandler extends Handler {
        AgentHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                MDVirtualKey key = (MDVirtualKey) msg.obj;
                if (action == ACTION_SCAN) {
                    if (listener != null) {
                        listener.findAvaliableKey(key);
                    }
                } else if (currentKey != null) {
                    currentKey = key;
                    String mac = key.address.replaceAll("(..)(?!$)", "$1:");
                    service.connect(mac, new BtCommandQueue.DeviceInfo(mac));
                }
            } else if (msg.what == 1002) {
                fail(ERR_NOT_FOUND);
            } else if (msg.what == 9999999) {
                DebugLog.d(TAG, ((BtCommandQueue.ConnectionEvents.ConnectionError) msg.obj).message);
                if (currentKey != null) {
                    fail(msg.arg1 == 1000000 ? ERR_LINK : ERR_NO_ANSWER);
                } else if (listener != null) {
                    listener.onDisconnect();
                }
            } else if (currentKey == null) {
                DebugLog.d(TAG, "no door being opened, message " + msg.what + " dropped");
            } else if (msg.what == 1 && msg.arg1 == 3) {
                try {
                    service.write(("OPEN " + currentKey.pid + "\n").getBytes("US-ASCII"));
                } catch (IOException e) {
                    // Stopping ends the read too, which reports the link as ended (error 3).
                    DebugLog.w(TAG, "write failed: " + e);
                    service.stop();
                }
            } else if (msg.what == 2) {
                String answer = new String((byte[]) msg.obj, 0, msg.arg1);
                if (answer.startsWith("OK")) {
                    if (listener != null) {
                        listener.onComplete(ACTION_OPEN, currentKey);
                    }
                    currentKey = null;
                } else {
                    fail(ERR_REFUSED);
                }
            }
        }
    }
}
