/*
 * Packets that arrive are added to an unbounded queue by the ICE transport's callback, and receive
 * takes them one at a time with a timeout. close marks the transport closed and stops ICE, so
 * later receive calls fail.
 */
package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCIceTransport;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.DatagramTransport;

/**
 * The datagram transport that DTLS runs on: datagrams go out on the selected candidate pair,
 * and the DTLS ones that arrive are queued here until DTLS reads them.
 */
public class CandidateTransport implements DatagramTransport {

    /**
     * 1500 - 20 - 8 = 1472 bytes, used as both the send and the receive limit.
     */
    static final int MTU = 1500 - 20 - 8;
    private final RTCIceTransport transport;
    private final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
    private volatile boolean closed = false;

    public CandidateTransport() throws IOException {
        transport = new RTCIceTransport(in::add);
    }

    public RTCIceTransport getTransport() {
        return transport;
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        transport.send(buf, off, len);
    }

    @Override
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
        // Closed is checked only on entry, so a receive that is already waiting runs until its
        // timeout.
        if (closed) {
            throw new IOException("transport closed");
        }
        byte[] p;
        try {
            // Returns -1 below when nothing arrives within waitMillis.
            p = in.poll(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException x) {
            throw new IOException(x);
        }
        if (p == null) {
            return -1;
        }
        // A packet longer than len is cut to len bytes, and the rest of it is lost.
        int n = Math.min(len, p.length);
        System.arraycopy(p, 0, buf, off, n);
        return n;
    }

    @Override
    public int getReceiveLimit() {
        return MTU;
    }

    @Override
    public int getSendLimit() {
        return MTU;
    }

    @Override
    public void close() {
        closed = true;
        transport.stop();
    }
}
