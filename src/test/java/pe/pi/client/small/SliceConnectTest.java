/*
 * Both tests build a Pair in a temporary directory, giving an offering and an answering
 * SliceConnectJSON, their certificates and an ordered event queue for each side. The first test
 * connects the two and checks, event by event, the peer certificate and association on each side.
 * It then carries data-channel strings both ways, compares the crypto properties the two sides
 * extract and passes a raw RTP datagram across the selected ICE pair. It ends by building an
 * answer with an added video section. The second test connects with a fingerprint from a third
 * certificate and checks that no association forms.
 */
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

import pe.pi.client.Pair;
import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Applies to each test, so a connection that stalls fails within 60 seconds instead of hanging the
 * run.
 */
@Timeout(60)
public class SliceConnectTest {

    /**
     * JUnit injects a fresh directory per test; Pair and Pair.cert are both given it.
     */
    @TempDir
    Path dir;

    @Test
    void connectsCarriesChannelsAndAgreesKeys() throws Exception {
        Pair p = new Pair(dir);
        SliceConnectJSON a = p.offerer;
        SliceConnectJSON b = p.answerer;
        p.connect(null);
        // Events arrive in order on each side: the far certificate first, then the association.
        assertEquals(p.answerCert.getPrint(false), CertHolder.getPrint(((TlsCertificate) p.offerEvents.next()).getEncoded(), false));
        Association aa = (Association) p.offerEvents.next();
        assertInstanceOf(TlsCertificate.class, p.answerEvents.next());
        assertInstanceOf(Association.class, p.answerEvents.next());
        // The association's peer id matches the getPrint(false) form, while getFarFingerprint
        // matches getPrint(true).
        assertEquals(p.answerCert.getPrint(false), aa.getPeerId());
        assertEquals(p.answerCert.getPrint(true), a.getFarFingerprint());
        assertEquals(p.offerCert.getPrint(true), b.getFarFingerprint());

        // Opening "x" on the offerer makes the answerer's next event the incoming stream.
        SCTPStream x = p.offerEvents.open(aa, "x");
        SCTPStream bx = (SCTPStream) p.answerEvents.next();
        assertEquals("x", bx.getLabel());
        x.send("hello");
        assertEquals("hello", p.answerEvents.next());
        // This gives 120,000 characters, more than a single UDP datagram can hold, so the message
        // must be carried in more than one.
        String big = "0123456789".repeat(12000);
        bx.send(big);
        assertEquals(big, p.offerEvents.next());

        // Each index matches across the two ends, while [0] and [1] differ on one end.
        assertEquals(a.extractCryptoProps()[0], b.extractCryptoProps()[0]);
        assertEquals(a.extractCryptoProps()[1], b.extractCryptoProps()[1]);
        assertNotEquals(a.extractCryptoProps()[0], a.extractCryptoProps()[1]);
        assertTrue(a.extractCryptoProps()[0].getProperty("key-params").startsWith("inline:"));
        assertTrue(b.getMice().getDtlsClientRole());
        assertFalse(a.getMice().getDtlsClientRole());

        BlockingQueue<RTCRtpPacket> rtp = new LinkedBlockingQueue<>();
        // In the ICE stub's reader, a first byte of 0x80 (128) falls in 128..191, so the datagram
        // reaches this onRTP.
        b.getCDT().getTransport().getSelectedCandidatePair().onRTP = (d) -> rtp.add((RTCRtpPacket) d);
        a.getCDT().send(new byte[]{(byte) 0x80, 96, 7}, 0, 3);
        // If nothing arrives within 10 seconds, poll gives null and the test fails.
        assertEquals(7, rtp.poll(10, TimeUnit.SECONDS).data.getData()[2]);

        JsonObjectBuilder video = Json.createObjectBuilder().add("media", Json.createObjectBuilder().add("type", "video"))
                .add("candidates", Json.createArrayBuilder());
        JsonObject ans = a.mkAnswer(new JsonObjectBuilder[]{video}, new String[]{"data", "1"});
        assertEquals("answer", ans.getString("type"));
        // Index 1 is the added video section, labelled by the second mid, "1".
        JsonObject vs = ans.getJsonObject("sdp").getJsonArray("contents").getJsonObject(1);
        assertEquals("1", vs.getString("mid"));
        assertEquals(p.offerCert.getPrint(true), vs.getJsonObject("fingerprint").getString("print"));
        assertEquals(a.getMice().getLocalCandidate().getPort(), vs.getJsonArray("candidates").getJsonObject(0).getInt("port"));
    }

    @Test
    void aFingerprintThatDoesNotMatchEndsTheConnection() throws Exception {
        Pair p = new Pair(dir);
        // Certificate "c" belongs to neither side, so its print matches neither peer.
        p.connect(Pair.cert(dir, "c").getPrint(true));
        // There is no event that marks a failed handshake, so the test waits a fixed 4 seconds.
        Thread.sleep(4000);
        // The offer side may log other events, but never an Association, and the answer side logs
        // nothing.
        assertFalse(p.offerEvents.events.stream().anyMatch(e -> e instanceof Association));
        assertTrue(p.answerEvents.events.isEmpty());
    }
}
