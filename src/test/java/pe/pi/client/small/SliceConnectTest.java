package pe.pi.client.small;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ipseorama.slice.ORTC.RTCRtpPacket;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

@Timeout(60)
public class SliceConnectTest {

    @TempDir
    Path dir;

    /**
     * Records, in order, the far certificate, the association, the channels opened by the far
     * end and the strings that arrive on any channel.
     */
    static class Recorder implements PermittedAssociationListener, SCTPStreamListener {

        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Object next() throws InterruptedException {
            return events.poll(20, TimeUnit.SECONDS);
        }

        public void verifiedFarCert(TlsCertificate cs) {
            events.add(cs);
        }

        public void setCert(CertHolder cert) {
        }

        public void setFarFinger(String farFingerprint) {
        }

        public void onAssociated(Association a) {
            events.add(a);
        }

        public void onDisAssociated(Association a) {
        }

        public void onDCEPStream(SCTPStream s, String label, int type) {
            s.setSCTPStreamListener(this);
            events.add(s);
        }

        public void onRawStream(SCTPStream s) {
        }

        public void onMessage(SCTPStream s, String message) {
            events.add(message);
        }

        public void close(SCTPStream s) {
        }
    }

    JksCertMaker cert(String name) throws Exception {
        dir.resolve(name).toFile().mkdirs();
        return new JksCertMaker(dir.resolve(name).toString());
    }

    static SliceConnectJSON ice(JksCertMaker c) throws Exception {
        return new SliceConnectJSON(new SliceConnect(c, new DummyScreen()));
    }

    /**
     * offer -> answer -> start both ends; the offer's fingerprint may be replaced.
     */
    static void connect(SliceConnectJSON a, Recorder ra, SliceConnectJSON b, Recorder rb, String print) throws Exception {
        JsonObject offer = a.mkOffer();
        if (print != null) {
            offer = Json.createReader(new java.io.StringReader(offer.toString().replace(a.getMice().getPrint(), print))).readObject();
        }
        b.setFarSdp(offer.getJsonObject("sdp"));
        a.setFarSdp(b.mkAnswer().getJsonObject("sdp"));
        b.start(rb);
        a.start(ra);
    }

    @Test
    void connectsCarriesChannelsAndAgreesKeys() throws Exception {
        JksCertMaker ca = cert("a");
        JksCertMaker cb = cert("b");
        SliceConnectJSON a = ice(ca);
        SliceConnectJSON b = ice(cb);
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        connect(a, ra, b, rb, null);
        assertEquals(cb.getPrint(false), CertHolder.getPrint(((TlsCertificate) ra.next()).getEncoded(), false));
        Association aa = (Association) ra.next();
        assertInstanceOf(TlsCertificate.class, rb.next());
        assertInstanceOf(Association.class, rb.next());
        assertEquals(cb.getPrint(false), aa.getPeerId());
        assertEquals(cb.getPrint(true), a.getFarFingerprint());
        assertEquals(ca.getPrint(true), b.getFarFingerprint());

        SCTPStream x = aa.mkStream("x");
        x.setSCTPStreamListener(ra);
        SCTPStream bx = (SCTPStream) rb.next();
        assertEquals("x", bx.getLabel());
        x.send("hello");
        assertEquals("hello", rb.next());
        String big = "0123456789".repeat(12000);
        bx.send(big);
        assertEquals(big, ra.next());

        assertEquals(a.extractCryptoProps()[0], b.extractCryptoProps()[0]);
        assertEquals(a.extractCryptoProps()[1], b.extractCryptoProps()[1]);
        assertNotEquals(a.extractCryptoProps()[0], a.extractCryptoProps()[1]);
        assertTrue(a.extractCryptoProps()[0].getProperty("key-params").startsWith("inline:"));
        assertTrue(b.getMice().getDtlsClientRole());
        assertFalse(a.getMice().getDtlsClientRole());

        BlockingQueue<RTCRtpPacket> rtp = new LinkedBlockingQueue<>();
        b.getCDT().getTransport().getSelectedCandidatePair().onRTP = (d) -> rtp.add((RTCRtpPacket) d);
        a.getCDT().send(new byte[]{(byte) 0x80, 96, 7}, 0, 3);
        assertEquals(7, rtp.poll(10, TimeUnit.SECONDS).data.getData()[2]);

        JsonObjectBuilder video = Json.createObjectBuilder().add("media", Json.createObjectBuilder().add("type", "video"))
                .add("candidates", Json.createArrayBuilder());
        JsonObject ans = a.mkAnswer(new JsonObjectBuilder[]{video}, new String[]{"data", "1"});
        assertEquals("answer", ans.getString("type"));
        JsonObject vs = ans.getJsonObject("sdp").getJsonArray("contents").getJsonObject(1);
        assertEquals("1", vs.getString("mid"));
        assertEquals(ca.getPrint(true), vs.getJsonObject("fingerprint").getString("print"));
        assertEquals(a.getMice().getLocalCandidate().getPort(), vs.getJsonArray("candidates").getJsonObject(0).getInt("port"));
    }

    @Test
    void aFingerprintThatDoesNotMatchEndsTheConnection() throws Exception {
        SliceConnectJSON a = ice(cert("a"));
        SliceConnectJSON b = ice(cert("b"));
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        connect(a, ra, b, rb, cert("c").getPrint(true));
        Thread.sleep(4000);
        assertFalse(ra.events.stream().anyMatch(e -> e instanceof Association));
        assertTrue(rb.events.isEmpty());
    }
}
