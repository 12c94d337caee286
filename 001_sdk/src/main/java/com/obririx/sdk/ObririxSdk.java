/*
 * Drives Obririx sensors over USB from one process-wide singleton. init stores a Context, and
 * connect builds a UsbCommunication that is given the TEST command supplier and parseData as its
 * data handler. parseData identifies the model from the ID reply, reports it through IUsbConnect,
 * and queues the model's start commands, plus a configuration command for Multiflex. It then
 * decodes later buffers into a distance, an 8x8 matrix or a list of distances for the registered
 * DataCallback observers. Session state lives in the instance fields and is reset only when
 * UsbCommunication.stop succeeds; without init, connect and disconnect only log.
 */
package com.obririx.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class for working with Obririx Sensors.
 */
public final class ObririxSdk {

    private static final String TAG = ObririxSdk.class.getSimpleName();

    /**
     * The singleton keeps whatever Context init was given until dispose clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private static final ObririxSdk sInstance = new ObririxSdk();

    private IUsbConnect mConnectionCallback = null;
    private UsbCommunication mUsbCommunication = null;

    private Context mContext = null;
    private ConnectionType mConnectionType = ConnectionType.USB;
    private DeviceType mDeviceModel = DeviceType.AUTO_DETECT;
    /**
     * Set only once an ID reply matches; while null it blocks data delivery and keeps the connect
     * timeout armed.
     */
    private DeviceType mDetectedDeviceModel = null;
    /**
     * Epoch millis of the last link report from UsbCommunication; zero turns the timeout check
     * off.
     */
    private long mStartConnectionTime = 0;
    /**
     * Makes the Multiflex start commands get queued once more, on the first buffer delivered to an
     * observer after detection; cleared on every link report and on disconnect.
     */
    private boolean mIsMultiflexInitialized = false;
    /**
     * Copy-on-write, so observers may register or unregister while parseData is iterating the
     * list.
     */
    private List<DataCallback> mDataObservers = new CopyOnWriteArrayList<>();

    /**
     * Per-model settings from connect; only a MultiflexConfiguration stored under MULTI_FLEX is
     * ever read.
     */
    private Map<DeviceType, IConfiguration> mConfigurations;


    /**
     * This allows {@link ObririxSdk} to use the context of the application to be connected to a device.
     * When working with Activities, just run this function in the {@link android.app.Activity#onCreate(android.os.Bundle)}
     * with <code>this</code> as parameter.
     *
     * @param context the {@link Context}
     */
    public void init(final Context context) {
        mContext = context;
    }


    /**
     * This releases the {@link Context} of the application.
     * When working with Activities, just run this function in the {@link android.app.Activity#onDestroy()}
     */
    public void dispose() {
        mContext = null;
    }

    /**
     * The overloads default to AUTO_DETECT and/or no configuration.
     */
    public void connect(IUsbConnect connectionCallback) {
        connect(connectionCallback, DeviceType.AUTO_DETECT, null);
    }

    public void connect(IUsbConnect connectionCallback, Map<DeviceType, IConfiguration> configurations) {
        connect(connectionCallback, DeviceType.AUTO_DETECT, configurations);
    }

    public void connect(IUsbConnect connectionCallback, DeviceType deviceType) {
        connect(connectionCallback, deviceType, null);
    }

