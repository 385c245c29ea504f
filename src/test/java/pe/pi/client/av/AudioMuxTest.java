/*
 * Tests two audio/video muxes through their sinks. AlsaAVMux fans captured audio out to every sink
 * and plays only the selected source, and only while it holds the device. IAXAVMux relays RTP
 * video from a local port and refuses audio. Sinks queue what they get, so the test thread can
 * wait with a timeout.
 */
package pe.pi.client.av;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pe.pi.client.MediaPeer;

@Timeout(30)
public class AudioMuxTest {

    /**
     * Binds an ephemeral UDP port, closes it and returns the number, which is then free unless
     * something else takes it first.
     */
    static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            return s.getLocalPort();
        }
    }

    /**
     * A sink that queues the sequence numbers, or the payloads, it is handed.
     */
    static RTPMarkedDataSink sink(BlockingQueue<Object> q, boolean payloads) {
        return new RTPMarkedDataSink() {
            public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark) {
                // seq is boxed to Long, so the test can add to it and compare.
                q.add(payloads ? payload : (Object) seq);
            }

            public void setSSRC(long ssrc) {
            }

            public Map getStatsMap() {
                return null;
            }
        };
    }

    @Test
    void alsaCapturesToEverySinkAndPlaysTheSelectedSource() throws Exception {
        AlsaAVMux mux = new AlsaAVMux(freePort());
        BlockingQueue<Object> a = new LinkedBlockingQueue<>();
        BlockingQueue<Object> b = new LinkedBlockingQueue<>();
        mux.addAudioSub(sink(a, false));
        mux.addAudioSub(sink(b, false));
        mux.startListening(false);
        // b's first number equals a's first, so both sinks see the same sequence from the start.
        long first = (Long) a.poll(5, TimeUnit.SECONDS);
        assertEquals(first + 1, a.poll(5, TimeUnit.SECONDS));
        assertEquals(first, b.poll(5, TimeUnit.SECONDS));
        assertEquals("20", mux.getAudioPtime());

        mux.setSelectedAudio("x");
        mux.audioSink("y", new byte[]{1}, 0, 1);
        mux.audioSink("x", new byte[]{2}, 0, 3);
        assertEquals(1, mux.audio.played.size());
        // Only source x was played. The test expects stamp 60 for sequence argument 3, which is
        // three times the 20 ms ptime checked above.
        assertEquals(60, mux.audio.played.get(0).getStamp());

        mux.releaseAudioDevice();
        // While the device is released, audio from the selected source is not played, so the count
        // stays at 1. After recapture it plays again.
        mux.audioSink("x", new byte[]{3}, 0, 4);
        assertEquals(1, mux.audio.played.size());
        mux.reCaptureAudioDevice();
        mux.audioSink("x", new byte[]{4}, 0, 5);
        assertArrayEquals(new byte[]{4}, mux.audio.played.get(1).getData());
    }

    @Test
    void iaxRelaysVideoButTakesNoAudio() throws Exception {
        // Names under .invalid never resolve, so the constructor's IOException is expected.
        assertThrows(IOException.class, () -> new IAXAVMux(0, "nohost.invalid"));
        int port = freePort();
        IAXAVMux mux = new IAXAVMux(port, "localhost");
        mux.startListening(false);
        BlockingQueue<Object> v = new LinkedBlockingQueue<>();
        mux.addVideoSub(sink(v, true));
        MediaPeer.rtp(port, 1, 90, 1, new byte[]{0x41, 5});
        assertArrayEquals(new byte[]{0x41, 5}, (byte[]) v.poll(5, TimeUnit.SECONDS));
        assertThrows(UnsupportedOperationException.class, () -> mux.audioSink("x", new byte[1], 0, 0));
    }
}
