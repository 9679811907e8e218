/*
 * Turns device answers into JSON strings. The private json helper starts an object with "cmd",
 * adds each key, value pair as a Gson tree, and serializes it. Each public method only fixes the
 * cmd name and the key order. Keys appear in the output in the order they are added, right after
 * "cmd".
 */
package com.selmetix.pnote.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selmetix.pnote.bean.PenFileInfo;

import java.util.List;

/**
 * Builds the JSON answers that WindBluetoothService hands to the DeviceDataListener: each has a
 * "cmd" key naming the answer, then its values.
 */
public class BackJsonEncapsulation {
    /**
     * One Gson shared by all calls. Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    /**
     * keysAndValues: key, value, key, value...
     */
    private static String json(String cmd, Object... keysAndValues) {
        // "cmd" is added first, so it leads every answer.
        JsonObject object = new JsonObject();
        object.addProperty("cmd", cmd);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Each value becomes a JSON tree by its runtime type. For example, json("cbc", "cbc",
            // 80) gives {"cmd":"cbc","cbc":80}. An odd keysAndValues count throws
            // ArrayIndexOutOfBoundsException.
            object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return GSON.toJson(object);
    }

    public static String backConnectJson(String name, String mac, boolean isConnected) {
        return json("connect", "name", name, "mac", mac, "connect_state", isConnected);
    }

    public static String backSeachJson(String name, String mac, int battery) {
        return json("search", "name", name, "mac", mac, "battery", battery);
    }

    public static String backRecordJson(Context context, String message, int recordState, String fileName) {
        // The answer holds message, record_state and file_name, in that order.
        return json("record", "message", message, "record_state", recordState, "file_name", fileName);
    }

    public static String backRecordStateStateJson(String state) {
        return json("record_state", "state", state);
    }

    public static String backRecordTimeJson(short allTime, int secondTime) {
        // allTime is a short and serializes as a plain number, so values above 32767 arrive
        // negative.
        return json("record_time", "all_time", allTime, "second_time", secondTime);
    }

    public static String backRecordNameJson(String fileName) {
        return json("record_name", "file_name", fileName);
    }

    public static String deviceRecordBtnEventJson(byte command) {
        // A byte serializes as a signed number. A command byte of 0x80 or more appears negative,
        // for example 0x85 as -123.
        return json("record_btn", "command", command);
    }

    public static String backCbcJson(int cbc) {
        return json("cbc", "cbc", cbc);
    }

    public static String backGetVersionJson(String version) {
        return json("version", "version", version);
    }

    public static String backSnJson(String sn) {
        return json("sn", "sn", sn);
    }

    public static String backSpaceJson(long residueSpace, long totalSpace) {
        return json("space", "residue", residueSpace, "total", totalSpace);
    }

    public static String backGainJson(byte gain) {
        return json("gain", "gain", gain);
    }

    public static String backSetGainJson(byte result) {
        return json("set_gain", "result", result);
    }

    public static String backLowPowerRecordModeJson(byte mode) {
        return json("low_power", "mode", mode);
    }

    public static String backSetLowPowerRecordModeJson(byte result) {
        return json("set_low_power", "result", result);
    }

    public static String backWiFiStateJson(int state, String wifiName) {
        return json("wifi_state", "state", state, "wifi_name", wifiName);
    }

    /**
     * type 0 is the device's list, type 1 the empty list after deleting every file.
     */
    public static String backRecordFileJson(List<PenFileInfo> files, int type) {
        // The list serializes through PenFileInfo's public fields. For example, one file gives
        // "files":[{"name":"a.pcm","size":1200}].
        return json("file_list", "type", type, "files", files);
    }

    public static String backDeleteJson(byte result) {
        return json("delete", "result", result);
    }

    /**
     * state 4 when a transfer starts; otherwise the device's end state.
     */
    public static String backRecordTransferJson(Context context, int state, String fileName, int progress) {
        // For example, a start gives {"cmd":"transfer","state":4,"file_name":"a.pcm","progress":0}
        // when progress is 0.
        return json("transfer", "state", state, "file_name", fileName, "progress", progress);
    }

    public static String backGetVersionCodeJson(String versionCode) {
        return json("version_code", "version_code", versionCode);
    }

    public static String backGoToJson(byte result) {
        return json("ota_goto", "result", result);
    }

    public static String backDataReceiveProgressJson(int progress, int max) {
        return json("ota_progress", "progress", progress, "max", max);
    }

    public static String backDataReceiveJson(byte result) {
        return json("ota_receive", "result", result);
    }
}
