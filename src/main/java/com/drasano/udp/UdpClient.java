/*
 * Talks to one device over a connected UDP socket and hands datagrams to a single listener.
 * connect() resolves the address and connects the socket under lock, then starts a reader task
 * tied to that socket. sendData() posts each send to the pool, and disConnect() clears the flag
 * and closes the socket, which ends the reader. isConnected gates everything: sendData() drops
 * data while it is false, and the reader stops once it is false. Listener callbacks run on pool
 * threads.
 */
package com.drasano.udp;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton UDP client for the device IP (the device.ip setting) and the fixed PORT. All socket work runs on its own cached pool.
 */
public class UdpClient {

    /**
     * Read once, when the singleton is built, so a later change to the device IP is not seen by
     * this instance.
     */
    private final String IP = GlobalState.deviceIp();
    private final int PORT = 7080;
    private volatile boolean isConnected = false;
    private InetAddress ipAddress = null;
    private DatagramSocket udpSocket;
    private DatagramPacket sendPacket, receivePacket;
    /**
     * Sized to the largest UDP datagram and reused by every receive, so each packet is copied out
     * before it is delivered.
     */
    private byte[] readBytes = new byte[65535];

    private OnUdpSocketListener socketListener;
    /**
     * Serialises connect and disconnect so that the flag and the socket change together.
     */
    private final byte[] lock = new byte[1];

    /**
     * Double-checked lazy creation over the volatile instance field.
     */
    public static UdpClient getInstance() {
        if (instance == null) {
            synchronized (UdpClient.class) {
                if (instance == null) {
                    instance = new UdpClient();
                    return instance;
                }
            }
        }
        return instance;
    }

    public void connect(OnUdpSocketListener listener) {
        // The listener is replaced even when the client is already connected; in that case the
        // task returns without calling it.
        socketListener = listener;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (isConnected) {
                            return;
                        }
                        DDLog.w("connect:   " + IP + ":" + PORT);
                        ipAddress = InetAddress.getByName(IP);
                        udpSocket = new DatagramSocket(null);
                        // For UDP, connecting sends no packet and only fixes the peer, so success
                        // does not mean the device answered.
                        udpSocket.connect(ipAddress, PORT);
                        isConnected = udpSocket.isConnected();
                        if (isConnected) {
                            socketListener.onConnected();
                            DDLog.w("udp连接成功");
                            startRead();
                        } else {
                            udpSocket.close();
                            socketListener.onDisconnected();
                            DDLog.w("udp连接失败");
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including an IP that cannot be resolved, ends in
                    // onDisconnected; the lock has already been released at this point.
                    isConnected = false;
                    if (udpSocket != null) udpSocket.close();
                    socketListener.onDisconnected();
                }
            }
        });
    }

    private static volatile UdpClient instance;

    private ExecutorService threadPool;

    private UdpClient() {
        threadPool = Executors.newCachedThreadPool();
    }

    /**
     * The loop exits only when, at the top, isConnected is false or the socket it started on is
     * closed, so a reconnect never gets a second reader. Receive errors, including those after the
     * socket is closed, are logged and the loop checks again.
     */
    private void startRead() {
        // Captures the current socket so the loop keeps watching this socket even after udpSocket
        // is replaced or set to null.
        final DatagramSocket socket = udpSocket;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (!isConnected || socket.isClosed())
                        return;
                    try {
                        receivePacket = new DatagramPacket(readBytes,
                                readBytes.length);

                        socket.receive(receivePacket);
                        if (receivePacket.getData() != null) {

                            int length = receivePacket.getLength();
                            // getLength() is the size of this datagram, so a 120-byte packet
                            // yields a fresh 120-byte array.
                            byte[] array = Arrays.copyOf(readBytes, length);
                            socketListener.onReceivedData(array);
                            Thread.sleep(1);
                        } else {
                            DDLog.w("没有udp数据");
                        }
                    } catch (Exception e) {
                        DDLog.e("接收udp数据失败:" + e.getMessage());
                    }
                }
            }
        });
    }

    public void sendData(final byte[] data) {
        // Checked before posting; if the client disconnects before the task runs, the send fails
        // in the catch and is only logged.
        if (!isConnected)
            return;
        // Each call is its own pool task, so two quick calls may go out in either order.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendPacket = new DatagramPacket(data,
                            data.length, ipAddress, PORT);
                    // onSendData is reported only after send() returns without an exception.
                    udpSocket.send(sendPacket);
                    if (socketListener != null) {
                        socketListener.onSendData(data);
                    }
                } catch (Exception e) {
                    DDLog.e("发送udp数据失败:" + e.getMessage());
                }
            }
        });
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void disConnect() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The flag is cleared under lock before the socket is closed, so the reader
                    // exits at its next check; a receive blocked on the closed socket throws, is
                    // logged once, and the loop then returns.
                    isConnected = false;
                    if (udpSocket != null) {
                        udpSocket.close();
                        udpSocket = null;
                    }
                    if (socketListener != null) {
                        socketListener.onDisconnected();
                    }
                }
            }
        });
    }

    public void setSocketListener(OnUdpSocketListener socketListener) {
        this.socketListener = socketListener;
    }

    public interface OnUdpSocketListener {

        void onConnected();

        void onReceivedData(byte[] data);

        void onSendData(byte[] data);

        void onDisconnected();
    }
}
