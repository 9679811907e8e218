/*
 * Keeps one TCP connection to a configured server on Android, reads its byte stream on a pool
 * thread, and hands data and status to a SocketCallback and listeners on the main thread. Callers
 * use getInstance, then init with address and callback, then connect. A successful connect starts
 * the receive loop and a heartbeat that the main-thread Handler schedules. The loop splits the
 * stream into packets that begin with 0x5A and carry a little-endian length in bytes 4 and 5,
 * collects partial packets in a shared ByteBuffer, and posts bytes outside any packet as they
 * arrive. disconnect and destroy tear this shared state down, and destroy stops the pool until
 * init builds a new one.
 */
package com.selmetix.pnote.service;

import android.os.Handler;
import android.os.Looper;

import com.selmetix.pnote.util.PNoteLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TCP长连接客户端
 */
public class LongSocketClient {
    private static final String TAG = "LongSocketClient";
    /**
     * First byte of every packet. The receive path scans for it to find where a packet starts, and
     * bytes that come before it are posted on their own.
     */
    private static final byte PACKET_MARK = 0x5A;
    /**
     * Bytes 4 and 5 hold the length, low byte first. MIN_PACKET_LENGTH is both the least number of
     * bytes needed to read that field and the fixed part added to it. For example, a length field
     * of 10 gives a 16-byte packet.
     */
    private static final int LENGTH_FIELD_INDEX_1 = 4;
    private static final int LENGTH_FIELD_INDEX_2 = 5;
    private static final int MIN_PACKET_LENGTH = 6;
    private static final int MIN_DYNAMIC_LENGTH = 1;
    /**
     * Also the capacity of the first halfPacketBuffer. When the buffer fills to this many bytes,
     * the receive loop posts what it holds as one array. The threshold stays at this value after
     * setMaxTempBufferSize.
     */
    private static final int FORCE_CALLBACK_THRESHOLD = 20 * 1024;
    /**
     * A partial packet that has gained no bytes for this long is posted as it stands once the
     * receive loop next checks.
     */
    private static final long FORCE_CALLBACK_TIMEOUT = 10 * 1000;

    private static final byte[] DEFAULT_HEARTBEAT_DATA = new byte[]{0x01};
    private static final long DEFAULT_HEARTBEAT_INTERVAL = 30 * 1000;
    /**
     * Written after each heartbeat payload. sendBytes and sendMessage do not append it.
     */
    private static final byte[] DEFAULT_MSG_DELIMITER = "\n".getBytes(StandardCharsets.UTF_8);
    private static final int DEFAULT_CONNECT_TIMEOUT = 5 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;
    private static final int DEFAULT_RECONNECT_INTERVAL = 3 * 1000;
    private static final int DEFAULT_MAX_RECONNECT_COUNT = 5;
    private static final int DEFAULT_BUFFER_SIZE = 10 * 1024;
    private static final int DEFAULT_MAX_TEMP_BUFFER_SIZE = 20 * 1024;
    private static final int DEFAULT_CORE_THREAD = 2;
    private static final int DEFAULT_MAX_THREAD = 5;
    private static final long THREAD_KEEP_ALIVE_TIME = 60;
    /**
     * The connect watcher sleeps this long between checks, so it interrupts the attempt between 0
     * and 100 ms after connectTimeout has passed.
     */
    private static final int CONNECT_TIMEOUT_CHECK_INTERVAL = 100;

