package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Answer 14 to openWiFi: the WiFi state and name.
 */
public class WiFiDataResponseInstruct extends BaseInstruct {
    public WiFiDataResponseInstruct(byte[] response) {
        super(response);
    }

    public int getState() {
        return getData()[1];
    }

    public String getWifiNameData() {
        return getText(2);
    }
}
