package com.selmetix.pnote.service;

/**
 * Receives packets that the device sends over WiFi.
 */
public interface DeviceWiFiDataCallback {
    void onDeviceWiFiAvailable(byte[] bytes);
}
