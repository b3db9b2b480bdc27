/*
 * Keeps one RFCOMM link to a Bluetooth device over the Serial Port Profile UUID and reports
 * everything to the caller's Handler. connect() starts a ConnectThread that opens the socket and,
 * on success, hands it to connected(), which starts a ConnectedThread to read replies while
 * write() sends on the same socket. Each state change reaches the handler as message 1 with the
 * state in arg1: connect() posts 2, connected() 3, connectionFailed() 4, connectionLost() 5 and
 * stop() 1. Received bytes arrive as message 2, and the end of a link or a failed attempt arrives
 * as message 9999999 with a ConnectionError. The thread fields and state change under the
 * service's lock, and each thread reports connectionFailed or connectionLost only if it is still
 * the current one.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    /**
     * 0 until the first setState; write() reads it under the lock and refuses to send unless it is
     * 3.
     */
    private int state;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BluetoothService(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
        this.handler = handler;
    }

    // Reports the new state to the handler as message 1
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1,
                state, -1).sendToTarget();
    }

    /**
     * The handler sees 4 and then 1, because stop() posts its own state.
     */
    private void connectionFailed() {

        setState(4);
        stop();
    }

    private void connectionLost() {
        setState(5);
        stop();
    }

    /**
     * 停止当前活动的Bluetooth连接/连接线程
     */
    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(1);
    }

    /**
     * 建立service和设备的连接
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, BtCommandQueue.DeviceInfo deviceInfo) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectedThread = new ConnectedThread(deviceInfo, socket);
        connectedThread.start();
        setState(3);
    }

    /**
     * 打开bluetooth连接
     */
    public synchronized void connect(String address, BtCommandQueue.DeviceInfo deviceInfo) {

        if (state == 2 && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        BluetoothDevice myDevice;
        myDevice = adapter.getRemoteDevice(address);
        if (null == myDevice) {
            Log.e("BluetoothService", "get remote device failed");
        }
        connectThread = new ConnectThread(deviceInfo, myDevice);
        connectThread.start();
        setState(2);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @throws IOException
     */
    public void write(byte[] out) throws IOException {
        ConnectedThread thread;
        synchronized (this) {
            if (state != 3) {
                throw new IOException("连接异常，开门失败");
            }
            thread = connectedThread;
        }
        thread.write(out);
    }

    private class ConnectedThread extends Thread {
        private BtCommandQueue.DeviceInfo deviceInfo;

        private final BluetoothSocket socket;
        private final InputStream inStream;
        private final OutputStream outStream;
        /**
         * Decides in the catch block of run() whether a read error counts as a failure to receive
         * anything.
         */
        private int totalCount = 0;

        public ConnectedThread(BtCommandQueue.DeviceInfo deviceInfo,
                               BluetoothSocket socket) {

            totalCount = 0;
            this.deviceInfo = deviceInfo;
            this.socket = socket;
            // A null socket leaves both streams null.
            if (socket != null) {
                InputStream tmpIn = null;
                OutputStream tmpOut = null;
                try {
                    tmpIn = socket.getInputStream();
                    tmpOut = socket.getOutputStream();

                } catch (IOException e) {
                    Log.e("BluetoothService", "temp sockets not created", e);
                }
                inStream = tmpIn;
                outStream = tmpOut;

            } else {

                inStream = null;
                outStream = null;
            }

        }

        public void cancel() {
            try {

                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                Log.e("BluetoothService",
                        "close() of connect socket failed", e);
            }
        }

        /**
         * Rethrown after logging so that callers of write() see the failure.
         */
        public void write(byte[] buffer) throws IOException {
            try {
                outStream.write(buffer);
            } catch (IOException e) {
                Log.e("BluetoothService", "Exception during write", e);
                throw e;
            }
        }

        /**
         * Each connection gets one read session. A reply shorter than 1024 bytes, for example 300
         * bytes, is posted as message 2 and ends the loop, and the finally block then closes the
         * link and reports it. Only a full buffer whose last byte is non-zero leads to another
         * read.
         */
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            totalCount = 0;
            Exception ex = null;
            // Stays 9999998 when the loop ends normally or when an error comes after data arrived.
            int errorCode = 9999998;

            try {
                while (true) {
                    // Blocks until data arrives or the socket is closed, which makes the read
                    // throw.
                    bytes = inStream.read(buffer);

                    if (bytes == -1) {
                        // End of stream becomes an exception, so it takes the same path as a
                        // dropped link.
                        throw new IOException("Read -1!");
                    }

                    totalCount += bytes;

                    if (bytes > 0) {

                        // Message 2 carries a copy of the received bytes, as the next read reuses
                        // the buffer
                        handler.obtainMessage(2,
                                bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                    }

                    // Keep reading only while the buffer was filled up to its last byte
                    if (bytes == 1024 && 0 != buffer[1023]) {
                        continue;
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                // If data had already arrived, ex stays null and errorCode stays 9999998, so a later
                // read error is reported the same way as a normal end.
                if (this.totalCount < 1) {
                    ex = e;
                    // Nothing was received before the connection dropped
                    errorCode = 1000003;
                }

                Log.e("BluetoothService", "disconnected", e);
            } finally {
                // The two streams and the socket each close in their own try, so one failure does
                // not skip the rest.
                try {
                    inStream.close();
                } catch (Exception e) {
                }
                try {
                    outStream.close();
                } catch (Exception e) {
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }

                // connectionLost() posts state 5 and then stop() posts state 1. stop() also
                // cancels this thread, which closes the socket a second time. A thread that
                // connect() or connected() has replaced leaves the new link alone.
                try {
                    synchronized (BluetoothService.this) {
                        if (BluetoothService.this.connectedThread == this) {
                            BluetoothService.this.connectionLost();
                        }
                    }
                } catch (Exception e) {
                    Log.e("BluetoothService", "connectionLost", e);
                }

                // The default text is used unless an exception was kept, whose message then
                // replaces it; the device address is appended when deviceInfo is set.
                String msg = "开门正常：";
                if (null != ex) {
                    msg = " ";
                    try {
                        msg = ex.getMessage();
                    } catch (Exception e) {
                    }
                }
                if (null != deviceInfo) {
                    msg += "，设备地址：" + this.deviceInfo.getAddress();
                }
                BtCommandQueue.ConnectionEvents.ConnectionError error = new BtCommandQueue.ConnectionEvents.ConnectionError(
                        errorCode, msg, deviceInfo);
                // Sent whether or not this thread was still current, with errorCode in arg1 and
                // the ConnectionError in obj.
                handler.obtainMessage(9999999, errorCode, -1,
                        error).sendToTarget();
            }

        }

    }

    /**
     * Creates the socket in the constructor and connects in run(), so the blocking connect stays
     * off the caller's thread.
     */
    private class ConnectThread extends Thread {
        BtCommandQueue.DeviceInfo deviceInfo;
        private BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BtCommandQueue.DeviceInfo deviceInfo,
                             BluetoothDevice device) {

            BluetoothSocket tmp = null;
            if (device == null) {
                Log.e("BluetoothService", "Device is null");
            }
            this.deviceInfo = deviceInfo;
            this.device = device;

            try {
                // On legacy devices createInsecureRfcommSocket is looked up by reflection, since
                // it is not public API, and called with the argument 6. Any failure leaves tmp
                // null, so connectDevice throws later.
                if (BluetoothCompat.isLegacyDevice()) {
                    Method createMethod = null;
                    try {
                        createMethod = device.getClass()
                                .getMethod("createInsecureRfcommSocket",
                                        new Class[]{int.class});
                        tmp = (BluetoothSocket) createMethod.invoke(
                                this.device, new Object[]{6});
                    } catch (Exception e) {
                        tmp = null;
                        Log.e("BluetoothService",
                                "createInsecureRfcommSocket failed ");
                    }
                } else {
                    // Otherwise BluetoothCompat decides between a secure and an insecure SPP
                    // socket.
                    if (BluetoothCompat.isSecureSocketSupported()) {
                        tmp = device
                                .createRfcommSocketToServiceRecord(SPP_UUID);
                    } else {
                        tmp = device
                                .createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                }

            } catch (IOException e) {
                Log.e("BluetoothService", "Socket Type: create() failed", e);
            }
            this.socket = tmp;
        }

        /**
         * Discovery is cancelled first because a running discovery slows the connection. A missing
         * socket becomes an exception, so run() takes the failure path.
         */
        private void connectDevice() throws Exception {

            adapter.cancelDiscovery();
            if (socket == null) {
                throw new Exception("蓝牙设备连接失败");
            } else {
                socket.connect();
            }

        }

        /**
         * Closing the socket makes a blocked connect() in run() throw.
         */
        public void cancel() {

            try {
                if (socket != null) {
                    socket.close();

                } else {
                    DebugLog.d("BluetoothService", "连接未建立，不需要释放");
                }
            } catch (IOException e) {
                Log.e("BluetoothService",
                        "close() of connect socket failed", e);
            }
        }

        /**
         * On success it clears connectThread under the lock and then hands the socket to
         * connected().
         */
        public void run() {

            DebugLog.d("BluetoothService", "Bond status  " + this.device.getBondState());
            try {
                this.connectDevice();
            } catch (Exception e) {
                Log.e("BluetoothService", "Couldn't establish a Bluetooth connection."
                        + e);
                try {
                    cancel();
                    // A thread that connect() has replaced leaves the new attempt alone.
                    synchronized (BluetoothService.this) {
                        if (BluetoothService.this.connectThread == this) {
                            BluetoothService.this.connectionFailed();
                            BluetoothService.this.connectThread = null;
                        }
                    }
                } catch (Exception e2) {
                    Log.e("BluetoothService",
                            "unable to close() socket during connection failure",
                            e2);
                } finally {
                    // This runs in a finally block, so the 1000000 error is posted even when
                    // cleanup throws. deviceInfo is dereferenced here, so it must not be null.
                    BtCommandQueue.ConnectionEvents.ConnectionError error = new BtCommandQueue.ConnectionEvents.ConnectionError(
                            1000000, this.deviceInfo.getAddress()
                            + " CONNECT ERR:" + e.getMessage(), this.deviceInfo);
                    BluetoothService.this.handler.obtainMessage(
                            9999999, 1000000, -1,
                            error).sendToTarget();
                }
                // Skips the handover, so a failed socket is never passed to connected().
                return;
            }

            synchronized (BluetoothService.this) {
                BluetoothService.this.connectThread = null;
            }
            BluetoothService.this.connected(this.socket, this.device, deviceInfo);

        }

    }

}
