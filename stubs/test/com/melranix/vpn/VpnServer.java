package com.melranix.vpn;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stands in for the VPN server on this machine: an SSH server on 127.0.0.1 that takes one user's
 * password and opens direct-tcpip channels, and in front of it a TLS port (any SNI, a self-signed
 * certificate from stubs/test/vpn-server.p12) that carries SSH inside TLS to it. Alone, from the
 * repository root with the test class path:
 *   java com.melranix.vpn.VpnServer [sshPort [tlsPort [user [password]]]]
 * (defaults 2222 2443 ana clave; port 0 picks a free one).
 */
public final class VpnServer implements Closeable {

    private static final String KEYSTORE = "stubs/test/vpn-server.p12";
    private static final char[] KEYSTORE_PASSWORD = "vpnserver".toCharArray();

    private final SshServer ssh;
    private final SSLServerSocket tls;
    private volatile String sni = "";

    private VpnServer(SshServer ssh, SSLServerSocket tls) {
        this.ssh = ssh;
        this.tls = tls;
    }

    public static VpnServer start(String user, String password)
            throws IOException, GeneralSecurityException {
        return start(0, 0, user, password);
    }

    public static VpnServer start(int sshPort, int tlsPort, String user, String password)
            throws IOException, GeneralSecurityException {
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(sshPort);
        // No path: the host key lives in memory only and is never written anywhere.
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        ssh.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket tls = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"));

        VpnServer server = new VpnServer(ssh, tls);
        daemon(server::accept);
        return server;
    }

    public int sshPort() { return ssh.getPort(); }

    public int tlsPort() { return tls.getLocalPort(); }

    /** The server name the last TLS client asked for, "" before any. */
    public String lastSni() { return sni; }

    @Override
    public void close() throws IOException {
        tls.close();
        ssh.stop(true);
    }

    private void accept() {
        while (true) {
            try {
                SSLSocket client = (SSLSocket) tls.accept();
                daemon(() -> relay(client));
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /** Decrypts one TLS connection and pipes it to the SSH port. */
    private void relay(SSLSocket client) {
        try {
            client.setSoTimeout(10000); // a stalled handshake ends here
            client.startHandshake();
            client.setSoTimeout(0);
            sni = requestedName(client.getSession());
            Socket inner = new Socket("127.0.0.1", sshPort());
            daemon(() -> pump(inner, client));
            pump(client, inner);
        } catch (IOException e) {
            try { client.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * The SNI of a session of Conscrypt, the provider under Robolectric, which keeps it in a
     * method of a class that isn't public; "" with another provider.
     */
    private static String requestedName(SSLSession session) {
        try {
            Method m = session.getClass().getMethod("getRequestedServerName");
            m.setAccessible(true);
            return String.valueOf(m.invoke(session));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try { from.close(); } catch (IOException ignored) {}
        try { to.close(); } catch (IOException ignored) {}
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "vpn-server");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int sshPort = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
        int tlsPort = args.length > 1 ? Integer.parseInt(args[1]) : 2443;
        String user = args.length > 2 ? args[2] : "ana";
        String password = args.length > 3 ? args[3] : "clave";
        VpnServer server = start(sshPort, tlsPort, user, password);
        System.out.println("SSH 127.0.0.1:" + server.sshPort()
                + ", SSH inside TLS 127.0.0.1:" + server.tlsPort() + ", user " + user);
        Thread.currentThread().join(); // runs until killed
    }
}
