package com.selmetix.pnote.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bean.WindDeviceInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.bluetooth.response.CBCResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceStateResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceVersionResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileEndResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileListResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileNameResponseInstruct;
import com.selmetix.pnote.bluetooth.response.RealTimeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SizeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SnDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.WiFiDataResponseInstruct;
import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.util.ByteUtils;
import com.selmetix.pnote.util.PNoteLogger;
import com.selmetix.pnote.util.WindDefine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.Gson;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.scan.ScanResult;

import androidx.core.content.ContextCompat;

/**
 * Implements both the device WiFi callback and the socket callback so that bytes arriving over
 * WiFi join the same inbound list as BLE notifications and are parsed by the same code.
 */
public class WindBluetoothService extends Service implements DeviceWiFiDataCallback, LongSocketClient.SocketCallback {
    private final static String TAG = "BluetoothService";
    /**
     * Returned by onBind for every intent; a bound client uses it to reach this instance directly,
     * for example to call setDeviceDataListener.
     */
    private final IBinder binder = new LocalBinder();
    private RxBleClient rxBleClient;
    /**
     * Set in connectToDevice once the connection is established; writeToDevice and
     * writeOTADataToDevice do nothing while it, or their characteristic, is still null.
     */
    private RxBleConnection rxBleConnection;
    /**
     * Filled during service discovery by matching UUID and property bits; the two notify
     * characteristics and the OTA one each get their own notification subscription that feeds
     * backATdatas.
     */
    private BluetoothGattCharacteristic writeBluetoothGattCharacteristic, otaBluetoothGattCharacteristic, reocordDataNotifyBluetoothGattCharacteristic, notifyBluetoothGattCharacteristic;
    private WindDeviceInfo deviceInfo;
    /**
     * Each subscription is disposed before it is replaced and again in disconnect and on a
     * DISCONNECTED state, so at most one of each kind is live.
     */
    private Disposable scanDisposable, connectDisposable, connectStateDisposable, writeDisposable, notifyDisposable, commandDisposable, otaDisposable, reocordDataNotifyDisposable;
    /**
     * Outgoing frames in send order: the EventBus handler appends on the main thread and the write
     * loop in getData reads the head, writes it and removes it, one frame per 100 ms tick.
     */
    private LinkedBlockingDeque<byte[]> commands = new LinkedBlockingDeque<>();
    /**
     * Synchronized because producers run on RxJava io threads and socket callbacks while the
     * command loop removes from it on another thread; getData swaps in a fresh list, which drops
     * any frames still waiting.
     */
    private List<byte[]> backATdatas = Collections.synchronizedList(new ArrayList<>());
    private List<byte[]> backRecorddatas = new ArrayList<>();
    /**
     * Holds one entry per MAC for the current scan and is cleared each time scanDevice starts, so
     * CONNECT can only reach a device seen since the last scan began.
     */
    private List<ScanResult> scanResultList;
    private DeviceDataListener dataListener;
    private Gson gson;
    private boolean isCheck;// whether the device is calibrated
    /**
     * Set true when an OTA upload starts and in onSendSuccess, and false just before each chunk is
     * sent over the WiFi socket.
     */
    private boolean isCanSendData;// whether data may be sent
    /**
     * Non-null from initWiFiSocket until onDisconnect, DISCONNECTWIFI or a device WiFi-closed
     * frame sets it back to null.
     */
    private LongSocketClient wiFiSocket;
    // device name
    private String connectName;
    /**
     * Set in connectedBtDevice to the full bonded name, or to the part before the first dash when
     * the name already has one.
     */
    private String btName;
    private boolean isUserScan;
    /**
     * Starts as the name passed with a start event, is replaced by any non-empty name the device
     * reports in a recording frame while recording, and is blanked when a start arrives with no
     * connection.
     */
    private String pcmFileName;
    private boolean isRecording;// whether the device is recording
    private boolean isPauseRecord;// whether recording is paused
    private String mp3FileName;// name of the recording file received from the device
    /**
     * Built as "temp_" plus the requested name, and only for a ranged transfer.
     */
    private String jointMp3FileName;
    private String asrUrl;
    /**
     * True only between a ranged TRANSFERFILE request and STOPTRANSFERFILE, CONNECT, disconnect or
     * a plain transfer request.
     */
    private boolean isTransferJoint;
    /**
     * Both are reset to 0 when a transfer is requested and again when the device sends the file
     * name frame; progress is the value passed along with the end-of-file report.
     */
    private int progress, tranferCount;
    /**
     * Counts writes of the current head command; with a threshold of 1 it is back to 0 after every
     * tick that writes, so each command is written exactly once.
     */
    private int sendTimes = 0;
    private StringBuffer resultBuffer = new StringBuffer();
    private StringBuffer tmpBuffer = new StringBuffer();
    /**
     * Start index of a ranged transfer parsed from the event, or -1 for a whole-file transfer.
     */
    private int fromIndex;

