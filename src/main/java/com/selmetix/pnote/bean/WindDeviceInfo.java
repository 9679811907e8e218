package com.selmetix.pnote.bean;

/**
 * The connected device as WindBluetoothService knows it.
 */
public class WindDeviceInfo {
    public String name;
    public String MAC;
    public boolean isConnected;
    public boolean isbtConnected;
    /**
     * 0 idle, 1 recording, 2 paused.
     */
    public int recordState;
}
