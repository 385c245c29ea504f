/*
 * Receives audio RTP on a local UDP port and passes each payload to every sink in aall, while the
 * port for video goes to AbstractAVMux. startListeningA binds the socket and starts receiving, and
 * each arriving packet reaches aDeliverPayload.
 */
package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;
import com.phono.srtplight.RTPProtocolImpl;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * RTPAVMux - a mux that takes its audio, like its video, as RTP on a local port.
 */
public class RTPAVMux extends AbstractAVMux {

    private final int lain;

    public RTPAVMux(int localVideoIn, int localAudioIn) {
        super(localVideoIn);
        lain = localAudioIn;
    }

    /**
     * Hands audio to every audio sink; every dirty sink but the last gets its own copy.
     */
    protected void aDeliverPayload(byte[] payload, long stamp, int ssrc, long seqno, int mark) {
        // The last sink gets the received array itself, since no sink runs after it to see any
        // change; with no sinks, last is null.
        RTPMarkedDataSink last = aall.length > 0 ? aall[aall.length - 1] : null;
        for (RTPMarkedDataSink s : aall) {
            // Each sink has its own try, so one that throws does not stop delivery to the rest.
            try {
                if (s != null) {
                    s.dataPacketReceived((s != last && s instanceof DirtyMarkedRTPDataSink) ? payload.clone() : payload, stamp, seqno, mark);
                } else {
                    Log.warn("Hole in the audio relay list ");
                }
            } catch (Throwable x) {
                Log.debug("problem with audio relay " + x.getMessage());
            }
        }
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {
        RTPProtocolImpl inrtp = new RTPProtocolImpl(lain, new DatagramSocket(lain), null, getAtype()) {
            @Override
            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char seqno, int mark) {
                // The 16-bit seqno is dropped, and getIndex() goes to the sinks as their long
                // sequence number.
                aDeliverPayload(payload, stamp, ssrc, getIndex(), mark);
            }
        };
        inrtp.setRealloc(true);
        inrtp.startrecv();
    }

    @Override
    public void audioSink(String from, byte[] data, long stamp, long seqno) {
        throw new UnsupportedOperationException("No common audio sink");
    }

    @Override
    public String getAudioSampleRate() {
        return "48000";
    }

    @Override
    public String getAudioPtime() {
        return "20";
    }
}
