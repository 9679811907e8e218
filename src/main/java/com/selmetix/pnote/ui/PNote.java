/*
 * Offers static calls that turn into requests on the global EventBus. init binds
 * WindBluetoothService and passes the listener once the connection comes up. Every other call
 * wraps a BluetoothType, plus an optional byte buffer, in a BluetoothEvent and posts it. Answers
 * come back through the listener, not as return values. init has to run first for answers to have
 * somewhere to go.
 */
package com.selmetix.pnote.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.service.WindBluetoothService;
import com.selmetix.pnote.util.ByteUtils;
import com.selmetix.pnote.util.PNoteLogger;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * The SDK's entry: init binds WindBluetoothService and hands it the listener; every other call
 * posts a BluetoothEvent that the service takes, and the answers reach the listener.
 */
public class PNote {
    public static void init(Context context, DeviceDataListener listener) {
        // BIND_AUTO_CREATE starts the service if needed. The listener is set only in
        // onServiceConnected, which runs after init has returned.
        context.bindService(new Intent(context, WindBluetoothService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((WindBluetoothService.LocalBinder) service).getService().setDeviceDataListener(listener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static void setShowLog(boolean showLog) {
        PNoteLogger.setShowLog(showLog);
    }

    /**
     * The event goes to the default EventBus, and whichever subscribers that bus holds receive it.
     */
    private static void post(BluetoothType type, byte[] buffer) {
        BluetoothEvent event = new BluetoothEvent(type);
        event.setBuffer(buffer);
        EventBus.getDefault().post(event);
    }

    private static void post(BluetoothType type) {
        post(type, null);
    }

    public static void startSearch() {
        post(BluetoothType.SCAN);
    }

    public static void stopSearch() {
        post(BluetoothType.STOPSCAN);
    }

    public static void connectDevice(String name, String address) {
        // The address travels as UTF-8 bytes in the event's buffer.
        post(BluetoothType.CONNECT, address.getBytes(StandardCharsets.UTF_8));
    }

    public static void closeConnect() {
        post(BluetoothType.DISCONNECT);
    }

    public static void isDeviceConnected() {
        post(BluetoothType.ISCONNECTBLE);
    }

    /**
     * Sets the device's clock to the current local time.
     */
    public static void syncTime() {
        // The buffer matches the layout Cmd.syncTime documents: the year as two little-endian
        // bytes, then month, day, hour, minute and second as single bytes.
        Calendar now = Calendar.getInstance();
        byte[] year = ByteUtils.intToBytesLittleEndian(now.get(Calendar.YEAR));
        // Only the low two bytes of the year are kept. Calendar.MONTH counts from 0, so March (2)
        // is sent as 3. HOUR_OF_DAY runs from 0 to 23.
        post(BluetoothType.SyncTime, new byte[]{year[0], year[1], (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)});
    }

    public static void startRecord() {
        post(BluetoothType.STARTRECORD);
    }

    public static void pauseRecord() {
        post(BluetoothType.PAUSERECORD);
    }

    public static void continueRecord() {
        post(BluetoothType.CONTINUERECORD);
    }

    public static void stopRecord() {
        post(BluetoothType.STOPRECORD);
    }

    public static void startBtnBackRecord() {
        post(BluetoothType.STARTBTNBACKRECORD);
    }

    public static void pauseBtnBackRecord() {
        post(BluetoothType.PAUSEBTNBACKRECORD);
    }

    public static void continueBtnBackRecord() {
        post(BluetoothType.CONTINUEBTNBACKRECORD);
    }

    public static void stopBtnBackRecord() {
        post(BluetoothType.STOPBTNBACKRECORD);
    }

    public static void sendAppShowState(int state) {
        // Only the low 8 bits of state are sent, so 256 goes as 0.
        post(BluetoothType.SENDAPPSHOWSTATE, new byte[]{(byte) state});
    }

    public static void getCBC() {
        post(BluetoothType.GETCBC);
    }

    public static void getSn() {
        post(BluetoothType.GetSn);
    }

    public static void getDeviceCapacity() {
        post(BluetoothType.GETDEVICECAPACITY);
    }

    public static void getDeviceVersion() {
        post(BluetoothType.GETDEVICEVERSION);
    }

    public static void getRecordState() {
        post(BluetoothType.GETDEVICESTATE);
    }

    public static void getFileNameOnlyRecording() {
        post(BluetoothType.GETRECORDFILENAME);
    }

    public static void getTimeOnlyRecording() {
        post(BluetoothType.GETRECORDTIME);
    }

    public static void getRecordFileList() {
        post(BluetoothType.GETFILELIST);
    }

    /**
     * Built by hand because it needs a second buffer. The offset goes as decimal text, for example
     * 200 as "200", the String form that Cmd.getFileData takes.
     */
    public static void startGetFile(String fileName, int offset) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.TRANSFERFILE);
        event.setBuffer(fileName.getBytes(StandardCharsets.UTF_8));
        event.setOtherBuffer(String.valueOf(offset));
        EventBus.getDefault().post(event);
    }

    public static void stopGetFile(String fileName) {
        post(BluetoothType.STOPTRANSFERFILE);
    }

    public static void deleteReordFile(String fileName) {
        // The name goes as UTF-8 bytes, the byte[] form that Cmd.delFileData takes.
        post(BluetoothType.DELETEFILE, fileName.getBytes(StandardCharsets.UTF_8));
    }
}
