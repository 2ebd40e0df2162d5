package com.ralmetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.config.RemoteConfigManager;
import modules.vpn.ui.BaseActivity;
import modules.vpn.util.ConnectionState;
import tunnel.openvpn.client.core.VpnUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The backend on 127.0.0.1:8080 (where the app's default settings point), serving the files a
 * test writes; tunnel peers on free local ports; and a main looper run until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Started once before a class's tests and stopped once after them, so all its tests share it.
     */
    public static HttpServer backend;
    /**
     * Files here are served under their own names: a request for /ts reads backendDir/ts.
     */
    public static File backendDir;
    /**
     * Every socket the listeners accepted. Accept threads write to this list, so other threads
     * lock on it while reading.
     */
    public final List<Socket> peers = new ArrayList<>();
    /**
     * Closed in stopTunnel, which ends their accept threads.
     */
    public final List<ServerSocket> listeners = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws IOException {
        backendDir = Files.createTempDirectory("backend").toFile();
        // A backlog of 0 lets the system choose the queue length.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        backend.createContext("/", exchange -> {
            // The request path is joined to backendDir as given, and serve only writes files at
            // the top of that directory.
            File file = new File(backendDir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer there is no body, so a missing file answers 404 and
            // an empty file answers 200, both without content. A length of 0 would mean chunked.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        backend.stop(0);
    }

    /**
     * Also waits for a connection's timeout task still asleep, which would otherwise mark a server
     * failed in the next test's database.
     */
    @After
    public void stopTunnel() throws Exception {
        // The serial executor runs one task at a time in order, so this countdown runs only after
        // every task queued before it. Awaiting it blocks until those tasks have finished.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await();
        VpnUtils.stopVpn(App.getInstance());
        // Listeners close before peers, so their accept threads stop adding to peers before the
        // list is walked.
        for (ServerSocket listener : listeners) {
            listener.close();
        }
        for (Socket peer : peers) {
            peer.close();
        }
        // These statics outlive a single test; resetting them lets the next test start
        // disconnected and with no server.
        App.connectionState = ConnectionState.NOT_CONNECTED;
        BaseActivity.connectedServer = null;
        // listFiles returns only the top level, which is where serve writes.
        for (File file : backendDir.listFiles()) {
            file.delete();
        }
    }

    public static void serve(String name, String content) throws IOException {
        // Files.write creates or overwrites the file, so serving the same name again replaces its
        // content.
        Files.write(new File(backendDir, name).toPath(), content.getBytes("UTF-8"));
    }

    /**
     * A server list line of 15 fields whose OpenVPN config names 127.0.0.1 and the given port.
     */
    public static String serverLine(String ip, String country, String code, String speed, String sessions, String ping, int port) {
        String config = "client\ndev tun\nremote 127.0.0.1 " + port + "\n<ca>\ncert\n</ca>\n";
        // Fields in order are host name, ip, score, ping, speed, long country, short code and
        // sessions, then fixed values and the config. NO_WRAP keeps the encoded config free of
        // line breaks, so the record stays on one line.
        return String.join(",", "host-" + ip, ip, "100", ping, speed, country, code, sessions,
                "3600", "10", "1000", "2weeks", "op", "", Base64.encodeToString(config.getBytes(), Base64.NO_WRAP));
    }

    /**
     * A port where a tunnel peer accepts connections and keeps them open until the test ends.
     */
    public int listeningPort() throws IOException {
        ServerSocket listener = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        listeners.add(listener);
        Thread accept = new Thread(() -> {
            try {
                // Accepts until stopTunnel closes the listener, which makes accept throw and ends
                // the thread.
                while (true) {
                    Socket peer = listener.accept();
                    // Uses the same lock as the test-thread reads of peers.
                    synchronized (peers) {
                        peers.add(peer);
                    }
                }
            } catch (IOException closed) {
                // the test ended
            }
        });
        // A daemon thread can't keep the JVM alive if a listener is left open.
        accept.setDaemon(true);
        accept.start();
        return listener.getLocalPort();
    }

    /**
     * Whether the app logged a line holding the text (analytics events are logged).
     */
    public static boolean logged(String text) {
        // Any substring of any captured log line matches, so "Share {}" would also match inside a
        // longer line.
        return ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.contains(text));
    }

    public static int closedPort() throws IOException {
        // The socket is bound and then closed before returning, so the port was just free and now
        // has nothing listening. Connecting there is refused unless something else takes the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Loads the remote config as the app does, so App.config is set.
     */
    public static void loadConfig() {
        // Idling afterwards runs whatever init posted to the main looper, so App.config is set
        // when this returns.
        new RemoteConfigManager().init(App.getInstance());
        idle();
    }

    public static void idle() {
        // Runs only the main-looper tasks already due. The looper clock doesn't move, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock held, until the condition holds; fails after about ten seconds.
     */
    public static void runUntil(BooleanSupplier condition) {
        // The condition is checked after each idle. The failure comes at i == 1000, the 1001st
        // check, after 1000 sleeps of 10 ms.
        for (int i = 0; ; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 1000) {
                fail("timed out");
            }
            try {
                // Sleeping in real time lets background threads, such as network and socket work,
                // make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds.
     */
    public static void runForwardUntil(BooleanSupplier condition) {
        runUntil(() -> {
            // Each check first moves the looper clock 100 ms, running delayed posts that come due.
            // Over up to 1001 checks that adds a little over 100 seconds of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
