/*
 * Serves one listening port that speaks both SOCKS5 and HTTP proxy, choosing the protocol for each
 * connection from the first byte the client sends. An accept thread hands each client socket to
 * its own daemon worker, which checks the fixed user and configured password, parses the target
 * host and port, and opens a direct TCP channel through the shared SshTunnel. Once the channel is
 * open, pipe copies bytes both ways and counts them through TunnelService. Calling stop sets the
 * flag before closing the socket, so the accept thread reads the resulting error as a shutdown
 * rather than a transient failure.
 */
package com.melranix.vpn;

import com.jcraft.jsch.ChannelDirectTCPIP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Proxy listening on all interfaces. Accepts either:
 *  - SOCKS5 (username/password auth), or
 *  - HTTP proxy (CONNECT + plain absolute-URI requests, Basic authentication)
 *
 * Username is fixed to "share"; password is the configured share password (or empty).
 * Every connection is tunnelled through the SSH transport.
 */
public class ShareProxy {

    /**
     * Cap on bytes readHead collects; a header that never reaches its blank line is cut here and
     * parsed as it stands.
     */
    private static final int MAX_HEAD = 32768;
    private static final String USER = "share";

    private final SshTunnel tunnel;
    private final int port;
    private final String password;
    private final String expected; // precomputed Basic token, null when password empty
    private ServerSocket server;
    /**
     * Volatile because stop writes it on the caller's thread while the accept thread reads it.
     */
    private volatile boolean stopped;

    public ShareProxy(SshTunnel tunnel, int port, String password) {
        this.tunnel = tunnel;
        this.port = port;
        // Null and surrounding whitespace are normalised, so an all-blank password turns
        // authentication off in both protocols.
        this.password = password == null ? "" : password.trim();
        // A null here is what puts both the SOCKS greeting and authorized into no-auth mode;
        // otherwise authorized compares each request against this one precomputed header value.
        this.expected = this.password.isEmpty() ? null
                : "Basic " + Base64.getEncoder().encodeToString(
                        (USER + ":" + this.password).getBytes(StandardCharsets.UTF_8));
    }

