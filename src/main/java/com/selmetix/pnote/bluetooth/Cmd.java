/*
 * Builds the byte packets sent to the device. The private constructor lays out a six-byte header,
 * then the payload parts back to back. cmd puts the sub-command byte in front of any arguments,
 * and each public factory picks a data type and sub-command. By name, device commands use type 0,
 * recording 3, files 2 and OTA 4.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.util.ByteUtils;

/**
 * Request packets: 0x5A, data type, two reserved zero bytes, the payload length (little-endian
 * u16), then the payload, whose first byte is the sub-command.
 */
public class Cmd {
    /**
     * The whole packet, header included. getData returns this array itself.
     */
    private final byte[] data;

    private Cmd(int dataType, byte[]... parts) {
        int len = 0;
        for (byte[] part : parts) {
            len += part.length;
        }
        // Six header bytes plus the payload. Bytes 2 and 3 stay zero from array creation.
        data = new byte[len + 6];
        data[0] = 0x5A;
        data[1] = (byte) dataType;
        // Length is little-endian, and only its low 16 bits fit. For example, a 9-byte payload
        // gives 09 00, and 300 gives 2C 01.
        data[4] = (byte) len;
        data[5] = (byte) (len >> 8);
        int pos = 6;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, data, pos, part.length);
            pos += part.length;
        }
    }

    private static Cmd cmd(int dataType, int command, byte[]... args) {
        // The sub-command becomes the first part, so the payload length always counts it.
        byte[][] parts = new byte[args.length + 1][];
        parts[0] = new byte[]{(byte) command};
        System.arraycopy(args, 0, parts, 1, args.length);
        return new Cmd(dataType, parts);
    }

    /**
     * Parses a trimmed decimal string into four little-endian bytes. For example, "200" gives C8
     * 00 00 00. Text that is not a number throws NumberFormatException.
     */
    private static byte[] u32(String number) {
        return ByteUtils.intToBytesLittleEndian(Integer.parseInt(number.trim()));
    }

    public byte[] getData() {
        return data;
    }

    public static Cmd getSize() {
        return cmd(0, 0x01);
    }

    public static Cmd getBattery() {
        return cmd(0, 0x03);
    }

    /**
     * time: year (u16), month, day, hour, minute, second.
     */
    public static Cmd syncTime(byte[] time) {
        return cmd(0, 0x05, time);
    }

    public static Cmd getVersion() {
        return cmd(0, 0x0A);
    }

    public static Cmd getSnData() {
        return cmd(0, 0x0C);
    }

    public static Cmd openWiFi() {
        return cmd(0, 0x13);
    }

    public static Cmd closeWiFi() {
        return cmd(0, 0x15);
    }

    public static Cmd hotspotState() {
        return cmd(0, 0x16);
    }

    public static Cmd getCurDeviceLowPowerRecordMode() {
        return cmd(0, 0x19);
    }

    public static Cmd setCurDeviceLowPowerRecordMode(byte mode) {
        return cmd(0, 0x1B, new byte[]{mode});
    }

    public static Cmd sendAppShowState(byte state) {
        return cmd(0, 0x1D, new byte[]{state});
    }

    public static Cmd startRecord() {
        return cmd(3, 0x01);
    }

    public static Cmd pauseRecord() {
        return cmd(3, 0x02);
    }

    public static Cmd continueRecord() {
        return cmd(3, 0x03);
    }

    public static Cmd stopRecord() {
        return cmd(3, 0x04);
    }

    public static Cmd startBtnBackRecord() {
        return cmd(3, 0x05);
    }

    public static Cmd pauseBtnBackRecord() {
        return cmd(3, 0x06);
    }

    public static Cmd continueBtnBackRecord() {
        return cmd(3, 0x07);
    }

    public static Cmd stopBtnBackRecord() {
        return cmd(3, 0x08);
    }

    public static Cmd getDeviceStateData() {
        return cmd(3, 0x13);
    }

    public static Cmd getRecordTime() {
        return cmd(3, 0x15);
    }

    public static Cmd getRecordFileName() {
        return cmd(3, 0x17);
    }

    public static Cmd getCurDeviceGain() {
        return cmd(3, 0x19);
    }

    public static Cmd setCurDeviceGain(byte gain) {
        return cmd(3, 0x1B, new byte[]{gain});
    }

    public static Cmd getAudioList() {
        return cmd(2, 0x00);
    }

    public static Cmd getFileData(byte[] name, String offset) {
        // Payload layout: the sub-command, the offset as a u32, then the name bytes with no length
        // prefix. A 10-byte name gives a 15-byte payload and a 21-byte packet.
        return cmd(2, 0x02, u32(offset), name);
    }

    public static Cmd getFileDataByFromToEnd(byte[] name, String from, String end) {
        // Both bounds come before the name, each as a u32.
        return cmd(2, 0x06, u32(from), u32(end), name);
    }

    public static Cmd stopFileInput() {
        return cmd(2, 0x07);
    }

    public static Cmd delFileData(byte[] name) {
        return cmd(2, 0x09, name);
    }

    public static Cmd delAllFileData() {
        return cmd(2, 0x11);
    }

    public static Cmd getDeviceVersionCode() {
        return cmd(4, 0x00);
    }

    public static Cmd requestDeviceGotoOtaMode() {
        return cmd(4, 0x02);
    }

    public static Cmd sendOtaFileMD5(byte[] length) {
        return cmd(4, 0x05, length);
    }
}
