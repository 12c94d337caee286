/*
 * Gives each Robolectric test the SDK singleton, initialised on the test application with a
 * Recorder registered for readings, and tears it down after the test. Tests attach a stub sensor,
 * connect with the recorder as caller, then poll it through await and awaitReading, which wrap
 * eventually with fixed timeouts.
 */
package com.obririx.sdk;

import com.obririx.stubs.StubSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against the SDK singleton as an app uses it, with a stand-in sensor on the bus,
 * and resets the singleton afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Every test instance gets this same object from getInstance, which is why resetSdk must undo
     * what each test set up.
     */
    protected final ObririxSdk sdk = ObririxSdk.getInstance();
    protected final Recorder caller = new Recorder();

    @Before
    public void initSdk() {
        sdk.init(RuntimeEnvironment.getApplication());
        sdk.registerDataReceive(caller);
    }

    @After
    public void resetSdk() {
        // Teardown undoes setup and connect in reverse: the recorder is removed, the connection
        // closed, and then the SDK disposed.
        sdk.unregisterDataReceive(caller);
        sdk.disconnect();
        sdk.dispose();
    }

    protected static StubSensor attach(String idLine, boolean permission, byte[]... frames) {
        return StubSensor.attach(StubSensor.PRODUCT_NAME, idLine, permission, frames);
    }

    /**
     * Polls every 10 ms and returns true as soon as the condition holds. It returns false only
     * when a check fails after the deadline, so with 10000 ms the condition keeps being checked
     * for just over 10 s.
     */
    protected static boolean eventually(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Records what the SDK tells a caller: connection events, and decoded readings. The first
     * reading decodes the frame that identified the sensor, so readings() leaves it out.
     */
    protected static class Recorder implements ObririxSdk.IUsbConnect, ObririxSdk.DataDistanceCallback,
            ObririxSdk.DataMatrixCallback, ObririxSdk.DataDistancesCallback {
        /**
         * Copy-on-write lists let contains, called from eventually, iterate a snapshot while
         * callbacks keep appending.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> decoded = new CopyOnWriteArrayList<>();
        final List<int[]> raw = new CopyOnWriteArrayList<>();

        @Override
        public void connected(boolean success, ObririxSdk.DeviceType deviceType) {
            events.add("connected " + success + " " + deviceType);
        }

        @Override
        public void disconnected() {
            events.add("disconnected");
        }

        @Override
        public void permission(boolean hasPermission) {
            events.add("permission " + hasPermission);
        }

        @Override
        public void onReceivedData(byte[] data, int bandwidth, int speed) {
            raw.add(new int[]{data.length, bandwidth, speed});
        }

        @Override
        public void onDistanceReceived(int distance, int bandwidth, int speed) {
            decoded.add("distance " + distance);
        }

        @Override
        public void onMatrixReceived(List<List<Integer>> matrix, int bandwidth, int speed) {
            decoded.add("matrix " + matrix);
        }

        @Override
        public void onDistancesReceived(List<Integer> distances, int bandwidth, int speed) {
            decoded.add("distances " + distances);
        }

        /**
         * Builds a fresh subList view on each call: with decoded [distance 5, distance 7] it gives
         * [distance 7], and an empty list is returned as is.
         */
        List<String> readings() {
            return decoded.isEmpty() ? decoded : decoded.subList(1, decoded.size());
        }

        boolean await(String event) throws InterruptedException {
            return eventually(() -> events.contains(event), 10000);
        }

        boolean awaitReading(String reading) throws InterruptedException {
            return eventually(() -> readings().contains(reading), 15000);
        }
    }
}
