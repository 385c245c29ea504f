/*
 * Stand-in for the maker's SCTP library: what a data channel's user is told.
 */
package pe.pi.sctp4j.sctp;

public interface SCTPStreamListener {

    public void onMessage(SCTPStream s, String message);

    public void close(SCTPStream s);
}
