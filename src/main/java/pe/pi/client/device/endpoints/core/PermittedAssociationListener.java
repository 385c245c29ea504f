package pe.pi.client.device.endpoints.core;

import org.bouncycastle.tls.crypto.TlsCertificate;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * An association listener that decides who may connect. verifiedFarCert is told the far
 * certificate once it matches the far fingerprint; it refuses by throwing.
 */
public interface PermittedAssociationListener extends AssociationListener {

    /**
     * Refuses by throwing a RuntimeException, which SliceConnect turns into an access_denied
     * alert.
     */
    public void verifiedFarCert(TlsCertificate cs);

    /**
     * SliceConnect calls this and setFarFinger before verifiedFarCert.
     */
    public void setCert(CertHolder cert);

    public void setFarFinger(String farFingerprint);
}
