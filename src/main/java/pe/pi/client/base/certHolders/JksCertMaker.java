/*
 * Makes sure the keystore file exists before JksCertHolder loads it: mkStore is the argument to
 * super, so it finishes before the parent constructor opens the file. An existing file is left
 * untouched and used as it is.
 */
package pe.pi.client.base.certHolders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A JksCertHolder that makes its keystore, with a new EC P-256 key and self-signed certificate,
 * when there is none.
 */
public class JksCertMaker extends JksCertHolder {

    /**
     * @param homeDir where the keystore lives; null means the user's home directory
     */
    public JksCertMaker(String homeDir) throws IOException, GeneralSecurityException {
        super(mkStore((homeDir == null) ? System.getProperty("user.home") : homeDir));
    }

    static String mkStore(String dir) throws IOException, GeneralSecurityException {
        File f = new File(dir, FILE);
        if (!f.exists()) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = g.generateKeyPair();
            X500Name name = new X500Name("CN=pi.pe client");
            // Validity starts one day (86400000 ms) before now, so a clock up to a day behind
            // still sees the certificate as valid, and it ends 20 × 365 days after now.
            long now = System.currentTimeMillis();
            X509Certificate c;
            try {
                // Issuer and subject are the same name, so the certificate is self-signed; the
                // serial is a random non-negative number of up to 63 bits.
                c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                        new BigInteger(63, new SecureRandom()), new Date(now - 86400000L),
                        new Date(now + 20L * 365 * 86400000L), name, kp.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
            } catch (OperatorCreationException x) {
                throw new GeneralSecurityException(x);
            }
            KeyStore ks = KeyStore.getInstance("JKS");
            // Loading null gives an empty keystore.
            ks.load(null, PASS);
            // The key goes under "me", with the same password and a chain of one certificate,
            // which is exactly where JksCertHolder's constructor reads it.
            ks.setKeyEntry(ME, kp.getPrivate(), PASS, new X509Certificate[]{c});
            try (OutputStream out = new FileOutputStream(f)) {
                ks.store(out, PASS);
            }
        }
        return dir;
    }
}
