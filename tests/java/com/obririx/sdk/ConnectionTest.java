/*
 * Drives the SDK's connection life cycle against StubSensor and checks the caller's recorded
 * events and the commands that reach the sensor. The cases are USB permission granted or refused,
 * raw-data statistics, disconnect and detach, an ID without a model, no device, connect after
 * dispose, and a second connect. StubSensor records a command only while its port is open, so an
 * empty command list means the port was never opened.
 */
package com.obririx.sdk;

import static com.obririx.stubs.StubSensor.distance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obririx.stubs.StubSensor;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * Jobs 4 and 9 to 13: permission, raw frames, disconnect and detach, identification timeout, no
 * device, connect before init, connect while connected.
 */
public class ConnectionTest extends SdkTestBase {

    @Test
    public void grantedPermissionOpensThePortAndCarriesOn() throws Exception {
        // The sensor is attached without permission, so the SDK must wait for the permission
        // answer.
        StubSensor sensor = attach("ID TREVO-3m", false, distance("1234"));
        sdk.connect(caller);
        assertTrue(sensor.commands().isEmpty());

        // This answers the PendingIntent that the SDK passed to requestPermission, then idles the
        // main looper so the broadcast is delivered.
        sensor.answerPermission(true);
        assertTrue(caller.await("connected true EVO_3M"));
        assertEquals("permission true", caller.events.get(0));
    }

    @Test
    public void refusedPermissionReportsItDisconnectsAndFailsTheConnection() throws Exception {
        StubSensor sensor = attach("ID TREVO-3m", false, distance("1234"));
        sdk.connect(caller);

        sensor.answerPermission(false);
        assertEquals(Arrays.asList("permission false", "disconnected", "connected false null"), caller.events);
        assertTrue(sensor.commands().isEmpty());

        // The refused session's permission receiver must not open the sensor a second time.
        Recorder second = new Recorder();
        sdk.connect(second);
        sensor.answerPermission(true);
        assertTrue(second.await("connected true EVO_3M"));
        assertTrue(eventually(() -> sensor.commands().contains("00110145"), 5000));
        // This gives a stray receiver time to act; a second open would add a second "TEST".
        Thread.sleep(200);
        assertEquals(1, second.events.stream().filter("permission true"::equals).count());
        assertEquals(Arrays.asList("54455354", "00110145"), sensor.commands());
    }

    @Test
    public void rawFramesCarryTheLastSecondsCountsUntilUnregistered() throws Exception {
        // The stub sends "1234\n", 5 bytes, about every 20 ms, which is roughly 50 frames a
        // second.
        attach("ID TREVO-3m", true, distance("1234"));
        sdk.connect(caller);

        // A second of nothing but 5-byte frames: bytes are five times the reads.
        assertTrue(eventually(() -> caller.raw.stream().anyMatch(r -> r[0] == 5 && r[2] > 10 && r[1] == 5 * r[2]), 5000));
        sdk.unregisterDataReceive(caller);
        // This lets a delivery already under way finish before the count is taken.
        Thread.sleep(100);
        int received = caller.raw.size();
        Thread.sleep(200);
        assertEquals(received, caller.raw.size());
    }

    @Test
    public void disconnectReportsItAndClosesThePort() throws Exception {
        StubSensor sensor = attach("ID TREVO-3m", true, distance("1234"));
        sdk.connect(caller);
        assertTrue(caller.await("connected true EVO_3M"));

        sdk.disconnect();
        assertTrue(caller.events.contains("disconnected"));
        // isClosed turns true only when the shadow's close() reaches the sensor.
        assertTrue(sensor.isClosed());
    }

    @Test
    public void detachDisconnects() throws Exception {
        StubSensor sensor = attach("ID TREVO-3m", true, distance("1234"));
        sdk.connect(caller);
        assertTrue(caller.await("connected true EVO_3M"));

        // detach removes the device, broadcasts ACTION_USB_DEVICE_DETACHED and idles the main
        // looper, so the receiver has run before the assertions.
        sensor.detach();
        assertTrue(caller.events.contains("disconnected"));
        assertTrue(sensor.isClosed());
    }

    @Test
    public void deviceWithoutModelInItsIdIsDroppedFiveSecondsAfterConnecting() throws Exception {
        StubSensor sensor = attach("ID", true, distance("1234"));
        sdk.connect(caller);

        // The port must stay open for at least four seconds before the SDK gives up.
        assertFalse(eventually(sensor::isClosed, 4000));
        assertTrue(caller.await("connected false null"));
        assertTrue(eventually(sensor::isClosed, 5000));
        assertEquals(Collections.singletonList("connected false null"), caller.events);
    }

    @Test
    public void noDeviceFailsTheConnection() {
        sdk.connect(caller);
        // The failure is asserted at once, with no waiting, so it must be reported during
        // connect().
        assertEquals(Collections.singletonList("connected false null"), caller.events);
    }

    @Test
    public void connectBeforeInitDoesNothing() {
        StubSensor sensor = attach("ID TREVO-3m", true, distance("1234"));
        // dispose() leaves the SDK in its state before init, so connect must neither report nor
        // open the port.
        sdk.dispose();
        sdk.connect(caller);
        assertTrue(caller.events.isEmpty());
        assertTrue(sensor.commands().isEmpty());
    }

    @Test
    public void connectWhileConnectedTellsTheEarlierCallerAndConnectsTheNewOne() throws Exception {
        attach("ID TREVO-3m", true, distance("1234"));
        sdk.connect(caller);
        assertTrue(caller.await("connected true EVO_3M"));

        Recorder second = new Recorder();
        sdk.connect(second, ObririxSdk.DeviceType.EVO_3M);
        assertTrue(caller.events.contains("disconnected"));
        assertTrue(second.await("connected true EVO_3M"));
        assertFalse(second.events.contains("disconnected"));
    }
}
