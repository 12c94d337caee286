/*
 * Holds the fixed values the SDK sends and compares against. These are the ASCII test command and
 * the model tags expected in its reply, hex command strings per sensor model with their expected
 * success and failure replies, timing values, and the CRC parameters used to sign Multiflex
 * configuration commands.
 */
package com.obririx.sdk;

final class Constants {

    static final String DEVICE_NAME = "STM32 Virtual ComPort";
    static final String[] DEVICE_NAMES = {DEVICE_NAME};
    static final String TEST_COMMAND_SENSOR = "TEST";
    static final String TEST_COMMAND_RESPONSE_SENSOR_ID = "ID";
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_64PX = "TREVO-64px";
    static final String TEST_COMMAND_RESPONSE_SENSOR_MULTI_FLEX = "TRMFX";
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_3M = "TREVO-3m";
    static final String TEST_COMMAND_RESPONSE_SENSOR_EVO_60M = "TREVO";
    static final String START_COMMAND_EVO_3M = "00110145";
    static final String START_COMMAND_EVO_60M = "00110145";
    static final String START_COMMAND_EVO_64PX = "00520201DF";
    static final String START_COMMAND_MULTI_FLEX = "00110145";
    static final String START_COMMAND_MULTI_FLEX_SUCCESS = "52451100D4";
    static final String START_COMMAND_MULTI_FLEX_FAIL = "524511FF27";
    /**
     * The %s is filled with two uppercase hex digits of the sensor enable mask, and a CRC byte is
     * appended after it.
     */
    static final String CONFIGURATION_COMMAND_MULTI_FLEX = "005203%s";
    static final String CONFIGURATION_COMMAND_MULTI_SUCCESS = "52455200B0";
    static final String CONFIGURATION_COMMAND_MULTI_FAIL = "524552FF43";
    static final String CONFIGURATION_COMMAND_ALL_SENSORS_MULTI_FLEX = "0052FF3E";


    static final int COMMAND_DELAY = 1000;
    /**
     * Milliseconds, compared against the time since the USB link last reported a connection while
     * no model has been identified.
     */
    static final int AUTO_DISCONNECT_DELAY = 5000;

    static final int USB_BAUD_RATE = 115200;
    static final int MOTION_MATRIX_SIZE = 8;
    static final int COUNT_SYSTEM_PACKETS = 5;
    static final CrcCalculator.AlgoParams CRC_8 = new CrcCalculator.AlgoParams(8, 0x07, 0x00, false, false, 0x00, 0xF4);
}
