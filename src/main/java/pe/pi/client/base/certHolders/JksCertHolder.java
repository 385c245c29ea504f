/*
 * Loads a password-protected JKS keystore from a fixed file name in the given directory, and reads
 * the device's key and certificate once from alias "me" into the CertHolder fields. Other
 * certificate entries are friends, with "master" set apart, and they are found by comparing
 * SHA-256 prints without colons. Each change is made to the in-memory keystore and written back to
 * the file at once. Every keystore method is synchronized on the holder, so reads and writes do
 * not interleave.
 */
package pe.pi.client.base.certHolders;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.tls.crypto.TlsCertificate;

/**
 * Keeps the device's key and certificate in a JKS keystore in a directory, with the
 * certificates of its friends beside them; the owner's is the one under alias "master".
 */
public class JksCertHolder extends CertHolder {

    static final String FILE = ".pi.pe.client.jks";
    static final char[] PASS = "pi.pe.client".toCharArray();
    static final String ME = "me";
    public static final String MASTER = "master";

    protected final File file;
    protected final KeyStore ks;

    public JksCertHolder(String dir) throws IOException, GeneralSecurityException {
        file = new File(dir, FILE);
        ks = KeyStore.getInstance("JKS");
        // The file must already exist; if it is missing, the constructor ends with an IOException.
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        key = (PrivateKey) ks.getKey(ME, PASS);
        cert = (X509Certificate) ks.getCertificate(ME);
    }

    protected synchronized void save() throws IOException, GeneralSecurityException {
        // Overwrites the whole file with the current keystore.
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PASS);
        }
    }

    public synchronized boolean hasMaster() throws GeneralSecurityException {
        return ks.containsAlias(MASTER);
    }

    public synchronized TlsCertificate getMasterCert() throws GeneralSecurityException, IOException {
        // Null when no master is stored.
        return hasMaster() ? CRYPTO.createCertificate(ks.getCertificate(MASTER).getEncoded()) : null;
    }

    public synchronized boolean isMaster(String print) throws GeneralSecurityException {
        return hasMaster() && samePrint(print, getPrint(ks.getCertificate(MASTER).getEncoded(), false));
    }

    /**
     * @return true when a friend other than the master has this print
     */
    public synchronized boolean isAFriendPrint(String print) throws GeneralSecurityException {
        // Only certificate entries count, so key entries such as "me" are skipped;
        // Collections.list copies the aliases before the loop.
        for (String alias : Collections.list(ks.aliases())) {
            if (!alias.equals(MASTER) && ks.isCertificateEntry(alias)
                    && samePrint(print, getPrint(ks.getCertificate(alias).getEncoded(), false))) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addFriendCert(String alias, TlsCertificate friend) throws GeneralSecurityException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The Bouncy Castle certificate becomes a JCA one through its DER, and an existing
        // certificate entry under the alias is replaced.
        ks.setCertificateEntry(alias, cf.generateCertificate(new ByteArrayInputStream(friend.getEncoded())));
        save();
    }

    /**
     * Drops the alias when it holds this certificate.
     */
    public synchronized void removeFriendCert(String alias, TlsCertificate friend) throws GeneralSecurityException, IOException {
        Certificate c = ks.getCertificate(alias);
        // Nothing happens when the alias is absent or holds different bytes, so a friend cannot be
        // removed by its alias alone.
        if (c != null && Arrays.equals(c.getEncoded(), friend.getEncoded())) {
            ks.deleteEntry(alias);
            save();
        }
    }
}
