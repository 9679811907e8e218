/*
 * Runs the socket client against a loopback ServerSocket, with the test itself as the client's
 * callback so that deliveries and events collect in lists. Each test builds a fresh client and
 * server. connect() starts the client, accepts the peer socket and waits for the connected
 * callback, and the tests then write or read on the peer and idle the main looper until results
 * arrive.
 */
package com.selmetix.pnote.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pen.Pen.frame;
import static pen.Pen.join;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LongSocketClientTest implements LongSocketClient.SocketCallback {
    /**
     * CopyOnWriteArrayList, because callbacks may be added from the client's threads while the
     * test thread polls the lists.
     */
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final List<LongSocketClient.ConnectionStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private Socket peer;
    private LongSocketClient client;

    @Override public void onReceiveBytes(byte[] bytes) { received.add(bytes); }
    @Override public void onSendSuccess(byte[] sendBytes) { calls.add("sent"); }
    @Override public void onError(String errorMsg) { calls.add("error"); }
    @Override public void onDisconnect() { calls.add("disconnect"); }
    @Override public void onConnectSuccess() { calls.add("connected"); }
    @Override public void onProgress(String desc) { }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client; the five-second accept timeout turns a client that never connects into a failure
        // rather than a hang.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        // A client of its own, so that destroy() leaves the singleton to the other tests.
        Constructor<LongSocketClient> constructor = LongSocketClient.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        client = constructor.newInstance();
        client.addConnectionStatusListener(statuses::add);
    }

    @After
    public void tearDown() throws Exception {
        client.destroy();
        server.close();
    }

    /**
     * Polls every 10 ms for up to five seconds and idles the Robolectric main looper on each
     * round, so that callbacks posted to it run; otherwise they would stay queued and the
     * condition would never turn true.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private OutputStream connect() throws Exception {
        // A heartbeat every 1000 ms with payload 0x01; the sending test expects it on the wire as
        // 0x01 followed by a newline.
        client.setHeartbeatConfig(1000, new byte[]{0x01}).init("127.0.0.1", server.getLocalPort(), this);
        client.connect();
        peer = server.accept();
        waitFor("connected", () -> calls.contains("connected"));
        return peer.getOutputStream();
    }

    private void write(OutputStream out, byte[] bytes) throws Exception {
        out.write(bytes);
        out.flush();
        // The 150 ms pause lets the client consume each write as its own read instead of merging
        // it with the next, which the split and joined framing cases rely on.
        Thread.sleep(150);
    }

    @Test
    public void connectsAndReassemblesPackets() throws Exception {
        OutputStream out = connect();
        assertTrue(client.isConnected());
        assertTrue(statuses.contains(LongSocketClient.ConnectionStatus.CONNECTED));

        byte[] first = frame(2, new byte[]{4, 1, 2, 3, 4, 5, 6, 7});
        byte[] second = frame(2, new byte[]{5, 1});
        write(out, new byte[]{9, 8});
        write(out, join(new byte[]{7}, first));
        write(out, join(second, frame(0, new byte[]{0x04})));
        write(out, new byte[]{0x5A, 2, 0, 0, 0, 0});
        write(out, java.util.Arrays.copyOf(first, 4));
        write(out, java.util.Arrays.copyOfRange(first, 4, first.length));
        // Seven writes yield six deliveries: {9, 8} gives one, the 7 before first gives two,
        // second joined with a small frame gives two, the zero-length header gives none, and the
        // two halves of first give one.
        waitFor("six deliveries", () -> received.size() == 6);
        // No mark: as it is. Bytes before a mark: as they are, then the packet. Two in one read:
        // each whole. A zero length: dropped. A packet split across reads: whole.
        assertArrayEquals(new byte[]{9, 8}, received.get(0));
        assertArrayEquals(new byte[]{7}, received.get(1));
        assertArrayEquals(first, received.get(2));
        assertArrayEquals(second, received.get(3));
        assertArrayEquals(frame(0, new byte[]{0x04}), received.get(4));
        assertArrayEquals(first, received.get(5));
    }

    @Test
    public void sendsBytesAndMessagesAndOneHeartbeatEachInterval() throws Exception {
        connect();
        // The first heartbeat goes out at once, from the pool.
        Thread.sleep(200);
        client.sendBytes(new byte[]{0x5A, 7});
        client.sendMessage("hi");
        InputStream in = peer.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] heartbeat = {0x01, '\n'};
        // Expected wire order: the immediate heartbeat, the raw bytes, the message as bare UTF-8
        // with no newline, then one heartbeat for each of the two idled 1000 ms intervals.
        byte[] expected = join(heartbeat, new byte[]{0x5A, 7}, "hi".getBytes(StandardCharsets.UTF_8), heartbeat, heartbeat);
        for (int interval = 0; interval < 2; interval++) {
            Thread.sleep(200);
            // Advancing the main looper by one interval fires the next scheduled heartbeat; the
            // 200 ms sleep before it gives the earlier sends time to reach the socket.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        peer.setSoTimeout(1000);
        byte[] buffer = new byte[64];
        while (got.size() < expected.length) {
            int n = in.read(buffer);
            got.write(buffer, 0, n);
        }
        Thread.sleep(200);
        // No extra bytes after a pause shows that exactly one heartbeat goes out per interval, not
        // a burst.
        assertEquals(0, in.available());
        assertArrayEquals(expected, got.toByteArray());
        assertTrue(calls.contains("sent"));
    }

    @Test
    public void noAddressFails() throws Exception {
        client.init(null, 0, this);
        client.connect();
        waitFor("failed", () -> statuses.contains(LongSocketClient.ConnectionStatus.FAILED));
        assertTrue(calls.contains("error"));
        assertFalse(client.isConnected());
    }

    @Test
    public void disconnectAndDestroyStopIt() throws Exception {
        connect();
        client.disconnect();
        assertFalse(client.isConnected());
        // The server reaches the end of the stream (after any heartbeat) rather than timing out.
        peer.setSoTimeout(2000);
        peer.getInputStream().readAllBytes();

        // Connects the same instance again after disconnect; after destroy it must stop reading,
        // so the frame written afterwards is never delivered.
        OutputStream out = connect();
        client.destroy();
        assertFalse(client.isConnected());
        write(out, frame(0, new byte[]{0x04}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void quietLinkStaysConnectedUntilTheServerCloses() throws Exception {
        // A 300 ms read timeout against 800 ms of silence lets several timeouts pass, and the
        // client must treat them as an idle link, not a broken one.
        client.setReadTimeout(300);
        OutputStream out = connect();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
        assertFalse(calls.contains("error"));
        write(out, frame(0, new byte[]{0x04}));
        waitFor("the packet", () -> received.size() == 1);

        peer.close();
        waitFor("disconnect", () -> calls.contains("disconnect"));
        assertFalse(client.isConnected());
        // Cleared so that the next connect() waits for a new connected callback instead of finding
        // the old one.
        calls.clear();
        connect();
        assertTrue(client.isConnected());
    }

    @Test
    public void reconnectsAtOnceAfterDisconnectAndAfterDestroy() throws Exception {
        connect();
        // Cleared so that the wait in connect() sees a fresh connected callback and the error
        // check covers only the reconnect.
        calls.clear();
        client.disconnect();
        connect();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
        assertFalse(calls.contains("error"));

        client.destroy();
        calls.clear();
        connect();
        assertTrue(client.isConnected());
    }
}
