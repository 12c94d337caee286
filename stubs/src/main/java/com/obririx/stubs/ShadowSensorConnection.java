/*
 * Stand-in for the far end of the USB wire, for the tests and the Example: a Robolectric shadow of
 * UsbDeviceConnection that hands each transfer to the StubSensor of the connection's device, one
 * frame a transfer. Robolectric's own shadow sends every bulk transfer, IN too, to one outgoing
 * pipe, so it cannot stand for a sensor.
 */
package com.obririx.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowSensorConnection {
    @RealObject
    private UsbDeviceConnection mRealConnection;

    private StubSensor sensor() {
        UsbDevice device = ReflectionHelpers.getField(mRealConnection, "mDevice");
        return StubSensor.ATTACHED.get(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        sensor().open();
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Unlike Android, which sends the request to the device, this ignores it and reports every
     * byte as transferred.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        StubSensor sensor = sensor();
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return sensor.receive(java.util.Arrays.copyOf(buffer, length)) ? length : -1;
        }
        byte[] frame = sensor.nextTransfer(timeout);
        if (frame == null) {
            return -1;
        }
        int n = Math.min(length, frame.length);
        System.arraycopy(frame, 0, buffer, 0, n);
        return n;
    }

    @Implementation
    protected void close() {
        sensor().close();
    }
}
