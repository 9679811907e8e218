/*
 * Drives the Bluetooth service through requests posted on the default EventBus, against a
 * simulated pen advertised on Robolectric's Bluetooth adapter, and reads the answers as JSON
 * events from the plugin host. setUp loads a 2000-byte file into the pen and calls init, and most
 * tests connect first. tearDown puts back the static WiFi host and port, which some tests point at
 * the pen's local socket.
 */
package com.selmetix.pnote.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.util.WindDefine;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pen.Pen;
import pnote.plugin.PNotePluginExample;

/** The requests that no plugin call sends, posted as BluetoothEvents; answers reach the plugin's listener. */
@RunWith(RobolectricTestRunner.class)
public class WindBluetoothServiceTest {
    private PNotePluginExample.Host host;
    private Pen pen;
    /**
     * Filled with i * 3 cut to a byte, so a shifted or missing byte in a transfer shows up in the
     * array comparison.
     */
    private final byte[] first = new byte[2000];

    @Before
    public void setUp() {
        host = new PNotePluginExample.Host(false);
        pen = new Pen(host.adapter, "PNote-A1", "C0:FF:EE:00:00:01");
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) (i * 3);
        }
        pen.files.put("a.pcm", first);
        pen.advertise(host.adapter);
        host.call("init");
    }

    @After
    public void tearDown() {
        // The socket client is a shared singleton, so it is disconnected here; otherwise the next
        // test would inherit its WiFi link.
        LongSocketClient.getInstance().disconnect();
        WindDefine.WIFI_HOST = "192.168.1.1";
        WindDefine.WIFI_PORT = 27689;
        host.close();
    }

    /**
     * Posts the event, then gives the service and the pen 100 ms of host idling so the answer is
     * queued before the test reads it.
     */
    private BluetoothEvent post(BluetoothType type, byte... buffer) {
        BluetoothEvent event = new BluetoothEvent(type);
        event.setBuffer(buffer);
        EventBus.getDefault().post(event);
        host.idle(100);
        return event;
    }

    /**
     * Shortcut for a read request: posts the type with no buffer and returns one int field of the
     * next event named cmd.
     */
    private int get(BluetoothType type, String cmd, String key) {
        post(type);
        return host.next(cmd).get(key).getAsInt();
    }

    @Test
    public void gainAndLowPowerModeAreReadAndSet() {
        host.connect(pen);
        // The pen reports gain 3 and low-power mode 0 at first; each set answers result 1, and the
        // next read shows the new value.
        assertEquals(3, get(BluetoothType.GETDEVICEGAIN, "gain", "gain"));
        post(BluetoothType.SETDEVICEGAIN, (byte) 7);
        assertEquals(1, host.next("set_gain").get("result").getAsInt());
        assertEquals(7, get(BluetoothType.GETDEVICEGAIN, "gain", "gain"));
        assertEquals(0, get(BluetoothType.GETDEVICELOWPOWER, "low_power", "mode"));
        post(BluetoothType.SETDEVICELOWPOWER, (byte) 1);
        assertEquals(1, host.next("set_low_power").get("result").getAsInt());
        assertEquals(1, get(BluetoothType.GETDEVICELOWPOWER, "low_power", "mode"));
    }

    @Test
    public void deleteAllFilesAnswersAnEmptyListOfTypeOne() {
        host.connect(pen);
        post(BluetoothType.DELETEALLFILE);
        JsonObject list = host.next("file_list");
        assertEquals(1, list.get("type").getAsInt());
        assertEquals(0, list.getAsJsonArray("files").size());
        assertTrue(pen.files.isEmpty());
    }

    @Test
    public void wifiOpensConnectsCarriesFilesAndCloses() throws Exception {
        host.connect(pen);
        post(BluetoothType.OPENWIFI);
        JsonObject open = host.next("wifi_state");
        // After opening, the state is 1 and the name is the pen's name with -AP appended.
        assertEquals(1, open.get("state").getAsInt());
        assertEquals("PNote-A1-AP", open.get("wifi_name").getAsString());
        // HOTSPOT reads 4 while the pen's hotspot is up and 5 once it is down; WIFISTATE reads 3
        // before any socket is connected.
        assertEquals(4, get(BluetoothType.HOTSPOT, "wifi_state", "state"));
        pen.hotspot = false;
        assertEquals(5, get(BluetoothType.HOTSPOT, "wifi_state", "state"));
        assertEquals(3, get(BluetoothType.WIFISTATE, "wifi_state", "state"));

        WindDefine.WIFI_HOST = "127.0.0.1";
        WindDefine.WIFI_PORT = pen.wifiPort();
        assertEquals(2, get(BluetoothType.CONNECTWIFI, "wifi_state", "state"));
        assertEquals(2, get(BluetoothType.CONNECTWIFI, "wifi_state", "state"));
        assertEquals(2, get(BluetoothType.WIFISTATE, "wifi_state", "state"));
        // The client's first heartbeat, 0x01 then a newline, shows that the socket is up.
        host.waitFor("a heartbeat", () -> Arrays.equals(new byte[]{1, '\n'}, pen.heartbeats.toByteArray()));

        host.call("startGetFile", "fileName", "a.pcm");
        assertEquals(4, host.next("transfer").get("state").getAsInt());
        assertEquals(1, host.next("transfer").get("state").getAsInt());
        assertArrayEquals(first, host.bytes("file"));
        // 2000 / 128 is 15 in integer division, so the pen is expected to count 18 WiFi packets.
        assertEquals(first.length / 128 + 3, pen.wifiPackets);

        // After DISCONNECTWIFI the state is 3, the same as never connected; CLOSEWIFI then reports
        // 1.
        assertEquals(3, get(BluetoothType.DISCONNECTWIFI, "wifi_state", "state"));
        assertEquals(3, get(BluetoothType.WIFISTATE, "wifi_state", "state"));
        assertEquals(1, get(BluetoothType.CLOSEWIFI, "wifi_state", "state"));
    }

    /**
     * Shared OTA flow: version code 142, the go-to request answered 1, then the firmware posted,
     * and three progress events expected at 0, the given value and the full length, each with max
     * equal to the length.
     */
    private void sendFirmware(byte[] firmware, int progressAt30) {
        assertEquals("142", get(BluetoothType.GETDEVICEVERSIONCODE, "version_code", "version_code") + "");
        assertEquals(1, get(BluetoothType.REQUESTDEVICEOTAGOTO, "ota_goto", "result"));
        post(BluetoothType.SENDFILEDATA, firmware);
        int[] progress = new int[3];
        for (int i = 0; i < 3; i++) {
            JsonObject event = host.next("ota_progress");
            assertEquals(firmware.length, event.get("max").getAsInt());
            progress[i] = event.get("progress").getAsInt();
        }
        assertArrayEquals(new int[]{0, progressAt30, firmware.length}, progress);
        assertEquals(1, host.next("ota_receive").get("result").getAsInt());
        assertArrayEquals(firmware, pen.firmware.toByteArray());
    }

    @Test
    public void otaSendsFirmwareOverBleIn160ByteChunks() {
        host.connect(pen);
        // 31 * 160 - 10 = 4950 bytes, so the last of 31 chunks holds 150 bytes; the middle
        // progress is expected at 29 * 160 = 4640.
        byte[] firmware = new byte[31 * 160 - 10];
        Arrays.fill(firmware, (byte) 0x33);
        sendFirmware(firmware, 29 * 160);
    }

    @Test
    public void otaSendsFirmwareOverWiFiIn1024ByteChunks() {
        host.connect(pen);
        post(BluetoothType.OPENWIFI);
        host.next("wifi_state");
        WindDefine.WIFI_HOST = "127.0.0.1";
        WindDefine.WIFI_PORT = pen.wifiPort();
        post(BluetoothType.CONNECTWIFI);
        // Two heartbeat bytes, 0x01 and a newline, show the socket is up before the OTA, so the
        // chunks go over WiFi.
        host.waitFor("a heartbeat", () -> pen.heartbeats.size() == 2);
        // 31 * 1024 = 31744 bytes; the middle progress is expected at 29 * 1024 = 29696.
        byte[] firmware = new byte[31 * 1024];
        Arrays.fill(firmware, (byte) 0x44);
        sendFirmware(firmware, 29 * 1024);
    }

    @Test
    public void writeQueuesRawBytesAndSplitsLongCommands() {
        host.connect(pen);
        WindBluetoothService.sendData(new byte[]{1, 2, 3});
        host.waitFor("the raw bytes", () -> pen.requests.stream().anyMatch(r -> Arrays.equals(new byte[]{1, 2, 3}, r)));
        // A 300-byte name makes a long delete command; the pen must still receive it whole as one
        // request, and it answers 0 because no such file exists.
        byte[] name = new byte[300];
        Arrays.fill(name, (byte) 'x');
        byte[] longCommand = Cmd.delFileData(name).getData();
        post(BluetoothType.WRITE, longCommand);
        assertEquals(0, host.next("delete").get("result").getAsInt());
        assertArrayEquals(longCommand, pen.requests.get(pen.requests.size() - 1));
    }

    @Test
    public void backScanScansUntilConnectedAndCancelScanStops() {
        // Before a connection, BACKSCAN reports the advertising pen; after connecting, it answers
        // with the connect state instead.
        post(BluetoothType.BACKSCAN);
        assertEquals(pen.mac, host.next("search").get("mac").getAsString());
        post(BluetoothType.CANCLESCAN);
        host.waitFor("the scan to stop", () -> shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        host.connect(pen);
        post(BluetoothType.BACKSCAN);
        assertTrue(host.next("connect").get("connect_state").getAsBoolean());
    }

    @Test
    public void rangedTransferSendsFromToEnd() {
        host.connect(pen);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.TRANSFERFILE);
        event.setBuffer("a.pcm".getBytes(StandardCharsets.UTF_8));
        // The range is passed as strings, and the pen sends bytes 100 up to but not including 600.
        event.setOtherBuffer("100");
        event.setOtherBuffer1("600");
        EventBus.getDefault().post(event);
        host.next("transfer");
        assertEquals(1, host.next("transfer").get("state").getAsInt());
        assertArrayEquals(Arrays.copyOfRange(first, 100, 600), host.bytes("file"));
    }

    @Test
    public void appOnlyRecordingSendsNothingAndTakesThePenButtonsAudio() {
        host.connect(pen);
        int requests = pen.requests.size();
        post(BluetoothType.STARTRECORDONLYAPP);
        // A full second of idling with the pen's request count unchanged shows that starting this
        // recording sends nothing to the pen.
        host.idle(1000);
        assertEquals(requests, pen.requests.size());
        pen.press(1);
        assertEquals(1, host.next("record_btn").get("command").getAsInt());
        host.waitFor("audio", () -> host.bytes("record").length > 0);
    }
}
