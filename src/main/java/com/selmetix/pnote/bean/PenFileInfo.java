package com.selmetix.pnote.bean;

/**
 * A file on the device: its name and its size in bytes.
 */
public class PenFileInfo {
    public String name;
    public long size;

    public PenFileInfo(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