    public enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED,
        RECONNECTING,
        FAILED
    }

    public interface ConnectionStatusListener {
        void onStatusChanged(ConnectionStatus status);
    }

    public interface SocketCallback {
        void onReceiveBytes(byte[] bytes);
        void onSendSuccess(byte[] sendBytes);
        void onError(String errorMsg);
        void onDisconnect();
        void onConnectSuccess();
        void onProgress(String desc);
    }

    private String serverIp;
    private int serverPort;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeout = DEFAULT_READ_TIMEOUT;
    private int reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
    private int maxReconnectCount = DEFAULT_MAX_RECONNECT_COUNT;
    private int currentReconnectCount = 0;
    private byte[] msgDelimiter = DEFAULT_MSG_DELIMITER;
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private boolean debugLogEnable = false;
    private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    private byte[] heartbeatData = DEFAULT_HEARTBEAT_DATA;
    private int maxTempBufferSize = DEFAULT_MAX_TEMP_BUFFER_SIZE;

    /**
     * The pool adds threads beyond its two core threads only when the 50-slot queue is full. The
     * receive loop holds one thread for its whole run, so the other runs the connect watcher and
     * the heartbeat. With a full queue, the oldest waiting task is discarded without notice.
     * destroy shuts it down, and init makes a new one.
     */
    private ThreadPoolExecutor executor = newExecutor();

    private static ThreadPoolExecutor newExecutor() {
        return new ThreadPoolExecutor(
                DEFAULT_CORE_THREAD,
                DEFAULT_MAX_THREAD,
                THREAD_KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(50),
                r -> new Thread(r, "LongSocketClient-Thread"),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    private final ReentrantLock connectLock = new ReentrantLock();
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * These flags are read by pool threads and by the main thread. isReceiving stops a second
     * receive loop from starting, and isReconnecting marks an attempt in progress and keeps the
     * connect watcher alive.
     */
    private volatile boolean isReceiving = false;
    private volatile boolean isReconnecting = false;
    private volatile boolean isHeartbeatRunning = false;
    /**
     * Status, progress, error and receive callbacks are posted here so they run on the main
     * looper. The heartbeat chain is scheduled here too, so sendHeartbeat runs on the main thread
     * and hands the write to the pool.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One fixed instance, so removeCallbacks in stopHeartbeat cancels exactly the pending
     * heartbeat.
     */
    private final Runnable heartbeatRunnable = this::sendHeartbeat;
    private SocketCallback callback;
    /**
     * Iterated only through a copy made on the main thread, so a listener that removes itself
     * during a notification does not break the loop.
     */
    private final List<ConnectionStatusListener> statusListeners = new ArrayList<>();

    /**
     * Stays in write mode between calls, so position() is the number of buffered bytes.
     * checkCompletePacketByDynamicLength flips it to read mode and returns it to write mode with
     * compact or clear.
     */
    private ByteBuffer halfPacketBuffer = ByteBuffer.allocate(FORCE_CALLBACK_THRESHOLD);
    /**
     * True while the buffer holds bytes that begin with 0x5A and wait for the rest of their
     * packet.
     */
    private volatile boolean hasUncompletedPacket = false;

    /**
     * The holder class is initialized on the first getInstance call, so the one instance is
     * created lazily. JVM class initialization runs once across threads.
     */
    public static class SingletonHolder {
        private static final LongSocketClient INSTANCE = new LongSocketClient();
        private SingletonHolder() {}
    }

    /**
     * callback is read when the post runs, not when it is queued, so a callback cleared in the
     * meantime gets nothing.
     */
    private void callbackError(String msg) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(msg);
            }
        });
    }

    private void callbackProgress(String msg) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onProgress(msg);
            }
        });
    }

    /**
     * 包格式：首字节0x5A，第4、5字节为小端长度字段，总长度 = 长度字段 + 6
     */
    private void checkCompletePacketByDynamicLength() {
        // Parses the buffered bytes as a packet. It posts every complete packet, keeps an
        // incomplete tail, and drops data whose first byte is not the mark. Example: 5A 00 00 00
        // 03 00 a b c 5A gives length 3 and a total of 9 bytes. Those 9 bytes are posted, the
        // trailing 5A is buffered again, and the recursive call finds 1 < 6 and keeps caching it.
        if (!hasUncompletedPacket) {
            return;
        }

        ((Buffer) halfPacketBuffer).flip();

        // After the flip, remaining equals the number of bytes buffered so far.
        int remaining = halfPacketBuffer.remaining();
        // Fewer than 6 bytes cannot include both length bytes. compact puts the buffer back in
        // write mode with the bytes kept.
        if (remaining < MIN_PACKET_LENGTH) {
            logD("实际可读字节数（" + remaining + "）不足最小包长度（" + MIN_PACKET_LENGTH + "），继续缓存");
            halfPacketBuffer.compact();
            return;
        }

        // The copy lets the header be inspected. The get moves the position, so the rewind that
        // follows puts it back at 0 before the complete packet is read.
        byte[] bufferCopy = new byte[remaining];
        halfPacketBuffer.get(bufferCopy);
        ((Buffer) halfPacketBuffer).rewind();

        // A buffer that does not start with the mark is discarded whole, and nothing from it is
        // posted.
        if (bufferCopy[0] != PACKET_MARK) {
            logW("缓存首字节非0x5A，丢弃异常数据");
            ((Buffer) halfPacketBuffer).clear();
            hasUncompletedPacket = false;
            return;
        }

        // The & 0xFF keeps each byte unsigned. Example: byte 4 = 0x2C and byte 5 = 0x01 give
        // 0x012C = 300, so the packet is 306 bytes in total.
        int lowByte = bufferCopy[LENGTH_FIELD_INDEX_1] & 0xFF;
        int highByte = bufferCopy[LENGTH_FIELD_INDEX_2] & 0xFF;
        int dynamicDataLength = (highByte << 8) | lowByte;

        // A length field of zero makes the buffered bytes count as invalid, and they are cleared
        // without being posted.
        if (dynamicDataLength < MIN_DYNAMIC_LENGTH) {
            logW("动态长度无效（" + dynamicDataLength + " < " + MIN_DYNAMIC_LENGTH + "），丢弃当前半包");
            ((Buffer) halfPacketBuffer).clear();
            hasUncompletedPacket = false;
            return;
        }

        int totalPacketLength = dynamicDataLength + MIN_PACKET_LENGTH;

        if (remaining >= totalPacketLength) {
            logD("实际可读字节数（" + remaining + "）≥ 完整包总长度（" + totalPacketLength + "），回调完整包");

            byte[] completePacket = new byte[totalPacketLength];
            halfPacketBuffer.get(completePacket);
            postReceiveCallback(completePacket);

            // Bytes that follow the complete packet in the same buffer are copied out before clear
            // resets it.
            int leftoverRemaining = halfPacketBuffer.remaining();
            byte[] leftoverBytes = new byte[leftoverRemaining];
            if (leftoverRemaining > 0) {
                halfPacketBuffer.get(leftoverBytes);
            }
            ((Buffer) halfPacketBuffer).clear();

            // A leftover that starts with the mark is buffered again and parsed by recursion, so
            // several packets received in one read are each posted. A leftover that starts with
            // any other byte is dropped.
            if (leftoverRemaining > 0) {
                if (leftoverBytes[0] == PACKET_MARK) {
                    halfPacketBuffer.put(leftoverBytes);
                    hasUncompletedPacket = true;
                    checkCompletePacketByDynamicLength();
                } else {
                    logW("剩余数据非0x5A开头，丢弃");
                    hasUncompletedPacket = false;
                }
            } else {
                hasUncompletedPacket = false;
            }
        } else {
            logD("实际可读字节数（" + remaining + "）不足完整包总长度（" + totalPacketLength + "），继续缓存");
            // The earlier rewind put the position back at 0, so compact keeps every byte, header
            // included, for the next read to extend.
            halfPacketBuffer.compact();
        }
    }

    /**
     * Called from the connect, receive, heartbeat and send paths, and from disconnect. The fields
     * are set to null afterwards even if a close throws, so isConnected reports false.
     */
    private void closeResources() {
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (IOException e) {
            logE("关闭资源异常：" + e.getMessage());
        }
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    public static LongSocketClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Clearing isReconnecting first lets the connect watcher's loop end and lets a later connect
     * start.
     */
    private void handleConnectError(String msg, ConnectionStatus status) {
        isReconnecting = false;
        logE(msg);
        callbackError(msg);
        notifyStatusChanged(status);
    }

    private void logD(String msg) {
        PNoteLogger.i(msg);
    }

    private void logE(String msg) {
        PNoteLogger.e(msg);
    }

    private void logW(String msg) {
        PNoteLogger.i(msg);
    }

    /**
     * The log line is written on the calling thread, and delivery happens on the main thread.
     * Listeners are called first, each in its own try so one that throws does not stop the rest.
     * The callback is then mapped: CONNECTED to onConnectSuccess, DISCONNECTED to onDisconnect,
     * FAILED to onError, and RECONNECTING to onProgress.
     */
    private void notifyStatusChanged(ConnectionStatus status) {
        logD("状态变化：" + status.name());
        mainHandler.post(() -> {
            List<ConnectionStatusListener> tempListeners = new ArrayList<>(statusListeners);
            for (ConnectionStatusListener listener : tempListeners) {
                try {
                    listener.onStatusChanged(status);
                } catch (Exception e) {
                    logE("监听器通知异常：" + e.getMessage());
                }
            }
            if (callback != null) {
                switch (status) {
                    case CONNECTED:
                        callback.onConnectSuccess();
                        break;
                    case DISCONNECTED:
                        // The failing side has closed the socket already, so a socket from a later
                        // connect is left as it is.
                        callback.onDisconnect();
                        break;
                    case FAILED:
                        callback.onError("连接失败");
                        break;
                    default:
                        callback.onProgress("状态：" + status.name());
                }
            }
        });
    }

    /**
     * Posts every buffered byte as one array, whether or not it forms a whole packet, then empties
     * the buffer. A position of 0 means nothing is buffered.
     */
    private void postHalfPacketCallback() {
        if (halfPacketBuffer.position() == 0) {
            return;
        }
        ((Buffer) halfPacketBuffer).flip();
        byte[] halfPacketBytes = new byte[halfPacketBuffer.remaining()];
        halfPacketBuffer.get(halfPacketBytes);
        postReceiveCallback(halfPacketBytes);
        ((Buffer) halfPacketBuffer).clear();
        hasUncompletedPacket = false;
    }

    /**
     * Null and empty arrays are skipped. Every caller passes a newly made array, so later buffer
     * changes cannot alter bytes already posted.
     */
    private void postReceiveCallback(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onReceiveBytes(bytes);
            }
        });
    }

    /**
     * Handles one read in one of two states. With no partial packet held, the read is scanned for
     * the mark. With one held, the whole read is appended. Example: a read of 01 02 5A 00 00 00 02
     * 00 AA BB posts [01 02], buffers the 8 bytes from 5A, and the check finds length 2, total 8,
     * and posts them.
     */
    private void processPacketReassembly(byte[] readData, int length) {
        int pos = 0;

        while (pos < length) {
            if (!hasUncompletedPacket) {
                int start = pos;
                while (start < length && readData[start] != PACKET_MARK) {
                    start++;
                }

                // The read holds no mark from pos on, so all of it is posted as one loose array.
                if (start >= length) {
                    int noMarkLength = length - pos;
                    byte[] noMarkData = new byte[noMarkLength];
                    System.arraycopy(readData, pos, noMarkData, 0, noMarkLength);
                    postReceiveCallback(noMarkData);
                    break;
                }

                if (start > pos) {
                    int preDataLength = start - pos;
                    byte[] preData = new byte[preDataLength];
                    System.arraycopy(readData, pos, preData, 0, preDataLength);
                    postReceiveCallback(preData);
                }

                // Everything from the mark to the end of the read goes into the buffer, later
                // marks included. The header parser then splits it into packets.
                int remainingLength = length - start;
                hasUncompletedPacket = true;

                // The bytes from the mark on do not fit, so they are dropped rather than partly
                // stored.
                if (halfPacketBuffer.remaining() < remainingLength) {
                    logW("半包缓存容量不足，丢弃部分数据");
                    hasUncompletedPacket = false;
                } else {
                    halfPacketBuffer.put(readData, start, remainingLength);
                    checkCompletePacketByDynamicLength();
                }

                // This branch takes in the rest of the read at once, so the loop ends after one
                // pass.
                pos = length;
            } else {
                int remainingLength = length - pos;
                // The read does not fit after the held bytes, so both the held partial packet and
                // this read are discarded.
                if (halfPacketBuffer.remaining() < remainingLength) {
                    logW("半包缓存容量不足，丢弃部分数据");
                    hasUncompletedPacket = false;
                    ((Buffer) halfPacketBuffer).clear();
                    pos = length;
                } else {
                    halfPacketBuffer.put(readData, pos, remainingLength);
                    checkCompletePacketByDynamicLength();

                    boolean hasNextMark = false;
                    for (int i = pos + remainingLength; i < length; i++) {
                        if (readData[i] == PACKET_MARK) {
                            hasNextMark = true;
                            break;
                        }
                    }

                    if (hasNextMark) {
                        logD("检测到下一个0x5A标识，先回调当前半包");
                        postHalfPacketCallback();
                        hasUncompletedPacket = false;
                        pos = length;
                    } else {
                        pos = length;
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread. It queues the write on the pool and schedules itself again whether
     * or not that write succeeds. After a failed write the resources are closed, so the next run
     * finds no connection and stops the chain.
     */
    private void sendHeartbeat() {
        if (!isConnected() || !isHeartbeatRunning) {
            stopHeartbeat();
            return;
        }
        logD("发送心跳：" + Arrays.toString(heartbeatData));
        executor.execute(() -> {
            try {
                // Writes the payload and then the delimiter, followed by a single flush.
                outputStream.write(heartbeatData);
                outputStream.write(msgDelimiter);
                outputStream.flush();
                logD("心跳发送成功");
            } catch (Exception e) {
                logE("心跳发送失败：" + e.getMessage());
                closeResources();
                notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            }
        });
        mainHandler.postDelayed(heartbeatRunnable, heartbeatInterval);
    }

    /**
     * The first heartbeat goes out at once, and the flag stops a second self-scheduling chain from
     * starting.
     */
    private void startHeartbeat() {
        if (isHeartbeatRunning || !isConnected()) {
            return;
        }
        isHeartbeatRunning = true;
        logD("启动心跳：间隔=" + heartbeatInterval + "ms");
        sendHeartbeat();
    }

    /**
     * The loop holds a pool thread for as long as the socket stays connected.
     */
    private void startReceiveThread() {
        if (isReceiving || !isConnected()) {
            return;
        }
        isReceiving = true;
        logD("接收线程启动（支持0x5A开头+小端长度字段动态组包）");
        // Captured so the error path can tell the socket it read from apart from one a later
        // connect has created.
        final Socket receiveSocket = socket;
        executor.execute(() -> {
            byte[] buffer = new byte[bufferSize];
            long lastReceiveTime = System.currentTimeMillis();
            try {
                while (!Thread.currentThread().isInterrupted() && isConnected()) {
                    // The size check runs before the next read, so a full buffer is emptied before
                    // more bytes are added.
                    if (halfPacketBuffer.position() >= FORCE_CALLBACK_THRESHOLD) {
                        logD("半包缓存超限（" + FORCE_CALLBACK_THRESHOLD + "字节），强制回调");
                        postHalfPacketCallback();
                        lastReceiveTime = System.currentTimeMillis();
                        continue;
                    }

                    // This check runs only between reads. read() blocks for up to readTimeout, so
                    // a stalled partial packet is flushed only after the next read returns or times
                    // out.
                    if (hasUncompletedPacket && System.currentTimeMillis() - lastReceiveTime > FORCE_CALLBACK_TIMEOUT) {
                        logD("整包重组超时（" + FORCE_CALLBACK_TIMEOUT + "ms），强制回调已接收数据");
                        postHalfPacketCallback();
                        lastReceiveTime = System.currentTimeMillis();
                        continue;
                    }

                    // A read that passes readTimeout only ends this wait: the link may be quiet, and
                    // a heartbeat write that fails reports a dead one.
                    int readLen;
                    try {
                        readLen = inputStream.read(buffer);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    // -1 means the peer has closed its end of the stream.
                    if (readLen == -1) {
                        logE("服务端关闭连接，read()返回-1");
                        closeResources();
                        notifyStatusChanged(ConnectionStatus.DISCONNECTED);
                        break;
                    }

                    // A short sleep keeps a zero-length read from spinning the loop.
                    if (readLen == 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    processPacketReassembly(buffer, readLen);
                    // Reset only after bytes arrive, so the 10-second limit counts time since the
                    // last data.
                    lastReceiveTime = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                logE("接收线程被中断：" + e.getMessage());
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logE("接收异常：" + e.getMessage());
                // A socket that disconnect has closed, or that a new connect has replaced, ends
                // the loop without an error, and the new socket is left open.
                if (socket == receiveSocket) {
                    callbackError("接收异常：" + e.getMessage());
                    closeResources();
                }
                notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            } finally {
                // Whatever is still buffered is posted before the state is reset. isReceiving is
                // cleared last so that a later connect can start a new loop.
                if (halfPacketBuffer.position() > 0) {
                    postHalfPacketCallback();
                    logD("接收线程结束，兜底回调剩余半包数据");
                }
                ((Buffer) halfPacketBuffer).clear();
                hasUncompletedPacket = false;
                isReceiving = false;
                logD("接收线程结束");
            }
        });
    }

    private void stopHeartbeat() {
        if (!isHeartbeatRunning) {
            return;
        }
        isHeartbeatRunning = false;
        mainHandler.removeCallbacks(heartbeatRunnable);
        logD("停止心跳");
    }

    /**
     * Duplicates are checked with equals, so adding the same listener twice keeps one entry.
     */
    public void addConnectionStatusListener(ConnectionStatusListener listener) {
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
            logD("添加监听器：" + listener.getClass().getSimpleName());
        }
    }

    public void clearConnectionStatusListeners() {
        statusListeners.clear();
        logD("清空所有监听器");
    }

    /**
     * A missing address or port is only reported, through FAILED, while a missing callback throws
     * on the caller's thread. After destroy, callback is null, so init must run again before
     * connect.
     */
    public void connect() {
        // While connected, listeners receive CONNECTED again. During an attempt, the attempt
        // reports its outcome. Either way no second attempt starts.
        if (isConnected() || isReconnecting) {
            logD("已连接/重连中，无需操作");
            if (isConnected()) {
                notifyStatusChanged(ConnectionStatus.CONNECTED);
            }
            return;
        }

        if (serverIp == null || serverPort <= 0) {
            String msg = "配置异常：IP/端口未设置";
            logE(msg);
            callbackError(msg);
            notifyStatusChanged(ConnectionStatus.FAILED);
            return;
        }

        if (callback == null) {
            throw new IllegalArgumentException("SocketCallback 未初始化");
        }

        // The attempt holds connectLock until it ends, so a disconnect made during it waits until
        // the attempt has finished.
        executor.execute(() -> {
            connectLock.lock();
            isReconnecting = true;
            notifyStatusChanged(ConnectionStatus.RECONNECTING);

            final long startTime = System.currentTimeMillis();
            final Thread connectThread = Thread.currentThread();
            // 超时检测：超过连接超时时间后中断连接线程
            executor.execute(() -> {
                try {
                    while (isReconnecting && !connectThread.isInterrupted()) {
                        Thread.sleep(CONNECT_TIMEOUT_CHECK_INTERVAL);
                        if (System.currentTimeMillis() - startTime > connectTimeout) {
                            logE("连接超时（" + connectTimeout + "ms），中断线程");
                            connectThread.interrupt();
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    logD("超时检测线程中断");
                    Thread.currentThread().interrupt();
                }
            });

            try {
                // Streams and a socket left from an earlier connection are closed before the new
                // socket replaces them.
                closeResources();
                socket = new Socket();
                // The read timeout is set before connecting and applies to every read the receive
                // loop makes.
                socket.setSoTimeout(readTimeout);
                socket.connect(new InetSocketAddress(serverIp, serverPort), connectTimeout);

                // The interrupt flag is checked once connect returns, so a connect that finishes
                // after the watcher fired still counts as a timeout.
                if (connectThread.isInterrupted()) {
                    throw new InterruptedException("连接超时中断");
                }

                // Both streams are set before CONNECTED is sent and before the receive loop and
                // heartbeat start, because those use the streams.
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                isReconnecting = false;
                currentReconnectCount = 0;

                logD("连接成功：" + serverIp + ":" + serverPort);
                notifyStatusChanged(ConnectionStatus.CONNECTED);
                callbackProgress("连接成功");
                startReceiveThread();
                startHeartbeat();
            } catch (InterruptedException e) {
                handleConnectError("连接超时：" + e.getMessage(), ConnectionStatus.FAILED);
            } catch (Exception e) {
                handleConnectError("连接失败：" + e.getMessage(), ConnectionStatus.FAILED);
            } finally {
                connectLock.unlock();
            }
        });
    }

    private void autoReconnect() {}

    /**
     * Order matters here. disconnect closes the socket, shutdownNow interrupts the pool threads,
     * and removeCallbacksAndMessages(null) drops the pending heartbeat and any queued callbacks.
     * After that, the callback and listeners are released.
     */
    public void destroy() {
        disconnect();
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        mainHandler.removeCallbacksAndMessages(null);
        callback = null;
        clearConnectionStatusListeners();
        logD("客户端已销毁");
    }

    /**
     * The flags are cleared under connectLock. Closing the socket makes a read blocked in the
     * receive loop throw. Because socket is then null, the loop skips the error callback but still
     * posts DISCONNECTED.
     */
    public void disconnect() {
        try {
            connectLock.lock();
            isReconnecting = false;
            isHeartbeatRunning = false;
            currentReconnectCount = 0;
        } finally {
            connectLock.unlock();
        }
        stopHeartbeat();
        closeResources();
        isReceiving = false;
        logD("主动断开连接");
        callbackProgress("连接已断开");
    }

    /**
     * Address and callback take effect on the next connect. The pool is rebuilt only if destroy
     * has shut it down.
     */
    public void init(String serverIp, int serverPort, SocketCallback callback) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.callback = callback;
        if (executor.isShutdown()) {
            executor = newExecutor();
        }
        logD("初始化：IP=" + serverIp + ", Port=" + serverPort);
    }

    /**
     * All five conditions must hold. A socket cleared by disconnect or by a failure reported as
     * DISCONNECTED reads as not connected.
     */
    public boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected()
                && !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    public boolean isHeartbeatRunning() {
        return isHeartbeatRunning;
    }

    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        if (listener != null) {
            statusListeners.remove(listener);
            logD("移除监听器：" + listener.getClass().getSimpleName());
        }
    }

    /**
     * Runs on the caller's thread and blocks in write. onSendSuccess and onProgress are called
     * directly on that thread, while errors are posted to the main thread.
     */
    public void sendBytes(byte[] sendBytes) {
        if (sendBytes == null || sendBytes.length == 0) {
            callbackError("发送数据为空");
            return;
        }
        if (!isConnected()) {
            callbackError("连接未建立，无法发送");
            return;
        }
        try {
            outputStream.write(sendBytes);
            outputStream.flush();
            logD("发送数据成功：长度=" + sendBytes.length);
            if (callback != null) {
                callback.onSendSuccess(sendBytes);
                callback.onProgress("发送成功：长度=" + sendBytes.length);
            }
        } catch (Exception e) {
            String msg = "发送失败：" + e.getMessage();
            logE(msg);
            // A failed write closes the connection and sends DISCONNECTED before the error is
            // reported.
            closeResources();
            notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            callbackError(msg);
        }
    }

    /**
     * The string is sent as UTF-8 with no delimiter added.
     */
    public void sendMessage(String msg) {
        if (msg == null || msg.isEmpty()) {
            callbackError("发送消息为空");
            return;
        }
        byte[] sendBytes = msg.getBytes(StandardCharsets.UTF_8);
        sendBytes(sendBytes);
    }

    /**
     * Read when a receive loop starts, so a new size applies to loops started afterwards.
     */
    public LongSocketClient setBufferSize(int size) {
        this.bufferSize = size > 0 ? size : DEFAULT_BUFFER_SIZE;
        return this;
    }

    /**
     * Used both as the socket connect timeout and as the watcher's limit.
     */
    public LongSocketClient setConnectTimeout(int timeout) {
        this.connectTimeout = timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT;
        return this;
    }

    public LongSocketClient setDebugLogEnable(boolean enable) {
        this.debugLogEnable = enable;
        logD("调试日志：" + (enable ? "开启" : "关闭"));
        return this;
    }

    /**
     * Both values are read at each beat, so a change applies from the next heartbeat.
     */
    public LongSocketClient setHeartbeatConfig(long interval, byte[] data) {
        this.heartbeatInterval = interval > 0 ? interval : DEFAULT_HEARTBEAT_INTERVAL;
        this.heartbeatData = data != null && data.length > 0 ? data : DEFAULT_HEARTBEAT_DATA;
        logD("心跳配置：间隔=" + heartbeatInterval + "ms，数据=" + Arrays.toString(heartbeatData));
        return this;
    }

    public LongSocketClient setMaxReconnectCount(int count) {
        this.maxReconnectCount = count >= 0 ? count : DEFAULT_MAX_RECONNECT_COUNT;
        return this;
    }

    /**
     * Replaces halfPacketBuffer with a new empty one, so any bytes buffered before the call are
     * lost.
     */
    public LongSocketClient setMaxTempBufferSize(int size) {
        this.maxTempBufferSize = size > 0 ? size : DEFAULT_MAX_TEMP_BUFFER_SIZE;
        this.halfPacketBuffer = ByteBuffer.allocate(this.maxTempBufferSize);
        logD("缓冲区最大容量：" + maxTempBufferSize + "字节");
        return this;
    }

    public LongSocketClient setMsgDelimiter(byte[] delimiter) {
        this.msgDelimiter = delimiter != null && delimiter.length > 0 ? delimiter : DEFAULT_MSG_DELIMITER;
        return this;
    }

    /**
     * Applied to the socket during connect, so it takes effect on the next connection.
     */
    public LongSocketClient setReadTimeout(int timeout) {
        this.readTimeout = timeout > 0 ? timeout : DEFAULT_READ_TIMEOUT;
        return this;
    }

    public LongSocketClient setReconnectInterval(int interval) {
        this.reconnectInterval = interval > 0 ? interval : DEFAULT_RECONNECT_INTERVAL;
        return this;
    }

    /**
     * Private, so getInstance returns the only instance.
     */
    private LongSocketClient() {
    }

}
