/*
 * Stand-in for Android's side of USB permission, for the tests and the Example: a Robolectric
 * shadow of UsbManager that keeps the PendingIntent of each permission request, which
 * StubSensor.answerPermission then answers as the system's dialog would.
 */
package com.obririx.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowSensorUsbManager extends ShadowUsbManager {
    static volatile PendingIntent sPermissionRequest;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        // Only keeps the intent: unlike Android, no dialog appears and nothing is sent.
        sPermissionRequest = pendingIntent;
    }

    void grant(UsbDevice device) {
        grantPermission(device);
    }

    @Resetter
    public static void resetSensors() {
        ShadowUsbManager.reset();
        sPermissionRequest = null;
        StubSensor.ATTACHED.clear();
    }
}
