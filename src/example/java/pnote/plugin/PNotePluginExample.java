/*
 * Runs PNotePlugin under Robolectric the way Android and Flutter would host it, then drives it
 * through scanning, connecting, device queries, recording and file operations against a simulated
 * pen holding three files. Host is built first. It grants permissions, turns Bluetooth and
 * location on, makes bindService hand back the service's binder, attaches the plugin and
 * subscribes to its event stream. Every Dart call goes through call, which builds the argument
 * map, asks the messenger's method-call handler for a reply and then lets the main looper run.
 * Events pile up in one shared list: next consumes "data" events in order through a cursor, and
 * bytes joins payloads by type. close must run last, and run calls it in a finally block.
 */
package pnote.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmetix.pnote.service.WindBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.plugins.RxJavaPlugins;
import pen.Pen;

/**
 * The start: does what Android and Flutter would do for PNotePlugin, then calls its methods
 * against a pen holding three files and prints each reply and each event.
 * Run it with: mvn test -Dtest=PNotePluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PNotePluginExample {

    /** The hosts' part: Android's (permissions, Bluetooth, the bound service) and Flutter's (channels). */
    public static class Host {
        /**
         * This must match the name the plugin registers its stream handler under, because the
         * constructor looks that handler up by this string.
         */
        public static final String EVENTS = "com.sinohealth.pnote_plugin/events";
        public final Application app = RuntimeEnvironment.getApplication();
        public final BluetoothAdapter adapter;
        public final BinaryMessenger messenger = new BinaryMessenger();
        public final PNotePlugin plugin = new PNotePlugin();
        /**
         * A copy-on-write list lets next and bytes iterate while the event sink appends, without a
         * ConcurrentModificationException.
         */
        public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        public final FlutterPlugin.FlutterPluginBinding binding;
        private final ServiceController<WindBluetoothService> service;
        private final boolean print;
        /**
         * Index of the first event next has not yet passed over. It only moves forward.
         */
        private int cursor;

        public Host(boolean print) {
            this.print = print;
            // A user grants the permissions and turns Bluetooth and location on.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // The adapter comes from the application's BluetoothManager, so enabling it on the
            // shadow is what the plugin sees.
            adapter = app.getSystemService(BluetoothManager.class).getAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
            // Android creates the service that PNote.init binds and hands back its binder.
            service = Robolectric.buildService(WindBluetoothService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WindBluetoothService.class),
                    service.get().onBind(null));
            // Flutter attaches the plugin, and Dart listens on its event channel.
            binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
            // Attaching must come first, because the stream handler fetched on the next line is
            // registered while the plugin attaches.
            plugin.onAttachedToEngine(binding);
            messenger.getStreamHandler(EVENTS).onListen(null, event -> {
                if (print) {
                    Object payload = ((Map<?, ?>) event).get("payload");
                    System.out.println("  event " + ((Map<?, ?>) event).get("type") + ": "
                            + (payload instanceof byte[] ? ((byte[]) payload).length + " bytes" : payload));
                }
                // Events are kept whether or not printing is on, since next and bytes read them.
                events.add((Map<String, Object>) event);
            });
        }

        /** Calls a method as Dart would; the reply is its value, "notImplemented" or "error code: message". */
        public Object call(String method, Object... keysAndValues) {
            Map<String, Object> arguments = new HashMap<>();
            // Arguments come in key, value pairs. An odd count fails with
            // ArrayIndexOutOfBoundsException at the last key.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            Object reply = reply(messenger, method, arguments);
            if (print) {
                System.out.println(method + (arguments.isEmpty() ? "" : " " + arguments) + " -> " + reply);
            }
            // Gives main-looper work posted by the call 300 ms to run before the next call is
            // made.
            idle(300);
            return reply;
        }

        /** Calls a method on the channel a messenger holds; the reply as call gives it. */
        public static Object reply(BinaryMessenger messenger, String method, Object arguments) {
            // A one-element array lets the anonymous Result store the reply. It is read as soon as
            // onMethodCall returns, so an answer delivered later leaves the reply null.
            Object[] reply = new Object[1];
            messenger.getMethodCallHandler("com.sinohealth.pnote_plugin/methods").onMethodCall(new MethodCall(method, arguments),
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            reply[0] = result;
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            // For example, error("E", "bad", null) gives the reply "E: bad", and
                            // the details are dropped.
                            reply[0] = errorCode + ": " + errorMessage;
                        }

                        @Override
                        public void notImplemented() {
                            reply[0] = "notImplemented";
                        }
                    });
            return reply[0];
        }

        /** Lets the main looper run for a while, as Android's would. */
        public void idle(long millis) {
            // The do-while idles the looper at least once, even when millis is 0.
            long end = System.currentTimeMillis() + millis;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            } while (System.currentTimeMillis() < end);
        }

        public void waitFor(String what, BooleanSupplier condition) {
            // Waits up to 10 s, idling the looper every 10 ms. On timeout the assertion lists
            // every event received, which helps show what did arrive.
            long end = System.currentTimeMillis() + 10000;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + "; events: " + events);
                }
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
        }

        private static void sleep() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than swallowing it. The caller's loop goes
                // on.
                Thread.currentThread().interrupt();
            }
        }

        /** The next "data" event, after those already taken, whose "cmd" is the given one. */
        public JsonObject next(String cmd) {
            JsonObject[] found = new JsonObject[1];
            // Scans only from the cursor onward. Non-data events, and data events with another
            // cmd, are passed over.
            waitFor("a " + cmd + " event", () -> {
                for (int i = cursor; i < events.size(); i++) {
                    Map<String, Object> event = events.get(i);
                    if ("data".equals(event.get("type"))) {
                        JsonObject json = JsonParser.parseString((String) event.get("payload")).getAsJsonObject();
                        if (cmd.equals(json.get("cmd").getAsString())) {
                            // Moving the cursor past the match means any skipped events before it
                            // are never seen again. For example, with [connect at 0, search at 1],
                            // next("search") sets the cursor to 2, and a later next("connect")
                            // cannot find index 0.
                            cursor = i + 1;
                            found[0] = json;
                            return true;
                        }
                    }
                }
                return false;
            });
            return found[0];
        }

        /** All payload bytes of the events of a type ("file" or "record"), joined. */
        public byte[] bytes(String type) {
            // Ignores the cursor and joins every payload of the type in arrival order.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map<String, Object> event : events) {
                if (type.equals(event.get("type"))) {
                    out.writeBytes((byte[]) event.get("payload"));
                }
            }
            return out.toByteArray();
        }

        /** Scans, connects to the pen and takes the connected answer. */
        public void connect(Pen pen) {
            // Waits for a search answer before connecting, so the scan has reported the pen by
            // then.
            call("startSearch");
            next("search");
            call("connectDevice", "name", pen.name, "address", pen.mac);
            next("connect");
        }

        public WindBluetoothService service() {
            return service.get();
        }

        public void close() {
            plugin.onDetachedFromEngine(binding);
            service.destroy();
            idle(100);
            // Clears RxJava's global hooks so a later test does not inherit them.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void run() {
        Host host = new Host(true);
        // The three files are zero-filled, with 3000, 1200 and 700 bytes, and they are put in
        // place before the pen advertises.
        Pen pen = new Pen(host.adapter, "PNote-A1", "C0:FF:EE:00:00:01");
        pen.files.put("20261201_090000.pcm", new byte[3000]);
        pen.files.put("20261203_141500.pcm", new byte[1200]);
        pen.files.put("20261210_080000.pcm", new byte[700]);
        pen.advertise(host.adapter);
        try {
            // init goes first, so the listener reaches the service before any request is posted.
            host.call("init");
            host.call("isBluetoothEnabled");
            host.call("startSearch");
            host.next("search");
            host.call("stopSearch");
            host.call("connectDevice", "name", pen.name, "address", pen.mac);
            host.next("connect");
            host.call("isDeviceConnected");
            host.call("syncTime");
            host.call("sendAppShowState", "state", 1);
            for (String get : new String[]{"getCBC", "getSn", "getDeviceCapacity", "getDeviceVersion"}) {
                host.call(get);
            }
            // Leaves 1.5 s for the answers to the four queries above to arrive as events.
            host.idle(1500);
            host.call("startRecord");
            host.idle(800);
            host.call("getRecordState");
            host.call("getFileNameOnlyRecording");
            host.call("getTimeOnlyRecording");
            host.call("pauseRecord");
            host.idle(500);
            host.call("continueRecord");
            host.idle(500);
            host.call("stopRecord");
            host.idle(800);
            host.call("getRecordFileList");
            host.next("file_list");
            // Asks for the 1200-byte file from offset 200. Two "transfer" events are awaited: the
            // start (state 4) and then the end state.
            host.call("startGetFile", "fileName", "20261203_141500.pcm", "offset", 200);
            host.next("transfer");
            host.next("transfer");
            // The delete answer is awaited before listing again, so the second file_list follows
            // the deletion.
            host.call("deleteRecordFile", "fileName", "20261210_080000.pcm");
            host.next("delete");
            host.call("getRecordFileList");
            host.next("file_list");
            host.call("closeConnect");
            host.call("isDeviceConnected");
            host.call("openBluetoothSettings");
            // A name outside the plugin's methods. call prints whichever of the three Result
            // outcomes it gets.
            host.call("noSuchMethod");
            host.idle(500);
        } finally {
            // In the finally block, so the plugin is detached and the service destroyed even when
            // a wait times out.
            host.close();
        }
    }
}
