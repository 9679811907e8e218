package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Record data 01: a chunk of real-time audio.
 */
public class RealTimeResponseInstruct extends BaseInstruct {
    public RealTimeResponseInstruct(byte[] response) {
        super(response);
    }

    public byte[] getAudioData() {
        return getTail(1);
    }
}
