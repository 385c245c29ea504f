/*
 * Stand-in for the maker's SCTP library: one data channel of an Association.
 */
package pe.pi.sctp4j.sctp;

import pe.pi.sctp4j.sctp.messages.DataChunk;

public abstract class SCTPStream {

    private final Association association;
    private final Integer num;
    private String label;
    private SCTPStreamListener listener;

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

    public void setSCTPStreamListener(SCTPStreamListener l) {
        listener = l;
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
