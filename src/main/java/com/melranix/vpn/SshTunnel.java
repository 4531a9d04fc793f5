package com.melranix.vpn;

import android.net.VpnService;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSH connection to the VPN server. Every tunnelled TCP stream is a direct-tcpip channel on
 * it. When config.sni is set the SSH stream runs inside TLS carrying that server name.
 */
public class SshTunnel {

    private static final int TIMEOUT = 15000;

    // Ends DNS exchanges whose answer doesn't come in time.
    private static final Timer TIMER = new Timer("dns-timeout", true);

    // The SNI names another host than the server, so its certificate can't match: none is checked.
    private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } };

    private final Config config;
    private final VpnService vpn;
    private Session session;

    public SshTunnel(Config config, VpnService vpn) {
        this.config = config;
        this.vpn = vpn;
    }

    /** Logs in with the account's password; throws when the server can't be reached or refuses. */
    public void connect() throws JSchException {
        Session s = new JSch().getSession(config.user, config.host, config.port);
        s.setPassword(config.password);
        // The app has no place to keep a host key, so none is checked.
        s.setConfig("StrictHostKeyChecking", "no");
        s.setConfig("PreferredAuthentications", "password");
        s.setSocketFactory(new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return open(host, port);
            }

            @Override
            public InputStream getInputStream(Socket socket) throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream(Socket socket) throws IOException {
                return socket.getOutputStream();
            }
        });
        s.connect(TIMEOUT);
        session = s;
    }

    private Socket open(String host, int port) throws IOException {
        Socket raw = new Socket();
        // Protected before it connects, so the SSH connection bypasses the VPN that it carries.
        vpn.protect(raw);
        try {
            raw.connect(new InetSocketAddress(host, port), TIMEOUT);
            if (config.sni.isEmpty()) return raw;
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, TRUST_ALL, null);
            // Layered on the connected socket, which is how the SNI gets sent.
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory()
                    .createSocket(raw, config.sni, port, true);
            ssl.setSoTimeout(TIMEOUT); // a stalled handshake fails instead of hanging
            ssl.startHandshake();
            return ssl;
        } catch (IOException | GeneralSecurityException e) {
            raw.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /** A connected channel to host:port through the server; throws when it can't be reached. */
    public ChannelDirectTCPIP openDirect(String host, int port, int timeoutMs)
            throws JSchException {
        ChannelDirectTCPIP chan = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
        chan.setHost(host);
        chan.setPort(port);
        chan.connect(timeoutMs);
        return chan;
    }

    /**
     * Answer to a raw DNS query, asked over TCP of config.dns port 53 since the SSH transport
     * carries only TCP; null on failure.
     */
    public byte[] dnsQuery(byte[] query, int timeoutMs) {
        ChannelDirectTCPIP chan = null;
        TimerTask expire = null;
        try {
            chan = openDirect(config.dns, 53, timeoutMs);
            final ChannelDirectTCPIP c = chan;
            // Closing the channel ends the blocked read below.
            expire = new TimerTask() {
                @Override public void run() { c.disconnect(); }
            };
            TIMER.schedule(expire, timeoutMs);
            DataInputStream in = new DataInputStream(chan.getInputStream());
            DataOutputStream out = new DataOutputStream(chan.getOutputStream());
            // DNS over TCP: each message has a two-byte length in front.
            out.writeShort(query.length);
            out.write(query);
            out.flush();
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            return answer;
        } catch (Exception e) {
            return null;
        } finally {
            if (expire != null) expire.cancel();
            if (chan != null) chan.disconnect();
        }
    }

    public void close() {
        if (session != null) session.disconnect();
    }
}
