package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Answer 0D to getSnData: the serial number.
 */
public class SnDataResponseInstruct extends BaseInstruct {
    public SnDataResponseInstruct(byte[] response) {
        super(response);
    }

    public String getSnData() {
        return getText(1);
    }
}
