/*
 * Keeps one TCP connection for the whole process and moves bytes over it on a cached thread pool.
 * connect() opens the socket with a 3000 ms timeout and, on success, starts a sender task and a
 * receiver task. send() queues bytes into a shared ByteBuf and wakes the sender, which writes
 * everything queued in one write. send(), the sender loop and close() all take sendLock, and the
 * sender's wait() is what lets the other two in. close() runs asynchronously, shuts the streams
 * and socket, and ends with onDisconnected even when nothing was open.
 */
package com.drasano.tcp;

import com.ipotensic.baselib.utils.DDLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpClient {
    private static volatile TcpClient instance;
    private final int TIMEOUT = 3000;
    private Socket socket = null;
    private InputStream reader = null;
    private OutputStream writer = null;
    private AtomicBoolean isConnected = new AtomicBoolean(false);
    private SocketAddress address;
    /**
     * Pending outgoing bytes, written by send() and drained by the sender only while sendLock is
     * held; they are read from index 0, so the reader index never moves.
     */
    private volatile ByteBuf buffer = Unpooled.buffer(2048);
    private final byte[] result = new byte[1024];
    /**
     * Used only as a monitor and for wait/notify between send(), close() and the sender task.
     */
    private final byte[] sendLock = new byte[1];
    private OnCustomSocketListener socketListener;

    private TcpClient() {
    }

    public void setSocketListener(OnCustomSocketListener socketListener) {
        this.socketListener = socketListener;
    }

    public interface OnCustomSocketListener {
        void onConnected();

        void onReceivedData(byte[] data, int len);

        void onDisconnected();
    }

    /**
     * Double-checked lazy creation; because the field is volatile, the second check sees a fully
     * built instance.
     */
    public static TcpClient getInstance() {
        if (instance == null) {
            synchronized (TcpClient.class) {
                if (instance == null) {
                    instance = new TcpClient();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Set while a connect task runs so that overlapping connect() calls return at once; it is
     * cleared without the lock at the end of the task.
     */
    private volatile boolean isConnecting = false;

    public void connect(final String ip, final int port) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Only the test-and-set is synchronized; a second task arriving now sees true and
                // returns before it reaches the reset of the flag.
                synchronized (TcpClient.this) {
                    if (isConnecting) return;
                    isConnecting = true;
                }

                // A client that is already connected ignores the call, apart from clearing
                // isConnecting.
                if (!isConnected.get()) {
                    try {
                        DDLog.w("开始连接socket");
                        socket = new Socket();
                        address = new InetSocketAddress(ip, port);
                        if (socket != null && !socket.isConnected()) {
                            // Blocks for up to TIMEOUT ms; a refusal or timeout lands in the
                            // catch, which logs and calls close(), so the listener still hears
                            // onDisconnected.
                            socket.connect(address, TIMEOUT);
                            isConnected.set(true);
                            if (socketListener != null)
                                socketListener.onConnected();
                            // The listener hears onConnected before either worker task exists, so
                            // a send() inside that callback is queued and written once the sender
                            // starts.
                            startSendThread();
                            startReceiveThread();
                        } else {
                            close();
                        }
                    } catch (Exception e) {
                        DDLog.w("socket连接失败:" + e.getMessage());
                        close();
                    }
                }
                isConnecting = false;
            }
        });
    }

    public boolean isConnect() {
        return isConnected.get();
    }

    /**
     * Posted to the pool, so close() returns at once; the teardown then waits for sendLock, which
     * the sender holds except while it is inside wait().
     */
    public void close() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (sendLock) {
                    try {
                        // The flag is cleared before notify(), so the woken sender fails its loop
                        // test and exits instead of waiting again.
                        isConnected.set(false);
                        sendLock.notify();
                        if (reader != null) {
                            reader.close();
                            reader = null;
                        }
                        if (writer != null) {
                            writer.close();
                            writer = null;
                        }

                        if (socket != null) {
                            DDLog.w("关闭socket");
                            socket.close();
                            socket = null;
                        }
                    } catch (Exception e) {
                        DDLog.e("socket断开错误:" + e.toString());
                    }
                    if (socketListener != null) {
                        socketListener.onDisconnected();
                    }
                }
            }
        });
    }

    /**
     * Bytes passed while disconnected are dropped without notice. If more than 1536 bytes are
     * still pending, they are discarded first: with 1600 queued, sending 100 leaves only those
     * 100.
     */
    public void send(byte[] buf) {
        synchronized (sendLock) {
            if (isConnect()) {
                if (buffer.readableBytes() > 1536) {
                    buffer.clear();
                }
                buffer.writeBytes(buf, 0, buf.length);
                sendLock.notify();
            }
        }
    }

    /**
     * Copies bytes 0..writerIndex: with 10 and then 6 bytes queued before the sender wakes, it
     * returns one 16-byte array. It returns null when nothing is queued.
     */
    private byte[] getWroteBytes() {
        if (buffer.writerIndex() <= 0) return null;
        byte[] tmp = new byte[buffer.writerIndex()];
        buffer.getBytes(0, tmp);
        return tmp;
    }

    private void startSendThread() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (sendLock) {
                    try {
                        // Runs with sendLock held; the wait() in the loop releases it so that
                        // send() and close() can enter.
                        writer = socket.getOutputStream();
                        while (socket != null && isConnected.get() && writer != null) {
                            byte[] tmp = getWroteBytes();
                            if (tmp != null) {
                                writer.write(tmp);
                                writer.flush();
                                // Cleared only after a successful write; a failed write goes to
                                // the catch, which drops the pending bytes and closes.
                                buffer.clear();
                            }
                            // Waits with no timeout; after any wakeup the loop tests the
                            // connection again before writing.
                            sendLock.wait();
                        }
                        buffer.clear();
                        DDLog.w("socket发送线程结束");

                    } catch (Exception e) {
                        DDLog.e("socket发送错误:" + e.getMessage());
                        buffer.clear();
                        close();
                    }
                }
            }
        });
    }

    private void startReceiveThread() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // result is reused by every read, so the listener must use or copy the first
                    // len bytes before returning. A return of -1 means the peer closed; the loop
                    // then closes this side too and ends.
                    reader = socket.getInputStream();
                    while (reader != null && isConnected.get()) {
                        // Blocks until data arrives, the stream ends or an error occurs; when
                        // close() shuts the socket under a blocked read, the read throws and the
                        // catch posts another close().
                        int len = reader.read(result);
                        if (len == -1) {
                            close();
                            break;
                        }
                        if (socketListener != null) {
                            socketListener.onReceivedData(result, len);
                        }
                    }
                    DDLog.w("socket接收线程结束");
                } catch (Exception e) {
                    DDLog.e("socket断开 " + e.getMessage());
                    close();
                }
            }
        });
    }

    /**
     * Cached pool: each connect, close, sender and receiver task gets a fresh thread when no idle
     * one is available.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();

}
