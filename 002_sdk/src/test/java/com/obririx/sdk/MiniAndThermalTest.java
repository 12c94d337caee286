/*
 * Checks two sensor kinds through StubSensor. An EVO_MINI attached under its own product name must
 * identify and report its distance line as millimetres. An EVO_THERMAL must turn its 2070-byte
 * frames into 32 by 32 Celsius matrices, and a frame with a wrong CRC into null.
 */
package com.obririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obririx.stubs.StubSensor;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What only 1.2.0 has: the EVO_MINI, found under its own product name, and the EVO_THERMAL.
 */
public class MiniAndThermalTest extends SdkTestBase {

    @Test
    public void evoMiniIsFoundUnderItsProductNameAndReportsMillimetres() throws Exception {
        StubSensor sensor = StubSensor.attach(Constants.DEVICE_NAME_MINI, "ID TR-EVO-Mini", true, StubSensor.distance("250"));
        sdk.connect(caller);

        assertTrue(caller.await("connected true EVO_MINI"));
        assertTrue(caller.awaitReading("distance 250"));
        // Commands are recorded in upper-case hex, and "54455354" is "TEST".
        assertEquals(Arrays.asList("54455354", "00110145"), sensor.commands());
    }

    @Test
    public void evoThermalFramesBecomeCelsiusMatricesAndAWrongCrcNull() throws Exception {
        // CopyOnWriteArrayList lets the test thread take a subList while callbacks keep adding,
        // and it keeps null entries.
        List<List<List<Double>>> matrices = new CopyOnWriteArrayList<>();
        ObririxSdk.DataThermalMatrixCallback observer = new ObririxSdk.DataThermalMatrixCallback() {
            @Override
            public void onThermalMatrixReceived(List<List<Double>> matrix, int bandwidth, int speed) {
                matrices.add(matrix);
            }

            @Override
            public void onReceivedData(byte[] data, int bandwidth, int speed) {
            }
        };
        sdk.registerDataReceive(observer);
        // The pixels alternate between 2981 and 3032, so even pixels hold 298.1 K and odd pixels
        // hold 303.2 K.
        byte[] frame = StubSensor.thermal(2981, 3032);
        byte[] wrongCrc = frame.clone();
        // Byte 2069 is the high byte of word 1034, the low half of the CRC. Flipping it leaves the
        // pixels intact but breaks the check.
        wrongCrc[2069] ^= 1;
        StubSensor sensor = attach("ID TREVO-Thermal", true, frame, wrongCrc);
        sdk.connect(caller);

        assertTrue(caller.await("connected true EVO_THERMAL"));
        assertTrue(eventually(() -> matrices.size() >= 3, 5000));
        sdk.unregisterDataReceive(observer);
        // The first matrix decodes the ID reply; the two frames alternate from then on.
        List<List<List<Double>>> readings = matrices.subList(1, 3);
        // The sensor sends the two frames in turn, so one of these two entries comes from the
        // corrupted copy.
        assertTrue(readings.contains(null));
        List<List<Double>> matrix = readings.get(0) != null ? readings.get(0) : readings.get(1);
        assertEquals(32, matrix.size());
        assertEquals(32, matrix.get(31).size());
        // Pixel 1022 (even) gives 298.1 − 273.15 = 24.95 °C, and pixel 1023 gives 303.2 − 273.15 =
        // 30.05 °C.
        assertEquals(Arrays.asList(24.95, 30.05), matrix.get(31).subList(30, 32));
        assertEquals(Arrays.asList("54455354", "00520201DF"), sensor.commands());
    }
}
