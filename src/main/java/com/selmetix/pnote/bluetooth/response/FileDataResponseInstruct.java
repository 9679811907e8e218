package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * File answer 04: a chunk of the file being sent.
 */
public class FileDataResponseInstruct extends BaseInstruct {
    public FileDataResponseInstruct(byte[] response) {
        super(response);
    }

    public byte[] getAudioData() {
        return getTail(1);
    }
}
