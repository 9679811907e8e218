/*
 * Reads the payload byte after the sub-command as a signed byte, so a value above 127 comes back
 * negative.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Answer 14 to getDeviceStateData: 0 idle, 1 recording, 2 paused.
 */
public class DeviceStateResponseInstruct extends BaseInstruct {
    public DeviceStateResponseInstruct(byte[] response) {
        super(response);
    }

    public int getDeviceState() {
        return getData()[1];
    }
}
