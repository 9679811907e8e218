package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A device packet: 0x5A, data type, two reserved bytes, the payload length (little-endian u16),
 * then the payload. A packet shorter than its length field throws.
 */
public class BaseInstruct {
    private final int dataType;
    private final byte[] data;

    public BaseInstruct(byte[] response) {
        dataType = response[1];
        data = new byte[(response[4] & 0xFF) | (response[5] & 0xFF) << 8];
        System.arraycopy(response, 6, data, 0, data.length);
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * The payload; byte 0 is the sub-command.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * The payload from the given index to the end.
     */
    protected byte[] getTail(int from) {
        return Arrays.copyOfRange(data, from, data.length);
    }

    /**
     * The payload from the given index to the end, as UTF-8 text.
     */
    protected String getText(int from) {
        return new String(getTail(from), StandardCharsets.UTF_8);
    }

    /**
     * A little-endian u32 of the payload.
     */
    protected long getU32(int index) {
        return ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(data, index, index + 4)) & 0xFFFFFFFFL;
    }
}
