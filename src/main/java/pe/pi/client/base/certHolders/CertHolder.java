/*
 * Holds a private key and its X.509 certificate, both set by subclasses, and turns them into what
 * DTLS needs: a TlsCertificate, a handshake signer and the SHA-256 print that names the
 * certificate. The static print helpers also compare a far certificate with the print its end
 * advertised.
 */
package pe.pi.client.base.certHolders;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * The device's own key and self-signed certificate, known to peers by its SHA-256 print.
 */
public abstract class CertHolder {

    /**
     * One crypto instance, shared by every holder and by the DTLS client and server that use it.
     */
    public static final JcaTlsCrypto CRYPTO = new JcaTlsCryptoProvider().create(new SecureRandom());

    protected PrivateKey key;
    protected X509Certificate cert;

    /**
     * @return SHA-256 of the DER in upper-case hex, AB:CD:.. with colons, ABCD.. without
     */
    public static String getPrint(byte[] der, boolean withColons) {
        try {
            StringBuilder ret = new StringBuilder();
            // Example: digest bytes 0xAB, 0x0C give "AB:0C" with colons and "AB0C" without; a
            // colon goes before every byte but the first.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
                if (withColons && ret.length() > 0) {
                    ret.append(':');
                }
                ret.append(String.format("%02X", b & 0xff));
            }
            return ret.toString();
        } catch (GeneralSecurityException x) {
            // SHA-256 is a digest every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(x);
        }
    }

    /**
     * Prints compare without regard to case or colons.
     */
    public static boolean samePrint(String a, String b) {
        // Example: "ab:cd" and "ABCD" compare equal; a null print throws NullPointerException.
        return a.replace(":", "").equalsIgnoreCase(b.replace(":", ""));
    }

    public String getPrint(boolean withColons) throws IOException {
        return getPrint(getTlsCertificate().getEncoded(), withColons);
    }

    public TlsCertificate getTlsCertificate() throws IOException {
        try {
            // A new TlsCertificate is built from the DER on each call; cert must already be set by
            // the subclass.
            return CRYPTO.createCertificate(cert.getEncoded());
        } catch (GeneralSecurityException x) {
            throw new IOException(x);
        }
    }

    /**
     * The key and certificate as DTLS presents them, client or server.
     */
    public TlsCredentialedSigner getSigner(TlsContext context) throws IOException {
        Certificate chain = new Certificate(new TlsCertificate[]{getTlsCertificate()});
        // The chain holds one certificate and signs with ECDSA over SHA-256, so key must be an EC
        // key.
        return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), CRYPTO, key, chain,
                new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
    }
}
