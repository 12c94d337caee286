package com.obririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obririx.stubs.StubSensor;

import org.junit.Test;

import java.util.Collections;

/**
 * Jobs 3 and 7: the Multiflex configuration and its readings.
 */
public class MultiflexTest extends SdkTestBase {

    @Test
    public void first4SendsItsMaskWithCrcAndLinesGiveOneValueEachWithMinusOneForNoNumber() throws Exception {
        StubSensor sensor = attach("ID TRMFX", true, StubSensor.multiflex("120", "340", "x", "0"));
        sdk.connect(caller, Collections.singletonMap(ObririxSdk.DeviceType.MULTI_FLEX,
                ObririxSdk.MultiflexConfiguration.first4()));

        assertTrue(caller.await("connected true MULTI_FLEX"));
        // The third line is "x", which holds no number, so it decodes to -1; the other lines keep
        // their values in line order.
        assertTrue(caller.awaitReading("distances [120, 340, -1, 0]"));
        assertTrue(sensor.commands().contains("00110145"));
        assertTrue(sensor.commands().contains("0052030FE0"));
        // With first4, the stub records a mask of 0x0F.
        assertEquals(Integer.valueOf(0x0F), sensor.mask());
    }

    @Test
    public void allSensorsSendsTheFixedCommand() throws Exception {
        StubSensor sensor = attach("ID TRMFX", true, StubSensor.multiflex("120"));
        sdk.connect(caller, Collections.singletonMap(ObririxSdk.DeviceType.MULTI_FLEX,
                ObririxSdk.MultiflexConfiguration.all()));

        assertTrue(caller.awaitReading("distances [120]"));
        // Only contains is checked here, so other commands may come before or after this one.
        assertTrue(sensor.commands().contains("0052FF3E"));
    }
}
