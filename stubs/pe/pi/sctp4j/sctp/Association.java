/*
 * Stand-in for the maker's SCTP library: a plain association carried over a datagram
 * transport (the DTLS transport). Each frame is type(1) stream(2) flags(1) data; a message
 * larger than one datagram goes in several frames, the last flagged, so messages keep their
 * boundaries. Opening a channel sends its label (the far side gets onDCEPStream); no
 * retransmission, congestion control or SCTP wire format.
 */
package pe.pi.sctp4j.sctp;

import com.phono.srtplight.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.tls.DatagramTransport;

import pe.pi.sctp4j.sctp.messages.DataChunk;

/**
 * Unlike SCTP, these frames are not SCTP chunks, and nothing is acknowledged, retransmitted,
 * reordered or congestion-controlled. Each frame is one transport send, so a datagram that the
 * transport drops is simply gone.
 */
public class Association {

    static final int OPEN = 1;
    static final int STRING = 2;
    static final int BINARY = 3;
    static final int CLOSE = 4;
    static final int ABORT = 5;
    static final int LAST = 1;
    static final int HEAD = 4;

    private final DatagramTransport transport;
    private final AssociationListener listener;
    private final String peerId;
    private final Map<Integer, SCTPStream> streams = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    private int nextId;
    private volatile boolean closed = false;

    /**
     * The DTLS client opens even-numbered streams, the server odd ones (RFC 8832). The reader
     * thread tells the listener onAssociated, then delivers what arrives.
     */
    public Association(DatagramTransport t, AssociationListener al, boolean client, String peer) {
        transport = t;
        listener = al;
        peerId = peer;
        nextId = client ? 0 : 1;
        Thread reader = new Thread(this::run, "assoc-" + peer);
        reader.setDaemon(true);
        reader.start();
    }

    public String getPeerId() {
        return peerId;
    }

    public synchronized SCTPStream mkStream(String label) throws IOException {
        SCTPStream s = newStream(nextId, label);
        nextId += 2;
        // A DCEP DATA_CHANNEL_OPEN (RFC 8832) also carries channel type, priority, reliability and
        // protocol, and the far side answers it with an ACK. This open frame carries only the
        // label and gets no answer, and the far side always sees type 0 in onDCEPStream.
        send(s.getNum(), OPEN, label.getBytes(StandardCharsets.UTF_8));
        return s;
    }

    public void close() {
        if (!closed) {
            try {
                send(0, ABORT, new byte[0]);
            } catch (IOException x) {
                Log.debug("abort not sent " + x.getMessage());
            }
            closed = true;
        }
    }

    void closeStream(SCTPStream s) throws IOException {
        synchronized (this) {
            streams.remove(s.getNum());
        }
        send(s.getNum(), CLOSE, new byte[0]);
    }

    private synchronized SCTPStream newStream(int id, String label) {
        SCTPStream s = new SCTPStream(this, id) {
            @Override
            public void send(String message) throws Exception {
                Association.this.send(id, STRING, message.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void send(byte[] message) throws Exception {
                Association.this.send(id, BINARY, message);
            }

            @Override
            public void deliverMessage(SCTPMessage message) {
                message.deliver(this);
            }

            @Override
            public void delivered(DataChunk d) {
            }
        };
        s.setLabel(label);
        streams.put(id, s);
        return s;
    }

    private synchronized void send(int id, int type, byte[] data) throws IOException {
        if (closed) {
            throw new IOException("association closed");
        }
        int max = transport.getSendLimit() - HEAD;
        int off = 0;
        do {
            int len = Math.min(max, data.length - off);
            byte[] frame = new byte[HEAD + len];
            frame[0] = (byte) type;
            frame[1] = (byte) (id >> 8);
            frame[2] = (byte) id;
            frame[3] = (byte) ((off + len == data.length) ? LAST : 0);
            System.arraycopy(data, off, frame, HEAD, len);
            transport.send(frame, 0, frame.length);
            off += len;
        } while (off < data.length);
    }

    private void run() {
        listener.onAssociated(this);
        try {
            byte[] buf = new byte[transport.getReceiveLimit()];
            while (!closed) {
                int got = transport.receive(buf, 0, buf.length, 1000);
                if (got >= HEAD) {
                    try {
                        onFrame(buf, got);
                    } catch (RuntimeException x) {
                        Log.warn("channel listener failed " + x);
                    }
                }
            }
        } catch (IOException x) {
            Log.debug("association ended " + x.getMessage());
        }
        closed = true;
        try {
            transport.close();
        } catch (IOException x) {
            Log.debug("close " + x.getMessage());
        }
        ArrayList<SCTPStream> all;
        synchronized (this) {
            all = new ArrayList<>(streams.values());
            streams.clear();
        }
        for (SCTPStream s : all) {
            try {
                if (!s.hold(null)) {
                    s.getSCTPStreamListener().close(s);
                }
            } catch (RuntimeException x) {
                Log.warn("channel listener failed " + x);
            }
        }
        listener.onDisAssociated(this);
    }

    private void onFrame(byte[] buf, int got) {
        int type = buf[0];
        int id = ((buf[1] & 0xff) << 8) | (buf[2] & 0xff);
        SCTPStream s;
        synchronized (this) {
            s = streams.get(id);
        }
        switch (type) {
            case OPEN:
                String label = new String(buf, HEAD, got - HEAD, StandardCharsets.UTF_8);
                s = newStream(id, label);
                try {
                    listener.onDCEPStream(s, label, 0);
                } catch (Exception x) {
                    Log.warn("stream " + label + " refused " + x.getMessage());
                }
                break;
            case STRING:
            case BINARY:
                ByteArrayOutputStream part = partial.computeIfAbsent(id, k -> new ByteArrayOutputStream());
                part.write(buf, HEAD, got - HEAD);
                if ((buf[3] & LAST) != 0) {
                    partial.remove(id);
                    if (s != null) {
                        s.deliverMessage(new SCTPMessage(part.toByteArray(), type == STRING));
                    }
                }
                break;
            case CLOSE:
                synchronized (this) {
                    streams.remove(id);
                }
                if (s != null && !s.hold(null)) {
                    s.getSCTPStreamListener().close(s);
                }
                break;
            case ABORT:
                closed = true;
                break;
            default:
                Log.warn("unknown frame type " + type);
        }
    }
}
