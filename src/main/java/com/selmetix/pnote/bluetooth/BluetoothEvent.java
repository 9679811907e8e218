/*
 * Carries one Bluetooth event as a mutable holder. Its type is given at construction and can be
 * replaced through its setter. The byte payload, two strings, flag and scan result stay null or
 * false until their setters are called.
 */
package com.selmetix.pnote.bluetooth;

import com.polidea.rxandroidble2.scan.ScanResult;

public class BluetoothEvent {

    private BluetoothType bluetoothType;

    private boolean bufBoolean;

    private String otherBuffer1;

    private String otherBuffer;


    /**
     * The array is stored and returned by reference, so later changes to the caller's array show
     * through getBuffer.
     */
    private byte[] buffer;


    private ScanResult scanResult;

    public BluetoothEvent(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public BluetoothType getBluetoothType() {
        return bluetoothType;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public String getOtherBuffer() {
        return otherBuffer;
    }

    public String getOtherBuffer1() {
        return otherBuffer1;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public boolean isBufBoolean() {
        return bufBoolean;
    }

    public void setBluetoothType(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public void setBufBoolean(boolean bufBoolean) {
        this.bufBoolean = bufBoolean;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public void setOtherBuffer(String otherBuffer) {
        this.otherBuffer = otherBuffer;
    }

    public void setOtherBuffer1(String otherBuffer1) {
        this.otherBuffer1 = otherBuffer1;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }
}
