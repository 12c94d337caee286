/*
 * Connects the distance sensors through StubSensor, either auto-detected from the ID line or with
 * a preset model. It checks the reported model, the readings, and the commands sent. A successful
 * connect sends "TEST" and one more command. A refused one sends only "TEST" and closes the port.
 */
package com.obririx.sdk;

import static com.obririx.stubs.StubSensor.distance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obririx.stubs.StubSensor;

import org.junit.Test;

import java.util.Arrays;

/**
 * Jobs 1, 2 and 5: auto-detect and preset connects of the distance sensors, and their readings.
 */
public class DistanceTest extends SdkTestBase {

    @Test
    public void autoDetectedEvo3mStartsAndReportsMillimetresWithInfinityAsZero() throws Exception {
        // The frames cycle through 1234, +Inf and -Inf, and the test expects both infinities to be
        // reported as distance 0.
        StubSensor sensor = attach("ID TREVO-3m", true, distance("1234"), distance("+Inf"), distance("-Inf"));
        sdk.connect(caller);

        assertTrue(caller.await("connected true EVO_3M"));
        assertTrue(caller.awaitReading("distance 1234"));
        assertTrue(caller.awaitReading("distance 0"));
        assertEquals(Arrays.asList("54455354", "00110145"), sensor.commands());
    }

    @Test
    public void presetModelConnectsTheSameModel() throws Exception {
        // "ID TREVO" names no model in full, so the preset EVO_60M decides the model.
        StubSensor sensor = attach("ID TREVO", true, distance("5000"));
        sdk.connect(caller, ObririxSdk.DeviceType.EVO_60M);

        assertTrue(caller.await("connected true EVO_60M"));
        assertTrue(caller.awaitReading("distance 5000"));
        assertEquals(Arrays.asList("54455354", "00110145"), sensor.commands());
    }

    @Test
    public void presetModelRefusesAnotherModelAndDisconnects() throws Exception {
        StubSensor sensor = attach("ID TREVO-3m", true, distance("1234"));
        sdk.connect(caller, ObririxSdk.DeviceType.EVO_64PX);

        assertTrue(caller.await("connected false EVO_64PX"));
        assertTrue(eventually(sensor::isClosed, 5000));
        assertEquals(Arrays.asList("connected false EVO_64PX"), caller.events);
        // Only "TEST" reaches the sensor, because the mismatch is found from the ID reply before
        // any further command.
        assertEquals(Arrays.asList("54455354"), sensor.commands());
    }
}
