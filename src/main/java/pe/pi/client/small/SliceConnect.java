/*
 * Runs one peer connection. The constructor reads this end's print and makes the candidate
 * transport, and the far fingerprint must be set before start. start begins ICE toward the far
 * candidate and runs the DTLS handshake on a daemon thread. During the handshake, checkFar matches
 * the far certificate against the fingerprint and lets a PermittedAssociationListener accept or
 * refuse it; when the handshake completes, exportKeys stores the SRTP key material. After success
 * an Association is built on the DTLS transport, and the SmallScreen status "D" goes H, then S or
 * F.
 */
package pe.pi.client.small;

import com.ipseorama.slice.ORTC.RTCIceCandidate;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.util.Arrays;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertHolder;
import pe.pi.client.base.dataChannel.IceConnectFace;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * One connection to a peer: ICE on one host candidate, DTLS (both ends present their
 * certificate, the far one must match the fingerprint from its SDP; use_srtp), SRTP keys
 * exported from DTLS, then the association for data channels. Status key "D": H handshaking,
 * S secure, F failed.
 */
public class SliceConnect implements IceConnectFace {

    /**
     * The single SRTP profile, both offered and required, with an empty MKI.
     */
    static final UseSRTPData SRTP = new UseSRTPData(new int[]{SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80}, TlsUtils.EMPTY_BYTES);
    private final JksCertHolder cert;
    private final SmallScreen ss;
    private final CandidateTransport cdt;
    /**
     * Computed once in the constructor, with colons.
     */
    private final String print;
    private String farFingerprint;
    private boolean dtlsClient;
    /**
     * Null until a handshake completes; getKeyMaterial returns this value.
     */
    private byte[] keys;
    private AssociationListener listener;

    public SliceConnect(JksCertHolder c, SmallScreen s) throws IOException {
        cert = c;
        ss = s;
        print = c.getPrint(true);
        cdt = new CandidateTransport();
        cdt.getTransport().oncandidatepairchange = (d) -> Log.debug("candidate pair is now " + d);
    }

    @Override
    public boolean getDtlsClientRole() {
        return dtlsClient;
    }

    @Override
    public String getPrint() {
        return print;
    }

    @Override
    public RTCIceCandidate getLocalCandidate() {
        return cdt.getTransport().getLocalCandidate();
    }

    @Override
    public String getFarFingerprint() {
        return farFingerprint;
    }

    @Override
    public void setFarFingerprint(String print) {
        farFingerprint = print;
    }

    @Override
    public CandidateTransport getCDT() {
        return cdt;
    }

    @Override
    public byte[] getKeyMaterial() {
        return keys;
    }

    @Override
    public void start(RTCIceCandidate far, boolean client, AssociationListener al) {
        dtlsClient = client;
        listener = al;
        // ICE is started on the calling thread before the handshake thread is created.
        cdt.getTransport().start(far);
        // The handshake blocks, so it runs on its own daemon thread, which does not keep the JVM
        // alive.
        Thread t = new Thread(this::connect, "dtls-" + far);
        t.setDaemon(true);
        t.start();
    }

    private void connect() {
        ss.setStatus("D", "H");
        try {
            // Any failure inside the handshake, including the alerts thrown by checkFar, arrives
            // here as an IOException.
            DTLSTransport dtls = dtlsClient
                    ? new DTLSClientProtocol().connect(new Client(), cdt)
                    : new DTLSServerProtocol().accept(new Server(), cdt);
            ss.setStatus("D", "S");
            // The association gets the fingerprint without colons and in upper case, so "ab:cd"
            // becomes "ABCD".
            new Association(dtls, listener, dtlsClient, farFingerprint.replace(":", "").toUpperCase());
        } catch (IOException x) {
            Log.warn("DTLS failed " + x);
            ss.setStatus("D", "F");
            // On failure the candidate transport is closed, which also stops ICE.
            cdt.close();
        }
    }