    public void connect(IUsbConnect connectionCallback, DeviceType deviceType, Map<DeviceType, IConfiguration> configurations) {
        Log.d(TAG, "register connection events");

        // Without a Context nothing starts and no callback fires.
        if (null == mContext) {
            Log.e(TAG, "ObririxSdk not initialized! Please call ObririxSdk.getInstance().init(this) first!");
            return;
        }

        mConnectionType = ConnectionType.USB;

        switch (mConnectionType) {
            case USB:

                // Stopping the old session first means the old callback receives disconnected()
                // before the new callback is stored.
                if (mUsbCommunication != null) {
                    disconnect();
                }
                mConfigurations = configurations;
                mDeviceModel = deviceType;
                mConnectionCallback = connectionCallback;

                mUsbCommunication = new UsbCommunication(mContext, new IUsbConnectInternal() {
                    @Override
                    public void connected(boolean connected) {
                        Log.d(TAG, "UsbCommunication, connected: " + connected);
                        // Restarts the timeout on every link report; success towards the client is
                        // reported only later, when parseData confirms a model.
                        mStartConnectionTime = Calendar.getInstance().getTimeInMillis();
                        mIsMultiflexInitialized = false;
                        if (!connected && mConnectionCallback != null) {
                            mConnectionCallback.connected(false, mDeviceModel == DeviceType.AUTO_DETECT ? null : mDeviceModel);
                        }
                    }

                    @Override
                    public void disconnected() {
                        Log.d(TAG, "UsbCommunication, disconnected");
                        // Goes through public disconnect, so the client's disconnected() is
                        // called.
                        disconnect();
                    }

                    @Override
                    public void permission(boolean hasPermission) {
                        if (mConnectionCallback != null) {
                            mConnectionCallback.permission(hasPermission);
                        }

                        // A denied permission tears the session down after the client has been
                        // told.
                        if (!hasPermission) {
                            disconnect();
                        }
                    }

                    // Individual command responses are not used here.
                    @Override
                    public void commandProcessed(UsbCommunication.UsbCommand command, byte[] data) {
                    }
                }, this::provideTestCommand,
                        this::parseData);
                mUsbCommunication.start(true);
                break;
            default:
                Log.e(TAG, "Connection type " + mConnectionType + " not implemented");
                break;
        }
    }

    /**
     * Use this function in the {@link android.app.Activity#onPause()}
     */
    public void disconnect() {
        disconnect(true);
    }

    public void registerDataReceive(DataCallback observer) {
        Log.d(TAG, "registerDataReceive");
        // A duplicate registration is ignored, so an observer never gets the same buffer twice.
        if (!mDataObservers.contains(observer)) {
            mDataObservers.add(observer);
        }
    }

    public void unregisterDataReceive(DataCallback observer) {
        Log.d(TAG, "unregisterDataReceive");
        if (mDataObservers.contains(observer)) {
            mDataObservers.remove(observer);
        }
    }

