/*
 * Stand-in for the USB serial driver com.felhr.usbserial, which Maven Central does not serve: a
 * small working replacement with only the members that the SDK calls. It drives a CDC serial
 * device: line coding by control transfer, data by bulk transfers.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int TIMEOUT_MS = 100;

    private final UsbDeviceConnection mConnection;
    private final UsbInterface mInterface;
    private final UsbEndpoint mInEndpoint;
    private final UsbEndpoint mOutEndpoint;
    // dwDTERate (little-endian), bCharFormat (0 = 1 stop bit), bParityType, bDataBits
    private final byte[] mLineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, DATA_BITS_8};
    private volatile Thread mReadThread;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        mConnection = connection;
        mInterface = usbInterface;
        mInEndpoint = in;
        mOutEndpoint = out;
    }

    /**
     * Gives a port on the first interface that holds a bulk IN and a bulk OUT endpoint, else null.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Any interface with bulk IN and OUT endpoints is taken; the felhr driver picks a chip
        // driver by vendor and product id and returns null for unsupported devices.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, usbInterface, in, out);
            }
        }
        return null;
    }

    public boolean open() {
        return mConnection.claimInterface(mInterface, true);
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) {
            mLineCoding[i] = (byte) (baudRate >> (8 * i));
        }
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        mLineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        mLineCoding[4] = (byte) (stopBits == STOP_BITS_1 ? 0 : 2);
        setLineCoding();
    }

    public void setParity(int parity) {
        mLineCoding[5] = (byte) parity;
        setLineCoding();
    }

    /**
     * CDC has no flow control request, and FLOW_CONTROL_OFF is the only mode offered.
     */
    public void setFlowControl(int flowControl) {
    }

    /**
     * Starts a thread that reads the bulk IN endpoint and hands each transfer of n > 0 bytes on
     * as one array of n bytes, until close().
     */
    public void read(UsbReadCallback callback) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            while (mReadThread == Thread.currentThread()) {
                int n = mConnection.bulkTransfer(mInEndpoint, buffer, buffer.length, TIMEOUT_MS);
                if (n > 0 && mReadThread == Thread.currentThread()) {
                    callback.onReceivedData(Arrays.copyOf(buffer, n));
                }
            }
        }, "UsbSerialDevice-read");
        mReadThread = thread;
        thread.start();
    }

    /**
     * Sends at once with a 100 ms timeout; felhr's write returns nothing and queues the bytes for
     * its write thread.
     */
    public int write(byte[] data) {
        return mConnection.bulkTransfer(mOutEndpoint, data, data.length, TIMEOUT_MS);
    }

    /**
     * Stops reading. Unless the reader itself closes the port, this waits until it has handed on
     * its last transfer, so that nothing comes after close().
     */
    public void close() {
        Thread thread = mReadThread;
        mReadThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mConnection.releaseInterface(mInterface);
    }

    private void setLineCoding() {
        mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, mInterface.getId(),
                mLineCoding, mLineCoding.length, TIMEOUT_MS);
    }
}
