package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * File answer 03: the name of the file whose data follows.
 */
public class FileNameResponseInstruct extends BaseInstruct {
    public FileNameResponseInstruct(byte[] response) {
        super(response);
    }

    public String getFileName() {
        return getText(1);
    }
}
