/*
 * Holds the fixed values the SDK uses to reach a sensor over USB. These are the device names to
 * detect, the probe text and the replies that identify each model, the command strings with their
 * success and failure replies, timing, baud rate, matrix sizes and two CRC parameter sets.
 */
package com.obririx.sdk;

final class Constants {

    // device name to be detected
    static final String DEVICE_NAME = "STM32 Virtual ComPort";
    static final String DEVICE_NAME_MINI = "TeraRanger Evo Mini";
    /**
     * Both names sit in one array so a lookup can try each, DEVICE_NAME first.
     */
    static final String[] DEVICE_NAMES = {DEVICE_NAME, DEVICE_NAME_MINI};

    // responses received when sending "TEST"
    static final String TEST_COMMAND_SENSOR = "TEST";
    static final String TEST_COMMAND_RESPONSE_SENSOR_ID = "ID";
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_64PX = "TREVO-64px";
    static final String TEST_COMMAND_RESPONSE_SENSOR_MULTI_FLEX = "TRMFX";
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_3M = "TREVO-3m";
    /**
     * "TREVO" is also the start of the 64px, 3m and Thermal replies, so any prefix or substring
     * test against it would match those too.
     */
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_60M = "TREVO";
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_MINI = "TR-EVO-Mini";
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_THERMAL = "TREVO-Thermal";

    // start and configuration commands and their expected responses
    static final String START_COMMAND_EVO_3M = "00110145";
    /**
     * The 3m, 60m, Mini and Multi Flex start commands are one string, and the 64px and Thermal
     * start commands share another.
     */
    static final String START_COMMAND_EVO_60M = "00110145";
    static final String START_COMMAND_EVO_MINI = "00110145";
    static final String START_COMMAND_EVO_64PX = "00520201DF";
    static final String START_COMMAND_MULTI_FLEX = "00110145";
    /**
     * The Multi Flex's reply after its start command is compared against this pair. The
     * configuration pair below does the same for the configuration command.
     */
    static final String START_COMMAND_MULTI_FLEX_SUCCESS = "52451100D4";
    static final String START_COMMAND_MULTI_FLEX_FAIL = "524511FF27";
    /**
     * String.format puts its argument in place of %s, after the fixed "005203" prefix.
     */
    static final String CONFIGURATION_COMMAND_MULTI_FLEX = "005203%s";
    static final String CONFIGURATION_COMMAND_MULTI_SUCCESS = "52455200B0";
    static final String CONFIGURATION_COMMAND_MULTI_FAIL= "524552FF43";

    static final String START_COMMAND_EVO_THERMAL = "00520201DF";
    static final String STOP_COMMAND_EVO_THERMAL = "00520200D8";

    static final String CONFIGURATION_COMMAND_ALL_SENSORS_MULTI_FLEX = "0052FF3E";

    // time between commands sent to the sensor
    static final int COMMAND_DELAY = 1000;

    // delay before automatic disconnect
    static final int AUTO_DISCONNECT_DELAY = 5000;

    // baud rate for USB communication
    static final int USB_BAUD_RATE = 115200;

    static final int MOTION_MATRIX_SIZE = 8;
    static final int THERMAL_MATRIX_SIZE = 32;
    static final int COUNT_SYSTEM_PACKETS = 5;

    /**
     * Both parameter sets are built once when the class loads and are shared by all callers. The
     * first argument, 8 or 32, matches the width in each name.
     */
    static final CrcCalculator.AlgoParams CRC_8 = new CrcCalculator.AlgoParams(8, 0x07L, 0x00L, false, false, 0x00L, 0xF4L);
    static final CrcCalculator.AlgoParams CRC_32_MPEG = new CrcCalculator.AlgoParams(32, 0x04C11DB7L, 0xFFFFFFFFL, false, false, 0x0L, 0x376E6E7L);
}
