// Stand-in for the account sign-in server, which can't be had here: POST /register answers
// {"result":1} registered, 2 already registered (while it runs), 0 an email it cannot verify.
// Loopback only. Run: java stubs/standin/AccountServer.java (port: -Dserver.port, default 8090)
package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    private static final Pattern EMAIL = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]*)\"");
    private static final Set<String> emails = ConcurrentHashMap.newKeySet();
    private static HttpServer http;

    public static synchronized void start(int port) throws Exception {
        if (http != null) return;
        emails.clear();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/register", ex -> {
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                ex.close();
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = EMAIL.matcher(body);
            String email = m.find() ? m.group(1).trim().toLowerCase() : "";
            int result = !email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}") ? 0 : emails.add(email) ? 1 : 2;
            System.out.println("register " + email + " -> " + result);
            byte[] b = ("{\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        System.out.println("Account stand-in on 127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        http = null;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("server.port", 8090));
    }
}
