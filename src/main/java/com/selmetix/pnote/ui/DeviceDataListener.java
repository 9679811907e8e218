package com.selmetix.pnote.ui;

/**
 * Receives what the device sends: answers and states as JSON, file bytes and real-time audio.
 */
public interface DeviceDataListener {
    void onDeviceDataEvent(String data);

    void onDeviceFileData(byte[] data);

    void onDeviceRecordData(byte[] data);
}
