package com.selmetix.pnote.util;

/**
 * SDK settings.
 */
public class WindDefine {
    public static boolean ISTESTBLUETOOTHDATA = false;

    /**
     * Where the device serves its WiFi socket: its hotspot's address unless a run points it
     * elsewhere.
     */
    public static String WIFI_HOST = "192.168.1.1";
    public static int WIFI_PORT = 27689;
}
