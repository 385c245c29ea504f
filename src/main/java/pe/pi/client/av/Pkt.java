/*
 * Holds one RTP packet's payload, copied, together with its timestamp, source, sequence number,
 * payload type and marker; sorting compares sequence numbers alone.
 */
package pe.pi.client.av;

public class Pkt implements Comparable {

    public final byte[] payload;
    public final long stamp;
    public final int ssrc;
    public final long seqno;
    public final int mark;
    public boolean queued = false;
    public boolean encrypted = false;
    public final int ptype;

    public Pkt(byte[] payload, long stamp, int ssrc, long seqno, int ptype, int mark) {
        // Copies the payload so that later reuse of the caller's buffer cannot change the stored
        // packet.
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
        this.stamp = stamp;
        this.seqno = seqno;
        this.ssrc = ssrc;
        this.mark = mark;
        this.ptype = ptype;
    }

    @Override
    public int compareTo(Object o) {
        // A non-Pkt argument throws ClassCastException.
        return Long.compare(seqno, ((Pkt) o).seqno);
    }

}
