package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * File answer 01 to getAudioList: the files on the device.
 */
public class FileListResponseInstruct extends BaseInstruct {
    public FileListResponseInstruct(byte[] response) {
        super(response);
    }

    /**
     * count u8, then per file: size u32, name length u8, name.
     */
    public List<PenFileInfo> getPenFileInfoList() {
        byte[] data = getData();
        List<PenFileInfo> list = new ArrayList<>();
        int pos = 2;
        for (int i = 0; i < (data[1] & 0xFF); i++) {
            long size = getU32(pos);
            int nameLength = data[pos + 4] & 0xFF;
            list.add(new PenFileInfo(new String(data, pos + 5, nameLength, StandardCharsets.UTF_8), size));
            pos += 5 + nameLength;
        }
        return list;
    }
}
