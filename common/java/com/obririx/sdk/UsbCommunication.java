/*
 * Finds a USB serial device whose product name is listed in Constants.DEVICE_NAMES, requests
 * access through a broadcast when needed, opens it with fixed serial settings and streams incoming
 * bytes to a data callback. start() connects, then starts a once-per-second throughput counter,
 * swaps the permission receiver for a detach receiver, attaches the read callback and sends the
 * startup commands one at a time; pushCommands() sends later batches the same way. A command that
 * declares a success or fail reply becomes mCurrentCommand, and its sender waits up to two seconds
 * on a latch that the read callback releases when an exactly matching chunk arrives. Matched
 * replies go to commandProcessed and are kept from the data callback. stop() closes the port and
 * removes the receivers and the counter thread.
 */
package com.obririx.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class UsbCommunication {
    private final static String TAG = UsbCommunication.class.getSimpleName();
    /**
     * The same action string builds the PendingIntent in connect() and the filter for
     * mUsbPermissionReceiver, so the system's grant result is delivered back to that receiver.
     */
    private final static String  ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private Context mContext;
    /**
     * connect() sets these; mConnection and mSerialPort both non-null is what stop() and the
     * detach receiver treat as an open session.
     */
    private UsbDeviceConnection mConnection = null;
    private UsbSerialDevice mSerialPort = null;
    private UsbDevice mUsbDevice = null;
    private ObririxSdk.IUsbConnectInternal mConnectCallback;
    private ObririxSdk.IUsbDataReceive mDataCallback;
    /**
     * Counters are incremented on the read thread and snapshotted into the plain ints once per
     * second, so the values passed to the data callback describe the previous second: bytes
     * received and number of read chunks.
     */
    private ScheduledThreadPoolExecutor mMeasureDataBandwidthExecutor = null;
    private AtomicInteger mDataBandwidth = new AtomicInteger();
    private AtomicInteger mDataSpeed = new AtomicInteger();
    private int mCurrentDataBandwidth = 0;
    private int mCurrentDataSpeed = 0;
    private IUsbCommands mStartCommand;
    /**
     * The command awaiting a reply and its latch are shared between the sending thread and the
     * read callback; the lock groups setting them with the write.
     */
    private UsbCommand mCurrentCommand;
    private final Object mCurrentCommandLock = new Object();
    private CountDownLatch mCommandCountDownLatch;
    /**
     * These flags make register and unregister calls repeatable, since Android throws when
     * unregistering a receiver that is not registered.
     */
    private boolean mUsbPermissionReceiverRegistered = false;
    private boolean mDetachReceiverRegistered = false;

    /**
     * getCommands() is called once per start() or pushCommands() call; null or an empty list means
     * nothing is sent.
     */
    interface IUsbCommands{
        List<UsbCommand> getCommands();
    }

    /**
     * A command whose success and fail replies are both null is sent without waiting. Replies are
     * compared with Arrays.equals against one whole read chunk. delay is honoured only by
     * pushCommands(); start() ignores it.
     */
    static final class UsbCommand {
        final byte[] command;
        final byte[] successResponse;
        final byte[] failResponse;
        final int delay;
        public UsbCommand(byte[] command, byte[] expectedResponse, byte[] failedResponse, int delay) {
            this.command = command;
            this.successResponse = expectedResponse;
            this.failResponse = failedResponse;
            this.delay = delay;
        }
        public UsbCommand(byte[] command, byte[] expectedResponse, byte[] failedResponse) {
            this.command = command;
            this.successResponse = expectedResponse;
            this.failResponse = failedResponse;
            this.delay = 0;
        }
        public UsbCommand(byte[] command, int delay) {
            this.command = command;
            this.successResponse = null;
            this.failResponse = null;
            this.delay = delay;
        }
        public UsbCommand(byte[] command) {
            this.command = command;
            this.successResponse = null;
            this.failResponse = null;
            this.delay = 0;
        }
        @Override
        public String toString(){
            if(this.command != null) {
                return new String(this.command);
            }
            return super.toString();
        }
    }

    /**
     * Only stores the collaborators; no USB work happens until start() is called.
     */
    UsbCommunication(Context context, ObririxSdk.IUsbConnectInternal connectCallback, IUsbCommands startCommand, ObririxSdk.IUsbDataReceive dataCallback) {
        this.mContext = context;
        this.mConnectCallback = connectCallback;
        this.mDataCallback = dataCallback;
        this.mStartCommand = startCommand;
    }

    /**
     * Registered only after a port has opened, and unregistered by stop().
     */
    private final BroadcastReceiver mDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent !=null){
                Log.d(TAG, "disconnected intent action: " + intent.getAction());
                // disconnected() is sent only for the opened device while a connection and port are
                // held; other detach broadcasts are ignored.
                if(intent.getAction() != null && intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
                    if(mConnection != null && mSerialPort != null
                            && mUsbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                        mConnectCallback.disconnected();
                    }
                }
            }
        }
    };

    /**
     * On a grant it reports permission(true) and calls start(false), which skips the permission
     * check and opens the device directly; this runs on the thread that delivers the broadcast,
     * including the waits for startup replies. On denial both permission(false) and
     * connected(false) are reported.
     */
    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(mConnectCallback != null) {
                            mConnectCallback.permission(true);
                        }
                        if (device != null) {
                            start(false);
                        } else if(mConnectCallback != null){
                            mConnectCallback.connected(false);
                        }
                    }
                    else {
                        Log.d(TAG, "permission denied for device " + device);
                        if(mConnectCallback != null) {
                            mConnectCallback.permission(false);
                            mConnectCallback.connected(false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Picks the first device whose product name is one of Constants.DEVICE_NAMES. connected(false) is
     * reported only when no such device exists. While permission is pending, no result is reported
     * here; the permission receiver reports it later.
     */
    private UsbSerialDevice connect(boolean askPermissionIfDenied) {
        UsbSerialDevice serialPort = null;
        UsbDevice usbDevice = null;
        try {
            // A null UsbManager or an empty device list leaves usbDevice null, which ends in
            // connected(false) below.
            UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
            if(usbManager != null) {
                HashMap<String,UsbDevice> usbDevices = usbManager.getDeviceList();
                if (!usbDevices.isEmpty()) {
                    for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                        // The first match is whichever entry the HashMap yields first among
                        // several matching devices.
                        if (Arrays.asList(Constants.DEVICE_NAMES).contains(entry.getValue().getProductName())) {
                            usbDevice = entry.getValue();
                            break;
                        }
                    }
                    if (usbDevice != null) {
                        // With askPermissionIfDenied false, the device is opened without checking
                        // permission; the receiver calls it this way after a grant.
                        if (askPermissionIfDenied && !usbManager.hasPermission(usbDevice)) {
                            PendingIntent usbAccessPermissionIntent = PendingIntent.getBroadcast(mContext,
                                    0,
                                    new Intent(ACTION_USB_PERMISSION),
                                    0);
                            usbManager.requestPermission(usbDevice,
                                    usbAccessPermissionIntent);
                        } else {
                            mConnection = usbManager.openDevice(usbDevice);
                            // The device is recorded even if openDevice returns null, so detach
                            // matching uses whatever was last found.
                            mUsbDevice = usbDevice;
                            if (mConnection != null) {
                                serialPort = openPort(usbDevice, mConnection);
                                // When no serial driver fits or the port will not open, the raw
                                // connection is closed and the method returns null.
                                if (serialPort == null) {
                                    mConnection.close();
                                }
                            }
                        }
                    }
                }
            }
            // Three outcomes: port open gives connected(true); no matching device gives
            // connected(false); device found but permission pending or opening failed reports
            // nothing here.
            if(serialPort != null){
                mConnectCallback.connected(true);
            } else if(usbDevice == null) {
                mConnectCallback.connected(false);
            }
        }
        catch (Exception ex) {
            // Any exception is logged and null is returned, so start() treats it like a failed
            // open.
            Log.e(TAG, ex.getMessage());
        }
        return serialPort;
    }

    private UsbSerialDevice openPort(UsbDevice usbDevice, UsbDeviceConnection connection){
        // The library returns null when it has no driver for the device's chip.
        UsbSerialDevice serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, connection);
        if (serialPort != null) {
            if (serialPort.open()) {
                // Configures 8 data bits, 1 stop bit, no parity and no flow control at the
                // constant baud rate; any change must match the device firmware.
                serialPort.setBaudRate(Constants.USB_BAUD_RATE);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                return serialPort;
            }
        }
        return null;
    }

    void start(boolean askPermissionIfDenied){
        try {
            // Registered before connect() so the grant broadcast from a permission request made
            // inside connect() is caught.
            registerPermissionBroadcastReceiver();
            this.mSerialPort = connect(askPermissionIfDenied);
            // With no port (permission pending or failure), nothing else runs and the permission
            // receiver stays registered to retry via start(false).
            if( this.mSerialPort != null) {
                startMeasureDataBandwidth();
                registerConnectionBroadcastReceiver();
                // When start() was called by the permission receiver, this removes that same
                // receiver.
                unregisterPermissionBroadcastReceiver();
                // The read callback is attached before the first write so that an immediate reply
                // to a startup command is seen.
                this.mSerialPort.read(mCallback);
                List<UsbCommand> commands = this.mStartCommand.getCommands();
                if(commands != null && commands.size() > 0) {
                    for (UsbCommand cmd: commands) {
                        synchronized (mCurrentCommandLock) {
                            Log.d(TAG, "StartCommand: " + cmd.toString());
                            mCommandCountDownLatch = null;
                            // mCurrentCommand is set before writing so a fast reply is compared
                            // against this command rather than a previous one.
                            mCurrentCommand = cmd;
                            this.mSerialPort.write(cmd.command);
                            if(cmd.failResponse != null || cmd.successResponse != null){
                                mCommandCountDownLatch = new CountDownLatch(1);
                            }
                        }
                        if(mCommandCountDownLatch != null) {
                            try {
                                // A timeout is not told apart from a reply; the next command is
                                // sent either way. Three unanswered commands take about six
                                // seconds.
                                mCommandCountDownLatch.await(2, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "Interrupted while waiting for a reply", e);
                                Thread.currentThread().interrupt();
                            } finally {
                                mCommandCountDownLatch = null;
                            }
                        }
                    }
                    synchronized (mCurrentCommandLock) {
                        // Clearing it sends every later chunk to the data callback.
                        mCurrentCommand = null;
                    }
                }
            }
        }catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Does nothing unless start() opened a port. Blocks the calling thread for each command's
     * delay in milliseconds plus up to two seconds for a reply; delay 100 with no reply is about
     * 2.1 seconds per command.
     */
    void pushCommands(IUsbCommands commands){
        if(this.mSerialPort != null) {
            List<UsbCommand> cmndList = commands.getCommands();
            if(cmndList != null && cmndList.size() > 0) {
                for (UsbCommand cmd: cmndList) {
                    try{
                        if(cmd.delay > 0) {
                            Thread.sleep(cmd.delay);
                        }
                    }catch (InterruptedException ex) {
                        Log.e(TAG, "Interrupted while waiting to send", ex);
                        // With the interrupt flag restored, later sleep and await calls in this
                        // loop throw at once, so the remaining commands are sent with no delay or
                        // wait.
                        Thread.currentThread().interrupt();
                    }
                    synchronized (mCurrentCommandLock) {
                        Log.d(TAG, "StartCommand: " + cmd.toString());
                        mCommandCountDownLatch = null;
                        mCurrentCommand = cmd;
                        this.mSerialPort.write(cmd.command);
                        if(cmd.failResponse != null || cmd.successResponse != null){
                            mCommandCountDownLatch = new CountDownLatch(1);
                        }
                    }
                    // Same send-and-wait step as in start(), including timeouts being treated like
                    // replies.
                    if(mCommandCountDownLatch != null) {
                        try {
                            mCommandCountDownLatch.await(2, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Interrupted while waiting for a reply", e);
                            Thread.currentThread().interrupt();
                        } finally {
                            mCommandCountDownLatch = null;
                        }
                    }
                }
                synchronized (mCurrentCommandLock) {
                    mCurrentCommand = null;
                }
            }
        }
    }

    /**
     * Runs on the serial library's read thread. Counters include service replies, but only
     * unmatched chunks reach the data callback, together with the last one-second snapshot.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = bytes -> {
        mDataBandwidth.addAndGet(bytes.length);
        mDataSpeed.addAndGet(1);
        if(!parseServiceCommand(bytes)) {
            if(mDataCallback != null) {
                mDataCallback.onReceivedData(bytes, mCurrentDataBandwidth, mCurrentDataSpeed);
            }
        }
    };

    private boolean parseServiceCommand(byte[] buffer){
        boolean result = false;
        try {
            // A local copy keeps the command stable if the sender clears mCurrentCommand during
            // the comparison.
            UsbCommand currentCommand = mCurrentCommand;
            if(currentCommand != null) {
                // Only an exact whole-chunk match counts; a reply split over two reads or merged
                // with other bytes is forwarded as data. A null expected reply never equals a
                // non-null buffer.
                if(Arrays.equals(buffer, currentCommand.successResponse)) {
                    mConnectCallback.commandProcessed(currentCommand, buffer);
                    if(mCommandCountDownLatch != null){
                        mCommandCountDownLatch.countDown();
                    }
                    result = true;
                } else if(Arrays.equals(buffer, currentCommand.failResponse)) {
                    // commandProcessed gets the raw buffer in both cases, so the receiver tells
                    // success from failure by comparing it.
                    mConnectCallback.commandProcessed(currentCommand, buffer);
                    if(mCommandCountDownLatch != null){
                        mCommandCountDownLatch.countDown();
                    }
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        } finally {
            if(result) {
                Log.d(TAG, "parseServiceCommand, detected system command: " + buffer.toString());
            }
        }
        return result;
    }

    private void registerConnectionBroadcastReceiver(){
        if(!mDetachReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(mDetachReceiver, filter);
            mDetachReceiverRegistered = true;
        }
    }

    private void registerPermissionBroadcastReceiver() {
        if(!mUsbPermissionReceiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbPermissionReceiver, filter);
            mUsbPermissionReceiverRegistered = true;
        }
    }

    private void unregisterPermissionBroadcastReceiver(){
        if(mUsbPermissionReceiverRegistered) {
            mContext.unregisterReceiver(mUsbPermissionReceiver);
            mUsbPermissionReceiverRegistered = false;
        }
    }

    /**
     * Returns true only when both a connection and a port were held; the permission receiver is
     * removed in every case.
     */
    boolean stop(){
        boolean isClosed = false;
        try{
            unregisterPermissionBroadcastReceiver();
            if(mConnection != null && mSerialPort != null){
                mConnection.close();
                mSerialPort.close();
                mContext.unregisterReceiver(mDetachReceiver);
                mDetachReceiverRegistered = false;
                stopMeasureDataBandwidth();
                isClosed = true;
            }
        }catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return isClosed;
    }

    private void startMeasureDataBandwidth(){
        if(mMeasureDataBandwidthExecutor == null) {
            mMeasureDataBandwidthExecutor = new ScheduledThreadPoolExecutor(1);
            // One tick per second starting immediately; for example three 64-byte chunks in a
            // second give a bandwidth of 192 and a speed of 3.
            mMeasureDataBandwidthExecutor.scheduleAtFixedRate(() -> {
                mCurrentDataBandwidth = mDataBandwidth.getAndSet(0);
                mCurrentDataSpeed = mDataSpeed.getAndSet(0);
                Log.d(TAG, "Current data bandwidth: " + mCurrentDataBandwidth);
                Log.d(TAG, "Current data speed: " + mCurrentDataSpeed);
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    private void stopMeasureDataBandwidth(){
        if(mMeasureDataBandwidthExecutor != null) {
            // shutdown() lets a running tick finish; nulling the field lets the next start()
            // create a fresh executor.
            mMeasureDataBandwidthExecutor.shutdown();
            mMeasureDataBandwidthExecutor = null;
        }
    }
}
