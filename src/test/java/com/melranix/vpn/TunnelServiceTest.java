/*
 * Drives TunnelService under Robolectric as the app would, against VpnServer, a local SSH server
 * with a TLS port in front. Each test saves an account with account(), delivers START, STOP or
 * RELOAD intents through send(), then polls TunnelService's static running and lastStatus with
 * await(), which idles the main looper between checks. Test sockets reach the service's SOCKS5
 * port or its shared proxy, and the daemon-thread helpers (an echo server and a TCP resolver)
 * answer on the far side. setUp clears the static state and starts a fresh server with random
 * ports. tearDown stops the service, then closes the server and every listener the helpers bound.
 */
package com.melranix.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The service as the app drives it, against the server replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {

    private Application app;
    private VpnServer server;
    /**
     * Controller for the current service instance; send() replaces it once that instance has
     * stopped itself.
     */
    private ServiceController<TunnelService> service;
    /**
     * Raised before each startCommand, so each delivery gets a new start id, as Android gives.
     */
    private int startId;
    /**
     * Every ServerSocket bound by listen(); closing them in tearDown makes their serve() accept
     * loops return.
     */
    private final List<ServerSocket> listeners = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These are static, so they are cleared first; otherwise await() could match a status left
        // from before this test.
        TunnelService.running = false;
        TunnelService.lastStatus = null;
        // Grants consent and installs a VPN manager whose establishVpn hands out a temporary file
        // as the interface.
        PhoneLauncher.grantVpn();
        // The two-argument start binds both ports to 0, so each test gets free ports.
        server = VpnServer.start("ana", "clave");
    }

    @After
    public void tearDown() throws Exception {
        // Going through send() means a service that already stopped itself is replaced before STOP
        // arrives. Waiting for "Desconectado" keeps the server open until the service reports the
        // tunnel down.
        send(TunnelService.STOP);
        await("Desconectado");
        service.destroy();
        server.close();
        for (ServerSocket s : listeners) s.close();
    }

    @Test
    public void connectsPlainAndInsideTls() throws Exception {
        connect();
        assertTrue(TunnelService.running);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The newest broadcast must be the status one, limited to this package, reporting running
        // and "Conectado".
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(TunnelService.STATUS, last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());
        assertTrue(last.getBooleanExtra("running", false));
        assertEquals("Conectado", last.getStringExtra("status"));
        // (?s) lets .* span earlier log lines, and the final \n requires that the last line is a
        // timestamp followed by "Conectado".
        assertTrue(log().matches("(?s).*\\d\\d:\\d\\d:\\d\\d +Conectado\n"));

        send(TunnelService.STOP);
        await("Desconectado");
        assertFalse(TunnelService.running);
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // Reconnects through the TLS port. lastSni() gives the name the server saw in the
        // handshake, so the service must send the configured SNI.
        account(server.tlsPort(), "clave", "front.example");
        send(TunnelService.START);
        await("Conectado");
        assertEquals("front.example", server.lastSni());
    }

    @Test
    public void wrongPasswordEndsInError() throws Exception {
        // VpnServer accepts only "clave" for "ana", so authentication fails.
        account(server.sshPort(), "mala", "");
        send(TunnelService.START);
        await("Error: ");
        assertFalse(TunnelService.running);
        // On the error the service has called stopSelf, so the next send() builds a new instance.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(log().contains("Error: "));
    }

    @Test
    public void socksCarriesTcpAndDnsThroughTheTunnel() throws Exception {
        int echo = echoServer();
        resolver();
        connect();
        try (Socket s = socket(TunnelService.SOCKS_PORT)) {
            // SOCKS5 greeting offering only method 0; the reply picks it.
            exchange(s, new byte[] { 5, 1, 0 }, 5, 0);
            // Success reply with a zero IPv4 bound address and port.
            exchange(s, connectRequest(echo), 5, 0, 0, 1, 0, 0, 0, 0, 0, 0);
            exchange(s, "hola".getBytes(), 'h', 'o', 'l', 'a');
        }
        // Exactly four bytes each way means the counters hold payload only, not the SOCKS
        // negotiation bytes.
        await(() -> TunnelService.upBytes() == 4 && TunnelService.downBytes() == 4, "counters");

        // A port where nothing listens: openDirect fails and the client hears "refused".
        try (Socket s = socket(TunnelService.SOCKS_PORT)) {
            exchange(s, new byte[] { 5, 1, 0 }, 5, 0);
            // Reply code 5 is the SOCKS5 "connection refused" status.
            exchange(s, connectRequest(freePort()), 5, 5, 0, 1, 0, 0, 0, 0, 0, 0);
        }

        try (Socket control = socket(TunnelService.SOCKS_PORT);
             DatagramSocket udp = new DatagramSocket()) {
            exchange(control, new byte[] { 5, 1, 0 }, 5, 0);
            // UDP ASSOCIATE with a zero address and port; the reply's last two bytes carry the
            // relay's UDP port.
            control.getOutputStream().write(new byte[] { 5, 3, 0, 1, 0, 0, 0, 0, 0, 0 });
            byte[] reply = new byte[10];
            new DataInputStream(control.getInputStream()).readFully(reply);
            // Big-endian port from reply bytes 8 and 9; for example 0x9C, 0x40 gives 40000.
            int relay = ((reply[8] & 0xff) << 8) | (reply[9] & 0xff);
            byte[] query = { 0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 1, 0, 1 };
            byte[] packet = new byte[10 + query.length];
            // A 10-byte SOCKS UDP header goes before the query, so the query's bytes start at
            // offset 10 of the packet.
            System.arraycopy(new byte[] { 0, 0, 0, 1, 127, 0, 0, 2, 0, 53 }, 0, packet, 0, 10);
            System.arraycopy(query, 0, packet, 10, query.length);
            // Makes receive fail after ten seconds instead of hanging when no answer comes.
            udp.setSoTimeout(10000);
            udp.send(new DatagramPacket(packet, packet.length,
                    InetAddress.getByName("127.0.0.1"), relay));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            udp.receive(answer);
            // The SOCKS header, then the query back with the answer bit that the resolver sets.
            byte[] expected = packet.clone();
            // Offset 12 is the query's byte 2 behind the 10-byte header, the byte resolver()
            // marks. resolver() listens only on TCP, so the marked answer shows the datagram was
            // carried as a TCP query to it.
            expected[12] |= (byte) 0x80;
            assertArrayEquals(expected, Arrays.copyOf(answer.getData(), answer.getLength()));

            // Closing the control connection ends the association and frees the relay port.
            control.close();
            InetSocketAddress relayAddress = new InetSocketAddress("127.0.0.1", relay);
            // The port counts as free once a new socket can bind it.
            await(() -> {
                try (DatagramSocket again = new DatagramSocket(relayAddress)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }, "relay closed");
        }
    }

    @Test
    public void reloadSharesTheTunnelWithAPassword() throws Exception {
        int echo = echoServer();
        int port = freePort();
        connect();
        // Enables sharing on a free port with password "secreto". RELOAD makes the running service
        // pick up the change, and the wait ends when that port accepts connections.
        Config.saveShare(app, true, port, "secreto");
        send(TunnelService.RELOAD);
        await(() -> reachable(port), "sharing on");

        String auth = auth("secreto");
        try (Socket s = socket(port)) {
            // auth() ends its header with CRLF, and the extra CRLF closes the header block.
            write(s, "CONNECT 127.0.0.1:" + echo + " HTTP/1.1\r\n" + auth + "\r\n");
            assertTrue(read(s, "\r\n\r\n").startsWith("HTTP/1.1 200"));
            exchange(s, "hola".getBytes(), 'h', 'o', 'l', 'a');
        }
        try (Socket s = socket(port)) {
            // The echo server sends back the request the proxy passed on, in origin form.
            write(s, "GET http://127.0.0.1:" + echo + "/hola?x=1 HTTP/1.1\r\n" + auth + "\r\n");
            // The proxy must rewrite the absolute URL to origin form, drop Proxy-Authorization and
            // add Connection: close. The echo server returns exactly what it received.
            assertEquals("GET /hola?x=1 HTTP/1.1\r\nConnection: close\r\n\r\n",
                    read(s, "\r\n\r\n"));
        }
        try (Socket s = socket(port)) {
            // Offers only method 2, username and password, and the proxy picks it.
            exchange(s, new byte[] { 5, 1, 2 }, 5, 2);
            // Username/password sub-negotiation, version 1: a length byte 5 before "share", 7
            // before "secreto". Status 0 means accepted.
            exchange(s, ("\1\5share\7secreto").getBytes(), 1, 0);
            exchange(s, connectRequest(echo), 5, 0, 0, 1, 0, 0, 0, 0, 0, 0);
            exchange(s, "hola".getBytes(), 'h', 'o', 'l', 'a');
        }
        try (Socket s = socket(port)) {
            write(s, "CONNECT 127.0.0.1:" + echo + " HTTP/1.1\r\n" + auth("mala") + "\r\n");
            assertTrue(read(s, "\r\n\r\n").startsWith("HTTP/1.1 407"));
        }
        try (Socket s = socket(port)) {
            // The right token with more after it is another password.
            write(s, "CONNECT 127.0.0.1:" + echo + " HTTP/1.1\r\n"
                    + auth("secreto").trim() + "x\r\n\r\n");
            assertTrue(read(s, "\r\n\r\n").startsWith("HTTP/1.1 407"));
        }
        try (Socket s = socket(port)) {
            exchange(s, new byte[] { 5, 1, 2 }, 5, 2);
            // Status 1 rejects the wrong password.
            exchange(s, ("\1\5share\4mala").getBytes(), 1, 1);
        }

        Config.saveShare(app, false, port, "secreto");
        send(TunnelService.RELOAD);
        // With sharing disabled, the port must stop accepting.
        await(() -> !reachable(port), "sharing off");
    }

    @Test
    public void pausesOnWifiAndResumesOffIt() throws Exception {
        Config.savePauseOnWifi(app, true);
        connect();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The shadow reports the active network as Wi-Fi. await() idles the main looper, so the
        // service's network callback runs and it pauses.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        await("En pausa (Wi-Fi)");
        assertFalse(TunnelService.running);
        // While paused, the SOCKS port is closed.
        assertFalse(reachable(TunnelService.SOCKS_PORT));

        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Switching to cellular resumes the tunnel.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        await("Conectado");
        assertTrue(reachable(TunnelService.SOCKS_PORT));
    }

    // ---------------------------------------------------------------- helpers

    private void connect() throws Exception {
        // Plain SSH port, correct password and an empty SNI.
        account(server.sshPort(), "clave", "");
        send(TunnelService.START);
        await("Conectado");
    }

    private void account(int port, String password, String sni) {
        Config c = new Config();
        c.mode = Config.MODE_CUSTOM;
        c.host = "127.0.0.1";
        c.port = port;
        c.user = "ana";
        c.password = password;
        c.sni = sni;
        // Points DNS at the address resolver() binds.
        c.dns = "127.0.0.2";
        c.save(app);
    }

    /** Delivers the intent to the running service, or to a new one as Android would. */
    private void send(String action) {
        Intent intent = new Intent(app, TunnelService.class).setAction(action);
        // A service that called stopSelf is destroyed and a new one is built. Android would create
        // a new instance for the next start in the same way.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        if (service == null) service = Robolectric.buildService(TunnelService.class).create();
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private static void await(String status) throws InterruptedException {
        await(() -> TunnelService.lastStatus != null && TunnelService.lastStatus.startsWith(status),
                status);
    }

    /**
     * Up to 1000 rounds with a 20 ms sleep each, so roughly 20 seconds. Each round first runs what
     * background threads posted to the main thread.
     */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // network callbacks, broadcasts
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("waited for " + what + "; status " + TunnelService.lastStatus);
    }

    private static String auth(String password) {
        // The user name is always "share". The line ends with CRLF, so callers append only the
        // blank line.
        return "Proxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString(("share:" + password).getBytes()) + "\r\n";
    }

    private String log() throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "tunnel.log").toPath()),
                StandardCharsets.UTF_8);
    }

    /** Echoes every connection back, on 127.0.0.1. */
    private int echoServer() throws IOException {
        ServerSocket echo = listen("127.0.0.1", 0);
        // transferTo copies until the client stops sending; serve() then closes the socket.
        serve(echo, s -> s.getInputStream().transferTo(s.getOutputStream()));
        return echo.getLocalPort();
    }

    /** DNS over TCP on 127.0.0.2:53: answers each query with itself, answer bit set. */
    private void resolver() throws IOException {
        serve(listen("127.0.0.2", 53), s -> {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // DNS over TCP uses a two-byte big-endian length before the message. The reply uses
            // the same framing; for example, 19 bytes gives 0, 19.
            byte[] message = new byte[in.readUnsignedShort()];
            in.readFully(message);
            message[2] |= (byte) 0x80;
            OutputStream out = s.getOutputStream();
            out.write(new byte[] { (byte) (message.length >> 8), (byte) message.length });
            out.write(message);
        });
    }

    private ServerSocket listen(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        // Set before bind, so the fixed port 53 can be bound again by the next test while old
        // connections linger.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        listeners.add(server);
        return server;
    }

    interface Handler { void handle(Socket s) throws IOException; }

    /**
     * The accept loop runs on a daemon thread and gives each connection its own thread, closing
     * the socket once the handler returns. The loop ends when accept throws, that is, when
     * tearDown closes the listener.
     */
    private static void serve(ServerSocket server, Handler handler) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) { handler.handle(c); } catch (IOException ignored) {}
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static int freePort() throws IOException {
        // Binds port 0 and closes it, so the returned port had no listener at that moment.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private static boolean reachable(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Socket socket(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // Reads fail after ten seconds instead of blocking the test.
        s.setSoTimeout(10000);
        return s;
    }

    private static byte[] connectRequest(int port) {
        return new byte[] { 5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port };
    }

    /** Sends bytes and checks that exactly the expected reply comes back. */
    private static void exchange(Socket s, byte[] request, int... expected) throws IOException {
        s.getOutputStream().write(request);
        byte[] reply = new byte[expected.length];
        new DataInputStream(s.getInputStream()).readFully(reply);
        // Each reply byte is compared as a signed value, so expected values must lie from 0 to
        // 127. Only expected.length bytes are read, and anything after them stays unread for the
        // next call.
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], reply[i]);
    }

    private static void write(Socket s, String text) throws IOException {
        s.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Reads until the text ends with the marker. */
    private static String read(Socket s, String end) throws IOException {
        StringBuilder text = new StringBuilder();
        InputStream in = s.getInputStream();
        // Reads one byte at a time so nothing after the marker is consumed, leaving tunneled data
        // for the next exchange. End of stream returns what has arrived so far.
        while (!text.toString().endsWith(end)) {
            int b = in.read();
            if (b < 0) break;
            text.append((char) b);
        }
        return text.toString();
    }
}
