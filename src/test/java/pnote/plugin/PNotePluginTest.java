/*
 * Tests the Flutter plugin end to end through an in-process host that makes method calls and
 * collects events as JSON, with a simulated pen on Robolectric's Bluetooth adapter. setUp gives
 * the pen a 20000-byte and a 300-byte file and calls init; most tests then connect and compare
 * events with the pen's recorded requests. Requests are raw byte arrays with a type at index 1 and
 * a command at index 6, which waitForRequest uses to wait for a given command.
 */
package pnote.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.ui.DeviceDataListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import pen.Pen;

@RunWith(RobolectricTestRunner.class)
public class PNotePluginTest {
    private PNotePluginExample.Host host;
    private Pen pen;
    /**
     * Filled with i * 7 as bytes, and large enough that stopping a transfer midway leaves only
     * part of it.
     */
    private final byte[] first = new byte[20000];

    @Before
    public void setUp() {
        host = new PNotePluginExample.Host(false);
        pen = new Pen(host.adapter, "PNote-A1", "C0:FF:EE:00:00:01");
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) (i * 7);
        }
        pen.files.put("a.pcm", first);
        pen.files.put("b.pcm", new byte[300]);
        pen.advertise(host.adapter);
        host.call("init");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private byte[] lastRequest() {
        return pen.requests.get(pen.requests.size() - 1);
    }

    /**
     * Only the latest request is checked, so an earlier match that was followed by another request
     * does not count.
     */
    private void waitForRequest(int type, int command) {
        host.waitFor("request " + type + "/" + command, () -> !pen.requests.isEmpty()
                && lastRequest()[1] == type && lastRequest()[6] == command);
    }

    @Test
    public void initHandsTheListenerToTheServiceAndTheStreamOpensAndCloses() {
        host.call("isDeviceConnected");
        assertFalse(host.next("connect").get("connect_state").getAsBoolean());
        // Cancelling the event stream must stop delivery: the same query afterwards adds no event.
        host.messenger.getStreamHandler(PNotePluginExample.Host.EVENTS).onCancel(null);
        int before = host.events.size();
        host.call("isDeviceConnected");
        host.idle(300);
        assertEquals(before, host.events.size());
    }

    @Test
    public void searchReportsEachPenOnceWithItsBatteryAndStops() {
        Pen second = new Pen(host.adapter, "PNote-B2", "C0:FF:EE:00:00:02");
        second.battery = 200;
        host.call("startSearch");
        JsonObject found = host.next("search");
        assertEquals("PNote-A1", found.get("name").getAsString());
        assertEquals(pen.mac, found.get("mac").getAsString());
        assertEquals(87, found.get("battery").getAsInt());
        // Advertising the first pen again must not produce a second event for it; only the new pen
        // adds one, leaving two events.
        pen.advertise(host.adapter);
        second.advertise(host.adapter);
        // 200 is 0xC8, a negative byte: the battery comes out negative.
        assertEquals((byte) 200, host.next("search").get("battery").getAsInt());
        host.idle(300);
        assertEquals(2, host.events.size());
        host.call("stopSearch");
        host.waitFor("the scan to stop", () -> shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectsToASeenPenOnlyAndCloses() {
        host.call("startSearch");
        host.next("search");
        // An address not seen in the scan fails with connect_state false and echoes the requested
        // address.
        host.call("connectDevice", "name", "other", "address", "C0:FF:EE:00:00:09");
        JsonObject unknown = host.next("connect");
        assertEquals("C0:FF:EE:00:00:09", unknown.get("mac").getAsString());
        assertFalse(unknown.get("connect_state").getAsBoolean());
        host.call("connectDevice", "name", pen.name, "address", pen.mac);
        assertTrue(host.next("connect").get("connect_state").getAsBoolean());
        assertEquals(true, host.call("isDeviceConnected"));
        // isDeviceConnected also emits a connect event; it is consumed here so that the next event
        // read comes from closing.
        host.next("connect");
        host.call("closeConnect");
        assertFalse(host.next("connect").get("connect_state").getAsBoolean());
        assertEquals(false, host.call("isDeviceConnected"));
    }

    @Test
    public void bluetoothStateAndSettings() {
        assertEquals(true, host.call("isBluetoothEnabled"));
        shadowOf(host.adapter).setEnabled(false);
        assertEquals(false, host.call("isBluetoothEnabled"));

        host.call("openBluetoothSettings");
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, intent.getAction());
        // With no activity attached, the settings screen is started from the application context,
        // which Android requires to carry FLAG_ACTIVITY_NEW_TASK; once an activity is attached, it
        // is started from that activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        host.plugin.onAttachedToActivity(() -> activity);
        host.call("openBluetoothSettings");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void syncTimeSetsThePenClockAndAppShowStateDefaultsToOne() {
        host.connect(pen);
        host.call("syncTime");
        host.call("sendAppShowState", "state", 3);
        host.waitFor("show state 3", () -> pen.appShowState == 3);
        // syncTime must set the pen's clock to within three seconds of now.
        assertTrue(Math.abs(pen.clock().getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 3000);
        host.call("sendAppShowState");
        host.waitFor("show state 1", () -> pen.appShowState == 1);
    }

    @Test
    public void recordingCommandsStatesNameAndAudio() {
        host.connect(pen);
        int[] states = new int[4];
        String[] calls = {"startRecord", "pauseRecord", "continueRecord", "stopRecord"};
        String name = null;
        for (int i = 0; i < calls.length; i++) {
            host.call(calls[i]);
            // The start is reported with the name of the pen's new recording.
            JsonObject record = host.next("record");
            states[i] = record.get("record_state").getAsInt();
            name = record.get("file_name").getAsString();
            // Each call maps to type 3 with command i + 1: start 1, pause 2, continue 3, stop 4;
            // the button-back calls use 5 to 8.
            waitForRequest(3, i + 1);
            host.waitFor("audio", () -> host.bytes("record").length > 0);
            host.idle(400);
        }
        assertArrayEquals(new int[]{1, 2, 1, 0}, states);
        // The file name comes from the last record event and must begin with the year on the pen's
        // clock.
        assertEquals(String.valueOf(pen.clock().get(Calendar.YEAR)), name.substring(0, 4));
        // The audio the app got is the recording the pen kept.
        assertArrayEquals(pen.files.get(name), host.bytes("record"));
    }

    @Test
    public void buttonBackRecordingSendsItsOwnCommands() {
        host.connect(pen);
        String[] calls = {"startBtnBackRecord", "pauseBtnBackRecord", "continueBtnBackRecord", "stopBtnBackRecord"};
        int[] penStates = {1, 2, 1, 0};
        for (int i = 0; i < calls.length; i++) {
            host.call(calls[i]);
            waitForRequest(3, i + 5);
            int state = penStates[i];
            host.waitFor("pen state " + state, () -> pen.recordState == state);
        }
        // Two files were preloaded, so a third shows that the button recording was kept on the
        // pen.
        assertEquals(3, pen.files.size());
    }

    @Test
    public void audioOfARecordingTheAppDidNotStartIsDropped() {
        host.connect(pen);
        // A recording started from the pen's button still reports record_btn, but because the app
        // started no recording, its audio never reaches the app.
        pen.press(1);
        assertEquals(1, host.next("record_btn").get("command").getAsInt());
        host.idle(500);
        assertEquals(0, host.bytes("record").length);
    }

    @Test
    public void deviceValuesArriveAsDataEvents() {
        host.connect(pen);
        host.call("getCBC");
        assertEquals(pen.battery, host.next("cbc").get("cbc").getAsInt());
        host.call("getSn");
        assertEquals(pen.serial, host.next("sn").get("sn").getAsString());
        host.call("getDeviceCapacity");
        JsonObject space = host.next("space");
        assertEquals(pen.totalKb, space.get("total").getAsLong());
        // With the two preloaded files on the pen, residue is expected to be the total minus 21.
        assertEquals(pen.totalKb - 20 - 1, space.get("residue").getAsLong());
        host.call("getDeviceVersion");
        assertEquals(pen.version, host.next("version").get("version").getAsString());
    }

    @Test
    public void recordingValuesArriveWhileRecording() {
        host.connect(pen);
        host.call("getRecordState");
        // The record state arrives as a string: "0" before recording, "1" after startRecord.
        assertEquals("0", host.next("record_state").get("state").getAsString());
        host.call("startRecord");
        // 1.5 seconds of recording, so both time fields reach at least 1.
        host.idle(1500);
        host.call("getRecordState");
        assertEquals("1", host.next("record_state").get("state").getAsString());
        host.call("getFileNameOnlyRecording");
        assertTrue(host.next("record_name").get("file_name").getAsString().endsWith(".pcm"));
        host.call("getTimeOnlyRecording");
        JsonObject time = host.next("record_time");
        assertTrue(time.get("all_time").getAsInt() >= 1);
        assertTrue(time.get("second_time").getAsInt() >= 1);
    }

    @Test
    public void fileListAndDelete() {
        host.connect(pen);
        host.call("getRecordFileList");
        JsonArray files = host.next("file_list").getAsJsonArray("files");
        assertEquals(2, files.size());
        assertEquals("a.pcm", files.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(first.length, files.get(0).getAsJsonObject().get("size").getAsInt());
        assertEquals(300, files.get(1).getAsJsonObject().get("size").getAsInt());
        // Deleting answers 1 the first time and 0 once the file is already gone.
        host.call("deleteRecordFile", "fileName", "a.pcm");
        assertEquals(1, host.next("delete").get("result").getAsInt());
        host.call("deleteRecordFile", "fileName", "a.pcm");
        assertEquals(0, host.next("delete").get("result").getAsInt());
        host.call("getRecordFileList");
        files = host.next("file_list").getAsJsonArray("files");
        assertEquals(1, files.size());
        assertEquals("b.pcm", files.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void fileTransferFromAnOffsetAndStop() {
        host.connect(pen);
        host.call("startGetFile", "fileName", "a.pcm");
        host.next("transfer");
        // Stopping midway leaves a prefix of the file: shorter than the whole and equal to its
        // first bytes.
        host.call("stopGetFile", "fileName", "a.pcm");
        host.idle(800);
        byte[] stopped = host.bytes("file");
        assertTrue(stopped.length < first.length);
        assertArrayEquals(Arrays.copyOf(first, stopped.length), stopped);

        // Resuming from offset 100 appends bytes 100 to the end after the stopped prefix, so the
        // collected file bytes hold both parts in order.
        host.call("startGetFile", "fileName", "a.pcm", "offset", 100);
        JsonObject start = host.next("transfer");
        assertEquals(4, start.get("state").getAsInt());
        assertEquals("a.pcm", start.get("file_name").getAsString());
        assertEquals(1, host.next("transfer").get("state").getAsInt());
        byte[] all = host.bytes("file");
        assertArrayEquals(Arrays.copyOfRange(first, 100, first.length), Arrays.copyOfRange(all, stopped.length, all.length));
    }

    @Test
    public void unknownMethodAndFailingCall() {
        // An unknown method answers notImplemented; a plugin attached with no context answers with
        // the error string instead of throwing.
        assertEquals("notImplemented", host.call("noSuchMethod"));
        PNotePlugin detached = new PNotePlugin();
        BinaryMessenger messenger = new BinaryMessenger();
        detached.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(null, messenger));
        assertEquals("pnote_error: PNote context unavailable", PNotePluginExample.Host.reply(messenger, "getSn", null));
    }

    @Test
    public void connectStateIsReadInItsForms() throws Exception {
        // The private listener and flag are read by reflection so that connect events can be fed
        // straight in.
        Field field = PNotePlugin.class.getDeclaredField("deviceListener");
        field.setAccessible(true);
        DeviceDataListener listener = (DeviceDataListener) field.get(host.plugin);
        Field connected = PNotePlugin.class.getDeclaredField("deviceConnected");
        connected.setAccessible(true);
        // Cases run in order and each expectation is the flag after that input, so a case that
        // expects the previous value may leave it unchanged: "1" gives true, the spaced 0 and the
        // event without cmd leave it true, "FALSE" gives false, true gives true, and the unspaced
        // 0 gives false.
        String[][] cases = {
                {"{\"cmd\":\"x\",\"connect_state\":\"1\"}", "true"},
                {"{\"cmd\":\"x\",\"connect_state\": 0}", "true"},
                {"{\"connect_state\":false}", "true"},
                {"{\"cmd\":\"x\",\"connect_state\":\"FALSE\"}", "false"},
                {"{\"cmd\":\"x\",\"connect_state\":true}", "true"},
                {"{\"cmd\":\"x\",\"connect_state\":0}", "false"},
        };
        for (String[] c : cases) {
            listener.onDeviceDataEvent(c[0]);
            assertEquals(c[0], Boolean.valueOf(c[1]), connected.get(host.plugin));
        }
    }

    @Test
    public void aMalformedPacketIsDroppedAndTheNextIsRead() {
        BluetoothEvent bad = new BluetoothEvent(BluetoothType.TESTBUF);
        // The bad packet differs from the good one in byte 4 and lacks its final byte; it must
        // yield no event, and the good one after it yields the single wifi_state of 4.
        bad.setBuffer(new byte[]{0x5A, 0, 0, 0, 1, 0, 0x17});
        EventBus.getDefault().post(bad);
        BluetoothEvent good = new BluetoothEvent(BluetoothType.TESTBUF);
        good.setBuffer(new byte[]{0x5A, 0, 0, 0, 2, 0, 0x17, 1});
        EventBus.getDefault().post(good);
        assertEquals(4, host.next("wifi_state").get("state").getAsInt());
        assertEquals(1, host.events.size());
    }
}
