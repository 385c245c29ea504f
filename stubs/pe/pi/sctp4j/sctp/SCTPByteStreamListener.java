/*
 * Stand-in for the maker's SCTP library: a listener that also takes binary messages.
 */
package pe.pi.sctp4j.sctp;

public interface SCTPByteStreamListener extends SCTPStreamListener {

    public void onMessage(SCTPStream s, byte[] message);
}
