/*
 * Stand-in for the maker's IAX link: it resolves the host and opens a UDP socket to it on the
 * IAX port; no IAX is spoken.
 */
package com.phonefromhere.plain.iax.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TransmitterReceiver {

    public static final int IAX_PORT = 4569;
    private final DatagramSocket socket;

    public TransmitterReceiver(String host) throws IOException {
        socket = new DatagramSocket();
        socket.connect(InetAddress.getByName(host), IAX_PORT);
    }
}
