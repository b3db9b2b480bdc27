// Stand-in for the Miaodou door SDK's BtCommandQueue (outside code not available): only the
// nested types BluetoothService uses, the device a link is for and the error it reports.
package com.dalretec.miaodou.sdk.core.bluetooth;

public class BtCommandQueue {

    public static class DeviceInfo {
        private final String address;

        /** address: the device's Bluetooth address with colons, e.g. AA:BB:CC:DD:EE:01. */
        public DeviceInfo(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    public static class ConnectionEvents {

        /** obj of BluetoothService's message 9999999. The code also comes as its arg1 and the agent
         *  knows the device, so only the text is kept. */
        public static class ConnectionError {
            public final String message;

            public ConnectionError(int code, String message, DeviceInfo deviceInfo) {
                this.message = message;
            }
        }
    }
}
