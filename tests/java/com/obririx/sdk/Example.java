package com.obririx.sdk;

import com.obririx.stubs.StubSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's use of the SDK, for either version, with a stand-in sensor on the USB bus: it plugs in
 * the sensor named by -Dsensor (its ID, such as TREVO-3m) sending the readings of -Dreadings,
 * connects with auto-detect, prints each callback and each decoded reading, then disconnects.
 * A TR-EVO-Mini is plugged in under 1.2.0's Constants.DEVICE_NAME_MINI, read by name because 1.1.2
 * has no such field. Not part of the default test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String sensor = System.getProperty("sensor", "TREVO-3m");
        String[] readings = System.getProperty("readings", "1234,+Inf").split(",");
        // Through reflection this compiles against 1.1.2 too; there, choosing the Mini throws
        // NoSuchFieldException.
        String product = sensor.equals("TR-EVO-Mini")
                ? (String) Constants.class.getDeclaredField("DEVICE_NAME_MINI").get(null) : StubSensor.PRODUCT_NAME;
        // Permission withheld, so the run goes through the answer given below.
        StubSensor stub = StubSensor.attach(product, "ID " + sensor, false, frames(sensor, readings));

        ObririxSdk sdk = ObririxSdk.getInstance();
        sdk.init(RuntimeEnvironment.getApplication());

        // One observer for every kind of reading that this SDK version decodes.
        CountDownLatch firstReading = new CountDownLatch(1);
        Set<String> seen = ConcurrentHashMap.newKeySet();
        // A proxy takes every reading method the interface has, so one observer serves both SDK
        // versions without naming them.
        ObririxSdk.DataCallback observer = (ObririxSdk.DataCallback) Proxy.newProxyInstance(Example.class.getClassLoader(),
                new Class<?>[]{ObririxSdk.DataSensorCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Object's methods reach the handler too; toString has no arguments, so
                        // the default branch would fail on args[0].
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "observer";
                        case "onReceivedData":
                            // Raw frames are not printed; only decoded readings are.
                            return null;
                        default:
                            String reading = method.getName() + ": " + format(args[0]);
                            // The frames repeat about every 20 ms, so each distinct reading is
                            // printed once.
                            if (seen.add(reading)) {
                                System.out.println(reading);
                            }
                            // Counts after the first have no effect.
                            firstReading.countDown();
                            return null;
                    }
                });
        sdk.registerDataReceive(observer);

        Map<ObririxSdk.DeviceType, ObririxSdk.IConfiguration> configurations = new HashMap<>();
        // Only the Multiflex gets a configuration; other models connect without one.
        configurations.put(ObririxSdk.DeviceType.MULTI_FLEX, ObririxSdk.MultiflexConfiguration.first4());
        sdk.connect(new ObririxSdk.IUsbConnect() {
            @Override
            public void connected(boolean success, ObririxSdk.DeviceType deviceType) {
                System.out.println("connected: " + success + ", model: " + deviceType);
            }

            @Override
            public void disconnected() {
                System.out.println("disconnected");
            }

            @Override
            public void permission(boolean hasPermission) {
                System.out.println("permission: " + hasPermission);
            }
        }, configurations);
        // Answered only after connect, whose permission request this intent comes from.
        stub.answerPermission(true);

        // The sensor sends its frames over and over; a second after the first reading, all of
        // them have come.
        firstReading.await(20, TimeUnit.SECONDS);
        Thread.sleep(1000);
        sdk.unregisterDataReceive(observer);
        sdk.disconnect();
        sdk.dispose();
    }

    private static byte[][] frames(String sensor, String[] readings) {
        // The model is picked by a substring of the ID; anything else is treated as a distance
        // sensor.
        if (sensor.contains("64px")) {
            // Values go in as given; 14 bits allow 0 to 16383.
            return new byte[][]{StubSensor.matrix64(Arrays.stream(readings).mapToInt(Integer::parseInt).toArray())};
        } else if (sensor.contains("MFX")) {
            // Readings go in as strings, so a non-number such as "x" reaches the sensor as is.
            return new byte[][]{StubSensor.multiflex(readings)};
        } else if (sensor.contains("Thermal")) {
            // Celsius to tenths of a kelvin: 25.05 °C is 298.2 K, so 2982.
            return new byte[][]{StubSensor.thermal(Arrays.stream(readings)
                    .mapToInt(celsius -> (int) Math.round((Double.parseDouble(celsius) + 273.15) * 10)).toArray())};
        }
        // A distance sensor sends each reading as its own frame; the others pack all readings into
        // one.
        return Arrays.stream(readings).map(StubSensor::distance).toArray(byte[][]::new);
    }

    /**
     * A matrix comes out a row a line.
     */
    private static String format(Object reading) {
        // A list of lists counts as a matrix; an empty list prints plain.
        if (reading instanceof List && !((List<?>) reading).isEmpty() && ((List<?>) reading).get(0) instanceof List) {
            StringBuilder rows = new StringBuilder(((List<?>) reading).size() + " rows");
            for (Object row : (List<?>) reading) {
                rows.append("\n  ").append(row);
            }
            return rows.toString();
        }
        return String.valueOf(reading);
    }
}
