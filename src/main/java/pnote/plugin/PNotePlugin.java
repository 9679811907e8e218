/*
 * Bridges a Flutter app to the PNote device library over two channels. Calls on the method channel
 * are dispatched by name to PNote static methods, after a one-time lazy PNote.init that registers
 * deviceListener. Device callbacks on that listener are wrapped as maps with a type and payload
 * and posted to the main thread, then sent over the event channel while Dart is listening. Text
 * data is also scanned for connect_state so that isDeviceConnected can answer from a cached flag.
 * The engine binding supplies the application context, and the activity binding supplies an
 * optional activity.
 */
package pnote.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.ui.PNote;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class PNotePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * The channel names must match the names used on the Dart side, or calls and events never
     * arrive.
     */
    private static final String CH_METHOD = "com.sinohealth.pnote_plugin/methods";
    private static final String CH_EVENT = "com.sinohealth.pnote_plugin/events";

    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Holds a value only while a Dart listener is subscribed. sendEvent drops events while it is
     * null.
     */
    private EventChannel.EventSink eventSink;

    private Context appContext;
    private Activity activity;

    /**
     * Event sink calls are posted through this handler because Flutter channels must be used on
     * the platform main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only after PNote.init returns and never reset, not even on engine detach, so init runs
     * at most once per plugin instance.
     */
    private boolean initialized = false;
    /**
     * Written by device callbacks and by closeConnect, and read by isDeviceConnected. It is
     * volatile so that a write is seen by whichever thread reads it next.
     */
    private volatile boolean deviceConnected = false;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context is the fallback for initPNote and openBluetoothSettings when no
        // activity is attached.
        appContext = binding.getApplicationContext();
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), CH_METHOD);
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), CH_EVENT);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    /**
     * Unregisters both handlers and drops the sink and context. PNote itself is not shut down, and
     * initialized stays true.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
            eventChannel = null;
        }
        eventSink = null;
        appContext = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // When an activity is attached, initPNote takes its application context and Bluetooth
        // settings open without FLAG_ACTIVITY_NEW_TASK.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    /**
     * Passed to PNote.init. Every callback forwards its data through sendEvent under the type
     * "data", "file" or "record", and text data also updates the cached connection state.
     */
    private final DeviceDataListener deviceListener = new DeviceDataListener() {
        @Override
        public void onDeviceDataEvent(String data) {
            sendEvent("data", data);
            updateConnectState(data);
        }

        @Override
        public void onDeviceFileData(byte[] data) {
            sendEvent("file", data);
        }

        @Override
        public void onDeviceRecordData(byte[] data) {
            sendEvent("record", data);
        }
    };

    /**
     * Every case except isBluetoothEnabled and openBluetoothSettings runs initPNote first, so a
     * missing context surfaces as a pnote_error reply. Most cases reply null and ignore anything
     * PNote returns. Unknown names get notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "init":
                    initPNote();
                    result.success(null);
                    break;
                case "startSearch":
                    initPNote();
                    PNote.startSearch();
                    result.success(null);
                    break;
                case "stopSearch":
                    initPNote();
                    PNote.stopSearch();
                    result.success(null);
                    break;
                case "connectDevice":
                    initPNote();
                    // call.argument returns null for a missing key, so null name or address values
                    // reach PNote unchecked.
                    PNote.connectDevice(call.argument("name"), call.argument("address"));
                    result.success(null);
                    break;
                case "closeConnect":
                    initPNote();
                    PNote.closeConnect();
                    // The cached flag is cleared right away, without waiting for a connect_state
                    // message from the device.
                    deviceConnected = false;
                    result.success(null);
                    break;
                case "isDeviceConnected":
                    initPNote();
                    // The library result and any throwable are discarded. The reply is the cached
                    // flag maintained by updateConnectState and closeConnect.
                    try {
                        PNote.isDeviceConnected();
                    } catch (Throwable ignored) {
                    }
                    result.success(deviceConnected);
                    break;
                case "isBluetoothEnabled": {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // Returns false on a device that has no Bluetooth adapter.
                    result.success(adapter != null && adapter.isEnabled());
                    break;
                }
                case "openBluetoothSettings": {
                    if (activity != null) {
                        activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    } else if (appContext != null) {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    }
                    result.success(null);
                    break;
                }
                case "syncTime":
                    initPNote();
                    PNote.syncTime();
                    result.success(null);
                    break;
                case "startRecord":
                    initPNote();
                    PNote.startRecord();
                    result.success(null);
                    break;
                case "pauseRecord":
                    initPNote();
                    PNote.pauseRecord();
                    result.success(null);
                    break;
                case "continueRecord":
                    initPNote();
                    PNote.continueRecord();
                    result.success(null);
                    break;
                case "stopRecord":
                    initPNote();
                    PNote.stopRecord();
                    result.success(null);
                    break;
                case "startBtnBackRecord":
                    initPNote();
                    PNote.startBtnBackRecord();
                    result.success(null);
                    break;
                case "pauseBtnBackRecord":
                    initPNote();
                    PNote.pauseBtnBackRecord();
                    result.success(null);
                    break;
                case "continueBtnBackRecord":
                    initPNote();
                    PNote.continueBtnBackRecord();
                    result.success(null);
                    break;
                case "stopBtnBackRecord":
                    initPNote();
                    PNote.stopBtnBackRecord();
                    result.success(null);
                    break;
                case "sendAppShowState": {
                    initPNote();
                    Integer state = call.argument("state");
                    // A missing state argument defaults to 1.
                    PNote.sendAppShowState(state != null ? state : 1);
                    result.success(null);
                    break;
                }
                case "getCBC":
                    initPNote();
                    PNote.getCBC();
                    result.success(null);
                    break;
                case "getSn":
                    initPNote();
                    PNote.getSn();
                    result.success(null);
                    break;
                case "getDeviceCapacity":
                    initPNote();
                    PNote.getDeviceCapacity();
                    result.success(null);
                    break;
                case "getDeviceVersion":
                    initPNote();
                    PNote.getDeviceVersion();
                    result.success(null);
                    break;
                case "getRecordState":
                    initPNote();
                    PNote.getRecordState();
                    result.success(null);
                    break;
                case "getFileNameOnlyRecording":
                    initPNote();
                    PNote.getFileNameOnlyRecording();
                    result.success(null);
                    break;
                case "getTimeOnlyRecording":
                    initPNote();
                    PNote.getTimeOnlyRecording();
                    result.success(null);
                    break;
                case "getRecordFileList":
                    initPNote();
                    PNote.getRecordFileList();
                    result.success(null);
                    break;
                case "startGetFile": {
                    initPNote();
                    String fileName = call.argument("fileName");
                    Integer offset = call.argument("offset");
                    // A missing offset starts the transfer at 0. fileName is passed even when it
                    // is null.
                    PNote.startGetFile(fileName, offset != null ? offset : 0);
                    result.success(null);
                    break;
                }
                case "stopGetFile":
                    initPNote();
                    PNote.stopGetFile(call.argument("fileName"));
                    result.success(null);
                    break;
                case "deleteRecordFile":
                    initPNote();
                    PNote.deleteReordFile(call.argument("fileName"));
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        } catch (Throwable t) {
            // Any throwable, including the IllegalStateException from initPNote, becomes error
            // code pnote_error. Its message may be null.
            result.error("pnote_error", t.getMessage(), null);
        }
    }

    /**
     * If PNote.init throws, initialized stays false and the next method call retries
     * initialization.
     */
    private void initPNote() {
        if (initialized) {
            return;
        }
        // The activity's application context is preferred, with the engine's application context
        // as the fallback.
        Context context = activity != null ? activity.getApplicationContext() : appContext;
        if (context == null) {
            throw new IllegalStateException("PNote context unavailable");
        }
        PNote.init(context, deviceListener);
        PNote.setShowLog(true);
        initialized = true;
    }

    private void sendEvent(String type, Object payload) {
        // The sink is checked when the posted task runs, not when it is posted, so an event queued
        // before onCancel is dropped. The payload is a String for data events and a byte array for
        // file and record events.
        mainHandler.post(() -> {
            if (eventSink == null) {
                return;
            }
            Map<String, Object> event = new HashMap<>();
            event.put("type", type);
            event.put("payload", payload);
            eventSink.success(event);
        });
    }

    // Tracks the connect_state value reported in device command messages.
    private void updateConnectState(String message) {
        // A message needs both a "cmd" key and connect_state, matched case-sensitively, before any
        // parsing happens. For example, {"cmd":"x","connect_state":1} lowercases, matches
        // "connect_state":1 and sets the flag true. A spaced form such as "connect_state": 1, or
        // any other value, leaves the flag unchanged.
        if (message == null) {
            return;
        }
        if (!message.contains("\"cmd\"") || !message.contains("connect_state")) {
            return;
        }
        String msg = message.toLowerCase();
        if (msg.contains("\"connect_state\":\"1\"")
                || msg.contains("\"connect_state\":1")
                || msg.contains("\"connect_state\":\"true\"")
                || msg.contains("\"connect_state\":true")) {
            deviceConnected = true;
        } else if (msg.contains("\"connect_state\":\"0\"")
                || msg.contains("\"connect_state\":0")
                || msg.contains("\"connect_state\":\"false\"")
                || msg.contains("\"connect_state\":false")) {
            deviceConnected = false;
        }
    }
}