    public int port() { return port; }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("0.0.0.0", port), 64);
        Thread accept = new Thread(() -> {
            while (!stopped) {
                try {
                    final Socket client = server.accept();
                    Thread worker = new Thread(() -> handle(client), "share");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // Accept errors while running are ignored and the loop retries; only an error
                    // after stop ends the thread, since closing the server socket is what unblocks
                    // accept.
                    if (stopped) return;
                }
            }
        }, "share-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        // Set before closing so the accept thread's exception is taken as shutdown; workers
        // already running keep their connections.
        stopped = true;
        if (server != null) {
            try { server.close(); } catch (IOException ignored) {}
            server = null;
        }
    }

    /** First-byte dispatch between SOCKS5 and HTTP on the same port. */
    private void handle(Socket client) {
        try (Socket sock = client) {
            sock.setTcpNoDelay(true);
            // The two-minute read timeout covers the handshake and header phase; both protocol
            // paths reset it to zero once a tunnel is up.
            sock.setSoTimeout(120_000);
            // One byte of pushback is enough, since the HTTP parser only needs the first byte back
            // as the start of the request method.
            PushbackInputStream in = new PushbackInputStream(sock.getInputStream(), 1);
            OutputStream out = sock.getOutputStream();
            int first = in.read();
            if (first < 0) return;
            // 0x05 is the SOCKS version byte; anything else, for example 'G' from GET or 'C' from
            // CONNECT, goes to the HTTP parser.
            if (first == 0x05) {            // SOCKS5
                socks(sock, in, out);
            } else {                         // assume HTTP
                in.unread(first);
                http(sock, in, out);
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------- SOCKS5

    private void socks(Socket sock, InputStream in, OutputStream out) throws IOException {
        // Greeting (VER already read): the offered auth methods.
        int n = in.read();
        // A count of zero or EOF ends the connection without any reply.
        if (n <= 0) return;
        byte[] methods = new byte[n];
        if (!readFully(in, methods)) return;
        boolean wantUserPass = expected != null;
        boolean ok = false;
        // With a password only username/password (0x02) is accepted, without one only no-auth
        // (0x00), so a client offering just 0x02 to a passwordless proxy is refused.
        for (byte m : methods) if (wantUserPass ? m == 0x02 : m == 0x00) { ok = true; break; }
        if (!ok) {
            // 0xFF tells the client none of its offered methods is acceptable.
            out.write(new byte[] { 0x05, (byte) 0xFF });
            out.flush();
            return;
        }
        out.write(new byte[] { 0x05, (byte) (wantUserPass ? 0x02 : 0x00) });
        out.flush();

        if (wantUserPass) {
            if (!socksAuth(in, out)) return;
        }

        // Request: VER, CMD(0x01 = CONNECT), RSV, ATYP, ADDR, PORT.
        int ver = in.read();
        int cmd = in.read();
        // The reserved byte is read only to detect EOF.
        if (in.read() < 0) return; // reserved
        if (ver != 0x05 || cmd != 0x01) {
            socksError(out, 0x07); // command not supported
            return;
        }
        String host;
        int atyp = in.read();
        if (atyp == 0x01) {
            host = address(in, 4);
        } else if (atyp == 0x04) {
            host = address(in, 16);
        } else if (atyp == 0x03) {
            int len = in.read();
            if (len <= 0) return;
            byte[] name = new byte[len];
            if (!readFully(in, name)) return;
            host = new String(name, StandardCharsets.UTF_8);
        } else {
            socksError(out, 0x08);
            return;
        }
        // address returns null when the stream ends partway through the address bytes.
        if (host == null) return;
        int hi = in.read();
        int lo = in.read();
        if (hi < 0 || lo < 0) return;
        // The port is big-endian: hi 0x01 and lo 0xBB give 256 + 187 = 443.
        int port = (hi << 8) | lo;

        ChannelDirectTCPIP chan;
        try {
            // Any failure opening the channel is reported as reply code 0x05, whatever its cause.
            chan = tunnel.openDirect(host, port, 20000);
        } catch (Exception ex) {
            socksError(out, 0x05); // connection refused
            return;
        }
        // Success reply: bound addr = 0.0.0.0:0.
        out.write(new byte[] { 0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0 });
        out.flush();
        sock.setSoTimeout(0); // the client may send nothing while it downloads
        pipe(chan, chan.getInputStream(), in, out);
    }

    /**
     * Reads version 1, then a length-prefixed username and password, both required to be
     * non-empty; the reply status is 0 on a match and 1 otherwise, and on false the caller closes
     * without reading a request.
     */
    private boolean socksAuth(InputStream in, OutputStream out) throws IOException {
        int ver = in.read();
        int ulen = in.read();
        if (ver != 0x01 || ulen <= 0) return false;
        byte[] u = new byte[ulen];
        if (!readFully(in, u)) return false;
        int plen = in.read();
        if (plen <= 0) return false;
        byte[] p = new byte[plen];
        if (!readFully(in, p)) return false;
        boolean ok = USER.equals(new String(u, StandardCharsets.UTF_8))
                && password.equals(new String(p, StandardCharsets.UTF_8));
        out.write(new byte[] { 0x01, (byte) (ok ? 0x00 : 0x01) });
        out.flush();
        return ok;
    }

    private static String address(InputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        if (!readFully(in, b)) return null;
        // With 4 or 16 raw bytes getByAddress builds the address without a DNS lookup, giving
        // dotted IPv4 or colon IPv6 text.
        return InetAddress.getByAddress(b).getHostAddress();
    }

    private static void socksError(OutputStream out, int rep) {
        try {
            // Same ten-byte layout as the success reply, with the given code and a zeroed IPv4
            // bound address.
            out.write(new byte[] { 0x05, (byte) rep, 0x00, 0x01, 0, 0, 0, 0, 0, 0 });
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            // read may return fewer bytes than asked, so the loop continues until the array is
            // full; false on EOF lets callers drop the connection.
            int r = in.read(b, off, b.length - off);
            if (r < 0) return false;
            off += r;
        }
        return true;
    }

    // ------------------------------------------------------------------ HTTP

    private void http(Socket sock, InputStream in, OutputStream out) throws IOException {
        String head = readHead(in);
        if (head == null) return;
        // split drops trailing empty strings, so the blank line ending the header does not appear
        // in lines.
        String[] lines = head.split("\r\n");
        if (lines.length == 0) return;

        // Authentication is checked before the request line is parsed, so an unauthorised client
        // gets 407 even for a malformed request.
        if (!authorized(lines)) {
            out.write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                    + "Proxy-Authenticate: Basic realm=\"ExampleVPN\"\r\n"
                    + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }

        // A request line such as "CONNECT host:443 HTTP/1.1" splits into three parts; fewer is
        // rejected.
        String[] req = lines[0].split(" ");
        if (req.length < 3) { fail(out, "400 Bad Request"); return; }
        String method = req[0];
        String uri = req[1];
        String version = req[2];
        boolean connect = "CONNECT".equalsIgnoreCase(method);

        String host;
        int port;
        String path;
        if (connect) {
            // CONNECT host:port
            int colon = uri.lastIndexOf(':');
            if (colon <= 0) { fail(out, "400 Bad Request"); return; }
            host = uri.substring(0, colon);
            try {
                port = Integer.parseInt(uri.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                fail(out, "400 Bad Request");
                return;
            }
            path = null;
        } else {
            // Absolute-form URI: http://host[:port]/path
            URI u;
            try {
                u = URI.create(uri);
            } catch (IllegalArgumentException e) {
                fail(out, "400 Bad Request");
                return;
            }
            if (u.getHost() == null) { fail(out, "400 Bad Request"); return; }
            host = u.getHost();
            // getPort is -1 when the URI names no port, so 80 is used.
            port = u.getPort() > 0 ? u.getPort() : 80;
            path = u.getRawPath();
            if (path == null || path.isEmpty()) path = "/";
            // The raw query is appended to keep its percent-encoding as the client sent it.
            if (u.getRawQuery() != null) path += "?" + u.getRawQuery();
        }

        ChannelDirectTCPIP chan;
        try {
            chan = tunnel.openDirect(host, port, 20000);
        } catch (Exception ex) {
            fail(out, "502 Bad Gateway");
            return;
        }
        // Taken before the request goes out: JSch drops data that arrives before it exists.
        InputStream chanIn = chan.getInputStream();
        OutputStream chanOut = chan.getOutputStream();
        if (connect) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } else {
            // Re-issue a plain origin-form request, stripping proxy headers.
            StringBuilder sb = new StringBuilder();
            sb.append(method).append(' ').append(path).append(' ').append(version).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (line.isEmpty()) continue;
                String low = line.toLowerCase(Locale.US);
                // Drops Proxy-Authorization, Proxy-Connection and the client's Connection header;
                // the Connection: close appended below asks the origin to end after one response.
                if (low.startsWith("proxy-") || low.startsWith("connection:")) continue;
                sb.append(line).append("\r\n");
            }
            sb.append("Connection: close\r\n\r\n");
            chanOut.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            chanOut.flush();
        }
        sock.setSoTimeout(0); // the client may send nothing while it downloads
        // Any request body bytes still unread on the client stream are forwarded by the up-stream
        // copy inside pipe.
        pipe(chan, chanIn, in, out);
    }

    private boolean authorized(String[] lines) {
        if (expected == null) return true;
        // Only the first Proxy-Authorization header decides; later ones are never examined.
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            if (line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization")) {
                // For example "basic TOKEN" passes against "Basic TOKEN": equal length, the first
                // six characters compared ignoring case, the rest compared exactly.
                String value = line.substring(colon + 1).trim();
                // The scheme ignores case; the token must match exactly.
                return value.length() == expected.length()
                        && value.regionMatches(true, 0, expected, 0, 6)
                        && value.endsWith(expected.substring(6));
            }
        }
        // No Proxy-Authorization header at all yields a 407.
        return false;
    }

    /** Reads until the HTTP header terminator; null on EOF before any byte. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // state counts how many characters of CR LF CR LF have matched so far, from 0 to 4.
        int state = 0; // matches "\r\n\r\n"
        while (bos.size() < MAX_HEAD) {
            int b = in.read();
            // EOF after some bytes returns the partial header for best-effort parsing.
            if (b < 0) return bos.size() == 0 ? null : bos.toString(StandardCharsets.UTF_8.name());
            bos.write(b);
            if ((state == 0 || state == 2) && b == '\r') { state++; continue; }
            if ((state == 1 || state == 3) && b == '\n') {
                state++;
                if (state == 4) return bos.toString(StandardCharsets.UTF_8.name());
                continue;
            }
            // A mismatched byte resets the match, but a stray '\r' restarts at state 1, so
            // "\r\r\n\r\n" still ends the header.
            state = (b == '\r') ? 1 : 0;
        }
        return bos.toString(StandardCharsets.UTF_8.name()); // truncated -> best effort
    }

    private static void fail(OutputStream out, String status) {
        try {
            // Content-Length 0 lets the client see the error response as complete without waiting
            // for the connection to close.
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException ignored) {
        }
    }

    // ----------------------------------------------------------------- Pipe

    /** Copies both directions; returns once the client side ends, disconnecting the channel. */
    private void pipe(ChannelDirectTCPIP chan, InputStream chanIn, InputStream clientIn,
            OutputStream clientOut) throws IOException {
        final OutputStream chanOut = chan.getOutputStream();
        // When the down copy ends it closes clientOut, and closing a socket's output stream closes
        // the socket, which also ends the up-stream read below.
        Thread down = new Thread(() -> copy(chanIn, clientOut, false), "share-down");
        down.setDaemon(true);
        down.start();
        // When the client stops sending, copy closes the channel output, passing EOF on to the
        // remote end.
        copy(clientIn, chanOut, true); // up-stream, blocks until client closes
        // Waits at most one second for the remaining downstream data before the channel is torn
        // down.
        try { down.join(1000); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        chan.disconnect();
    }

    private static void copy(InputStream in, OutputStream out, boolean up) {
        byte[] buf = new byte[16384];
        try {
            int r;
            // Stops on EOF (-1); a read returning zero bytes would also end the loop.
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                out.flush();
                // Traffic counters are credited per chunk, only after the write and flush succeed.
                if (up) TunnelService.addUp(r); else TunnelService.addDown(r);
            }
        } catch (IOException ignored) {
        }
        // Closing the destination passes the end of stream on to the other side, whether it is the
        // client socket or the channel.
        try { out.close(); } catch (IOException ignored) {}
    }
}
