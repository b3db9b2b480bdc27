/*
 * Searches for one nearby Bluetooth device and reports the outcome to the caller's Handler. It
 * uses either classic discovery, whose results arrive through DiscoveryReceiver, or a BLE scan,
 * whose results arrive through leScanCallback. Each of startScan, startKeyScan and startNameScan
 * sets scanMode and calls startDiscovery, and every found device goes through onDeviceFound, which
 * applies that mode's match rule. A match or a failure ends in finishDiscovery, which stops
 * scanning, unregisters the receiver and posts message 1001 with the key or device in obj, or 1002
 * on failure. A classic scan that matches nothing within six seconds is restarted once with BLE on
 * API 18 and above through resultHandler, and the static useBle flag carries that choice between
 * the calls.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CommonUtil;
import com.dalretec.miaodou.sdk.common.util.DebugLog;
import com.dalretec.miaodou.sdk.common.util.VersionUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class BluetoothScanner {

    /**
     * When true, startDiscovery always scans with BLE and finishDiscovery leaves useBle set, so
     * every later scan is BLE as well.
     */
    public static boolean forceBle = false;
    private BluetoothAdapter bluetoothAdapter;
    private static BluetoothScanner instance;
    private Context context;
    private boolean scanFinished = false;
    /**
     * Static, so it is shared across scans: it picks the scan kind in startDiscovery and
     * finishDiscovery, and isSmartKeyDevice reads it to decide which name endings count.
     */
    private static boolean useBle = false;
    private Handler scanHandler;
    private int tryCount = 0;
    private Thread scanThread;
    /**
     * 1 matches against MiaodouKeyAgent.keyList, 2 against targetKey, and 3 against SmartKey
     * names; onDeviceFound and resultHandler switch on it.
     */
    private int scanMode = 2;
    private MDVirtualKey targetKey;
    private String logTag = "BluetoothScan";
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Built on the constructing thread, so scanTimeoutTask runs on that thread's Looper.
     */
    Handler timeoutHandler = new Handler();
    private String deviceName;
    private String deviceAddress;
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * Lets the BLE callback ignore repeat reports of a device; it is cleared at each BLE start and
     * never filled by classic discovery.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    private int msgTryBle = 1000;
    private int msgNormalScan = 1;
    private int msgScanFailed = 0;
    /**
     * detectLoopTask gives up after this many one-second polls.
     */
    private int maxTryCount = 6;

    /**
     * Posted six seconds after each startDiscovery and removed by finishDiscovery, so it only
     * fires when no device matched in time. It sets scanFinished first so that detectLoopTask
     * stops polling too.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        public void run() {

            if (BluetoothScanner.useBle) {
                scanFinished = true;
                Log.i(logTag, "Ble scan failed!");
                resultHandler.sendEmptyMessage(msgScanFailed);
            } else {

                Log.i(logTag, "Normal scan failed, try ble");
                scanFinished = true;
                // startLeScan exists only from API 18, so older systems report failure instead of
                // retrying.
                if (VersionUtil.getSdkInt() >= 18) {
                    BluetoothScanner.useBle = true;
                    resultHandler.sendEmptyMessage(msgTryBle);
                } else {
                    resultHandler.sendEmptyMessage(msgScanFailed);
                }
            }

        }
    };

    /**
     * Polls scanFinished once a second, and when tryCount reaches maxTryCount it takes the same
     * fallback as scanTimeoutTask. With maxTryCount 6 that happens after tryCount 0 through 5,
     * about six seconds, and setting scanFinished ends the loop on its next check.
     */
    private Runnable detectLoopTask = new Runnable() {
        public void run() {
            tryCount = 0;
            while (!scanFinished) {
                DebugLog.d(logTag, "Try to detect device " + tryCount);
                if (tryCount >= maxTryCount) {
                    if (BluetoothScanner.useBle) {
                        scanFinished = true;
                        Log.i(logTag, "Ble scan failed!");
                        resultHandler.sendEmptyMessage(msgScanFailed);
                    } else {

                        Log.i(logTag, "Normal scan failed, try ble");
                        scanFinished = true;
                        if (VersionUtil.getSdkInt() >= 18) {
                            BluetoothScanner.useBle = true;
                            resultHandler.sendEmptyMessage(msgTryBle);
                        } else {
                            resultHandler.sendEmptyMessage(msgScanFailed);
                        }
                    }
                }
                CommonUtil.sleep(1000);
                tryCount++;
            }

        }
    };

    /**
     * Each branch clears scanThread and tryCount, so the next scan counts its tries from zero.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            // what 0 reports failure, what 1 restarts as a classic name scan, and what 1000
            // restarts the same scan (mode 1, 2 or 3) with BLE.
            DebugLog.d(logTag, "Detect device failed :  " + msg.what);
            if (msg.what == msgScanFailed) {
                scanThread = null;
                tryCount = 0;
                finishDiscovery(false, null, null);
            } else if (msg.what == msgNormalScan) {
                scanThread = null;
                tryCount = 0;
                CommonUtil.sleep(100);
                // The classic restart always scans by name (mode 3), whatever mode was running.
                BluetoothScanner.useBle = false;
                startNameScan(scanHandler, BluetoothScanner.useBle);

            } else if (msg.what == msgTryBle) {
                scanThread = null;
                tryCount = 0;
                CommonUtil.sleep(100);
                BluetoothScanner.useBle = true;
                // Restarts the mode that just failed; startKeyScan reuses the stored targetKey.
                if (scanMode == 2) {
                    startKeyScan(scanHandler, targetKey);
                } else if (scanMode == 3) {
                    startNameScan(scanHandler, true);
                } else {
                    startScan(scanHandler);
                }

            }

        }

    };

    /**
     * The LeScanCallback is only built on API 18 and above; on older systems leScanCallback stays
     * null.
     */
    @SuppressLint("NewApi")
    private BluetoothScanner(Context context) {
        this.context = context;
        if (VersionUtil.getSdkInt() >= 18) {

            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.i(logTag, "Device" + device.getAddress() + "rssi" + rssi);

                    // BluetoothDevice equality goes by address, so a device reported again within
                    // the same BLE scan is only matched once.
                    if (!foundDevices.contains(device)) {
                        foundDevices.add(device);
                        onDeviceFound(device);
                    } else {
                        DebugLog.d(logTag, "Device exist");
                    }

                }
            };
        }


    }

    /**
     * Lazy singleton without locking: the first caller's Context is kept and later ones are
     * ignored.
     */
    public static BluetoothScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanner(context);
        }
        return instance;
    }

    /**
     * Synchronized, so results from the BLE callback and the broadcast receiver are matched one at
     * a time. The name and address are saved in fields that isKeyMatch and isSmartKeyDevice read,
     * and a device that matches nothing is ignored while the scan goes on.
     */
    private synchronized void onDeviceFound(BluetoothDevice device) {

        deviceName = device.getName();
        deviceAddress = device.getAddress();
        DebugLog.d(logTag, "scan device call back" + deviceAddress);

        switch (scanMode) {
            case 1:
                MDVirtualKey key = findMatchingKey();
                if (key != null) {

                    // scanFinished stops detectLoopTask; finishDiscovery removes the timeout.
                    scanFinished = true;
                    scanThread = null;
                    // A key with no address takes it from the device with the colons removed, so
                    // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", the form isAddressMatch
                    // compares. This changes the key object inside keyList itself.
                    if (CommonUtil.isEmpty(key.address)) {
                        key.address = deviceAddress.replaceAll(":", "");
                    }
                    finishDiscovery(true, key, null);
                }
                break;
            case 2:
                if (isKeyMatch(targetKey)) {

                    scanFinished = true;
                    scanThread = null;
                    if (CommonUtil.isEmpty(targetKey.address)) {
                        targetKey.address = deviceAddress.replaceAll(":", "");
                    }
                    finishDiscovery(true, targetKey, null);
                }
                break;
            case 3:
                if (isSmartKeyDevice()) {
                    scanFinished = true;
                    scanThread = null;
                    finishDiscovery(true, null, device);
                }
                break;
        }

    }

    /**
     * A key that has an address matches only by address; otherwise the device name must equal
     * server_ssid.
     */
    private boolean isKeyMatch(MDVirtualKey key) {
        if (CommonUtil.isNotEmpty(key.address)) {
            return isAddressMatch(key.address, this.deviceAddress);

        } else {
            return isSameText(this.deviceName, key.server_ssid);
        }

    }

    /**
     * Both values must be non-empty, so two empty or null names never match.
     */
    private boolean isSameText(String name, String otherName) {

        if (CommonUtil.isNotEmpty(name) && CommonUtil.isNotEmpty(otherName) && name.equals(otherName)) {
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void startDiscovery(boolean ble) {
        // The scan uses the mode asked for, unless forceBle overrides it; finishDiscovery() then
        // keeps useBle set.
        BluetoothScanner.useBle = ble;
        if (BluetoothScanner.forceBle) {
            BluetoothScanner.useBle = true;
        }
        DebugLog.d(logTag, "discoveryOnline ble? " + BluetoothScanner.useBle);
        // The receiver is registered for both scan kinds.
        registerReceiver();

        // Any scan in progress is stopped before a new one starts. isDiscovering() tells of a
        // classic discovery, which a switch to BLE must end too.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            if (BluetoothScanner.useBle) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

        // Clearing foundDevices here lets a device seen in an earlier BLE scan match again.
        if (BluetoothScanner.useBle) {
            foundDevices.clear();
            boolean started = bluetoothAdapter.startLeScan(leScanCallback);
            if (started) {
                DebugLog.d(logTag, "BLE scan begin!");
            } else {
                DebugLog.d(logTag, "BLE scan Error!");
            }

        } else {
            DebugLog.d(logTag, "startDiscovery!");
            bluetoothAdapter.startDiscovery();

        }

        // Removing the old task first keeps a single pending timeout, counted from the latest
        // start.
        if (null != timeoutHandler) {
            timeoutHandler.removeCallbacks(scanTimeoutTask);
            timeoutHandler.postDelayed(scanTimeoutTask, 1000 * 6);
        }

    }

    /**
     * The device MAC loses its colons before an exact, case-sensitive comparison, so
     * "AABBCCDDEEFF" matches "AA:BB:CC:DD:EE:FF" but "aabbccddeeff" does not. An empty device
     * address never matches.
     */
    private boolean isAddressMatch(String keyMac, String deviceMac) {

        if (CommonUtil.isNotEmpty(deviceMac)) {
            deviceMac = deviceMac.replaceAll(":", "");
            if (CommonUtil.isNotEmpty(keyMac)
                    && keyMac.equals(deviceMac)) {
                return true;
            }

        }
        return false;

    }

    /**
     * The name must start with "SmartKey_", and its last letter decides. Under BLE an ending of L
     * or B is accepted; under classic discovery L, E or B is accepted, and a B found this way also
     * sets MiaodouKeyAgent.mBLE_Supported. For example, "SmartKey_01B" seen by classic discovery
     * is accepted and marks BLE support.
     */
    private boolean isSmartKeyDevice() {

        if (BluetoothScanner.useBle) {
            if (CommonUtil.isNotEmpty(this.deviceName) && this.deviceName.startsWith("SmartKey_")
                    && (deviceName.endsWith("L") || deviceName.endsWith("B"))) {
                return true;
            }
        } else {

            if (CommonUtil.isNotEmpty(this.deviceName) && this.deviceName.startsWith("SmartKey_")
                    && (deviceName.endsWith("L") || deviceName.endsWith("E"))) {
                return true;
            } else if (CommonUtil.isNotEmpty(this.deviceName) && this.deviceName.startsWith("SmartKey_")
                    && (deviceName.endsWith("B"))) {
                MiaodouKeyAgent.mBLE_Supported = true;
                return true;
            }
        }
        return false;

    }

    /**
     * Returns the first key, in list order, that matches the last found device, or null for a null
     * or empty list.
     */
    private MDVirtualKey findMatchingKey() {

        if (null == MiaodouKeyAgent.keyList
                || 0 == MiaodouKeyAgent.keyList.size()) {
            return null;
        }

        for (MDVirtualKey k : MiaodouKeyAgent.keyList) {
            if (this.isKeyMatch(k)) {
                DebugLog.d(logTag, "Check key: key is " + k.address + " type " + k.type);

                return k;
            }
        }
        DebugLog.d(logTag, "No key matched!");

        return null;

    }

    /**
     * One receiver is registered for three actions, and only once; finishDiscovery unregisters it
     * and clears the field so that the next scan registers a new one.
     */
    protected void registerReceiver() {
        if (discoveryReceiver == null) {
            discoveryReceiver = new DiscoveryReceiver();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(discoveryReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            context.registerReceiver(discoveryReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discoveryReceiver, filter);

        }

    }

    /**
     * Below API 18 the scan is forced to classic. The default adapter is fetched again on each
     * start.
     */
    public void startScan(Handler handler) {
        this.scanHandler = handler;
        this.scanFinished = false;
        if (VersionUtil.getSdkInt() < 18) {
            BluetoothScanner.useBle = false;
            Log.w(logTag, "Ble not supported by SDK " + VersionUtil.getSdkInt());
        }
        scanMode = 1;
        DebugLog.d(logTag, "Try to get adapter");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.startDiscovery(BluetoothScanner.useBle);

    }

    /**
     * Scans for the device belonging to the given key.
     */
    public void startKeyScan(Handler handler, MDVirtualKey key) {
        this.scanMode = 2;
        this.scanHandler = handler;
        this.scanFinished = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.targetKey = key;
        this.startDiscovery(BluetoothScanner.useBle);

    }


    /**
     * Accepts any SmartKey device; ble chooses the scan kind unless forceBle overrides it.
     */
    public void startNameScan(Handler handler, boolean ble) {
        this.scanMode = 3;
        this.scanHandler = handler;
        this.scanFinished = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.startDiscovery(ble);

    }


    /**
     * 注销Bluetooth监听
     */
    @SuppressLint("NewApi")
    public void finishDiscovery(boolean success, MDVirtualKey mdVirtualKey, BluetoothDevice bluetoothDevice) {
        DebugLog.d(logTag, "FinishDiscovery ");
        if (null != this.timeoutHandler) {
            this.timeoutHandler.removeCallbacks(scanTimeoutTask);
        }

        if (bluetoothAdapter != null) {
            // useBle still names the kind that was started, because it is only reset at the end of
            // this method.
            if (BluetoothScanner.useBle) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {

                bluetoothAdapter.cancelDiscovery();
            }
        }
        if (discoveryReceiver != null) {

            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }

        if (scanHandler == null) {
            Log.e(logTag, "Call back handler is null");
        } else {
            DebugLog.d(logTag, "finishDiscovery scanHandler not null");

            if (success) {
                Message m = new Message();

                if (mdVirtualKey != null) {
                    m.obj = mdVirtualKey;

                    DebugLog.d(logTag, "get key" + mdVirtualKey.address);
                } else if (bluetoothDevice != null) {
                    m.obj = bluetoothDevice;
                    DebugLog.d(logTag, "device is not null");

                }
                m.what = 1001;
                scanHandler.sendMessage(m);
            } else {
                DebugLog.w(logTag, "Device discover return false");
                Message m = new Message();
                m.what = 1002;
                scanHandler.sendMessage(m);
            }
        }

        if (!BluetoothScanner.forceBle) {
            BluetoothScanner.useBle = false;
        }

    }


    /**
     * ACTION_FOUND hands each device to onDeviceFound. The started and finished broadcasts are
     * received but ignored, so a classic scan without a match ends only by the timeout or a call
     * to finishDiscovery.
     */
    private class DiscoveryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Classic results bypass foundDevices, so a device reported again is matched
                // again.
                BluetoothScanner.this.onDeviceFound(device);
                DebugLog.d(logTag, "Get device by cj : " + device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                    .equals(action)) {

            }
        }

    }

}
