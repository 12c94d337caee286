/*
 * Runs a USB sensor session through one shared instance. connect() builds a UsbCommunication that
 * sends a test command and passes every packet it receives to parseData. Until a model is
 * identified, parseData reads each packet as an identity reply, reports the outcome through
 * IUsbConnect, and then pushes that model's start commands (for Multiflex, possibly followed by a
 * sensor-mask command). After identification, each packet goes raw to every registered
 * DataCallback and is also decoded into a distance, a distance list, a 64-value matrix or a
 * thermal matrix for observers that implement the matching sub-interface. Session state lives in
 * the instance fields and disconnect(boolean) resets it; init(Context) must run first, or connect
 * and disconnect only log an error.
 */
package com.obririx.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class ObririxSdk {

    private static final String TAG = ObririxSdk.class.getSimpleName();

    // Created eagerly and returned by getInstance; it keeps the Context passed to init in a field,
    // which is what the StaticFieldLeak lint check objects to.
    @SuppressLint("StaticFieldLeak")
    private final static ObririxSdk sInstance = new ObririxSdk();

    // Caller's listener for the current session; set in connect and cleared by a disconnect that
    // succeeds, so events that arrive afterwards are not forwarded.
    private IUsbConnect mConnectionCallback = null;
    private UsbCommunication mUsbCommunication = null;
    // Null until init and again after dispose; connect and disconnect log an error and return
    // while it is null.
    private Context mContext = null;
    private ConnectionType mConnectionType = ConnectionType.USB;
    // Model the caller asked for; AUTO_DETECT accepts whatever identifies itself. In auto mode
    // parseData replaces it with the detected model, and disconnect sets it back to AUTO_DETECT.
    private DeviceType mDeviceModel = DeviceType.AUTO_DETECT;
    // Stays null until an identity reply is accepted; while it is null no observer gets data and
    // the connection timeout in parseData keeps running.
    private DeviceType mDetectedDeviceModel = null;
    // Wall-clock milliseconds of the last low-level connected event; 0 means no session is
    // waiting, so the timeout check is skipped.
    private long mStartConnectionTime = 0;
    // Set once the Multiflex start commands have been pushed again after the first data packet, so
    // the push happens only once per connection.
    private boolean mIsMultiflexInitialized = false;

    // Copy-on-write, so callbacks can register or unregister while parseData is iterating without
    // a ConcurrentModificationException.
    private List<DataCallback> mDataObservers = new CopyOnWriteArrayList<>();
    // Per-model settings given to connect; only the MULTI_FLEX entry is read, and only when it is
    // a MultiflexConfiguration.
    private Map<DeviceType, IConfiguration> mConfigurations;

    public interface IConfiguration {
    }

    public interface IUsbConnect {
        /**
         * On success newDeviceType is the detected model; on failure it is the requested model, or
         * null when auto-detection was requested.
         */
        void connected(boolean connected, DeviceType newDeviceType);

        void disconnected();

        void permission(boolean granted);
    }

    /**
     * bandwidth and speed are the bytes and the reads that came from the sensor in the last whole second.
     */
    public interface DataCallback {
        /**
         * Called for every packet once the model is known, before the decoded callback of the same
         * observer.
         */
        void onReceivedData(byte[] data, int bandwidth, int speed);
    }

    public interface DataDistanceCallback extends DataCallback {
        /**
         * distance is 0 when the text reads "-Inf" or "+Inf" or cannot be parsed.
         */
        void onDistanceReceived(int distance, int bandwidth, int speed);
    }

    public interface DataMatrixCallback extends DataCallback {
        /**
         * matrix is null when the frame fails the length, header or size checks in
         * parseMatrixData.
         */
        void onMatrixReceived(List<List<Integer>> matrix, int bandwidth, int speed);
    }

    public interface DataThermalMatrixCallback extends DataCallback {
        /**
         * Values are degrees Celsius; matrix is null when the length, header type or CRC check
         * fails.
         */
        void onThermalMatrixReceived(List<List<Double>> matrix, int bandwidth, int speed);
    }

    public interface DataDistancesCallback extends DataCallback {
        /**
         * Unparsable entries appear as -1; the list is empty when the packet lacks the "MF\t"
         * prefix.
         */
        void onDistancesReceived(List<Integer> distances, int bandwidth, int speed);
    }

    // Implements every decoded callback, so one observer receives decoded data whatever model is
    // detected.
    public interface DataSensorCallback extends DataCallback, DataDistanceCallback, DataDistancesCallback, DataMatrixCallback, DataThermalMatrixCallback {
    }

    // AUTO_DETECT is only a request value; parseDeviceType never returns it.
    public enum DeviceType {
        AUTO_DETECT,
        EVO_64PX,
        EVO_60M,
        EVO_3M,
        MULTI_FLEX,
        EVO_MINI,
        EVO_THERMAL
    }

    private enum ConnectionType {
        USB
    }

    // Immutable set of eight enable flags, with no setters. provideConfigurationCommandMultiflex
    // turns it into a mask command that is sent after the Multiflex start command.
    public static final class MultiflexConfiguration implements ObririxSdk.IConfiguration {
        private boolean mSensor1Enable = true;
        private boolean mSensor2Enable = true;
        private boolean mSensor3Enable = true;
        private boolean mSensor4Enable = true;
        private boolean mSensor5Enable = true;
        private boolean mSensor6Enable = true;
        private boolean mSensor7Enable = true;
        private boolean mSensor8Enable = true;

        private MultiflexConfiguration(final boolean sensor1Enable,
                                       final boolean sensor2Enable,
                                       final boolean sensor3Enable,
                                       final boolean sensor4Enable,
                                       final boolean sensor5Enable,
                                       final boolean sensor6Enable,
                                       final boolean sensor7Enable,
                                       final boolean sensor8Enable) {
            mSensor1Enable = sensor1Enable;
            mSensor2Enable = sensor2Enable;
            mSensor3Enable = sensor3Enable;
            mSensor4Enable = sensor4Enable;
            mSensor5Enable = sensor5Enable;
            mSensor6Enable = sensor6Enable;
            mSensor7Enable = sensor7Enable;
            mSensor8Enable = sensor8Enable;
        }

        public static MultiflexConfiguration custom(final boolean sensor1Enable,
                                                    final boolean sensor2Enable,
                                                    final boolean sensor3Enable,
                                                    final boolean sensor4Enable,
                                                    final boolean sensor5Enable,
                                                    final boolean sensor6Enable,
                                                    final boolean sensor7Enable,
                                                    final boolean sensor8Enable) {
            return new MultiflexConfiguration(sensor1Enable,
                    sensor2Enable,
                    sensor3Enable,
                    sensor4Enable,
                    sensor5Enable,
                    sensor6Enable,
                    sensor7Enable,
                    sensor8Enable);
        }

        public static MultiflexConfiguration all() {
            return new MultiflexConfiguration(true, true, true, true, true, true, true, true);
        }

        /**
         * Yields mask bits 00001111, i.e. mask hex "0F" in provideConfigurationCommandMultiflex.
         */
        public static MultiflexConfiguration first4() {
            return new MultiflexConfiguration(true, true, true, true, false, false, false, false);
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

    public static ObririxSdk getInstance() {
        return sInstance;
    }

    private ObririxSdk() {
    }

    // Must be called before connect; the context is then handed to each new UsbCommunication.
    public void init(Context context) {
        this.mContext = context;
    }

    // Only clears the context. A running UsbCommunication is not stopped here, and later connect
    // or disconnect calls log an error and return until init runs again.
    public void dispose() {
        this.mContext = null;
    }

    public void connect(final IUsbConnect connectionCallback) {
        connect(connectionCallback, DeviceType.AUTO_DETECT, null);
    }

    public void connect(final IUsbConnect connectionCallback, final Map<DeviceType, IConfiguration> configuration) {
        connect(connectionCallback, DeviceType.AUTO_DETECT, configuration);
    }

    public void connect(final IUsbConnect connectionCallback, final DeviceType deviceModel) {
        connect(connectionCallback, deviceModel, null);
    }

    // Requires init. An earlier session is torn down before the new UsbCommunication starts. The
    // success result arrives later, through IUsbConnect.connected, once parseData has identified
    // the model.
    public void connect(final IUsbConnect connectionCallback, final DeviceType deviceModel, final Map<DeviceType, IConfiguration> configuration) {
        Log.d(TAG, "register connection events");
        if (mContext == null) {
            Log.e(TAG, "ObririxSdk not initialized! Please call ObririxSdk.getInstance().init(this) first!");
            return;
        }
        mConnectionType = ConnectionType.USB;
        switch (mConnectionType) {
            case USB: {
                // Tears down the previous session through disconnect(true), so the old listener
                // gets disconnected() before the new one is stored.
                if (mUsbCommunication != null) {
                    disconnect();
                }
                // Stored before UsbCommunication is built so its callbacks and parseData see the
                // new request and listener.
                this.mConfigurations = configuration;
                this.mDeviceModel = deviceModel;
                this.mConnectionCallback = connectionCallback;
                mUsbCommunication = new UsbCommunication(mContext,
                        new IUsbConnectInternal() {
                            @Override
                            public void connected(boolean connected) {
                                Log.d(TAG, "UsbCommunication, connected: " + connected);
                                // The timestamp is taken on success and on failure alike. A
                                // successful low-level connection is not reported here; the caller
                                // hears of it only after parseData accepts an identity reply.
                                mStartConnectionTime = Calendar.getInstance().getTimeInMillis();
                                mIsMultiflexInitialized = false;
                                if (!connected && mConnectionCallback != null) {
                                    mConnectionCallback.connected(false, mDeviceModel == DeviceType.AUTO_DETECT ? null : mDeviceModel);
                                }
                            }

                            @Override
                            public void commandProcessed(UsbCommunication.UsbCommand command, byte[] response) {
                            }

                            @Override
                            public void disconnected() {
                                Log.d(TAG, "UsbCommunication, disconnected");
                                // Uses disconnect(true), so the caller's disconnected() fires
                                // before state is reset.
                                disconnect();
                            }

                            @Override
                            public void permission(boolean granted) {
                                if (mConnectionCallback != null) {
                                    mConnectionCallback.permission(granted);
                                }
                                // A denial tears the session down; through disconnect(true) the
                                // listener gets permission(false) and then disconnected().
                                if (!granted) {
                                    disconnect();
                                }
                            }
                        },
                        this::provideTestCommand,
                        this::parseData);
                // Starting the session happens after all callbacks and suppliers are wired in.
                mUsbCommunication.start(true);
                break;
            }
            default: {
                Log.e(TAG, "Connection type " + mConnectionType + " not implemented");
            }
        }
    }

    // Public form always notifies the listener via disconnected(); parseData uses
    // disconnect(false) when it has already reported connected(false).
    public void disconnect() {
        disconnect(true);
    }

    // A callback that is already registered is not added again, so it never receives a packet
    // twice.
    public void registerDataReceive(final DataCallback dataCallback) {
        Log.d(TAG, "registerDataReceive");
        if (!mDataObservers.contains(dataCallback)) {
            mDataObservers.add(dataCallback);
        }
    }

    public void unregisterDataReceive(final DataCallback dataCallback) {
        Log.d(TAG, "unregisterDataReceive");
        if (mDataObservers.contains(dataCallback)) {
            mDataObservers.remove(dataCallback);
        }
    }

    // Reads the packet as text, removes newlines and splits on spaces. The first token must equal
    // the sensor-id constant and the second names the model; for "<id> <name>\n" only "<name>" is
    // matched. A reply with no second token throws ArrayIndexOutOfBoundsException, which is
    // caught, and null is returned as for any unrecognised reply.
    private DeviceType parseDeviceType(final byte[] deviceTypeData) {
        DeviceType deviceType = null;
        try {
            if (deviceTypeData != null) {
                final String response = new String(deviceTypeData);
                final String[] info = response.replace("\n", "").split(" ");
                if (info.length > 0) {
                    if (info[0].equals(Constants.TEST_COMMAND_RESPONSE_SENSOR_ID)) {
                        final String deviceName = info[1];
                        // Order matters, because matching is by substring and the first hit wins;
                        // only the thermal name needs an exact match.
                        if (deviceName.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_64PX)) {
                            deviceType = DeviceType.EVO_64PX;
                        } else if (deviceName.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_MULTI_FLEX)) {
                            deviceType = DeviceType.MULTI_FLEX;
                        } else if (deviceName.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_3M)) {
                            deviceType = DeviceType.EVO_3M;
                        } else if (deviceName.equals(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_THERMAL)) {
                            deviceType = DeviceType.EVO_THERMAL;
                        } else if (deviceName.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_60M)) {
                            deviceType = DeviceType.EVO_60M;
                        } else if (deviceName.contains(Constants.TEST_COMMAND_RESPONSE_SENSOR_EVO_MINI)) {
                            deviceType = DeviceType.EVO_MINI;
                        }
                    }
                }
            }
            if (deviceType != null) {
                Log.d(TAG, "parseDeviceType:" + deviceType);
            } else {
                Log.d(TAG, "parseDeviceType: unable to detect");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return deviceType;
    }

    private void disconnected() {
        if (mConnectionCallback != null) {
            mConnectionCallback.disconnected();
        }
    }

    // Builds the commands that make the identified model start streaming; an empty list comes back
    // for AUTO_DETECT. It is passed as a method reference to pushCommands, so it reads
    // mDeviceModel and mConfigurations when UsbCommunication calls it.
    private List<UsbCommunication.UsbCommand> provideStartCommand() {
        final List<UsbCommunication.UsbCommand> commands = new ArrayList<>();
        if (mDeviceModel != null) {
            switch (mDeviceModel) {
                case EVO_64PX: {
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_64PX)));
                    break;
                }
                case EVO_3M: {
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_3M)));
                    break;
                }
                case EVO_60M: {
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_60M)));
                    break;
                }
                case EVO_MINI: {
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_MINI)));
                    break;
                }
                case MULTI_FLEX: {
                    // The Multiflex start command is given a COMMAND_DELAY argument, unlike the
                    // other models. It is followed by the mask command, which lists two possible
                    // replies.
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_MULTI_FLEX), Constants.COMMAND_DELAY));

                    // Without a MULTI_FLEX entry of type MultiflexConfiguration, or when no mask
                    // can be built, only the start command is sent.
                    if (mConfigurations != null && mConfigurations.containsKey(DeviceType.MULTI_FLEX)) {
                        if (mConfigurations.get(DeviceType.MULTI_FLEX) instanceof MultiflexConfiguration) {
                            final byte[] setMask = provideConfigurationCommandMultiflex((MultiflexConfiguration) mConfigurations.get(DeviceType.MULTI_FLEX));
                            if (setMask != null) {
                                commands.add(new UsbCommunication.UsbCommand(
                                        setMask,
                                        BinAscii.unhexlify(Constants.CONFIGURATION_COMMAND_MULTI_SUCCESS),
                                        BinAscii.unhexlify(Constants.CONFIGURATION_COMMAND_MULTI_FAIL)));
                            }
                        }
                    }

                    break;
                }
                case EVO_THERMAL: {
                    commands.add(new UsbCommunication.UsbCommand(BinAscii.unhexlify(Constants.START_COMMAND_EVO_THERMAL)));
                    break;
                }
            }
        }
        return commands;
    }

    // Supplies the identification request to UsbCommunication; parseDeviceType parses the reply.
    private List<UsbCommunication.UsbCommand> provideTestCommand() {
        final List<UsbCommunication.UsbCommand> commands = new ArrayList<>();
        commands.add(new UsbCommunication.UsbCommand(Constants.TEST_COMMAND_SENSOR.getBytes()));
        return commands;
    }

    // Receives every packet from UsbCommunication with its per-second byte and read counts. It
    // first handles identification, then observer dispatch, and finally the timeout check.
    private void parseData(final byte[] data, int bandwidth, int speed) {
        // Every packet is tried as an identity reply until a model is detected, so data from an
        // unknown device is never passed on.
        if (mDeviceModel == DeviceType.AUTO_DETECT || mDetectedDeviceModel == null) {
            final DeviceType deviceType = parseDeviceType(data);
            if (deviceType != null && deviceType != DeviceType.AUTO_DETECT) {
                // Auto mode adopts the detected model as the requested one, so later start-command
                // building uses it.
                if (mDeviceModel == DeviceType.AUTO_DETECT) {

                    mDeviceModel = deviceType;
                    mDetectedDeviceModel = deviceType;

                    if (mConnectionCallback != null) {
                        mConnectionCallback.connected(true, deviceType);
                    }

                    if (mUsbCommunication != null) {
                        mUsbCommunication.pushCommands(this::provideStartCommand);
                    }

                } else if (mDeviceModel == deviceType) { // when sdk manual selected device type

                    // Manual mode: the reply agrees with the requested model, so only the detected
                    // field is set.
                    mDetectedDeviceModel = deviceType;

                    if (mConnectionCallback != null) {
                        mConnectionCallback.connected(true, deviceType);
                    }

                    if (mUsbCommunication != null) {
                        mUsbCommunication.pushCommands(this::provideStartCommand);
                    }

                } else { // device type are not match

                    // Mismatch: connected(false) is sent with the requested model, and
                    // disconnect(false) avoids a second, disconnected() notification.
                    if (mConnectionCallback != null) {
                        mConnectionCallback.connected(false, mDeviceModel == DeviceType.AUTO_DETECT ? null : mDeviceModel);
                    }
                    disconnect(false);
                }
            }
        }
        // Runs in the same call as detection, so the identity reply itself also reaches observers
        // and their decoded callback.
        if (!mDataObservers.isEmpty() && mDetectedDeviceModel != null) {
            for (DataCallback dataObserver : mDataObservers) {
                // Raw data
                dataObserver.onReceivedData(data, bandwidth, speed);

                // Only the decoded callback that matches the detected model is called; for example
                // an EVO_64PX session never calls onDistanceReceived.
                if (mDetectedDeviceModel == DeviceType.EVO_3M || mDetectedDeviceModel == DeviceType.EVO_60M || mDetectedDeviceModel == DeviceType.EVO_MINI) {
                    // One pixel sensor
                    if (dataObserver instanceof DataDistanceCallback) {
                        ((DataDistanceCallback) dataObserver).onDistanceReceived(parseOnePixelData(data), bandwidth, speed);
                    }

                } else if (mDetectedDeviceModel == DeviceType.EVO_64PX) {
                    // Distance matrix (64px)
                    if (dataObserver instanceof DataMatrixCallback) {
                        ((DataMatrixCallback) dataObserver).onMatrixReceived(parseMatrixData(data), bandwidth, speed);
                    }

                } else if (mDetectedDeviceModel == DeviceType.MULTI_FLEX) {
                    // Multiflex
                    if (!mIsMultiflexInitialized) {
                        // Start commands are pushed again once, on the first packet after
                        // detection. The flag is set only inside this loop, so without registered
                        // observers the second push never happens.
                        if (mUsbCommunication != null) {
                            mIsMultiflexInitialized = true;
                            mUsbCommunication.pushCommands(this::provideStartCommand);
                        }
                    }
                    if (dataObserver instanceof DataDistancesCallback) {
                        ((DataDistancesCallback) dataObserver).onDistancesReceived(parseMultiFlexData(data), bandwidth, speed);
                    }

                } else if (mDetectedDeviceModel == DeviceType.EVO_THERMAL) {
                    // thermal sensor
                    if (dataObserver instanceof DataThermalMatrixCallback) {
                        ((DataThermalMatrixCallback) dataObserver).onThermalMatrixReceived(parseThermalMatrixData(data), bandwidth, speed);
                    }
                }
            }
        } // else deviceType is not detected

        // give up if the device type was not detected within 5 seconds of connecting
        if (mStartConnectionTime > 0 && mDetectedDeviceModel == null) {
            // Checked only when a packet arrives; if none arrive, the session is not ended by this
            // timeout.
            if (Calendar.getInstance().getTimeInMillis() - mStartConnectionTime > Constants.AUTO_DISCONNECT_DELAY) {
                if (mConnectionCallback != null) {
                    mConnectionCallback.connected(false, mDeviceModel == DeviceType.AUTO_DETECT ? null : mDeviceModel);
                }
                disconnect(false);
            }
        }

    }

    // Shared teardown; the flag decides whether the listener hears disconnected().
    private void disconnect(boolean callCallback) {
        if (callCallback) {
            // Fires before the context and session checks, so the listener is notified even when
            // the rest returns early.
            disconnected();
        }
        Log.d(TAG, "unregister connection events");
        if (mContext == null) {
            Log.e(TAG, "ObririxSdk not initialized! Please call ObririxSdk.getInstance().init(this) first!");
            return;
        }
        switch (mConnectionType) {
            case USB: {
                if (mUsbCommunication == null) {
                    Log.e(TAG, "Did not try to connect! Please call ObririxSdk.getInstance().connect() first!");
                    return;
                }

                // When stop() reports failure, every field is left as it was and the session stays
                // referenced.
                if (!mUsbCommunication.stop()) {
                    return;
                }
                // Resets per-session state; mConfigurations is kept and is overwritten by the next
                // connect.
                mUsbCommunication = null;
                mConnectionCallback = null;
                mDetectedDeviceModel = null;
                mStartConnectionTime = 0;
                mIsMultiflexInitialized = false;
                mDeviceModel = DeviceType.AUTO_DETECT;
                break;
            }
            default: {
                Log.e(TAG, "Connection type " + mConnectionType + " not implemented");
            }
        }
    }

    // Text format: "MF\t120\tx\t300\r\n" loses its prefix and line endings, is split on tabs and
    // gives [120, -1, 300]. Non-numeric fields become -1 so positions stay aligned with sensors.
    private List<Integer> parseMultiFlexData(final byte[] values) {
        final List<Integer> result = new ArrayList<>();
        try {
            if (values != null && values.length > 0) {
                Log.d(TAG, "parseMultiFlexData, data: " + values.toString());
                final String response = new String(values);
                if (response.contains("MF\t")) {
                    final String[] distances = response.replace("MF\t", "").replace("\n", "").replace("\r", "").split("\t");
                    if (distances.length > 0) {
                        for (String value : distances) {
                            try {
                                result.add(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                result.add(-1);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        Log.d(TAG, "parseMultiFlexData, result size: " + result.size());
        Log.d(TAG, "parseMultiFlexData, result: " + result.toString());
        return result;
    }

    private List<List<Integer>> parseMatrixData(final byte[] values) {
        List<List<Integer>> matrix = null;
        try {
            // Accepts only 269- or 141-byte frames whose first byte is 0x11; anything else gives
            // null.
            if ((values.length == 269 || values.length == 141) && TextUtils.equals(String.format("%02x", values[0]), "11")) {
                final List<Integer> absValues = new ArrayList<>();
                // Drops the header byte and the last byte; each pixel then comes from two
                // consecutive bytes.
                byte[] pixelsData = Arrays.copyOfRange(values, 1, values.length - 1);
                for (int i = 0; i < 64; i++) {
                    if (i <  pixelsData.length - 1) {
                        // The first byte holds the upper bits and the second byte's low 7 bits the
                        // rest; bytes 0x05, 0x21 give (5 << 7) | 0x21 = 673, kept to 14 bits.
                        int v = (characterCodeFromHexByte(pixelsData[2 * i]) << 7) | (characterCodeFromHexByte(pixelsData[2 * i + 1]) & 0x7f);
                        absValues.add(v & 0x00003FFF);
                    }
                }
                // If fewer than 64 values were collected, matrixFrom64Values throws, and the catch
                // below turns that into null.
                matrix = matrixFrom64Values(absValues);
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return matrix;
    }

    // Reads an ASCII reading such as "1234\n" and returns 1234. Infinity markers and unparsable
    // text give 0.
    private int parseOnePixelData(final byte[] values) {
        int result = 0;
        try {
            if (values.length > 0) {
                final String strValue = new String(values).replace("\n", "");
                if (!strValue.equals("-Inf") && !strValue.equals("+Inf")) {
                    result = Integer.parseInt(strValue);
                }
            }
        } catch (Exception exception) {
            Log.d(TAG, exception.getMessage());
        }
        return result;
    }

    private List<List<Double>> parseThermalMatrixData(byte[] values) {

        List<List<Double>> thermalMatrix = null;

        try {
            // A thermal frame has a 2-byte packet type followed by 1034 16-bit words (2068 bytes);
            // any other length gives null.
            if (values.length == 2070) {

                Struct struct = new Struct();

                long headerPacketType = struct.unpack("H", Arrays.copyOfRange(values, 0, 2))[0];
                if (headerPacketType == 13L) {

                    values = Arrays.copyOfRange(values, 2, values.length);
                    // The CRC-32 covers the first 2064 bytes after the header, i.e. 1032 words,
                    // leaving the last two words for the checksum.
                    long expectedCrc = calculateCrc32(Arrays.copyOfRange(values, 0, 2064));

                    // Builds a format string of 1034 'H' characters, one per 16-bit word.
                    long[] unpacked = struct.unpack(new String(new char[1034]).replace("\0", "H"), values);
                    // Joins the last two words, high word first, into the 32-bit checksum sent by
                    // the device.
                    long crcValue = (unpacked[1032] & 0x0000FFFF) << 16 | (unpacked[1033] & 0x0000FFFF);

                    if (expectedCrc == crcValue) {

                        // Only the first 1024 words become pixels; words 1024 to 1031 are covered
                        // by the CRC but not used.
                        long[] payload = Arrays.copyOfRange(unpacked, 0, 1024);
                        thermalMatrix = new ArrayList<>();

                        for (int i = 0; i < Constants.THERMAL_MATRIX_SIZE; i++) {
                            List<Double> arraySubset = new ArrayList<>(Constants.THERMAL_MATRIX_SIZE);
                            for (int j = 0; j < Constants.THERMAL_MATRIX_SIZE; j++) {

                                // Words are tenths of a kelvin: 2981 gives 298.1 - 273.15 = 24.95
                                // °C; BigDecimal keeps the subtraction free of binary rounding
                                // noise.
                                double temp = BigDecimal.valueOf(payload[i * Constants.THERMAL_MATRIX_SIZE + j] / 10.0)
                                        .subtract(BigDecimal.valueOf(273.15)) // Convert to Celsius
                                        .doubleValue();

                                arraySubset.add(temp);
                            }
                            thermalMatrix.add(arraySubset);
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return thermalMatrix;
    }

    // Returns the byte as an unsigned value 0 to 255, e.g. -1 formats as "ff" and parses to 255.
    private int characterCodeFromHexByte(final byte chr) {
        return Integer.parseInt(String.format("%02x", chr), 16);
    }

    // Rows are subList views of the given list rather than copies; exactly 64 values are required,
    // otherwise it throws.
    private List<List<Integer>> matrixFrom64Values(final List<Integer> values) {
        final List<List<Integer>> matrix = new ArrayList<>();
        if (values.size() != 64) {
            throw new RuntimeException(
                    "Can't calculate matrix from a list that does not have 64 values!");
        } else {
            for (int i = 0; i < Constants.MOTION_MATRIX_SIZE; i++) {
                matrix.add(values.subList(i * Constants.MOTION_MATRIX_SIZE, i * Constants.MOTION_MATRIX_SIZE + Constants.MOTION_MATRIX_SIZE));
            }
        }
        return matrix;
    }

    // All eight enabled sends the fixed all-sensors command; otherwise it builds a mask command
    // with an appended CRC. A null config gives null, and the caller then skips the mask command.
    private byte[] provideConfigurationCommandMultiflex(final MultiflexConfiguration config) {
        byte[] setMask = null;
        if (config != null) {
            if (config.isSensor1Enable() && config.isSensor2Enable() && config.isSensor3Enable() && config.isSensor4Enable() && config.isSensor5Enable() && config.isSensor6Enable() && config.isSensor7Enable() && config.isSensor8Enable()) {
                setMask = BinAscii.unhexlify(Constants.CONFIGURATION_COMMAND_ALL_SENSORS_MULTI_FLEX);
            } else {
                // sensor enable bits, sensor 8 first
                final String maskBits = new StringBuilder()
                        .append((config.isSensor8Enable() ? "1" : "0"))
                        .append((config.isSensor7Enable() ? "1" : "0"))
                        .append((config.isSensor6Enable() ? "1" : "0"))
                        .append((config.isSensor5Enable() ? "1" : "0"))
                        .append((config.isSensor4Enable() ? "1" : "0"))
                        .append((config.isSensor3Enable() ? "1" : "0"))
                        .append((config.isSensor2Enable() ? "1" : "0"))
                        .append((config.isSensor1Enable() ? "1" : "0"))
                        .toString();
                // Sensor 8 is the high bit. Only sensors 1 to 4 enabled gives "00001111", i.e. 15,
                // formatted as "0F".
                final String maskHex = String.format("%02X", Integer.valueOf(maskBits, 2) & 0xFFFFF);
                String commandHex = String.format(Constants.CONFIGURATION_COMMAND_MULTI_FLEX, maskHex);
                final String crcHex = calculateCrc(commandHex);
                // When the CRC cannot be computed, the command is sent without it.
                if (crcHex != null) {
                    commandHex = commandHex + crcHex;
                }
                setMask = BinAscii.unhexlify(commandHex);
            }
        }
        return setMask;
    }

    // The CRC covers only the first 4 bytes of the decoded command; a shorter command throws, and
    // null is returned.
    private String calculateCrc(final String commandHex) {
        String result = null;
        try {
            final byte[] dataIn = BinAscii.unhexlify(commandHex);
            final long calcCRC = new CrcCalculator(Constants.CRC_8).calc(dataIn, 0, 4);
            result = String.format("%02X", calcCRC & 0xFFFFF);
        } catch (Exception exception) {
            Log.d(TAG, exception.getMessage());
        }
        return result;
    }

    // CRC-32 over the whole array; parseThermalMatrixData compares it with the checksum sent in
    // the frame.
    private long calculateCrc32(final byte[] bytes) {
        return new CrcCalculator(Constants.CRC_32_MPEG).calc(bytes, 0, bytes.length);
    }

    // Same shape as parseData, which connect passes to UsbCommunication as its data receiver.
    interface IUsbDataReceive {
        void onReceivedData(final byte[] usbData, int bandwidth, int speed);
    }

    // Low-level session events from UsbCommunication. connect turns them into IUsbConnect calls
    // and teardown.
    interface IUsbConnectInternal {
        void connected(boolean connected);

        void disconnected();

        void permission(boolean granted);

        void commandProcessed(final UsbCommunication.UsbCommand command,
                              final byte[] data);
    }
}
