/*
 * Reads the payload byte after the sub-command as unsigned, so the result is 0 to 255.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Answer 04 to getBattery: the battery percent.
 */
public class CBCResponseInstruct extends BaseInstruct {
    public CBCResponseInstruct(byte[] response) {
        super(response);
    }

    public int getCbc() {
        return getData()[1] & 0xFF;
    }
}
