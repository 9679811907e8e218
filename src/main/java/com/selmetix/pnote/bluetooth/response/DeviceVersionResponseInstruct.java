package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Answer 0B to getVersion, and OTA answer 01 to getDeviceVersionCode: the version text.
 */
public class DeviceVersionResponseInstruct extends BaseInstruct {
    public DeviceVersionResponseInstruct(byte[] response) {
        super(response);
    }

    public String getDeviceVersion() {
        return getText(1);
    }
}
