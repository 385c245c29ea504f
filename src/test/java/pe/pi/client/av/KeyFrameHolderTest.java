/*
 * Checks that an H264 key frame holder for payload type 96 keeps a frame only when it starts with
 * an SPS packet and has no gap in sequence numbers, and that it replays such a frame to a sink in
 * sequence order.
 */
package pe.pi.client.av;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class KeyFrameHolderTest {

    /**
     * Records the sequence number of every packet handed to it, so a test can check which packets
     * were replayed and in what order.
     */
    static class Sink implements RTPMarkedDataSink {

        final List<Long> seqs = new ArrayList<>();

        @Override
        public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
            seqs.add(seq);
        }

        @Override
        public void setSSRC(long ssrc) {
        }

        @Override
        public Map getStatsMap() {
            return null;
        }
    }

    static final byte[] SPS = {0x67, 0x42};
    static final byte[] SLICE = {0x65, (byte) 0x88};

    @Test
    void holdsAFrameThatStartsWithAnSps() {
        KeyFrameHolder h = KeyFrameHolder.makeKeyFrameHolder("H264", 96);
        // Arrival order is 12, 10, 11, so the replay order must come from the sequence numbers and
        // not from the order of capture.
        h.capture(SLICE, 900, 1, 12, 0);
        h.capture(SPS, 900, 1, 10, 0);
        h.capture(SLICE, 900, 1, 11, 1);
        Sink sink = new Sink();
        assertTrue(h.sendKey(sink));
        assertEquals(List.of(10L, 11L, 12L), sink.seqs);
        assertEquals(10L, h.getKeyframeSeqNo());
    }

    @Test
    void dropsAFrameWithAHole() {
        KeyFrameHolder h = KeyFrameHolder.makeKeyFrameHolder("H264", 96);
        h.capture(SPS, 900, 1, 20, 0);
        // Sequence 21 never arrives, so frame 20..22 has a hole; the later marked packet at a new
        // timestamp has no SPS, so there is still nothing to send.
        h.capture(SLICE, 900, 1, 22, 1);
        assertFalse(h.sendKey(new Sink()));
        h.capture(SLICE, 1800, 1, 23, 1);
        assertFalse(h.sendKey(new Sink()));
    }
}
