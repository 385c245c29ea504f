/*
 * Builds a two-ended connection in one JVM with an RTP mux fed on a local UDP port, then checks
 * how a video relay answers a peer's RTCP. A NACK resends a packet, a PLI resends the held key
 * frame, REMB and receiver reports set the bandwidth and loss stats, and BYE takes the relay out
 * of the mux. Other tests check that the H264 pipeline frees its UDP port on close and that audio
 * goes to every sink except its source.
 */
package pe.pi.client.endpoints.rtmedia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.srtplight.RTCP;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.client.MediaPeer;
import pe.pi.client.Pair;
import pe.pi.client.av.AVB2BUAMux;
import pe.pi.client.av.DirtyMarkedRTPDataSink;
import pe.pi.client.av.Pkt;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * A video relay on a connection between two ends in one JVM, with a peer that sends RTCP.
 */
@Timeout(60)
public class VideoRelayMuxTest {

    @TempDir
    Path dir;

    static final byte[] SPS = {0x67, 1};
    static final byte[] SLICE = {0x41, 2};

    /**
     * Returns a sink that appends its name to got for each packet, reports the given stats map and
     * prints as its name.
     */
    static RTPMarkedDataSink sink(String name, List<String> got, Map stats) {
        return new RTPMarkedDataSink() {
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                got.add(name);
            }

            public void setSSRC(long ssrc) {
            }

            public Map getStatsMap() {
                return stats;
            }

            public String toString() {
                return name;
            }
        };
    }

    @Test
    void relaysAndFollowsTheRtcpRules() throws Exception {
        int port;
        // Opening and closing a socket finds a free UDP port for the mux.
        try (DatagramSocket s = new DatagramSocket()) {
            port = s.getLocalPort();
        }
        AVB2BUAMux mux = new AVB2BUAMux(port);
        mux.startListening(false);
        Pair p = new Pair(dir);
        p.connect(null);
        SCTPStream ps = p.offerEvents.open(p.offerEvents.next(Association.class), "video");
        SCTPStream ds = p.answerEvents.next(SCTPStream.class);
        VideoRelayMux relay = new VideoRelayMux(ds, "video", new DummyScreen(), mux);
        ds.setSCTPStreamListener(relay);
        relay.setICE(p.answerer);
        ps.send("{\"type\":\"upgrade\"}");
        String offer = p.offerEvents.next(String.class);
        // The offer's info carries the relay's csrc, which the RTCP below must name as its media
        // source.
        int csrc = Integer.parseInt(Json.createReader(new StringReader(offer)).readObject().getJsonObject("info").getString("csrc"));
        MediaPeer m = new MediaPeer(p.offerer, 96);
        ps.send("{\"type\":\"answer\",\"sdp\":{\"contents\":[{\"media\":{\"type\":\"video\"},\"direction\":\"recvonly\"}]}}");
        assertEquals("{\"type\":\"ok\"}", p.offerEvents.next(String.class));
        MediaPeer.rtp(port, 10, 900, 0, SPS);
        MediaPeer.rtp(port, 11, 900, 1, SLICE);
        // A sender report may come anywhere among the three, so it is removed before the media
        // order is checked.
        List<Object> first = new ArrayList<>(List.of(m.next(), m.next(), m.next()));
        assertTrue(first.removeIf(e -> e instanceof RTCP.SenderReport));
        assertEquals(10, ((Pkt) first.get(0)).seqno);
        assertArrayEquals(SLICE, ((Pkt) first.get(1)).payload);

        // In a generic NACK the top 16 bits are the lost packet id and the low 16 a bitmask of
        // further losses, so 10 << 16 asks for packet 10 alone.
        m.rtcp(1, 205, 1, csrc, 10 << 16); // NACK 10
        Pkt again = m.next(Pkt.class);
        assertEquals(10, again.seqno);
        assertArrayEquals(SPS, again.payload);
        m.rtcp(1, 206, 1, csrc); // PLI
        assertArrayEquals(SPS, m.next(Pkt.class).payload);
        assertArrayEquals(SLICE, m.next(Pkt.class).payload);
        // The PLI is placed 2 bytes into a larger buffer and passed with offset 2, so the relay
        // has to read from the packet's offset.
        byte[] buf = new byte[m.lastRtcp.length + 2]; // the same PLI at an offset in its buffer
        buf[1] = 96;
        System.arraycopy(m.lastRtcp, 0, buf, 2, m.lastRtcp.length);
        p.answerer.getCDT().getTransport().getSelectedCandidatePair().onRTP.onEvent(new RTCRtpPacket(new DatagramPacket(buf, 2, m.lastRtcp.length)));
        assertArrayEquals(SPS, m.next(Pkt.class).payload);
        // The REMB word holds 1 SSRC in its top byte, exponent 1 at bit 18 and mantissa 250000,
        // giving 250000 × 2^1 = 500000.
        m.rtcp(15, 206, 1, 0, 0x52454D42, (1 << 24) | (1 << 18) | 250000, csrc); // REMB 250000 << 1
        m.rtcp(1, 201, 1, csrc, 0, 1000, 0, 0, 0); // RR: baseline
        // Cumulative loss rises by 30 while the highest sequence rises by 100, from 1000 to 1100,
        // which gives the 30 in packetloss.
        m.rtcp(1, 201, 1, csrc, 30, 1100, 0, 0, 0); // RR: 30 more lost of 100
        Thread.sleep(1000);
        Map stats = relay.getStats();
        assertEquals(500000L, stats.get("bwe"));
        assertEquals(30L, stats.get("packetloss"));

        mux.addVideoSub(sink("other", new ArrayList<>(), Map.of("bwe", 300000L, "packetloss", 20L)));
        BlockingQueue<Integer> bwe = new LinkedBlockingQueue<>();
        mux.pollBwe(bwe::add);
        // Once a second sink with lower figures joins, the polled value is 270; recalcBwe keeps
        // 1000000 unchanged at a loss of 5.
        assertEquals(270, bwe.poll(10, TimeUnit.SECONDS));
        assertEquals(1000000, AbstractRelay.recalcBwe(1000000, 5));
        m.rtcp(1, 203, 7); // BYE
        // Waits up to 5 s for the BYE to remove the relay, leaving only the "other" sink.
        for (int i = 0; i < 50 && mux.getVStats().length > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, mux.getVStats().length);
    }

    @Test
    void gstFreesItsPortOnClose() throws Exception {
        Pair p = new Pair(dir);
        p.connect(null);
        p.answerEvents.next(Association.class);
        gstH264 gst = new gstH264(null, "gst.sh", new DummyScreen());
        gst.setICE(p.answerer);
        assertEquals("offer", gst.onJsonMessage(Json.createObjectBuilder().add("type", "upgrade").build()).getString("type"));
        for (int i = 0; i < 100 && gst.proc == null; i++) {
            Thread.sleep(50); // while ./gst.sh is being started, the new process holds a copy of the socket
        }
        gst.close(null);
        // Binding 9000 + id throws if the pipeline still holds the port, so this line is the
        // check.
        new DatagramSocket(9000 + gstH264.id).close();
    }

    @Test
    void audioReachesAllSinksButItsSource() throws Exception {
        AVB2BUAMux mux = new AVB2BUAMux(0);
        List<String> got = new ArrayList<>();
        mux.addAudioSub(sink("a->x", got, null));
        mux.addAudioSub(new DirtyMarkedRTPDataSink() { // changes what it is handed
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                payload[0] = 0;
            }

            public void setSSRC(long ssrc) {
            }

            public Map getStatsMap() {
                return null;
            }
        });
        mux.addAudioSub(sink("a->y", got, null));
        byte[] data = {1};
        // The sink named a->x is skipped for source x, and the dirty sink adds nothing to got.
        // data is still 1 afterwards, so the dirty sink was handed an array other than the
        // caller's.
        mux.audioSink("x", data, 0, 0);
        assertEquals(List.of("a->y"), got);
        assertEquals(1, data[0]); // what a->y was handed
    }
}
