package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Answer 02 to getSize: free and total space in KB.
 */
public class SizeResponseInstruct extends BaseInstruct {
    public SizeResponseInstruct(byte[] response) {
        super(response);
    }

    public long getResidueSpace() {
        return getU32(1);
    }

    public long getTotalSpace() {
        return getU32(5);
    }
}
