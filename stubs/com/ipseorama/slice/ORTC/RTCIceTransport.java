/*
 * Stand-in for the maker's ICE library (slice): one UDP socket, one host candidate, no STUN
 * checks; the pair with the far side's candidate is selected at once. Its reader splits what
 * arrives by first byte (RFC 7983): 20..63 to the DTLS side, 128..191 to the selected pair's
 * onRTP. The host address is loopback unless the system property pi.pe.client.host names another.
 */
package com.ipseorama.slice.ORTC;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.function.Consumer;

public class RTCIceTransport {

    public EventHandler oncandidatepairchange;
    private final DatagramSocket socket;
    private final RTCIceCandidate local;
    private final Consumer<byte[]> dtls;
    private RTCIceCandidatePair selected;
    private InetSocketAddress far;

    public RTCIceTransport(Consumer<byte[]> dtls) throws SocketException, UnknownHostException {
        String host = System.getProperty("pi.pe.client.host");
        InetAddress addr = (host == null) ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
        socket = new DatagramSocket(0, addr);
        local = new RTCIceCandidate(addr.getHostAddress(), socket.getLocalPort());
        this.dtls = dtls;
    }

    public RTCIceCandidate getLocalCandidate() {
        return local;
    }

    public RTCIceCandidatePair getSelectedCandidatePair() {
        return selected;
    }

    /**
     * Selects the pair with this remote candidate, tells oncandidatepairchange, and starts reading.
     */
    public void start(RTCIceCandidate remote) {
        far = new InetSocketAddress(remote.getIp(), remote.getPort());
        selected = new RTCIceCandidatePair(local, remote);
        if (oncandidatepairchange != null) {
            oncandidatepairchange.onEvent(selected);
        }
        Thread reader = new Thread(this::read, "ice-" + local);
        reader.setDaemon(true);
        reader.start();
    }

    public void send(byte[] buf, int off, int len) throws IOException {
        socket.send(new DatagramPacket(buf, off, len, far));
    }

    public void stop() {
        socket.close();
    }

    private void read() {
        byte[] buf = new byte[65536];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                dp.setLength(buf.length);
                socket.receive(dp);
                int first = buf[0] & 0xff;
                byte[] data = Arrays.copyOf(buf, dp.getLength());
                if (first >= 20 && first <= 63) {
                    dtls.accept(data);
                } else if (first >= 128 && first <= 191 && selected.onRTP != null) {
                    DatagramPacket rtp = new DatagramPacket(data, data.length, dp.getSocketAddress());
                    selected.onRTP.onEvent(new RTCRtpPacket(rtp));
                } else {
                    Log.debug("dropped datagram starting " + first);
                }
            } catch (IOException x) {
                Log.debug("ice reader " + x.getMessage());
            } catch (RuntimeException x) {
                Log.warn("ice handler " + x);
            }
        }
    }
}