    /*
     * PRIVATE METHODS
     */
    private DeviceType parseDeviceType(byte[] data) {
        // Expects text like "ID <model>"; newlines are removed and the text is split on spaces.
        // Example: "ID TREVO-3m\n" gives parts ["ID", "TREVO-3m"], which skips the 64px and TRMFX
        // checks and matches EVO_3M. A reply with no second token throws; the exception is caught
        // and null is returned.
        DeviceType type = null;
        try {
            if (null != data) {
                String result = new String(data);
                String[] parts = result.replace("\n", "").split(" ");
                if (parts.length > 0 && parts[0].equals(Constants.TEST_COMMAND_RESPONSE_SENSOR_ID)) {
                    String model = parts[1];
                    //More specific model names are checked first, since "TREVO" is contained in the others
                    if (model.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_64PX)) {
                        type = DeviceType.EVO_64PX;
                    } else if (model.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_MULTI_FLEX)) {
                        type = DeviceType.MULTI_FLEX;
                    } else if (model.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_3M)) {
                        type = DeviceType.EVO_3M;
                    } else if (model.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_60M)) {
                        type = DeviceType.EVO_60M;
                    }
                }
            }
            if (type != null) {
                Log.d(TAG, "parseDeviceType:" + type);
            } else {
                Log.d(TAG, "parseDeviceType: unable to detect");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return type;
    }

    /**
     * Notifies the client only; it does not touch the session.
     */
    private void disconnected() {
        if (mConnectionCallback != null) {
            mConnectionCallback.disconnected();
        }
    }

    /**
     * Built from mDeviceModel at the time UsbCommunication calls the supplier, so AUTO_DETECT
     * gives an empty list. MULTI_FLEX gets its start command with COMMAND_DELAY, then the
     * configuration command together with its expected success and failure replies.
     */
    private List<UsbCommunication.UsbCommand> provideStartCommand() {
        List<UsbCommunication.UsbCommand> commands = new ArrayList<>();
        if (mDeviceModel != null) {
            switch (mDeviceModel) {
                case EVO_64PX:
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_64PX)));
                    break;
                case EVO_3M:
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_3M)));
                    break;
                case EVO_60M:
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_60M)));
                    break;
                case MULTI_FLEX:
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_MULTI_FLEX)
                            , Constants.COMMAND_DELAY));

                    // The configuration command is added only when a MultiflexConfiguration is
                    // stored under MULTI_FLEX and a command can be built from it.
                    if (mConfigurations != null && mConfigurations.containsKey(DeviceType.MULTI_FLEX)
                            && mConfigurations.get(DeviceType.MULTI_FLEX) instanceof MultiflexConfiguration) {
                        byte[] cmd = provideConfigurationCommandMultiflex((MultiflexConfiguration) mConfigurations.get(DeviceType.MULTI_FLEX));
                        if (cmd != null) {
                            commands.add(new UsbCommunication.UsbCommand(cmd, BinAscii.unhexlify(Constants.CONFIGURATION_COMMAND_MULTI_SUCCESS),
                                    BinAscii.unhexlify(Constants.CONFIGURATION_COMMAND_MULTI_FAIL)));
                        }
                    }

                    break;
                default:
                    break;
            }
        }
        return commands;
    }

    private List<UsbCommunication.UsbCommand> provideTestCommand() {
        List<UsbCommunication.UsbCommand> commands = new ArrayList<>();
        // Sends the ASCII bytes of TEST; parseDeviceType reads the reply.
        commands.add(new UsbCommunication.UsbCommand(Constants.TEST_COMMAND_SENSOR.getBytes()));
        return commands;
    }

    /**
     * Runs three stages in order on each buffer: detection, delivery to observers, then the
     * connect timeout. Detection happens first, so the ID reply buffer is itself delivered to
     * observers in the same call.
     */
    private void parseData(byte[] data, int bandwidth, int speed) {
        //AUTO-DETECT
        if (mDeviceModel == DeviceType.AUTO_DETECT || mDetectedDeviceModel == null) {
            DeviceType deviceType = parseDeviceType(data);
            // Unrecognised buffers fall through and leave the timeout to end the session.
            if (deviceType != null && deviceType != DeviceType.AUTO_DETECT) {
                if (mDeviceModel == DeviceType.AUTO_DETECT) {
                    mDeviceModel = deviceType;
                    //For AUTO_DETECT
                    mDetectedDeviceModel = deviceType;
                    if (mConnectionCallback != null) {
                        mConnectionCallback.connected(true, deviceType);
                    }
                    if (mUsbCommunication != null) {
                        mUsbCommunication.pushCommands(this::provideStartCommand);
                    }
                } else {
                    // A fixed requested model must match the reported one; a mismatch reports
                    // connected(false) and stops the session.
                    if (mDeviceModel == deviceType) {
                        mDetectedDeviceModel = deviceType;
                        if (mConnectionCallback != null) {
                            mConnectionCallback.connected(true, deviceType);
                        }
                        if (mUsbCommunication != null) {
                            mUsbCommunication.pushCommands(this::provideStartCommand);
                        }
                    } else {
                        //Error device
                        if (mConnectionCallback != null) {
                            mConnectionCallback.connected(false, mDeviceModel == DeviceType.AUTO_DETECT ? null :
                                    mDeviceModel);
                        }
                        // Passes false because the client has already been told connected(false),
                        // so it gets no disconnected() call as well.
                        disconnect(false);
                    }
                }
            }
        }

        //DATA
        if (!mDataObservers.isEmpty() && mDetectedDeviceModel != null) {
            for (DataCallback dataCallback : mDataObservers) {
                // Every observer gets the raw bytes, and typed callbacks also get the decoded form
                // for the detected model.
                dataCallback.onReceivedData(data, bandwidth, speed);
                if (mDetectedDeviceModel == DeviceType.EVO_3M || mDetectedDeviceModel == DeviceType.EVO_60M) { //Distance
                    if (dataCallback instanceof DataDistanceCallback) {
                        ((DataDistanceCallback) dataCallback).onDistanceReceived(parseOnePixelData(data), bandwidth, speed);
                    }
                } else if (mDetectedDeviceModel == DeviceType.EVO_64PX) { //Matrix
                    if (dataCallback instanceof DataMatrixCallback) {
                        ((DataMatrixCallback) dataCallback).onMatrixReceived(parseMatrixData(data), bandwidth, speed);
                    }
                } else if (mDetectedDeviceModel == DeviceType.MULTI_FLEX) { //Multiflex
                    // This fires during the loop over the first observer, the first time data is
                    // delivered after a Multiflex is detected.
                    if (!mIsMultiflexInitialized && mUsbCommunication != null) {
                        mIsMultiflexInitialized = true;
                        mUsbCommunication.pushCommands(this::provideStartCommand);
                    }
                    if (dataCallback instanceof DataDistancesCallback) {
                        ((DataDistancesCallback) dataCallback).onDistancesReceived(parseMultiFlexData(data), bandwidth, speed);
                    }
                }
            }
        }

        //CONNECT TIMEOUT
        if (mStartConnectionTime > 0 && mDetectedDeviceModel == null) {
            // Example: a link reported at t and a buffer arriving at t+5001 ms with no model
            // identified ends the session.
            if (Calendar.getInstance().getTimeInMillis() - mStartConnectionTime > Constants.AUTO_DISCONNECT_DELAY) {
                if (mConnectionCallback != null) {
                    mConnectionCallback.connected(false, mDeviceModel == DeviceType.AUTO_DETECT ? null : mDeviceModel);
                }

                disconnect(false);
            }
        }
    }

    /**
     * The internal flag decides whether the client is told disconnected() before teardown.
     */
    private void disconnect(boolean internal) {
        if (internal) {
            disconnected();
        }

        Log.d(TAG, "unregister connection events");
        if (null == mContext) {
            Log.e(TAG, "ObririxSdk not initialized! Please call ObririxSdk.getInstance().init(this) first!");
            return;
        }
        switch (mConnectionType) {
            case USB:
                if (null == mUsbCommunication) {
                    Log.e(TAG, "Did not try to connect! Please call ObririxSdk.getInstance().connect() first!");
                    return;
                }
                // If stop fails, all state, including the callback, is kept, and a later
                // disconnect can try again.
                if (!mUsbCommunication.stop()) {
                    return;
                }

                mUsbCommunication = null;
                mConnectionCallback = null;
                mDetectedDeviceModel = null;
                mStartConnectionTime = 0;
                mIsMultiflexInitialized = false;
                // Resetting to AUTO_DETECT makes the next connect start from a clean state.
                mDeviceModel = DeviceType.AUTO_DETECT;
                break;
            default:
                Log.e(TAG, "Connection type " + mConnectionType + " not implemented");
                break;
        }
    }

    /**
     * Example: "MF\t120\t85\tx\r\n" becomes [120, 85, -1], because a value that is not a number
     * maps to -1. A buffer without "MF\t" gives an empty list, and so does any exception.
     */
    private List<Integer> parseMultiFlexData(byte[] byteData) {
        List<Integer> list = new ArrayList<>();
        try {
            if (null != byteData && byteData.length > 0) {

                Log.d(TAG, "parseMultiFlexData, data: " + byteData.toString());
                String data = new String(byteData);
                //Strip the "MF\t" prefix and line endings, leaving the tab separated values
                if (data.contains("MF\t")) {
                    data = data.replace("MF\t", "");
                    data = data.replace("\n", "");
                    data = data.replace("\r", "");

                    String[] parts = data.split("\t");
                    if (parts.length > 0) {

                        for (String val : parts) {
                            try {
                                list.add(Integer.parseInt(val));
                            } catch (NumberFormatException ex) {
                                list.add(-1);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        Log.d(TAG, "parseMultiFlexData, result size: " + list.size());
        Log.d(TAG, "parseMultiFlexData, result: " + list.toString());
        return list;
    }

    /**
     * Accepts only 269- or 141-byte frames whose first byte is 0x11; any other frame, or a
     * failure, gives null.
     */
    private List<List<Integer>> parseMatrixData(byte[] byteData) {
        List<List<Integer>> result = null;
        try {
            if ((byteData.length == 269 || byteData.length == 141)
                    && TextUtils.equals(String.format("%02x", byteData[0]), "11")) {

                // Drops the leading 0x11 and the final byte, leaving the value pairs.
                byteData = Arrays.copyOfRange(byteData, 1, byteData.length - 1);
                final int len = byteData.length;
                List<Integer> values = new ArrayList<>();

                for (int i = 0; i < 64; i++) {
                    if (i < len - 1) {
                        // Each value joins the high byte shifted left 7 with the low 7 bits of the
                        // next byte, masked to 14 bits. Example: 0x12, 0x34 gives 18<<7 | 52 =
                        // 2356.
                        values.add((((characterCodeFromHexByte(byteData[2 * i])) << 7) | (characterCodeFromHexByte(byteData[2 * i + 1]) & 0x7F)) & 0x3FFF);
                    }
                }

                result = matrixFrom64Values(values);
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Reads decimal text. Example: "1234\n" gives 1234. "-Inf", "+Inf", empty input and text that
     * fails to parse all give 0.
     */
    private int parseOnePixelData(byte[] byteData) {
        int result = 0;
        try {
            if (byteData.length > 0) {
                String data = new String(byteData);
                data = data.replace("\n", "");
                if (!data.equals("-Inf") && !data.equals("+Inf")) {
                    result = Integer.parseInt(data);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the unsigned value 0–255 of a byte. Example: byte -1 formats as "ff", which gives
     * 255.
     */
    private int characterCodeFromHexByte(byte val) {
        return Integer.parseInt(String.format("%02x", val), 16);
    }

    /**
     * Row i holds values 8i to 8i+7, and each row is a subList view of the input list. Any size
     * other than 64 throws; parseMatrixData catches that and returns null.
     */
    private List<List<Integer>> matrixFrom64Values(List<Integer> values) {
        List<List<Integer>> result = new ArrayList<>();
        if (values.size() == Math.pow(Constants.MOTION_MATRIX_SIZE, 2)) {
            for (int i = 0; i < Constants.MOTION_MATRIX_SIZE; i++) {
                result.add(values.subList(i * Constants.MOTION_MATRIX_SIZE, i * Constants.MOTION_MATRIX_SIZE + Constants.MOTION_MATRIX_SIZE));
            }
        } else {
            throw new RuntimeException("Can't calculate matrix from a list that does not have 64 values!");
        }

        return result;
    }

    /**
     * With all eight sensors enabled, the fixed all-sensors command is used. Otherwise sensor8 to
     * sensor1 form the mask from the high bit to the low bit. Example: first4() gives "00001111",
     * which is 15, then "0F", then "0052030F", and then the CRC is appended. If the CRC fails, the
     * command is sent without it.
     */
    private byte[] provideConfigurationCommandMultiflex(MultiflexConfiguration conf) {
        byte[] result = null;
        if (conf != null) {
            if (conf.isSensor1Enable() && conf.isSensor2Enable() && conf.isSensor3Enable() && conf.isSensor4Enable()
                    && conf.isSensor5Enable() && conf.isSensor6Enable() && conf.isSensor7Enable() && conf.isSensor8Enable()) {
                result = BinAscii.unhexlify(Constants.CONFIGURATION_COMMAND_ALL_SENSORS_MULTI_FLEX);
            } else {

                String cmd = "";
                cmd += conf.isSensor8Enable() ? "1" : "0";
                cmd += conf.isSensor7Enable() ? "1" : "0";
                cmd += conf.isSensor6Enable() ? "1" : "0";
                cmd += conf.isSensor5Enable() ? "1" : "0";
                cmd += conf.isSensor4Enable() ? "1" : "0";
                cmd += conf.isSensor3Enable() ? "1" : "0";
                cmd += conf.isSensor2Enable() ? "1" : "0";
                cmd += conf.isSensor1Enable() ? "1" : "0";

                //Convert binary to hex
                cmd = String.format("%02X", Integer.valueOf(cmd, 2) & 0xFFFFF);

                //Generate command with header
                cmd = String.format(Constants.CONFIGURATION_COMMAND_MULTI_FLEX, cmd);

                //calc crc
                String crc = calculateCrc(cmd);

                //add crc into data
                if (crc != null) {
                    cmd += crc;
                }


                result = BinAscii.unhexlify(cmd);
            }
        }
        return result;
    }

    /**
     * Computes CRC_8 over the first 4 bytes, which are the header plus the mask, and returns it as
     * two uppercase hex digits, or null on failure.
     */
    private String calculateCrc(String data) {
        String result = null;
        try {
            byte[] buffer = BinAscii.unhexlify(data);
            long crc = new CrcCalculator(Constants.CRC_8).calc(buffer, 0, 4);
            result = String.format("%02X", crc & 0xFFFFFL);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return result;
    }

    /*
     * PRIVATE CLASSES
     */
    private enum ConnectionType {
        /**
         * USB is the only transport that connect and disconnect handle.
         */
        USB,
    }

    /*
     *  SUPPORT TYPES
     */
    public enum DeviceType {
        /**
         * AUTO_DETECT means the model is taken from the ID reply instead of being checked against
         * it.
         */
        AUTO_DETECT,
        EVO_64PX,
        EVO_60M,
        EVO_3M,
        MULTI_FLEX,
    }

    /*
     * CALLBACKS
     */
    public interface IUsbConnect {
        /**
         * When detection fails under AUTO_DETECT, deviceType is null.
         */
        void connected(boolean success, DeviceType deviceType);

        void disconnected();

        void permission(boolean hasPermission);
    }

    /**
     * Link events that UsbCommunication reports back to the SDK, which turns them into client
     * IUsbConnect calls.
     */
    interface IUsbConnectInternal {
        void connected(boolean success);

        void disconnected();

        void permission(boolean hasPermission);

        void commandProcessed(UsbCommunication.UsbCommand command, byte[] response);
    }

    interface IUsbDataReceive {
        void onReceivedData(byte[] data, int bandwidth, int speed);
    }

    /**
     * bandwidth and speed are the bytes and the reads that came from the sensor in the last whole second.
     */
    public interface DataCallback {
        void onReceivedData(byte[] data, int bandwidth, int speed);
    }

    public interface DataMatrixCallback extends DataCallback {
        void onMatrixReceived(List<List<Integer>> data, int bandwidth, int speed);
    }

    public interface DataDistanceCallback extends DataCallback {
        void onDistanceReceived(int data, int bandwidth, int speed);
    }

    public interface DataDistancesCallback extends DataCallback {
        void onDistancesReceived(List<Integer> data, int bandwidth, int speed);
    }

    /**
     * One observer that receives every decoded form, whichever model is detected.
     */
    public interface DataSensorCallback extends DataCallback, DataDistanceCallback, DataDistancesCallback, DataMatrixCallback {

    }

    /*
     * SETTINGS PER DEVICE
     */
    public interface IConfiguration {
    }

    /**
     * Can only be built through the static factories; the fields default to true, but the
     * constructor always sets all eight.
     */
    public static final class MultiflexConfiguration implements IConfiguration {
        private boolean mSensor1Enable = true;
        private boolean mSensor2Enable = true;
        private boolean mSensor3Enable = true;
        private boolean mSensor4Enable = true;
        private boolean mSensor5Enable = true;
        private boolean mSensor6Enable = true;
        private boolean mSensor7Enable = true;
        private boolean mSensor8Enable = true;

        private MultiflexConfiguration(boolean sensor1En, boolean sensor2En, boolean sensor3En, boolean sensor4En,
                                       boolean sensor5En, boolean sensor6En, boolean sensor7En, boolean sensor8En) {
            mSensor1Enable = sensor1En;
            mSensor2Enable = sensor2En;
            mSensor3Enable = sensor3En;
            mSensor4Enable = sensor4En;
            mSensor5Enable = sensor5En;
            mSensor6Enable = sensor6En;
            mSensor7Enable = sensor7En;
            mSensor8Enable = sensor8En;
        }

        /**
         * The eight flags map to the eight bits of the configuration mask.
         */
        public static MultiflexConfiguration custom(boolean sensor1En, boolean sensor2En, boolean sensor3En, boolean sensor4En,
                                                    boolean sensor5En, boolean sensor6En, boolean sensor7En, boolean sensor8En) {
            return new MultiflexConfiguration(sensor1En, sensor2En, sensor3En, sensor4En, sensor5En, sensor6En, sensor7En, sensor8En);
        }

        public static MultiflexConfiguration all() {
            return new MultiflexConfiguration(true, true, true, true,
                    true, true, true, true);
        }

        /**
         * Enables sensors 1–4, which gives the mask 0F.
         */
        public static MultiflexConfiguration first4() {
            return new MultiflexConfiguration(true, true, true, true,
                    false, false, false, false);
        }

        public boolean isSensor1Enable() {
            return mSensor1Enable;
        }

        public boolean isSensor2Enable() {
            return mSensor2Enable;
        }

        public boolean isSensor3Enable() {
            return mSensor3Enable;
        }

        public boolean isSensor4Enable() {
            return mSensor4Enable;
        }

        public boolean isSensor5Enable() {
            return mSensor5Enable;
        }

        public boolean isSensor6Enable() {
            return mSensor6Enable;
        }

        public boolean isSensor7Enable() {
            return mSensor7Enable;
        }

        public boolean isSensor8Enable() {
            return mSensor8Enable;
        }
    }
    /*
     * SINGLETON
     */
    public static ObririxSdk getInstance() {
        // Eagerly created, so every caller shares one session and one observer list.
        return sInstance;
    }

    private ObririxSdk() {

    }
}
