/*
 * Drives the device's stream over UdpClient by supplying its own socket listener. When the link
 * comes up, it tells the connect listener and, from a new thread after 200 ms, sends the
 * open-stream command. Each received datagram goes to UdpReceiveParser and then to the test hook.
 * openStream and closeStream each send two bytes, SEND_HEAD followed by a command code. On
 * disconnect, the parser's frame state is released.
 */
package com.drasano.udp;

import com.ipotensic.baselib.utils.DDLog;

public class UdpCommander {

    private boolean isHeartbeat = false;

    private static volatile UdpCommander instance;

    private UdpCommander() {
    }

    public void modifyPassword(String old, String newPassword) {
    }

    public interface OnConnectListener {

        void onConnect();

        void onDisconnect();
    }

    private OnConnectListener connectListener;


    public interface testInterface {
        void onSend(byte[] data);

        void onRev(byte[] data);
    }

    public static final byte SEND_HEAD = 0x20;

    private testInterface testInterface;


    public static final byte MODIFY_PASSWORD = 0x03;
    public static final byte FRAME_END = 0x01;//指令结束
    public static final byte CMD_OPEN_STREAM = 0x36;//开启视频流
    public static final byte CMD_CLOSE_STREAM = 0x37;//关闭视频流


    /**
     * Handed to UdpClient in connect(); its callbacks run on UdpClient's pool threads.
     */
    private UdpClient.OnUdpSocketListener socketListener = new UdpClient.OnUdpSocketListener() {
        @Override
        public void onConnected() {
            if (connectListener != null)
                connectListener.onConnect();

            // A separate thread, so onConnected returns without the 200 ms delay.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isHeartbeat = true;
                    try {
                        DDLog.w("发送: open stream:");
                        Thread.sleep(200);
                        openStream();
                    } catch (Exception e) {
                        DDLog.w("发送openstream失败：" + e.getMessage());
                    }

                    DDLog.w("isheart:" + isHeartbeat);
                }
            }).start();
        }

        @Override
        public void onReceivedData(byte[] data) {
            try {
                // Runs on UdpClient's reader thread, so a slow parser or callback delays the next
                // receive.
                UdpReceiveParser.getInstance().parse(data);
                if (testInterface != null)
                    testInterface.onRev(data);
            } catch (Exception e) {
                DDLog.w("接收udp错误:" + e.getMessage());
            }
        }

        @Override
        public void onSendData(byte[] data) {
            if (testInterface != null)
                testInterface.onSend(data);
        }

        @Override
        public void onDisconnected() {
            if (connectListener != null)
                connectListener.onDisconnect();
            // Clears partial frame data so that a reconnect starts with an empty frame.
            UdpReceiveParser.getInstance().release();
        }
    };

    public static UdpCommander getInstance() {
        if (instance == null) {
            synchronized (UdpCommander.class) {
                if (instance == null) {
                    instance = new UdpCommander();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Every call passes the same listener; a call made while already connected does nothing.
     */
    public void connect() {
        UdpClient.getInstance().connect(socketListener);
    }


    public void disconnect() {
        isHeartbeat = false;
        UdpClient.getInstance().disConnect();
    }

    /**
     * Sent only if UdpClient is connected; otherwise the command is dropped without notice.
     */
    public void openStream() {
        byte[] cmd = {SEND_HEAD, CMD_OPEN_STREAM};
        UdpClient.getInstance().sendData(cmd);
    }

    public void closeStream() {
        byte[] cmd = {SEND_HEAD, CMD_CLOSE_STREAM};
        UdpClient.getInstance().sendData(cmd);
    }

    public void setTestInterface(UdpCommander.testInterface testInterface) {
        this.testInterface = testInterface;
    }

    /**
     * Reports the current state immediately to a listener; null removes it.
     */
    public void setConnectListener(OnConnectListener connectListener) {
        this.connectListener = connectListener;
        if (connectListener == null) return;
        if (UdpClient.getInstance().isConnected())
            connectListener.onConnect();
        else
            connectListener.onDisconnect();
    }
}
