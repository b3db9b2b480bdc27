// Stand-in for the Miaodou door SDK's MDVirtualKey (outside code not available): one door key,
// made by MiaodouKeyAgent.makeVirtualKey from the key_content the server issues.
package com.dalretec.miaodou.sdk.core.model;

public class MDVirtualKey {
    /** Key id, the first field of key_content. */
    public String pid;
    /** The lock's Bluetooth address without colons, as BluetoothScanner compares it. */
    public String address;
    /** The lock's Bluetooth device name (BluetoothScanner matches it when address is empty). */
    public String server_ssid;
    /** Kind of key; BluetoothScanner only logs it. The stand-in knows one kind, 0. */
    public int type;
    public String name;
    public String community;
    /** End of validity, yyyyMMddHHmmss. */
    public String time;
    /** True when time is already past. */
    public boolean invalid;
}
