package pe.pi.client.base.dataChannel;

import com.ipseorama.slice.ORTC.RTCIceCandidate;

import pe.pi.client.small.CandidateTransport;
import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * The ICE and DTLS side of one connection.
 */
public interface IceConnectFace {

    /**
     * True when this end runs DTLS as the client; start sets it.
     */
    public boolean getDtlsClientRole();

    /**
     * @return this end's certificate print, AB:CD:.. form
     */
    public String getPrint();

    /**
     * The host candidate that this end's offer or answer advertises.
     */
    public RTCIceCandidate getLocalCandidate();

    /**
     * Null until the far SDP has been read.
     */
    public String getFarFingerprint();

    /**
     * Must be set before start; the handshake refuses the far certificate while it is unset.
     */
    public void setFarFingerprint(String print);

    public CandidateTransport getCDT();

    /**
     * @return the 60 bytes of DTLS-SRTP keying material, once DTLS is up
     */
    public byte[] getKeyMaterial();

    /**
     * Connects to the far candidate, runs DTLS in the given role and then the association,
     * whose events go to the listener.
     */
    public void start(RTCIceCandidate far, boolean dtlsClient, AssociationListener al);
}
