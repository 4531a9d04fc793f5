package com.melranix.vpn;

import com.jcraft.jsch.ChannelDirectTCPIP;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * A minimal SOCKS5 server bound to 127.0.0.1 that tunnels TCP connections
 * through the SSH transport (CONNECT and DNS-only UDP ASSOCIATE, no auth).
 * Only loopback clients can connect, so no SOCKS authentication is offered.
 */
public class SocksServer {

    private final SshTunnel tunnel;
    private final int port;
    private ServerSocket server;
    private volatile boolean stopped;

    public SocksServer(SshTunnel tunnel, int port) {
        this.tunnel = tunnel;
        this.port = port;
    }

    public int port() { return port; }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Empty host resolves to the loopback address, so only local clients can connect.
        server.bind(new InetSocketAddress("", port), 128);
        Thread accept = new Thread(() -> {
            while (!stopped) {
                try {
                    final Socket client = server.accept();
                    Thread worker = new Thread(() -> handle(client), "socks");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return; // any accept failure ends the loop
                }
            }
        }, "socks-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (server != null) {
            try { server.close(); } catch (IOException ignored) {}
            server = null;
        }
    }

    private void handle(Socket client) {
        try (Socket sock = client) {
            sock.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();

            // Greeting: VER, NMETHODS, METHODS... -> reply VER, NO-AUTH (0x00)
            int ver = in.readUnsignedByte();
            if (ver != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] { 5, 0 });
            out.flush();

            // Request: VER, CMD, RSV, ATYP, ADDR, PORT
            if (in.readUnsignedByte() != 5) return;
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte(); // reserved
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1) {            // IPv4
                byte[] b = new byte[4];
                in.readFully(b);
                host = InetAddress.getByAddress(b).getHostAddress();
            } else if (atyp == 3) {     // domain name
                int len = in.readUnsignedByte();
                byte[] b = new byte[len];
                in.readFully(b);
                host = new String(b, "UTF-8");
            } else if (atyp == 4) {     // IPv6
                byte[] b = new byte[16];
                in.readFully(b);
                host = InetAddress.getByAddress(b).getHostAddress();
            } else {
                return;
            }
            int port = in.readUnsignedShort();

            if (cmd == 3) { // UDP ASSOCIATE
                udpAssociate(sock);
                return; // sock closes with the association (see try-with-resources)
            }
            if (cmd != 1) { // not CONNECT
                out.write(new byte[] { 5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                out.flush();
                return;
            }

            ChannelDirectTCPIP chan;
            try {
                chan = tunnel.openDirect(host, port, 20000);
            } catch (Exception e) {
                out.write(new byte[] { 5, 5, 0, 1, 0, 0, 0, 0, 0, 0 });
                out.flush();
                return;
            }
            // Success reply (bound addr/port = 0).
            out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
            out.flush();

            // Full-duplex pump between the local client socket and the SSH channel.
            final InputStream chanIn = chan.getInputStream();
            final OutputStream chanOut = chan.getOutputStream();
            final Thread down = new Thread(() -> copy(chanIn, out, false), "socks-down");
            down.setDaemon(true);
            down.start();
            copy(in, chanOut, true); // up-stream pump; ends when client closes
            try { down.join(1000); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            chan.disconnect();
        } catch (Exception ignored) {
        }
    }

    private static void copy(InputStream in, OutputStream out, boolean up) {
        byte[] buf = new byte[16384];
        try {
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                out.flush();
                if (up) TunnelService.addUp(r); else TunnelService.addDown(r);
            }
        } catch (IOException ignored) {
        }
        try { out.close(); } catch (IOException ignored) {}
    }

    /**
     * SOCKS5 UDP ASSOCIATE: opens a UDP relay socket, answers with its port,
     * then forwards DNS datagrams (dst port 53) through the tunnel's remote
     * DNS, stripping/re-adding the 10-byte SOCKS5 UDP header. Anything else
     * (non-DNS UDP) is dropped — the SSH transport only carries TCP.
     */
    private void udpAssociate(Socket control) throws IOException {
        DatagramSocket relay = new DatagramSocket(new InetSocketAddress("", 0));
        int relayPort = relay.getLocalPort();
        // Relay is bound to the loopback address; the reply carries its port.
        try {
            control.getOutputStream().write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0,
                    (byte) (relayPort >> 8), (byte) relayPort });
            control.getOutputStream().flush();
        } catch (IOException e) {
            relay.close();
            throw e;
        }
        // The association ends when the client closes its TCP control connection.
        Thread watch = new Thread(() -> {
            try {
                while (control.getInputStream().read() >= 0) { }
            } catch (IOException ignored) {
            }
            try { control.close(); } catch (IOException ignored) {}
        }, "socks-udp-control");
        watch.setDaemon(true);
        watch.start();
        relay.setSoTimeout(2000);
        byte[] buf = new byte[65535];
        while (!stopped && !control.isClosed()) {
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            try {
                relay.receive(pkt);
            } catch (IOException e) {
                if (control.isClosed()) break;
                continue; // RCVTIMEO tick (2s idle)
            }
            int n = pkt.getLength();
            if (n < 10 || buf[3] != 0x01) continue; // need IPv4 dst
            int dport = ((buf[8] & 0xff) << 8) | (buf[9] & 0xff);
            if (dport != 53) continue; // TCP-only tunnel: non-DNS UDP is dropped
            final byte[] query = Arrays.copyOfRange(buf, 10, n);
            final byte[] header = Arrays.copyOfRange(buf, 0, 10);
            final SocketAddress src = pkt.getSocketAddress();
            Thread dns = new Thread(() -> {
                try {
                    byte[] resp = tunnel.dnsQuery(query, 8000);
                    if (resp == null) return;
                    byte[] out = new byte[header.length + resp.length];
                    System.arraycopy(header, 0, out, 0, header.length);
                    System.arraycopy(resp, 0, out, header.length, resp.length);
                    relay.send(new DatagramPacket(out, out.length, src));
                } catch (Exception ignored) {
                }
            }, "dns");
            dns.setDaemon(true);
            dns.start();
        }
        relay.close();
    }
}
