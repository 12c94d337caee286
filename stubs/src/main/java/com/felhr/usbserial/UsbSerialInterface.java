/*
 * Stand-in for the USB serial driver com.felhr.usbserial, which Maven Central does not serve: a
 * small working replacement with only the members that the SDK calls.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