    /**
     * Every bind gets the same LocalBinder, so all clients share this one service instance and its
     * single listener.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Neither loop is started here; they first run when connectToDevice calls getData, or when the
     * global RxJava error handler restarts them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // RxJava sends errors here that cannot reach a subscriber, including streams subscribed
        // without an error consumer such as the record-data notification. Each such error restarts
        // both interval loops through getData, which also empties the inbound list, and then
        // reports the current connection state to the listener.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

                getData();

                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
            }
        });


        // Initialises xUtils with the application context.
        x.Ext.init(getApplication());
        isTransferJoint = false;
        isCheck = true;
        scanResultList = new ArrayList<>();
        // Single client for the service's lifetime; scanDevice uses it for every scan.
        rxBleClient = RxBleClient.create(this);

        // Needed before any BluetoothEvent or connection-state event can reach the @Subscribe
        // handlers; onDestroy unregisters.
        EventBus.getDefault().register(this);

        deviceInfo = new WindDeviceInfo();
    }

    /**
     * disconnect runs first so every BLE subscription is disposed and the listener hears of the
     * disconnection, then the WiFi socket is destroyed and the handlers detached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnect();
        if (wiFiSocket != null) {
            wiFiSocket.destroy();
        }
        // Errors after this go no further than the log, and no longer restart the loops.
        RxJavaPlugins.setErrorHandler(Throwable::printStackTrace);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDeviceWiFiAvailable(byte[] bytes) {
        backATdatas.add(bytes);
    }

    @Override
    public void onReceiveBytes(byte[] bytes) {
        // received byte data
        backATdatas.add(bytes);
    }

    @Override
    public void onSendSuccess(byte[] bytes) {
        // send succeeded
        isCanSendData = true;
    }

    /**
     * Forwards socket text together with the current record state and file name, in the same JSON
     * form used for recording updates.
     */
    public void onStringAvailable(String message) {
        // received string data
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, message, deviceInfo.recordState, pcmFileName));
        }

    }

    @Override
    public void onError(String error) {
        // Socket errors are only logged; the connection state reported to the listener does not
        // change here.
        PNoteLogger.e("\u274c \u9519\u8bef\uff1a" + error);
    }

    @Override
    public void onProgress(String message) {

    }

    @Override
    public void onConnectSuccess() {
        // socket connected
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
        }
    }

    @Override
    public void onDisconnect() {
        // socket disconnected
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
        }
        wiFiSocket = null;
    }


    /**
     * Runs on the main thread because of ThreadMode.MAIN. Most cases only append a frame to
     * commands, so the device sees requests later, in arrival order, at one frame per 100 ms;
     * socket, scan and connect cases act at once, and the three OTA cases write straight to the
     * OTA characteristic without queuing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BluetoothEvent event) {

        switch (event.getBluetoothType()) {
            // The three start variants share the same local state change; STARTRECORDONLYAPP
            // queues no frame and only marks the app as recording.
            case STARTRECORDONLYAPP:
            case STARTRECORD:
            case STARTBTNBACKRECORD:
                isPauseRecord = false;
                isRecording = true;
                // The event buffer is decoded with the platform default charset to form the file
                // name; a null buffer gives an empty name.
                byte[] firstPcmData = event.getBuffer();
                if (firstPcmData != null) {
                    pcmFileName = new String(firstPcmData);
                } else {
                    pcmFileName = "";
                }

                // When no device is connected the record state stays 0 and the name is blanked,
                // but the two device variants still queue their start frame.
                if (deviceInfo.isConnected) {
                    deviceInfo.recordState = 1;
                } else {
                    deviceInfo.recordState = 0;
                    pcmFileName = "";
                }

                if (event.getBluetoothType() == BluetoothType.STARTBTNBACKRECORD) {
                    byte[] bytesp = Cmd.startBtnBackRecord().getData();
                    commands.addLast(bytesp);
                }else if (event.getBluetoothType() == BluetoothType.STARTRECORD) {
                    byte[] bytesp = Cmd.startRecord().getData();
                    commands.addLast(bytesp);
                }

                break;
            // Both pause variants set record state 2 and tell the listener at once, before the
            // queued pause frame has been written.
            case PAUSEBTNBACKRECORD:
            case PAUSERECORD:
                byte[] pauseBytes;
                deviceInfo.recordState = 2;

                if (event.getBluetoothType() == BluetoothType.PAUSEBTNBACKRECORD) {
                    pauseBytes = Cmd.pauseBtnBackRecord().getData();
                } else {
                    pauseBytes = Cmd.pauseRecord().getData();
                }

                commands.addLast(pauseBytes);

                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }

                // Set after the listener call, so a listener reading state during that call still
                // sees the unpaused flag.
                isPauseRecord = true;
                break;
            case CONTINUEBTNBACKRECORD:
            // Both continue variants return to record state 1 and notify the listener right after
            // queuing the frame.
            case CONTINUERECORD:
                isPauseRecord = false;
                deviceInfo.recordState = 1;

                byte[] bytes;

                if (event.getBluetoothType() == BluetoothType.CONTINUEBTNBACKRECORD) {
                    bytes = Cmd.continueBtnBackRecord().getData();
                } else {
                    bytes = Cmd.continueRecord().getData();
                }

                commands.addLast(bytes);

                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }

                break;
            case STOPBTNBACKRECORD:
            // The listener is told state 0 with the current pcmFileName before the stop frame is
            // queued; the name itself is kept.
            case STOPRECORD:
                isPauseRecord = false;
                isRecording = false;
                deviceInfo.recordState = 0;

                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", 0, pcmFileName));
                }

                if (event.getBluetoothType() == BluetoothType.STOPBTNBACKRECORD) {
                    commands.addLast(Cmd.stopBtnBackRecord().getData());
                } else {
                    commands.addLast(Cmd.stopRecord().getData());
                }

                break;
            case GETFILELIST:
                commands.addLast(Cmd.getAudioList().getData());
                break;
            // Two modes: when getOtherBuffer1 holds an end index the request is ranged from
            // getOtherBuffer to that end; otherwise getBuffer and getOtherBuffer are sent as a
            // whole-file request.
            case TRANSFERFILE:
                progress = 0;
                tranferCount = 0;
                isTransferJoint = false;
                fromIndex = -1;
                String end = event.getOtherBuffer1();
                if (end != null) {
                    isTransferJoint = true;
                    try {
                        // UTF-8 is a charset every Java platform must support, so the rethrow only
                        // satisfies the checked exception.
                        String name = new String(event.getBuffer(), "UTF-8");
                        jointMp3FileName = "temp_" + name;
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                    // The start index must be a decimal integer string; otherwise parseInt throws
                    // NumberFormatException before any frame is queued.
                    fromIndex = Integer.parseInt(event.getOtherBuffer());
                    PNoteLogger.e("TRANSFERFILE:name" + jointMp3FileName + ",fromIndex:" + fromIndex + ",end:" + end);
                    commands.addLast(Cmd.getFileDataByFromToEnd(event.getBuffer(), event.getOtherBuffer(), end).getData());
                } else {
                    PNoteLogger.e("TRANSFERFILE1:name" + jointMp3FileName);

                    commands.addLast(Cmd.getFileData(event.getBuffer(), event.getOtherBuffer()).getData());
                }

                break;
            case STOPTRANSFERFILE:
                // Clears the ranged-transfer flag before queuing the stop frame.
                isTransferJoint = false;
                commands.addLast(Cmd.stopFileInput().getData());
                break;
            case GETCBC:
                commands.addLast(Cmd.getBattery().getData());
                break;
            case GETDEVICEVERSION:
                commands.addLast(Cmd.getVersion().getData());
                break;
            case SyncTime:
                commands.addLast(Cmd.syncTime(event.getBuffer()).getData());
                break;
            case GetSn:
                commands.addLast(Cmd.getSnData().getData());
                break;
            case OPENWIFI:
                commands.addLast(Cmd.openWiFi().getData());
                break;
            case CLOSEWIFI:
                commands.addLast(Cmd.closeWiFi().getData());
                break;
            case CONNECTWIFI:
                // Connects the WiFi socket directly; the result arrives later through
                // onConnectSuccess or onDisconnect.
                initWiFiSocket();
                break;
            case DISCONNECTWIFI:
                // With a socket present its own onDisconnect callback reports the state; without
                // one, state 3 is reported here so the caller always gets an answer.
                if (wiFiSocket != null) {
                    wiFiSocket.disconnect();
                    wiFiSocket = null;
                } else {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                    }
                }
                break;
            case WIFISTATE:
                // Reports 2 only when a socket exists and says it is connected; a missing or
                // unconnected socket both give 3.
                if (wiFiSocket != null) {
                    if (wiFiSocket.isConnected()) {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
                        }
                    } else {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                        }
                    }
                } else {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                    }
                }
                break;
            case HOTSPOT:
                commands.addLast(Cmd.hotspotState().getData());
                break;
            case TESTBUF:
                // Feeds the event bytes to the parser on the main thread, skipping both queues,
                // exactly as if the device had sent them.
                handlerInstruct(event.getBuffer());
                break;
            case GETDEVICECAPACITY:
                commands.addLast(Cmd.getSize().getData());
                break;
            case GETDEVICEGAIN:
                commands.addLast(Cmd.getCurDeviceGain().getData());
                break;
            case SETDEVICEGAIN:
                byte[] gainData = event.getBuffer();
                // Only the first byte of the buffer is sent; an empty buffer throws
                // ArrayIndexOutOfBoundsException here.
                commands.addLast(Cmd.setCurDeviceGain(gainData[0]).getData());
                break;
            case GETDEVICELOWPOWER:
                commands.addLast(Cmd.getCurDeviceLowPowerRecordMode().getData());
                break;
            case SETDEVICELOWPOWER:
                byte[] lowPowerData = event.getBuffer();
                // Only the first byte is used here as well, with the same requirement of a
                // non-empty buffer.
                commands.addLast(Cmd.setCurDeviceLowPowerRecordMode(lowPowerData[0]).getData());
                break;
            case GETRECORDFILENAME:
                commands.addLast(Cmd.getRecordFileName().getData());
                break;
            case DELETEFILE:
                byte[] deleteFileData = event.getBuffer();
                byte[] deleteBytes = Cmd.delFileData(deleteFileData).getData();
                commands.addLast(deleteBytes);
                break;
            case DELETEALLFILE:
                commands.addLast(Cmd.delAllFileData().getData());
                break;
            case SENDAPPSHOWSTATE:
                byte[] appShowStateData = event.getBuffer();
                // Only the first buffer byte is sent as the state value.
                commands.addLast(Cmd.sendAppShowState(appShowStateData[0]).getData());
                break;
            case GETRECORDTIME:
                commands.addLast(Cmd.getRecordTime().getData());
                break;
            case GETDEVICESTATE:
                commands.addLast(Cmd.getDeviceStateData().getData());
                break;
            case BACKSCAN:
                // When already connected the current connection is reported instead of starting a
                // scan, which would otherwise clear the scan results.
                if (deviceInfo.isConnected) {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                    }
                } else {
                    isUserScan = false;
                    scanDevice();
                }
                break;
            case ISCONNECTBLE:
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
                break;
            case SCAN:
                isUserScan = false;
                scanDevice();

                break;
            // The transfer and recording flags are cleared even when the device is already
            // connected and the request returns early.
            case CONNECT:
                isTransferJoint = false;
                isRecording = false;
                isPauseRecord = false;

                if (deviceInfo.isConnected) {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                    }
                    return;
                }

                // The buffer is decoded as a MAC string and compared with String.equals, so case
                // and separators must match the address RxAndroidBle reports.
                String mac = new String(event.getBuffer());
                for (int i = 0; i < scanResultList.size(); i++) {
                    ScanResult scanResult = scanResultList.get(i);
                    RxBleDevice device = scanResult.getBleDevice();
                    if (device.getMacAddress() != null && device.getMacAddress().equals(mac)) {
                        connectToDevice(scanResult);
                        return;
                    }

                }
                // No match in the current scan: the listener gets the requested MAC with the
                // unchanged connected flag and no connection is attempted.
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, mac, deviceInfo.isConnected));
                }

                break;
            case WRITE:
                // Raw bytes from sendData are queued unchanged and written like any other command.
                commands.addLast(event.getBuffer());
                break;
            case DISCONNECT:
                disconnect();
                break;
            case CANCLESCAN:
                // Disposing the scan subscription stops the scan; results already listed stay
                // available to CONNECT.
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            case STOPSCAN:
                // stop scanning
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            case GETDEVICEVERSIONCODE:
                // Bypasses the command queue and writes at once to the OTA characteristic; the
                // frame is silently dropped when there is no connection or no OTA characteristic.
                byte[] versionCodeData = Cmd.getDeviceVersionCode().getData();
                writeOTADataToDevice(versionCodeData);
                break;
            case REQUESTDEVICEOTAGOTO:
                byte[] otaGotoData = Cmd.requestDeviceGotoOtaMode().getData();
                writeOTADataToDevice(otaGotoData);
                break;
            case SENDFILEDATA:
                byte[] fileData = event.getBuffer();
                // Starts the chunked upload on its own thread, so this handler returns at once.
                sendOtaDataToDevice(fileData);
                break;

        }
    }


    /**
     * Static so code without a reference to the service can queue raw frames; the event reaches
     * the WRITE case only while a service instance is registered with EventBus.
     */
    public static void sendData(byte[] buffer) {
        BluetoothEvent dataEvent = new BluetoothEvent(BluetoothType.WRITE);
        dataEvent.setBuffer(buffer);
        EventBus.getDefault().post(dataEvent);
    }

    /**
     * Only one listener is kept and each call replaces it; with null, every report in this class
     * is skipped, since each call site checks for null.
     */
    public void setDeviceDataListener(DeviceDataListener listener) {
        this.dataListener = listener;
    }

    /**
     * Receives the states that connectToDevice's observer reposts, so this runs on the main thread
     * rather than the RxJava thread that emitted them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            case CONNECTING:
                break;
            case CONNECTED:
                // mark as connected
                deviceInfo.isConnected = true;
                isUserScan = false;
                // Frames left from an earlier connection are dropped so they are not parsed as
                // replies on the new one.
                backATdatas.clear();

                // The listener hears of the connection 1.5 s after the state change and from this
                // background thread, not the main thread, so it must cope with calls off the main
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            PNoteLogger.e(e.getMessage());
                        }

                        if (dataListener != null) {

                            PNoteLogger.e("\u8fde\u63a5\u6210\u529f");
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                    }
                }.start();
                break;
            // The listener is told the device is gone, and a new scan starts at once, so the
            // service keeps looking for devices after each DISCONNECTED state that reaches this
            // handler.
            case DISCONNECTED:
                isUserScan = false;
                deviceInfo.isConnected = false;
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, false));
                }
                // scan again after losing the connection
                scanDevice();
                break;

        }
    }

    /**
     * Lets a bound client get the service instance itself.
     */
    public class LocalBinder extends Binder {
        public WindBluetoothService getService() {
            return WindBluetoothService.this;
        }
    }


    /**
     * Parses one frame: BaseInstruct supplies the data type, which selects the family, and the
     * first payload byte selects the message within it. Any exception, such as a frame shorter
     * than a branch expects, is caught at the end, so a bad frame is dropped without failing the
     * command loop that called this.
     */
    private void handlerInstruct(byte[] response) {
        try {

            BaseInstruct baseInstruct = new BaseInstruct(response);
            int dataType = baseInstruct.getDataType();


            switch (dataType) {
                case 0://AT
                    // The first payload byte picks the reply; a code not listed below is ignored.
                    byte at = baseInstruct.getData()[0];
                    if (at == 0x0b) {
                        DeviceVersionResponseInstruct deviceVersionResponseInstruct = new DeviceVersionResponseInstruct(response);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGetVersionJson(deviceVersionResponseInstruct.getDeviceVersion()));
                        }
                    } else if (at == 0x04) {
                        CBCResponseInstruct cbcResponseInstruct = new CBCResponseInstruct(response);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backCbcJson(cbcResponseInstruct.getCbc()));
                        }
                    } else if (at == 0x02) {

                        SizeResponseInstruct sizeResponseInstruct = new SizeResponseInstruct(response);

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSpaceJson(sizeResponseInstruct.getResidueSpace(), sizeResponseInstruct.getTotalSpace()));
                        }
                    } else if (at == 0x0d) {
                        SnDataResponseInstruct snDataResponseInstruct = new SnDataResponseInstruct(response);

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSnJson(snDataResponseInstruct.getSnData()));
                        }
                    } else if (at == 0x14) {// WiFi state
                        WiFiDataResponseInstruct wiFiDataResponseInstruct = new WiFiDataResponseInstruct(response);

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(wiFiDataResponseInstruct.getState(), wiFiDataResponseInstruct.getWifiNameData()));
                        }
                    } else if (at == 0x16) {// WiFi closed by the device
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(1, ""));
                        }

                        if (wiFiSocket != null) {
                            wiFiSocket.disconnect();
                            wiFiSocket = null;
                        }
                    } else if (at == 0x17) {
                        if (dataListener != null) {
                            byte[] data = baseInstruct.getData();
                            // The second payload byte picks the state sent: 1 gives WiFi state 4
                            // and anything else gives 5.
                            if (data[1] == 1) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(4, ""));
                            } else {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(5, ""));
                            }
                        }
                    } else if (at == 0x1a) {
                        byte[] showData = baseInstruct.getData();
                        // The second payload byte is passed on unchanged; a one-byte payload
                        // throws and the frame is dropped.
                        byte backByte = showData[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backLowPowerRecordModeJson(backByte));
                        }

                    } else if (at == 0x1c) {
                        byte[] showData = baseInstruct.getData();
                        byte backByte = showData[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSetLowPowerRecordModeJson(backByte));
                        }
                    }
                    break;

                case 1:// recording
                    // Sub-type 1 carries audio and sub-type 0 carries a file name; other values
                    // are ignored.
                    byte record = baseInstruct.getData()[0];

                    if (record == 1) {// audio data
                        // Audio is extracted by RealTimeResponseInstruct and handed on only while
                        // isRecording is set.
                        RealTimeResponseInstruct realTimeResponseInstruct = new RealTimeResponseInstruct(response);
                        byte[] recordData = realTimeResponseInstruct.getAudioData();

                        handlerRecordDataInstruction(recordData);
                    } else if (record == 0) {
                        // The rest of the payload after the sub-type byte is the UTF-8 file name:
                        // payload {0x00, 'a', 'b'} gives "ab". An empty payload makes the array
                        // size -1, which throws and drops the frame.
                        byte[] name = new byte[baseInstruct.getData().length - 1];

                        System.arraycopy(baseInstruct.getData(), 1, name, 0, baseInstruct.getData().length - 1);

                        String fileName = new String(name, "UTF-8");

                        // An empty name, or a name that arrives while not recording, is ignored
                        // and pcmFileName stays as it was.
                        if (fileName.length() > 0 && isRecording) {
                            pcmFileName = fileName;
                            if (dataListener != null) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, fileName));
                            }
                        }
                    }
                    break;
                case 3:// recording commands
                    byte record_command = baseInstruct.getData()[0];
                    if (record_command == 0x14) {
                        // Sub-command 0x14 carries the device state, sent to the listener as a
                        // string.
                        DeviceStateResponseInstruct deviceStateResponseInstruct = new DeviceStateResponseInstruct(response);

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordStateStateJson("" + deviceStateResponseInstruct.getDeviceState()));
                        }
                    } else if (record_command == 0x16) {// recording time
                        // A time frame marks the app as recording even if no start event was
                        // handled, so later audio frames get through.
                        isRecording = true;

                        // Bytes 1-2 of the payload are read as a short by ByteUtils.getShort and
                        // bytes 3-6 as a little-endian int; for example bytes 3-6 of 0x10, 0x00,
                        // 0x00, 0x00 give 16. A payload shorter than 7 bytes throws and the frame
                        // is dropped.
                        byte[] timeData = new byte[2];
                        System.arraycopy(baseInstruct.getData(), 1, timeData, 0, 2);
                        short allTime = ByteUtils.getShort(timeData, false);

                        byte[] secondData = new byte[4];
                        System.arraycopy(baseInstruct.getData(), 3, secondData, 0, 4);

                        int secondTime = ByteUtils.byteArrayToIntLittleEndian(secondData);

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTimeJson(allTime, secondTime));
                        }
                    } else if (record_command == 0x18) {// recording file name
                        // Same name layout as the recording frame: everything after the first
                        // byte, decoded as UTF-8.
                        byte[] name = new byte[baseInstruct.getData().length - 1];

                        System.arraycopy(baseInstruct.getData(), 1, name, 0, baseInstruct.getData().length - 1);

                        String fileName = new String(name, "UTF-8");

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordNameJson("" + fileName));
                        }

                    } else if(record_command == 0x1a){
                        byte[] recordByes = baseInstruct.getData();
                        // The second payload byte is sent on as the gain value.
                        byte recordBacByte = recordByes[1];

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGainJson(recordBacByte));
                        }

                    } else if(record_command == 0x1c){

                        byte[] setRecordByes = baseInstruct.getData();
                        // The second payload byte is the result of setting the gain.
                        byte setRecordBacByte = setRecordByes[1];

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSetGainJson(setRecordBacByte));
                        }
                    } else {
                        // Any other sub-command byte is passed to the listener as a device button
                        // event.
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.deviceRecordBtnEventJson(record_command));
                        }
                    }
                    break;

                case 2:// files

                    // The file list is parsed by FileListResponseInstruct and sent with flag 0,
                    // which the delete-all reply below replaces with 1.
                    if (baseInstruct.getData()[0] == 0x01) {// file list
                        FileListResponseInstruct fileListResponseInstruct = new FileListResponseInstruct(response);

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordFileJson(fileListResponseInstruct.getPenFileInfoList(), 0));
                        }
                    } else if (baseInstruct.getData()[0] == 0x0A || baseInstruct.getData()[0] == 0x0D) {// delete file

                        if (dataListener != null) {
                            byte deleteRes = baseInstruct.getData()[1];
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDeleteJson(deleteRes));
                        }

                    } else if (baseInstruct.getData()[0] == 0x12) {// all files deleted

                        // Delete-all is reported as an empty file list with flag 1.
                        ArrayList<PenFileInfo> delList = new ArrayList<>();

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordFileJson(delList, 1));
                        }

                    } else if (baseInstruct.getData()[0] == 0x03) {// file name

                        // The name frame starts a transfer: the name is kept for the end report,
                        // the counters are reset and the listener gets type 4 with progress 0.
                        FileNameResponseInstruct fileNameResponseInstruct = new FileNameResponseInstruct(response);
                        mp3FileName = fileNameResponseInstruct.getFileName();
                        PNoteLogger.e("\u8fd4\u56de:" + mp3FileName);
                        progress = 0;
                        tranferCount = 0;

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTransferJson(this, 4, mp3FileName, 0));
                        }

                    } else if (baseInstruct.getData()[0] == 0x04) {// file data

                        // Each data chunk is handed raw to onDeviceFileData; the file is assembled
                        // on the listener side.
                        FileDataResponseInstruct fileDataResponseInstruct = new FileDataResponseInstruct(response);

                        byte[] mp3Data = fileDataResponseInstruct.getAudioData();

                        if (dataListener != null) {
                            dataListener.onDeviceFileData(mp3Data);

                        }

                    } else if (baseInstruct.getData()[0] == 0x05) {// end of file
                        // The end code from FileEndResponseInstruct is reported with the name
                        // taken from the earlier name frame and the current progress value.
                        FileEndResponseInstruct fileEndResponseInstruct = new FileEndResponseInstruct(response);

                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTransferJson(this, fileEndResponseInstruct.getFileEnd(), mp3FileName, progress));
                        }

                    } else if (baseInstruct.getData()[0] == 0x21) {// recording list

                        FileListResponseInstruct fileListResponseInstruct = new FileListResponseInstruct(response);

                    }

                    break;

                case 4://OTA

                    // The whole OTA frame is logged in hex before it is parsed.
                    PNoteLogger.e("OTA:" + ByteUtils.bytesToHex(response));
                    byte ota = baseInstruct.getData()[0];

                    // Code 0x01 is parsed like the version reply but reported as a version code.
                    if (ota == 0x01) {
                        DeviceVersionResponseInstruct deviceVersionResponseInstruct = new DeviceVersionResponseInstruct(response);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGetVersionCodeJson(deviceVersionResponseInstruct.getDeviceVersion()));
                        }
                    } else if (ota == 0x03) {
                        // The second payload byte is the result of the request to enter OTA mode.
                        byte isSuccess = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGoToJson(isSuccess));
                        }

                    } else if (ota == 0x06) {
                        // The second payload byte is the device's result for the data it received.
                        byte isSuccess = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveJson(isSuccess));
                        }

                    }

                    break;
                default:
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Audio received while isRecording is false is discarded.
     */
    private void handlerRecordDataInstruction(byte[] data) {

        if (isRecording) {
            if (dataListener != null) {
                dataListener.onDeviceRecordData(data);
            }

        }

    }

    /**
     * Stops scanning and drops any earlier connection, records the target's name and MAC so every
     * report below carries them, connects, watches the connection state and then starts the two
     * interval loops.
     */
    private void connectToDevice(ScanResult scanResult) {

        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        // drop the previous connection
        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }

        deviceInfo.name = scanResult.getBleDevice().getName();
        deviceInfo.MAC = scanResult.getBleDevice().getMacAddress();

        // establishConnection(false) asks for a direct connection rather than auto-connect; the
        // link stays open only while connectDisposable is not disposed.
        connectDisposable = scanResult.getBleDevice()
                .establishConnection(false)
                .subscribe(
                        new Consumer<RxBleConnection>() {
                            @SuppressLint("CheckResult")
                            @Override
                            public void accept(RxBleConnection rxBleConnection) {

                                // The connected flag is set here on the RxJava thread, before the
                                // CONNECTED state is handled on the main thread.
                                deviceInfo.isConnected = true;
                                WindBluetoothService.this.rxBleConnection = rxBleConnection;

                                // discover services
                                rxBleConnection.discoverServices().subscribe(new Consumer<RxBleDeviceServices>() {
                                    @Override
                                    public void accept(RxBleDeviceServices rxBleDeviceServices) {

                                        List<BluetoothGattService> services = rxBleDeviceServices.getBluetoothGattServices();

                                        for (BluetoothGattService service : services) {
                                            if (service.getUuid().equals(UUID.fromString("000AE20-0000-1000-8000-00805F9B34FB"))) {
                                                // find the characteristics
                                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                                for (BluetoothGattCharacteristic characteristic : characteristics) {

                                                    // Every characteristic is tested against all four
                                                    // UUID and property pairs, and each notification
                                                    // subscription starts as soon as its characteristic
                                                    // is found.
                                                    if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                                        // write
                                                        if (characteristic.getUuid().equals(UUID.fromString("0000AE21-0000-1000-8000-00805F9B34FB"))) {
                                                            writeBluetoothGattCharacteristic = characteristic;
                                                        }
                                                    }

                                                    if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                                                        // notify
                                                        if (characteristic.getUuid().equals(UUID.fromString("0000AE22-0000-1000-8000-00805F9B34FB"))) {
                                                            notifyBluetoothGattCharacteristic = characteristic;
                                                            notifyByDevice(WindBluetoothService.this.rxBleConnection);
                                                        }
                                                    }

                                                    if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                                        // OTA write
                                                        if (characteristic.getUuid().equals(UUID.fromString("000AE24-0000-1000-8000-00805F9B34FB"))) {
                                                            otaBluetoothGattCharacteristic = characteristic;
                                                            notifyOtaByDevice(WindBluetoothService.this.rxBleConnection);
                                                        }
                                                    }

                                                    if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                                                        if (characteristic.getUuid().equals(UUID.fromString("0000AE23-0000-1000-8000-00805F9B34FB"))) {
                                                            reocordDataNotifyBluetoothGattCharacteristic = characteristic;
                                                            recordDataNotifyByDevice(WindBluetoothService.this.rxBleConnection);
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }

                                        // An MTU of 515 is requested after discovery and the
                                        // result is only logged; writeToDevice still splits frames
                                        // at 256 bytes whatever MTU is granted.
                                        rxBleConnection.requestMtu(515).subscribe(new Consumer<Integer>() {
                                            @Override
                                            public void accept(Integer mtu) throws Exception {
                                                PNoteLogger.e("\u8bbe\u7f6eMTU:" + mtu);
                                            }
                                        });


                                    }
                                }, new Consumer<Throwable>() {
                                    // A discovery failure is reported with the current flag, which
                                    // the connection callback has already set to true.
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        throwable.printStackTrace();

                                        if (dataListener != null) {
                                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                                        }
                                    }
                                });

                            }
                        }, new Consumer<Throwable>() {
                            // A connection failure only reports the current state; the
                            // DISCONNECTED handling in the state observer does the cleanup.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                if (dataListener != null) {
                                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                                }

                            }
                        }
                );

        // watch the connection state
        connectStateDisposable = scanResult.getBleDevice().observeConnectionStateChanges()
                .subscribe(new Consumer<RxBleConnection.RxBleConnectionState>() {
                    @Override
                    public void accept(RxBleConnection.RxBleConnectionState state) {
                        EventBus.getDefault().post(state);
                        if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                            if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
                                notifyDisposable.dispose();
                            }

                            if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
                                reocordDataNotifyDisposable.dispose();
                            }

                            if (connectDisposable != null && !connectDisposable.isDisposed()) {
                                connectDisposable.dispose();
                            }

                            if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
                                connectStateDisposable.dispose();
                            }

                            if (writeDisposable != null && !writeDisposable.isDisposed()) {
                                writeDisposable.dispose();
                            }

                            if (commandDisposable != null && !commandDisposable.isDisposed()) {
                                commandDisposable.dispose();
                            }

                            if (otaDisposable != null && !otaDisposable.isDisposed()) {
                                otaDisposable.dispose();
                            }

                            backRecorddatas.clear();
                            backATdatas.clear();
                            commands.clear();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // An error in the state stream is treated as a lost connection and
                        // reported as such.
                        deviceInfo.isConnected = false;
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }

                    }
                });
        // The loops start right after subscribing, before the link is up; commands that reach the
        // head before a connection and write characteristic exist are removed without being
        // written.
        getData();
    }

    /**
     * Returns true when a BLE device is already connected, or when the adapter reports a
     * connection and some bonded device says it is connected; both checks use hidden methods
     * reached by reflection, and any reflection failure is caught and gives false. When that
     * bonded device's name contains the expected substring its name and MAC are adopted and a scan
     * starts. With no dash in the name, connectName becomes the lowercased name, a dash and the
     * last six hex digits of the address: address AA:BB:CC:11:22:33 gives the suffix 112233.
     */
    private boolean connectedBtDevice(boolean isConnected) {
        boolean isBypass = WindDefine.ISTESTBLUETOOTHDATA;
        if (deviceInfo.isConnected) {
            PNoteLogger.e("\u8bbe\u5907\u5df2\u8fde\u63a5\uff0c\u5982\u679c\u9700\u8981\u65b0\u5efa\u8fde\u63a5\uff0c\u8bf7\u5148\u65ad\u5f00\u8fde\u63a5");
            if (dataListener != null) {
                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
            }

            return true;
        }

        PNoteLogger.e("\u5f00\u59cb\u8fde\u63a5");
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // hidden APIs, reached by reflection, tell whether a paired device is currently connected
            Method m = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            m.setAccessible(true);
            // Only STATE_CONNECTED continues; any other adapter state returns false without
            // telling the listener.
            int state = (Integer) m.invoke(mAdapter);

            if (state == BluetoothAdapter.STATE_CONNECTED) {
                PNoteLogger.i("BluetoothAdapter.STATE_CONNECTED");
            } else {
                return false;
            }
            // Above API level R, that is from Android 12, reading bonded devices needs the
            // BLUETOOTH_CONNECT runtime permission; without it the listener gets the current state
            // and false is returned.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PNoteLogger.e("\u83b7\u53d6\u6743\u9650\u5931\u8d25");
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
                return false;
            }
            Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
            PNoteLogger.i("devices:" + devices.size());
            for (BluetoothDevice device : devices) {
                Method isConnectedM = BluetoothDevice.class.getDeclaredMethod("isConnected");
                m.setAccessible(true);
                boolean isCon = (boolean) isConnectedM.invoke(device);
                if (isCon) {
                    PNoteLogger.i("connected:" + device.getName());
                    // only PNote devices are taken over
                    String name = device.getName();
                    String lowName = name.toLowerCase();

                    if (lowName.indexOf("pnote") != -1) {
                        if (lowName.indexOf("-") == -1) {
                            String address = device.getAddress().replaceAll(":", "");
                            String num = address.substring(address.length() - 6);
                            lowName += "-";
                            connectName = lowName + num;
                            connectName = connectName.toLowerCase();
                            btName = name;
                        } else {
                            connectName = name.toLowerCase();
                            btName = name.substring(0, name.indexOf("-"));
                        }
                        deviceInfo.isbtConnected = true;
                        deviceInfo.MAC = device.getAddress();
                        deviceInfo.name = name;
                        scanDevice();
                    }

                    // Returns true for the first connected bonded device whether or not its name
                    // matched; the name only decides whether it is adopted and a scan starts.
                    return true;
                }
            }
            // Reached only when no bonded device reports a connection.
            if (dataListener != null) {
                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each call disposes the running scan and clears the results, so within one scan every MAC is
     * reported at most once. Only advertisements with the device service UUID pass the filter, in
     * low-latency mode, and with CALLBACK_TYPE_ALL_MATCHES repeated advertisements arrive and are
     * removed by the MAC check.
     */
    private void scanDevice() {
        PNoteLogger.e("\u5f00\u59cb\u641c\u7d22");
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }

        scanResultList.clear();

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("000AE20-0000-1000-8000-00805F9B34FB"))
                .build();

        scanDisposable = rxBleClient.scanBleDevices(scanSettings, scanFilter).subscribe(new Consumer<ScanResult>() {
            @Override
            public void accept(ScanResult scanResult) throws Exception {
                PNoteLogger.e("\u641c\u7d22\u5230\u8bbe\u5907: " + scanResult.toString());

                String mac = scanResult.getBleDevice().getMacAddress();
                // A result is new only if no listed result has the same MAC, compared with
                // String.equals.
                boolean isListed = false;

                for (int i = 0; i < scanResultList.size(); i++) {
                    ScanResult rst = scanResultList.get(i);
                    String srcMac = rst.getBleDevice().getMacAddress();
                    if (srcMac.equals(mac)) {
                        isListed = true;
                        break;
                    }
                }

                int battery = 0;

                // the first manufacturer data byte carries the battery level, xor-masked
                byte[] scanRecord = scanResult.getScanRecord().getBytes();
                // The value is signed: a first byte of 0x51 gives 0x51 ^ 0x35 = 0x64, that is 100,
                // but a byte of 0x80 or above is sign-extended first and gives a negative battery
                // value.
                byte[] sourceData = parseScanRecord(scanRecord);
                if (sourceData != null && sourceData.length > 0) {
                    battery = 0x35 ^ sourceData[0];
                }

                if (!isListed) {
                    scanResultList.add(scanResult);
                    String name = scanResult.getBleDevice().getName();
                    // This return only skips the report; the result is already listed, so a
                    // listener set later still cannot hear of this device until the next scan.
                    if (dataListener == null) return;
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSeachJson(name, scanResult.getBleDevice().getMacAddress(), battery));
                }
            }
        }, new Consumer<Throwable>() {
            // A scan error only reports the current connection state; no new scan is started here.
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
            }
        });
    }

    /**
     * Walks the advertising structures, each made of a length byte that counts the type byte plus
     * the data, then the type, then the data, and returns the data of the first manufacturer
     * structure. For example {0x03, 0xFF, 0x51, 0x02} gives length 3, type 0xFF and data {0x51,
     * 0x02}.
     */
    private byte[] parseScanRecord(byte[] rawData) {
        int i = 0;
        while (i < rawData.length) {
            int length = rawData[i++] & 0xFF;
            // A zero length marks the padding after the last structure.
            if (length == 0) {
                break;
            }
            // Stops when the declared length would run past the buffer, so the copy below never
            // reads beyond it.
            if (length > rawData.length - i) {
                break;
            }
            int type = rawData[i++] & 0xFF;

            // A length of 1 means a type byte and no data, which gives an empty array; the caller
            // checks for that before reading a byte.
            byte[] data = Arrays.copyOfRange(rawData, i, i + length - 1);
            i += length - 1;

            // manufacturer specific data
            if (type == 0xFF) {
                return data;
            }
        }
        // no manufacturer specific data found
        return null;
    }

    /**
     * setupNotification emits an Observable of notification payloads once notifications are on,
     * and flatMap flattens it into a stream of byte arrays. Payloads are only queued here; parsing
     * happens later on the command loop, and an error reports the current connection state.
     */
    @SuppressLint("CheckResult")
    private void notifyByDevice(RxBleConnection rxBleConnection) {
        // set up notifications and queue the incoming data
        notifyDisposable = rxBleConnection
                .setupNotification(notifyBluetoothGattCharacteristic)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) throws Exception {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] result) {
                        backATdatas.add(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }

                    }
                });
    }

    /**
     * Replies on the OTA characteristic join the same inbound list, which is why handlerInstruct
     * also handles the OTA data type; errors here are only printed.
     */
    @SuppressLint("CheckResult")
    private void notifyOtaByDevice(RxBleConnection rxBleConnection) {
        // set up notifications and queue the incoming data
        otaDisposable = rxBleConnection
                .setupNotification(otaBluetoothGattCharacteristic)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) throws Exception {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] result) {
                        backATdatas.add(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();

                    }
                });
    }

    /**
     * With no error consumer an error in this stream goes to the RxJava global handler set in
     * onCreate, which restarts both loops and reports the connection state.
     */
    @SuppressLint("CheckResult")
    private void recordDataNotifyByDevice(RxBleConnection rxBleConnection) {
        // set up notifications and queue the incoming data
        reocordDataNotifyDisposable = rxBleConnection
                .setupNotification(reocordDataNotifyBluetoothGattCharacteristic)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) throws Exception {
                        return observable;
                    }
                }).subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) throws Exception {
                        // recording data
                        backATdatas.add(bytes);
                    }
                });
    }

    /**
     * Queues are emptied first, then every subscription is disposed; disposing connectDisposable
     * is what closes the BLE link. The listener is then told the device is disconnected, whether
     * or not it was connected.
     */
    private void disconnect() {
        isTransferJoint = false;

        isPauseRecord = false;

        commands.clear();
        backRecorddatas.clear();
        backATdatas.clear();

        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }

        if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
            notifyDisposable.dispose();
        }

        if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
            reocordDataNotifyDisposable.dispose();
        }

        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }

        if (otaDisposable != null && !otaDisposable.isDisposed()) {
            otaDisposable.dispose();
        }

        if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
            connectStateDisposable.dispose();
        }

        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }

        if (writeDisposable != null && !writeDisposable.isDisposed()) {
            writeDisposable.dispose();
        }

        isUserScan = false;
        deviceInfo.isConnected = false;
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, false));
        }
    }

    /**
     * Safe to call again at any time because both loops are disposed before being rebuilt.
     * Observable.interval runs on RxJava's computation scheduler, so writes, parsing and the
     * listener calls made from handlerInstruct all happen off the main thread.
     */
    private void getData() {
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }
        if (writeDisposable != null && !writeDisposable.isDisposed()) {
            writeDisposable.dispose();
        }

        // A new list drops any frames that were still waiting to be parsed.
        backATdatas = Collections.synchronizedList(new LinkedList<>());

        // The first tick comes after 1000 ms and then every 100 ms, so at most 10 commands a
        // second reach the device.
        writeDisposable = Observable.interval(1000, 100, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                if (commands.size() == 0) {
                    return;
                }

                // The head is read, written, then removed; if no connection exists writeToDevice
                // does nothing and the frame is still removed, so it is lost.
                byte[] oneData = commands.getFirst();
                writeToDevice(oneData);
                sendTimes++;
                if (sendTimes >= 1) {
                    sendTimes = 0;
                    commands.removeFirst();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();

            }
        });

        // One frame is parsed per tick, the first after 1000 ms and then every 5 ms, so up to 200
        // frames a second.
        commandDisposable = Observable.interval(1000, 5, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {

                if (backATdatas.size() > 0) {
                    byte[] recieveBytes = backATdatas.remove(0);
                    handlerInstruct(recieveBytes);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // A failing tick rebuilds both loops and replaces the inbound list, then reports
                // the connection state.
                getData();

                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
            }
        });
    }

    /**
     * Frames longer than 256 bytes are split by ByteUtils.splitBytes with a size of 256 and each
     * piece is written by its own subscription; RxAndroidBle runs the operations of one connection
     * one at a time, in the order they were subscribed. Results are ignored, errors are only
     * printed, and without a connection or write characteristic the data is dropped silently.
     */
    @SuppressLint("CheckResult")
    private void writeToDevice(byte[] data) {
        if (rxBleConnection != null && writeBluetoothGattCharacteristic != null) {
            if (data.length > 256) {
                List<byte[]> list = ByteUtils.splitBytes(data, 256);
                for (int i = 0; i < list.size(); i++) {
                    byte[] subdata = list.get(i);
                    rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, subdata).subscribe(new Consumer<byte[]>() {
                        @Override
                        public void accept(byte[] subdata) {

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();

                        }
                    });
                }
            } else {
                rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, data).subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] data) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Same split and write logic as writeToDevice, but aimed at the OTA characteristic, and used
     * both for single OTA commands and for each upload chunk.
     */
    @SuppressLint("CheckResult")
    private void writeOTADataToDevice(byte[] data) {
        if (rxBleConnection != null && otaBluetoothGattCharacteristic != null) {
            if (data.length > 256) {
                List<byte[]> list = ByteUtils.splitBytes(data, 256);
                for (int i = 0; i < list.size(); i++) {
                    byte[] subdata = list.get(i);
                    rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, subdata).subscribe(new Consumer<byte[]>() {
                        @Override
                        public void accept(byte[] subdata) {

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();

                        }
                    });
                }
            } else {
                rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, data).subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] data) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Sends the image on a background thread, choosing the channel again for every chunk:
     * 1024-byte chunks with 10 ms pauses while the WiFi socket is connected, otherwise 160-byte
     * chunks with 100 ms pauses over the OTA characteristic. Progress is reported at the start,
     * after every 30 chunks and at the end; the upload stops quietly if BLE disconnects. After a
     * 500 ms pause the image size is sent as a 4-byte little-endian value in the frame built by
     * Cmd.sendOtaFileMD5.
     */
    private void sendOtaDataToDevice(byte[] fileData) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                int otaMaxLen = 160;
                int wiFiOtaMaxLen = 1024;
                int count = 0;
                int max = fileData.length;

                int sleep = 100;
                int wiFiSleep = 10;

                isCanSendData = true;

                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(0, max));
                }
                int len = 0;
                // i advances by the len chosen inside the body, so chunk size can change
                // mid-upload when the socket connects or drops.
                for (int i = 0; i < max; i += len) {
                    if (!deviceInfo.isConnected) {
                        return;
                    }

                    // The field is read once per chunk, as onDisconnect may clear it meanwhile.
                    LongSocketClient wiFi = wiFiSocket;
                    // larger chunks and shorter pauses over WiFi than over BLE
                    if (wiFi != null && wiFi.isConnected()) {
                        len = wiFiOtaMaxLen;
                        sleep = wiFiSleep;
                    } else {
                        len = otaMaxLen;
                        sleep = 100;
                    }

                    // Trims the last chunk: with 500 bytes over BLE the chunks start at 0, 160 and
                    // 320 with 160 bytes each, then at 480 len becomes 20, ending at 500.
                    if (i + len >= max) {
                        len = max - i;
                    }

                    count++;
                    byte[] data = new byte[len];
                    System.arraycopy(fileData, i, data, 0, len);

                    if (wiFi != null && wiFi.isConnected()) {
                        isCanSendData = false;
                        wiFi.sendBytes(data);
                    } else {
                        writeOTADataToDevice(data);
                    }

                    // Over BLE the 30th chunk starts at 29 × 160 = 4640, so the report after 4800
                    // bytes sent gives 4640, the start offset of that chunk, not the bytes sent.
                    if (count >= 30) {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(i, max));
                        }
                        count = 0;
                    }

                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        PNoteLogger.e("" + e.getLocalizedMessage());
                    }
                }

                // The final report always gives max out of max, even though the last 500 ms wait
                // and the size frame are still to come.
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(max, max));
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    PNoteLogger.e("" + e.getLocalizedMessage());
                }

                // The size frame goes over BLE to the OTA characteristic even when the data went
                // over WiFi.
                Cmd bluetoothInstruct = Cmd.sendOtaFileMD5(ByteUtils.intToBytesLittleEndian(max));
                byte[] md5Data = bluetoothInstruct.getData();
                writeOTADataToDevice(md5Data);
            }
        }.start();
    }

    /**
     * When a socket is already connected, state 2 is reported and nothing else happens. Otherwise
     * a client is configured, bound to the host and port in WindDefine with this service as its
     * callback, and asked to connect; the outcome arrives through onConnectSuccess or
     * onDisconnect.
     */
    private void initWiFiSocket() {

        if (wiFiSocket != null && wiFiSocket.isConnected()) {
            if (dataListener != null) {
                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
            }
            return;
        }
        // Each setter returns the client, so the whole chain yields the instance stored in
        // wiFiSocket.
        wiFiSocket = LongSocketClient.getInstance()
                .setDebugLogEnable(true)                    // enable debug logging
                .setHeartbeatConfig(30000, new byte[]{0x01})    // heartbeat packet
                .setMaxTempBufferSize(1024 * 1024)          // max buffer size of 1 MB
                .setConnectTimeout(5000)                    // connect timeout
                .setMaxReconnectCount(5);                   // max reconnect attempts

        // init must run before connect, since it supplies the address and the callback that
        // connect reports to.
        wiFiSocket.init(WindDefine.WIFI_HOST, WindDefine.WIFI_PORT, this);
        wiFiSocket.connect();
    }
}
