/*
 * Runs ConsumerAVMux over a real pair of ends. The offerer acts as a viewer on a "consumer"
 * channel, and the answerer's end hosts the mux. The test follows the channel's JSON exchange
 * (upgrade, the viewer's offer, the mux's answer, ok). It then sends SRTP video and audio with the
 * SSRCs named in the offer and checks that each reaches its matching sink. A second test runs main
 * with a temporary home and waits for it to log an answer.
 */
package pe.pi.client.av;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phono.srtplight.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.client.Pair;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.endpoints.rtmedia.NeedsICE;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;

@Timeout(60)
public class ConsumerAVMuxTest {

    @TempDir
    Path dir;

    /**
     * The viewer's offer: video type 96 with csrc 1111 and audio type 111 with csrc 2222, both on
     * the data mid. The sending loop below uses the same types and SSRCs.
     */
    static final String OFFER = "{\"type\":\"offer\",\"vinfo\":{\"datamid\":\"data\",\"vtype\":\"96\",\"codec\":\"H264/90000\",\"csrc\":\"1111\"},"
            + "\"ainfo\":{\"datamid\":\"data\",\"atype\":\"111\",\"codec\":\"opus/48000/2\",\"csrc\":\"2222\"}}";

    @Test
    void takesThePeersMediaIntoItsSinks() throws Exception {
        Pair p = new Pair(dir);
        p.connect(null);
        // The offerer waits for its association and opens the channel, and the answerer's recorder
        // reports the stream that arrives.
        SCTPStream ps = p.offerEvents.open(p.offerEvents.next(Association.class), "consumer");
        SCTPStream ds = p.answerEvents.next(SCTPStream.class);
        ConsumerAVMux c = new ConsumerAVMux(ds, "consumer", new DummyScreen());
        BlockingQueue<Object> video = new LinkedBlockingQueue<>();
        BlockingQueue<Object> audio = new LinkedBlockingQueue<>();
        c.addVideoSub(AudioMuxTest.sink(video, true));
        c.addAudioSub(AudioMuxTest.sink(audio, true));
        // From here the mux listens on the stream, and it is given the answerer's ICE end.
        ds.setSCTPStreamListener(c.getListener());
        ((NeedsICE) c.getListener()).setICE(p.answerer);

        // The mux sends the first message, an upgrade.
        assertTrue(p.offerEvents.next(String.class).startsWith("{\"type\":\"upgrade\""));
        ps.send(OFFER);
        // Its answer lists the data section first, then audio and then video, both recvonly.
        JsonArray contents = Json.createReader(new StringReader(p.offerEvents.next(String.class))).readObject()
                .getJsonObject("sdp").getJsonArray("contents");
        assertEquals("application", contents.getJsonObject(0).getJsonObject("media").getString("type"));
        assertEquals("audio", contents.getJsonObject(1).getJsonObject("media").getString("type"));
        assertEquals("recvonly", contents.getJsonObject(1).getString("direction"));
        assertEquals("video", contents.getJsonObject(2).getJsonObject("media").getString("type"));
        assertEquals("recvonly", contents.getJsonObject(2).getString("direction"));
        ps.send("{\"type\":\"ok\"}");

        // The offerer's keys are flipped here the same way as in MediaPeer.
        Properties[] flip = AbstractRelay.flipProps(p.offerer.extractCryptoProps(), p.offerer);
        ICESRTP v = new ICESRTP(1, 96, flip[0], flip[1]);
        ICESRTP a = new ICESRTP(2, 111, flip[0], flip[1]);
        v.setICE(p.offerer);
        a.setICE(p.offerer);
        v.setSSRC(1111);
        a.setSSRC(2222);
        // Each video and audio pair is resent every 100 ms until both sinks hold a payload, for at
        // most 49 rounds. Stamps step by 900 and 960 per packet.
        for (int seq = 1; seq < 50 && (video.isEmpty() || audio.isEmpty()); seq++) {
            v.sendPacket(new byte[]{0x41, 7}, 900 * seq, (char) seq, 96, true);
            a.sendPacket(new byte[]{9, 9}, 960 * seq, (char) seq, 111, false);
            Thread.sleep(100);
        }
        assertArrayEquals(new byte[]{0x41, 7}, (byte[]) video.poll(1, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{9, 9}, (byte[]) audio.poll(1, TimeUnit.SECONDS));

        // Strips every csrc field; the test checks that an offer without them is still answered.
        String noCsrc = OFFER.replaceAll(",\"csrc\":\"[0-9]+\"", "");
        assertEquals("answer", c.doJsonMessage(Json.createReader(new StringReader(noCsrc)).readObject()).getString("type"));
    }

    @Test
    void mainLogsAnAnswer(@TempDir Path home) throws Exception {
        String old = System.getProperty("user.home");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Points user.home at a temporary directory for the run of main and captures stderr, where
        // the log line is looked for.
        System.setProperty("user.home", home.toString());
        System.setErr(new PrintStream(out, true));
        try {
            // main runs on a daemon thread, so a main that never returns does not hold up the test
            // or the JVM.
            Thread t = new Thread(() -> {
                try {
                    ConsumerAVMux.main(new String[0]);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            });
            t.setDaemon(true);
            t.start();
            // Polls 100 times at 100 ms, 10 seconds in all, until the answer appears in the
            // captured output.
            for (int i = 0; i < 100 && !out.toString().contains("Sending -> {\"type\":\"answer\""); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restores stderr and user.home and sets the log level to WARN, whatever main set it
            // to, before the assertion runs.
            System.setErr(err);
            System.setProperty("user.home", old);
            Log.setLevel(Log.WARN);
        }
        assertTrue(out.toString().contains("Sending -> {\"type\":\"answer\""));
    }
}
