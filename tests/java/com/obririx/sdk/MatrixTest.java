/*
 * Checks that a 64px frame carrying eight values decodes into an eight-by-eight matrix whose every
 * row repeats those values, that a copy resized to 140 bytes decodes as null, and which commands
 * the SDK sends.
 */
package com.obririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obririx.stubs.StubSensor;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * Job 6: the 64px sensor's 8 by 8 matrix.
 */
public class MatrixTest extends SdkTestBase {

    @Test
    public void evo64pxFramesBecomeEightRowsOfEightAndOtherLengthsNull() throws Exception {
        byte[] frame = StubSensor.matrix64(100, 2000, 16383, 0, 1, 2, 3, 4);
        StubSensor sensor = attach("ID TREVO-64px", true, frame, Arrays.copyOf(frame, 140));
        sdk.connect(caller);

        assertTrue(caller.await("connected true EVO_64PX"));
        String row = "[100, 2000, 16383, 0, 1, 2, 3, 4]";
        assertTrue(caller.awaitReading("matrix [" + String.join(", ", Collections.nCopies(8, row)) + "]"));
        assertTrue(caller.awaitReading("matrix null"));
        // The stub must have received exactly these two commands, in this order, and no others.
        assertEquals(Arrays.asList("54455354", "00520201DF"), sensor.commands());
    }
}
