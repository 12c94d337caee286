/*
 * Sensor stand-in, for the tests and the Example: a plain USB CDC device (one interface, bulk IN
 * 0x81 and OUT 0x01) with a product name and an ID line, attached to Robolectric's UsbManager. It
 * is no model of a real sensor: it answers "TEST" with its ID line, acknowledges a Multiflex mask
 * command whose CRC-8 it checks with its own code, records every command, and from the moment the
 * port opens sends the frames that its caller gave, over and over, about every 20 ms. It also plays
 * Android's part for a permission answer and a detach.
 */
package com.obririx.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubSensor {
    /**
     * The product name under which the sensors show on the bus.
     */
    public static final String PRODUCT_NAME = "STM32 Virtual ComPort";
    private static final long FRAME_INTERVAL_MS = 20;
    private static final byte[] MASK_ACCEPTED = {0x52, 0x45, 0x52, 0x00, (byte) 0xB0};
    private static final byte[] MASK_REFUSED = {0x52, 0x45, 0x52, (byte) 0xFF, 0x43};

    static final Map<String, StubSensor> ATTACHED = new ConcurrentHashMap<>();

    private final UsbDevice mDevice;
    private final String mIdLine;
    private final List<byte[]> mFrames;
    private final List<byte[]> mCommands = new ArrayList<>();
    private final ArrayDeque<byte[]> mReplies = new ArrayDeque<>();
    private int mNextFrame = 0;
    private long mNextFrameAt = 0;
    private boolean mOpen = false;
    private boolean mClosed = false;
    private Integer mMask = null;

    private StubSensor(UsbDevice device, String idLine, List<byte[]> frames) {
        mDevice = device;
        mIdLine = idLine;
        mFrames = frames;
    }

    /**
     * Plugs a sensor in, with or without the app's permission to use it. The ID line is what it
     * answers to "TEST", without the line end; the frames are what it sends once the port opens.
     */
    public static StubSensor attach(String productName, String idLine, boolean permission, byte[]... frames) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        String name = "/dev/bus/usb/001/" + (ATTACHED.size() + 2);
        UsbDevice device = new UsbDevice.Builder(name, 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Stand-in", productName, "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
        StubSensor sensor = new StubSensor(device, idLine, Arrays.asList(frames));
        ATTACHED.put(name, sensor);
        usbManager().addOrUpdateUsbDevice(device, permission);
        return sensor;
    }

    /**
     * Answers the app's last permission request as the user would, with the broadcast that its
     * PendingIntent names, then lets the main looper deliver it.
     */
    public void answerPermission(boolean granted) throws Exception {
        if (granted) {
            usbManager().grant(mDevice);
        }
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, mDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        ShadowSensorUsbManager.sPermissionRequest.send(RuntimeEnvironment.getApplication(), 0, answer);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pulls the sensor out: it leaves the device list and the detach broadcast goes out.
     */
    public void detach() {
        usbManager().removeUsbDevice(mDevice);
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Every command received so far, in hex, upper case ("TEST" is 54455354).
     */
    public synchronized List<String> commands() {
        List<String> result = new ArrayList<>();
        for (byte[] command : mCommands) {
            StringBuilder hex = new StringBuilder();
            for (byte b : command) {
                hex.append(String.format("%02X", b));
            }
            result.add(hex.toString());
        }
        return result;
    }

    /**
     * The Multiflex sensor mask of the last mask command whose CRC was right, or null.
     */
    public synchronized Integer mask() {
        return mMask;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    synchronized void open() {
        mOpen = true;
        mClosed = false;
    }

    synchronized void close() {
        mOpen = false;
        mClosed = true;
        notifyAll();
    }

    synchronized boolean receive(byte[] command) {
        if (!mOpen) {
            return false;
        }
        mCommands.add(command);
        if (new String(command, StandardCharsets.US_ASCII).equals("TEST")) {
            mReplies.add((mIdLine + "\n").getBytes(StandardCharsets.US_ASCII));
        } else if (command.length == 5 && command[0] == 0x00 && command[1] == 0x52 && command[2] == 0x03) {
            boolean valid = crc(command, 4, 8, 0x07, 0) == (command[4] & 0xFF);
            if (valid) {
                mMask = command[3] & 0xFF;
            }
            mReplies.add(valid ? MASK_ACCEPTED : MASK_REFUSED);
        }
        notifyAll();
        return true;
    }

    /**
     * Gives the next transfer to the host: a pending reply at once, else the next frame when its
     * time comes; null when the port is closed or nothing comes within the timeout.
     */
    synchronized byte[] nextTransfer(long timeoutMs) {
        // A timeout of 0 gives up at once when nothing is due, unlike Android's bulkTransfer,
        // where 0 waits without end.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (mOpen) {
            long now = System.currentTimeMillis();
            if (!mReplies.isEmpty()) {
                return mReplies.poll();
            }
            if (!mFrames.isEmpty() && now >= mNextFrameAt) {
                mNextFrameAt = now + FRAME_INTERVAL_MS;
                return mFrames.get(mNextFrame++ % mFrames.size());
            }
            long wait = Math.min(deadline, mFrames.isEmpty() ? deadline : mNextFrameAt) - now;
            if (wait <= 0) {
                return null;
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /*
     * FRAME ENCODERS
     */

    /**
     * A distance reading as the 3m, 60m and Mini send it: "1234\n", or "+Inf\n" and "-Inf\n".
     */
    public static byte[] distance(String reading) {
        return (reading + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A 64px frame of 141 bytes: 0x11, 64 pixels of 14 bits as (value >> 7, value & 0x7F), zeros
     * and a CRC-8 byte. The values fill the 64 pixels row by row, repeated as needed.
     */
    public static byte[] matrix64(int... values) {
        byte[] frame = new byte[141];
        frame[0] = 0x11;
        for (int i = 0; i < 64; i++) {
            int value = values[i % values.length];
            frame[1 + 2 * i] = (byte) ((value >> 7) & 0x7F);
            frame[2 + 2 * i] = (byte) (value & 0x7F);
        }
        frame[140] = (byte) crc(frame, 140, 8, 0x07, 0);
        return frame;
    }

    /**
     * A Multiflex line: "MF", then the values, tab-separated, then a line end.
     */
    public static byte[] multiflex(String... values) {
        return ("MF\t" + String.join("\t", values) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A thermal frame of 2070 bytes in little-endian words: packet type 13, 1024 pixels in tenths
     * of a kelvin (the values fill them row by row, repeated as needed), 8 zero words, and the
     * CRC-32/MPEG-2 of the 2064 bytes after the first word as two words, high word first.
     */
    public static byte[] thermal(int... tenthsOfKelvin) {
        byte[] frame = new byte[2070];
        putWord(frame, 0, 13);
        for (int i = 0; i < 1024; i++) {
            putWord(frame, 1 + i, tenthsOfKelvin[i % tenthsOfKelvin.length]);
        }
        byte[] covered = Arrays.copyOfRange(frame, 2, 2066);
        long crc = crc(covered, covered.length, 32, 0x04C11DB7L, 0xFFFFFFFFL);
        putWord(frame, 1033, (int) (crc >>> 16));
        putWord(frame, 1034, (int) (crc & 0xFFFF));
        return frame;
    }

    private static void putWord(byte[] frame, int word, int value) {
        frame[2 * word] = (byte) value;
        frame[2 * word + 1] = (byte) (value >> 8);
    }

    /**
     * CRC of the first length bytes, most significant bit first, no final XOR, by the table-less
     * shift-register method.
     */
    private static long crc(byte[] data, int length, int width, long poly, long init) {
        long mask = (1L << width) - 1;
        long register = init;
        for (int i = 0; i < length; i++) {
            register ^= (long) (data[i] & 0xFF) << (width - 8);
            for (int bit = 0; bit < 8; bit++) {
                register = (register & (1L << (width - 1))) != 0 ? (register << 1) ^ poly : register << 1;
            }
            register &= mask;
        }
        return register;
    }

    private static ShadowSensorUsbManager usbManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }
}
