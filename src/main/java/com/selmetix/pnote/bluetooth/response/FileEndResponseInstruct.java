package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * File answer 05: the end of a transfer, 1 when the whole file was sent.
 */
public class FileEndResponseInstruct extends BaseInstruct {
    public FileEndResponseInstruct(byte[] response) {
        super(response);
    }

    public int getFileEnd() {
        return getData()[1];
    }
}
