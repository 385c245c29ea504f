/*
 * Exercises a JKS certificate maker that creates a key store once per home directory and reloads
 * it afterwards. The maker prints the certificate's SHA-256 fingerprint in two forms and keeps
 * friend and master certificates on disk. Each test builds fresh makers on the same directory, so
 * what one instance writes is what the next one reads.
 */
package pe.pi.client.base.certHolders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JksCertMakerTest {

    @TempDir
    Path dir;

    /**
     * Returns the path of a named subdirectory of the JUnit temporary directory, created first so
     * that the maker gets an existing home.
     */
    String mk(String name) {
        File f = dir.resolve(name).toFile();
        f.mkdirs();
        return f.getPath();
    }

    @Test
    void makesOnceAndPrintsTheCertificatesSha256() throws Exception {
        String home = mk("a");
        JksCertMaker c = new JksCertMaker(home);
        // A second maker on the same home gives the same print, so the key store is loaded rather
        // than made again.
        assertEquals(c.getPrint(true), new JksCertMaker(home).getPrint(true));

        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(home, JksCertHolder.FILE))) {
            ks.load(in, JksCertHolder.PASS);
        }
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate(JksCertHolder.ME).getEncoded());
        // The expected print is built by hand: each digest byte becomes two upper-case hex digits
        // and a colon, e.g. bytes 0xAB, 0x01 give "AB:01:". The trailing colon is cut for the
        // colon form, and every colon is dropped for the plain form.
        StringBuilder hex = new StringBuilder();
        for (byte b : sha) {
            hex.append(String.format("%02X", b)).append(':');
        }
        assertEquals(hex.substring(0, hex.length() - 1), c.getPrint(true));
        assertEquals(hex.toString().replace(":", ""), c.getPrint(false));
    }

    @Test
    void claimsFriendsAndRemovesTheMasterOnDisk() throws Exception {
        String home = mk("dev");
        JksCertMaker dev = new JksCertMaker(home);
        JksCertMaker owner = new JksCertMaker(mk("owner"));
        JksCertMaker pal = new JksCertMaker(mk("pal"));
        TlsCertificate oc = owner.getTlsCertificate();
        assertFalse(dev.hasMaster());

        dev.addFriendCert(JksCertHolder.MASTER, oc);
        dev.addFriendCert("pal", pal.getTlsCertificate());
        JksCertMaker again = new JksCertMaker(home);
        assertTrue(again.hasMaster());
        assertArrayEquals(oc.getEncoded(), again.getMasterCert().getEncoded());
        // The master matches whether its print is given lower-case with colons or upper-case
        // without them.
        assertTrue(again.isMaster(owner.getPrint(true).toLowerCase()));
        assertTrue(again.isMaster(owner.getPrint(false)));
        // The master's certificate counts as master but not as a friend print.
        assertFalse(again.isAFriendPrint(owner.getPrint(true)));
        assertTrue(again.isAFriendPrint(pal.getPrint(true)));
        assertFalse(again.isMaster(pal.getPrint(true)));

        // Removing under the master alias with a certificate that is not the master leaves the
        // master in place; only the matching certificate removes it.
        again.removeFriendCert(JksCertHolder.MASTER, pal.getTlsCertificate());
        assertTrue(new JksCertMaker(home).hasMaster());
        again.removeFriendCert(JksCertHolder.MASTER, oc);
        assertFalse(new JksCertMaker(home).hasMaster());
        assertFalse(new JksCertMaker(home).isMaster(owner.getPrint(true)));
    }

    @Test
    void nullMeansTheHomeDirectory() throws Exception {
        String old = System.getProperty("user.home");
        // user.home is put back in finally because other tests in the same JVM read it.
        System.setProperty("user.home", mk("home"));
        try {
            String p = new JksCertMaker(null).getPrint(false);
            assertTrue(new File(dir.resolve("home").toFile(), JksCertHolder.FILE).exists());
            assertEquals(p, new JksCertMaker(dir.resolve("home").toString()).getPrint(false));
        } finally {
            System.setProperty("user.home", old);
        }
    }
}
