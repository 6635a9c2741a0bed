// Stand-in for the Wi-Fi camera device, which can't be had here: UDP 7080 streams JPEG frames it
// draws itself, TCP 7050 takes the light commands, HTTP 8080 answers the settings API.
// Loopback only. Run: java stubs/standin/DeviceServer.java
package standin;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

public class DeviceServer {
    public static volatile int battery = 80, minutesLeft = 45;
    public static volatile boolean lowPower = false;
    public static volatile String model = "WMS020";
    // What it received (read by tests)
    public static volatile int lastLightCommand = -1, channel = 6;
    public static volatile String wifiName, wifiPassword, resolution = "640x480";

    private static final List<String> RESOLUTIONS = List.of("640x480", "1280x720");
    private static DatagramSocket udp;
    private static ServerSocket tcp;
    private static HttpServer http;
    private static ScheduledExecutorService streamer;
    private static final Set<Socket> conns = ConcurrentHashMap.newKeySet();
    private static volatile SocketAddress client;
    private static int frameId, frameNo;

    public static synchronized void start() throws Exception {
        if (udp != null) return;
        InetAddress ip = InetAddress.getByName(System.getProperty("device.ip", "127.0.0.1"));
        udp = new DatagramSocket(new InetSocketAddress(ip, 7080));
        tcp = new ServerSocket(7050, 5, ip);
        http = HttpServer.create(new InetSocketAddress(ip, 8080), 0);
        http.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String path = ex.getRequestURI().getPath(), body;
            boolean ok = false;
            if (path.equals("/getDeviceInfo")) {
                body = "{\"result\":0,\"model\":\"" + model + "\",\"resolutions\":[\"640x480\",\"1280x720\"],"
                        + "\"curResolution\":\"" + resolution + "\",\"channel\":" + channel + "}";
            } else {
                if (path.equals("/setResolution")) {
                    String r = q.get("resolution");
                    if (ok = RESOLUTIONS.contains(r)) resolution = r;
                } else if (path.equals("/setChannel")) {
                    try {
                        int c = Integer.parseInt(q.get("channel"));
                        if (ok = c >= 1 && c <= 13) channel = c;
                    } catch (NumberFormatException e) { }
                } else if (path.equals("/setWifi")) {
                    String n = q.get("name"), p = q.get("password");
                    if (ok = n != null && p != null && n.length() >= 4 && n.length() <= 24 && p.length() == 8) {
                        wifiName = n;
                        wifiPassword = p;
                    }
                } else {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                body = "{\"result\":" + (ok ? 0 : 1) + "}";
            }
            System.out.println("HTTP " + ex.getRequestURI() + " -> " + body);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        DatagramSocket u = udp;
        ServerSocket t = tcp;
        thread(() -> {
            byte[] buf = new byte[64];
            while (!u.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    u.receive(p);
                } catch (Exception e) {
                    return;
                }
                if (p.getLength() < 2 || buf[0] != 0x20) continue;
                if (buf[1] == 0x36) client = p.getSocketAddress();
                else if (buf[1] == 0x37) client = null;
                System.out.println("UDP " + (buf[1] == 0x36 ? "stream to " + client : "stop stream"));
            }
        });
        thread(() -> {
            while (!t.isClosed()) {
                try {
                    Socket s = t.accept();
                    conns.add(s);
                    thread(() -> {
                        try (s; InputStream in = s.getInputStream()) {
                            for (int c; (c = in.read()) != -1; ) {
                                lastLightCommand = c;
                                System.out.println("TCP light " + (c == 1 ? "open" : c == 2 ? "close" : c));
                            }
                        } catch (Exception e) { }
                        conns.remove(s);
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        streamer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "standin-stream");
            th.setDaemon(true);
            return th;
        });
        streamer.scheduleAtFixedRate(() -> {
            SocketAddress to = client;
            if (to != null) try {
                sendFrame(u, to);
            } catch (Exception e) {
                if (!u.isClosed()) System.out.println("UDP send failed: " + e);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        System.out.println("Device stand-in on " + ip.getHostAddress() + ": UDP 7080, TCP 7050, HTTP 8080");
    }

    public static synchronized void stop() {
        if (udp == null) return;
        client = null;
        streamer.shutdownNow();
        udp.close();
        try {
            tcp.close();
            for (Socket s : conns) s.close();
        } catch (Exception e) { }
        http.stop(0);
        udp = null;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "standin-device");
        t.setDaemon(true);
        t.start();
    }

    private static void sendFrame(DatagramSocket u, SocketAddress to) throws Exception {
        String[] wh = resolution.split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(frameNo % 50 / 50f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 6));
        g.drawString("#" + frameNo++, w / 10, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        byte[] jpeg = out.toByteArray();
        frameId = (frameId + 1) & 0xff;
        int n = (jpeg.length + 1399) / 1400;
        for (int i = 0; i < n; i++) {
            int off = i * 1400, len = Math.min(1400, jpeg.length - off);
            byte[] p = new byte[8 + len];
            p[0] = (byte) frameId;
            boolean last = i == n - 1;
            p[1] = (byte) ((last ? 1 : 0) | (lowPower ? 2 : 0));
            p[2] = (byte) (last ? n : 0);
            p[4] = (byte) battery;
            p[5] = (byte) minutesLeft;
            System.arraycopy(jpeg, off, p, 8, len);
            u.send(new DatagramPacket(p, p.length, to));
        }
    }

    public static void main(String[] args) throws Exception {
        start();
    }
}
