/*
 * Stands in for the pen, a Bluetooth LE recorder that these machines lack. It plays the pen
 * through Robolectric's own Bluetooth shadows: it advertises, offers the pen's GATT service and
 * answers each request per ../shared/protocol.md from its own state (files, battery, serial,
 * version, capacity, gain, modes, clock, recording). It also serves the pen's WiFi socket on
 * loopback while its WiFi is open.
 */
package pen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Pen {
    static final UUID SERVICE = uuid(0xAE20);
    static final UUID WRITE = uuid(0xAE21);
    static final UUID NOTIFY = uuid(0xAE22);
    static final UUID RECORD = uuid(0xAE23);
    static final UUID OTA = uuid(0xAE24);
    static final int CHUNK = 128;

    public final String name;
    public final String mac;
    /**
     * Fixed at 87 unless a test assigns it, so this pen never drains, whereas a real battery falls
     * with use; both advertise and the 0x03 answer read it.
     */
    public volatile int battery = 87;
    public volatile int gain = 3;
    public volatile int lowPowerMode = 0;
    public volatile int appShowState = -1;
    public volatile int recordState = 0;
    public volatile boolean hotspot = true;
    public final String serial;
    /**
     * These are fixed strings, and firmware sent over OTA is only collected, so the version and
     * version code stay the same after an update, unlike a real pen, whose reports follow the
     * firmware it runs.
     */
    public final String version = "PN-1.4.2";
    public final String versionCode = "142";
    public final long totalKb = 4 * 1024 * 1024;
    /** The files on the pen, oldest first. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Every request received, whole, in order: frames and raw writes. */
    public final List<byte[]> requests = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public final ByteArrayOutputStream heartbeats = new ByteArrayOutputStream();
    /** File packets sent on the WiFi socket rather than over BLE. */
    public volatile int wifiPackets;

    private final BluetoothDevice device;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private Calendar clock = Calendar.getInstance();
    private long clockSetAt = System.currentTimeMillis();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private ByteArrayOutputStream recording;
    private String recordingName = "";
    private long recordStart;
    private long recordedMillis;
    private long resumedAt;
    private volatile Thread transfer;
    private boolean otaMode;
    private ServerSocket wifiServer;
    private volatile OutputStream wifiOut;

    public Pen(BluetoothAdapter adapter, String name, String mac) {
        this.name = name;
        this.mac = mac;
        this.serial = "SN" + mac.replace(":", "");
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", short16));
    }

    public static byte[] frame(int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(payload.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x5A).put((byte) type).putShort((short) 0).putShort((short) payload.length).put(payload);
        return b.array();
    }

    /** Waits in real time; false when interrupted. */
    static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static byte[] u32(long value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    /** Advertises: service 0xAE20, battery XOR 0x35 as the first manufacturer byte, the name. */
    public void advertise(BluetoothAdapter adapter) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = join(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x20, (byte) 0xAE, 4, (byte) 0xFF, (byte) (battery ^ 0x35), 0x50, 0x4E},
                new byte[]{(byte) (nameBytes.length + 1), 0x09}, nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos());
        // Each call delivers this advert once, to the scan callbacks registered at that moment,
        // whereas a real pen keeps advertising on its own.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, WRITE, write);
        shadow.allowCharacteristicNotification(characteristic(service, NOTIFY, notify));
        shadow.allowCharacteristicNotification(characteristic(service, RECORD, notify));
        shadow.allowCharacteristicNotification(characteristic(service, OTA, write | notify));
        shadow.addDiscoverableService(service);
        synchronized (this) {
            this.gatt = gatt;
            app = shadow.getGattCallback();
        }
        shadow.setGattCallback(new DelegatingGattCallback(app) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue().clone();
                super.onCharacteristicWrite(g, c, status);
                if (WRITE.equals(c.getUuid())) {
                    received(written);
                } else if (OTA.equals(c.getUuid())) {
                    receivedOta(written);
                }
            }
        });
        // Like a real pen, it takes a moment to connect.
        new Thread(() -> {
            if (pause(100)) {
                shadow.notifyConnection(mac);
            }
        }, "pen-connect").start();
    }

    private synchronized void notify(UUID uuid, byte[] value) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    /** Requests longer than 256 bytes arrive split: frames are joined by their length. */
    private synchronized void received(byte[] written) {
        pending.writeBytes(written);
        byte[] bytes = pending.toByteArray();
        if (bytes[0] != 0x5A) {
            requests.add(bytes);
            pending.reset();
            return;
        }
        int length = bytes.length < 6 ? Integer.MAX_VALUE : (bytes[4] & 0xFF | (bytes[5] & 0xFF) << 8) + 6;
        if (bytes.length >= length) {
            pending.reset();
            pending.write(bytes, length, bytes.length - length);
            byte[] request = Arrays.copyOf(bytes, length);
            requests.add(request);
            answer(request[1], Arrays.copyOfRange(request, 6, length));
        }
    }

    /** On the OTA characteristic, a whole type-4 frame is a request; anything else is firmware. */
    private synchronized void receivedOta(byte[] written) {
        if (written.length >= 7 && written[0] == 0x5A && written[1] == 4 && (written[4] & 0xFF) + 6 == written.length) {
            requests.add(written);
            answer(4, Arrays.copyOfRange(written, 6, written.length));
        } else {
            firmware.writeBytes(written);
        }
    }

    private synchronized void answer(int type, byte[] payload) {
        int command = payload[0];
        byte[] args = Arrays.copyOfRange(payload, 1, payload.length);
        if (type == 0) {
            answerDevice(command, args);
        } else if (type == 2) {
            answerFile(command, args);
        } else if (type == 3) {
            answerRecord(command, args);
        } else if (type == 4) {
            answerOta(command, args);
        }
    }

    private void reply(int type, int command, byte[]... values) {
        byte[] packet = frame(type, join(new byte[]{(byte) command}, join(values)));
        notify(type == 4 ? OTA : type == 1 ? RECORD : NOTIFY, packet);
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void answerDevice(int command, byte[] args) {
        switch (command) {
            case 0x01:
                long usedKb = 0;
                for (byte[] file : files.values()) {
                    usedKb += (file.length + 1023) / 1024;
                }
                reply(0, 0x02, u32(totalKb - usedKb), u32(totalKb));
                break;
            case 0x03:
                reply(0, 0x04, new byte[]{(byte) battery});
                break;
            case 0x05:
                ByteBuffer t = ByteBuffer.wrap(args).order(ByteOrder.LITTLE_ENDIAN);
                clock = Calendar.getInstance();
                clock.set(t.getShort(), t.get() - 1, t.get(), t.get(), t.get(), t.get());
                clockSetAt = System.currentTimeMillis();
                break;
            case 0x0A:
                reply(0, 0x0B, text(version));
                break;
            case 0x0C:
                reply(0, 0x0D, text(serial));
                break;
            case 0x13:
                openWiFi();
                reply(0, 0x14, new byte[]{1}, text(name + "-AP"));
                break;
            case 0x15:
                closeWiFi();
                reply(0, 0x16);
                break;
            case 0x16:
                reply(0, 0x17, new byte[]{(byte) (hotspot ? 1 : 0)});
                break;
            case 0x19:
                reply(0, 0x1A, new byte[]{(byte) lowPowerMode});
                break;
            case 0x1B:
                lowPowerMode = args[0];
                reply(0, 0x1C, new byte[]{1});
                break;
            case 0x1D:
                appShowState = args[0];
                break;
            default:
                break;
        }
    }

    /** The pen's clock: the time syncTime set, moved on by the time since. */
    public Calendar clock() {
        Calendar now = (Calendar) clock.clone();
        now.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - clockSetAt));
        return now;
    }

    private void answerRecord(int command, byte[] args) {
        if (command >= 0x01 && command <= 0x08) {
            record(command);
        } else if (command == 0x13) {
            reply(3, 0x14, new byte[]{(byte) recordState});
        } else if (command == 0x15) {
            long now = System.currentTimeMillis();
            long recorded = recordedMillis + (recordState == 1 ? now - resumedAt : 0);
            long all = recordState == 0 ? 0 : now - recordStart;
            reply(3, 0x16, new byte[]{(byte) (all / 1000), (byte) (all / 1000 >> 8)}, u32(recorded / 1000));
        } else if (command == 0x17) {
            reply(3, 0x18, text(recordingName));
        } else if (command == 0x19) {
            reply(3, 0x1A, new byte[]{(byte) gain});
        } else if (command == 0x1B) {
            gain = args[0];
            reply(3, 0x1C, new byte[]{1});
        }
    }

    /** 1/5 start, 2/6 pause, 3/7 continue, 4/8 stop; a stopped recording joins the files. */
    private void record(int command) {
        int action = (command - 1) % 4;
        long now = System.currentTimeMillis();
        if (action == 0 && recordState == 0) {
            Calendar c = clock();
            recordingName = String.format("%04d%02d%02d_%02d%02d%02d.pcm", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            recording = new ByteArrayOutputStream();
            recordStart = now;
            resumedAt = now;
            recordedMillis = 0;
            recordState = 1;
            reply(1, 0x00, text(recordingName));
            new Thread(this::stream, "pen-microphone").start();
        } else if (action == 1 && recordState == 1) {
            recordedMillis += now - resumedAt;
            recordState = 2;
        } else if (action == 2 && recordState == 2) {
            resumedAt = now;
            recordState = 1;
        } else if (action == 3 && recordState != 0) {
            recordState = 0;
            files.put(recordingName, recording.toByteArray());
            recordingName = "";
        }
    }

    /** The microphone: one chunk of audio each 100 ms while recording. */
    private void stream() {
        int sample = 0;
        while (true) {
            synchronized (this) {
                if (recordState == 0) {
                    return;
                }
                if (recordState == 1) {
                    // There is no microphone here: each chunk is 64 bytes of a synthetic sine tone
                    // of amplitude 100, with the phase carried on across chunks, rather than
                    // recorded sound.
                    byte[] chunk = new byte[64];
                    for (int i = 0; i < chunk.length; i++) {
                        chunk[i] = (byte) (100 * Math.sin(sample++ / 8.0));
                    }
                    recording.writeBytes(chunk);
                    reply(1, 0x01, chunk);
                }
            }
            if (!pause(100)) {
                return;
            }
        }
    }

    /** Presses the pen's record button: the pen acts on it and tells the app. */
    public synchronized void press(int command) {
        record(command);
        reply(3, command);
    }

    private void answerFile(int command, byte[] args) {
        ByteBuffer b = ByteBuffer.wrap(args).order(ByteOrder.LITTLE_ENDIAN);
        switch (command) {
            case 0x00:
                List<byte[]> list = new ArrayList<>();
                list.add(new byte[]{(byte) files.size()});
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    byte[] fileName = text(file.getKey());
                    list.add(join(u32(file.getValue().length), new byte[]{(byte) fileName.length}, fileName));
                }
                reply(2, 0x01, list.toArray(new byte[0][]));
                break;
            case 0x02:
            case 0x06:
                int from = b.getInt();
                int end = command == 0x06 ? b.getInt() : Integer.MAX_VALUE;
                String fileName = new String(args, b.position(), b.remaining(), StandardCharsets.UTF_8);
                send(fileName, from, end);
                break;
            case 0x07:
                transfer = null;
                break;
            case 0x09:
                boolean deleted = files.remove(new String(args, StandardCharsets.UTF_8)) != null;
                reply(2, 0x0A, new byte[]{(byte) (deleted ? 1 : 0)});
                break;
            case 0x11:
                files.clear();
                reply(2, 0x12);
                break;
            default:
                break;
        }
    }

    /** Sends bytes from..end of a file: 03 name, 04 chunks, 05 1; on the WiFi socket while it is connected. */
    private void send(String fileName, int from, int end) {
        byte[] file = files.getOrDefault(fileName, new byte[0]);
        byte[] bytes = Arrays.copyOfRange(file, Math.min(from, file.length), Math.min(end, file.length));
        Thread thread = new Thread(() -> {
            sendFilePacket(frame(2, join(new byte[]{0x03}, text(fileName))));
            for (int i = 0; i < bytes.length; i += CHUNK) {
                if (transfer != Thread.currentThread()) {
                    return;
                }
                sendFilePacket(frame(2, join(new byte[]{0x04}, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK)))));
                if (!pause(10)) {
                    return;
                }
            }
            sendFilePacket(frame(2, new byte[]{0x05, 1}));
        }, "pen-transfer");
        transfer = thread;
        thread.start();
    }

    private void sendFilePacket(byte[] packet) {
        OutputStream out = wifiOut;
        if (out != null) {
            try {
                out.write(packet);
                out.flush();
                wifiPackets++;
                return;
            } catch (IOException e) {
                wifiOut = null;
            }
        }
        notify(NOTIFY, packet);
    }

    /**
     * Installs nothing, unlike a real update: 0x02 only empties firmware and starts collecting,
     * and 0x05 answers 1 just when the announced length equals the bytes received, e.g. 4096
     * announced after 4096 bytes written.
     */
    private void answerOta(int command, byte[] args) {
        if (command == 0x00) {
            reply(4, 0x01, text(versionCode));
        } else if (command == 0x02) {
            otaMode = true;
            firmware.reset();
            reply(4, 0x03, new byte[]{1});
        } else if (command == 0x05) {
            int length = ByteBuffer.wrap(args).order(ByteOrder.LITTLE_ENDIAN).getInt();
            reply(4, 0x06, new byte[]{(byte) (length == firmware.size() ? 1 : 0)});
        }
    }

    /** The port of the pen's WiFi socket on loopback, while its WiFi is open. */
    public int wifiPort() {
        return wifiServer.getLocalPort();
    }

    private void openWiFi() {
        if (wifiServer != null) {
            return;
        }
        try {
            // Port 0 lets the system pick a free loopback port instead of the pen's fixed
            // WIFI_PORT on its hotspot, so the app must be pointed at wifiPort() before it
            // connects; the accept loop below serves one client at a time.
            wifiServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ServerSocket server = wifiServer;
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    wifiOut = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (this) {
                            (otaMode ? firmware : heartbeats).write(buffer, 0, n);
                        }
                    }
                    wifiOut = null;
                }
            } catch (IOException closed) {
                wifiOut = null;
            }
        }, "pen-wifi").start();
    }

    private void closeWiFi() {
        try {
            if (wifiServer != null) {
                wifiServer.close();
            }
        } catch (IOException ignored) {
        }
        wifiServer = null;
    }

    /** Passes every callback that RxAndroidBle uses on to its own callback. */
    static class DelegatingGattCallback extends BluetoothGattCallback {
        final BluetoothGattCallback d;

        DelegatingGattCallback(BluetoothGattCallback d) {
            this.d = d;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { d.onConnectionStateChange(g, s, n); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { d.onServicesDiscovered(g, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { d.onCharacteristicRead(g, c, s); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { d.onCharacteristicWrite(g, c, s); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { d.onCharacteristicChanged(g, c); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor x, int s) { d.onDescriptorRead(g, x, s); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor x, int s) { d.onDescriptorWrite(g, x, s); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { d.onReliableWriteCompleted(g, s); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { d.onReadRemoteRssi(g, r, s); }
        @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { d.onMtuChanged(g, m, s); }
        @Override public void onPhyUpdate(BluetoothGatt g, int t, int r, int s) { d.onPhyUpdate(g, t, r, s); }
        @Override public void onPhyRead(BluetoothGatt g, int t, int r, int s) { d.onPhyRead(g, t, r, s); }
        @Override public void onServiceChanged(BluetoothGatt g) { d.onServiceChanged(g); }
        @Override public void onConnectionUpdated(BluetoothGatt g, int i, int l, int t, int s) { d.onConnectionUpdated(g, i, l, t, s); }
    }
}
