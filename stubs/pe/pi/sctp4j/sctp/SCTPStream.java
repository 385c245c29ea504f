/*
 * Stand-in for the maker's SCTP library: one data channel of an Association.
 */
package pe.pi.sctp4j.sctp;

import java.util.ArrayList;
import java.util.List;

import pe.pi.sctp4j.sctp.messages.DataChunk;

public abstract class SCTPStream {

    private final Association association;
    private final Integer num;
    private String label;
    private SCTPStreamListener listener;
    private final List<SCTPMessage> early = new ArrayList<>();

    public SCTPStream(Association a, Integer id) {
        association = a;
        num = id;
    }

    public abstract void send(String message) throws Exception;

    public abstract void send(byte[] message) throws Exception;

    public abstract void deliverMessage(SCTPMessage message);

    public abstract void delivered(DataChunk d);

    public void setLabel(String l) {
        label = l;
    }

    public String getLabel() {
        return label;
    }

    public Association getAssociation() {
        return association;
    }

    public Integer getNum() {
        return num;
    }

    /**
     * Hands the listener what arrived before it was set.
     */
    public void setSCTPStreamListener(SCTPStreamListener l) {
        List<SCTPMessage> now;
        synchronized (this) {
            listener = l;
            now = new ArrayList<>(early);
            early.clear();
        }
        for (SCTPMessage m : now) {
            if (m == null) {
                l.close(this);
            } else {
                m.deliver(this);
            }
        }
    }

    /**
     * Keeps a message, or a close (null), until a listener is set.
     *
     * @return true when it is kept
     */
    synchronized boolean hold(SCTPMessage m) {
        if (listener == null) {
            early.add(m);
        }
        return listener == null;
    }

    public SCTPStreamListener getSCTPStreamListener() {
        return listener;
    }

    /**
     * Closes this channel at both ends; the far end's listener is told.
     */
    public void close() throws Exception {
        association.closeStream(this);
    }
}
