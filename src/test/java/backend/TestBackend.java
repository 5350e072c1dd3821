package backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend replacement on free ports of this machine for one test class's JVM and points
 * the app's settings at it, signing in as the seed user Alex.
 */
public class TestBackend {
    public static BackendServer server;

    public static BackendServer start() throws Exception {
        if (server == null) {
            int port = freePort(), chatPort = freePort();
            server = new BackendServer(port, chatPort, "stubs/backend/seed.json");
            System.setProperty("heyyy.api_url", "http://127.0.0.1:" + port + "/api/");
            System.setProperty("heyyy.chat_url", "http://127.0.0.1:" + chatPort + "/");
            System.setProperty("facebook.graph_url", "http://127.0.0.1:" + port + "/graph/");
            System.setProperty("facebook.access_token", "alex-token");
        }
        return server;
    }

    public static BackendServer.User user(String id) {
        synchronized (server) {
            return server.users.get(id);
        }
    }

    /** A call to the replacement's API as the seed user whose Facebook token is given, as another device would make it. */
    public static String call(String fbToken, String method, String path, String form) {
        try {
            return request(server.register(fbToken).token, method, path, form);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String request(String token, String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("heyyy.api_url") + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on their own thread). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
