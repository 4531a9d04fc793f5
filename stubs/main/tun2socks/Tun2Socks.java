// Stands in for the native tun2socks engine, outside code that is not rebuilt here: a userspace
// TCP/IP stack that reads the VPN interface's packets and turns each TCP connection into a
// CONNECT to the local SOCKS5 server, and each DNS datagram into a UDP ASSOCIATE relay.
// This stand-in only has the calls TunnelService makes and moves no packets.
package tun2socks;

import android.os.ParcelFileDescriptor;

public final class Tun2Socks {

    private Tun2Socks() {}

    /** Starts the engine on the interface, sending its traffic to SOCKS5 on 127.0.0.1:socksPort. */
    public static void start(ParcelFileDescriptor tun, int socksPort) {
    }

    /** Stops the engine; the caller closes the interface afterwards. */
    public static void stop() {
    }
}