    /**
     * The far certificate must match the far SDP's fingerprint; then the listener is told, and
     * may refuse it by throwing.
     */
    void checkFar(Certificate chain) throws IOException {
        if (chain == null || chain.isEmpty()) {
            throw new TlsFatalAlert(AlertDescription.certificate_required);
        }
        TlsCertificate far = chain.getCertificateAt(0);
        // A null far fingerprint is refused the same way as a mismatch. The match ignores case and
        // colons, so "ab:cd.." accepts a certificate whose print is "AB:CD..".
        if (farFingerprint == null || !CertHolder.samePrint(farFingerprint, CertHolder.getPrint(far.getEncoded(), true))) {
            Log.warn("far certificate does not match fingerprint " + farFingerprint);
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
        if (listener instanceof PermittedAssociationListener) {
            PermittedAssociationListener pal = (PermittedAssociationListener) listener;
            // The listener gets this end's holder and the far fingerprint before it is asked, so
            // verifiedFarCert can use both.
            pal.setCert(cert);
            pal.setFarFinger(farFingerprint);
            try {
                pal.verifiedFarCert(far);
            } catch (RuntimeException x) {
                Log.info("far end refused: " + x.getMessage());
                // A RuntimeException from the listener becomes an access_denied alert, which ends
                // the handshake; a listener that is not a PermittedAssociationListener accepts any
                // matching certificate.
                throw new TlsFatalAlert(AlertDescription.access_denied);
            }
        }
    }

    void exportKeys(TlsContext context) {
        // 60 bytes: two 16-byte SRTP master keys followed by two 14-byte salts, which
        // extractCryptoProps in SliceConnectJSON splits.
        keys = context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", null, 60);
    }

    /**
     * DTLS client side; its cipher suites are left to DefaultTlsClient.
     */
    class Client extends DefaultTlsClient {

        Client() {
            super(CertHolder.CRYPTO);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public Hashtable getClientExtensions() throws IOException {
            Hashtable ext = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
            // Offers use_srtp with the single profile.
            TlsSRTPUtils.addUseSRTPExtension(ext, SRTP);
            return ext;
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate sc) throws IOException {
                    checkFar(sc.getCertificate());
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest cr) throws IOException {
                    // Answers any certificate request with this end's ECDSA signer.
                    return cert.getSigner(context);
                }
            };
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            // Keys are exported only after the handshake is complete, so keys stays null after any
            // failure.
            super.notifyHandshakeComplete();
            exportKeys(context);
        }
    }

    class Server extends DefaultTlsServer {

        Server() {
            super(CertHolder.CRYPTO);
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            // Only this ECDHE-ECDSA suite is allowed, which matches the EC key the signer uses.
            return new int[]{CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256};
        }

        @Override
        protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
            return cert.getSigner(context);
        }

        @Override
        public CertificateRequest getCertificateRequest() {
            // Asks the client for an ECDSA certificate, so notifyClientCertificate gets a chain
            // for checkFar.
            return new CertificateRequest(new short[]{ClientCertificateType.ecdsa_sign},
                    TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
        }

        @Override
        public void notifyClientCertificate(Certificate chain) throws IOException {
            checkFar(chain);
        }

        @Override
        public void processClientExtensions(Hashtable ext) throws IOException {
            super.processClientExtensions(ext);
            UseSRTPData use = TlsSRTPUtils.getUseSRTPExtension(ext);
            // A client that does not offer use_srtp with this profile fails the handshake.
            if (use == null || !Arrays.contains(use.getProtectionProfiles(), SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80)) {
                throw new TlsFatalAlert(AlertDescription.handshake_failure);
            }
        }

        @Override
        public Hashtable getServerExtensions() throws IOException {
            Hashtable ext = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions());
            // The server answers with the same profile.
            TlsSRTPUtils.addUseSRTPExtension(ext, SRTP);
            return ext;
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            exportKeys(context);
        }
    }
}
