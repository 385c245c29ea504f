package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.srtplight.Log;

import java.net.SocketException;

/**
 * AVB2BUAMux - back-to-back variant that relays audio between the
 * subscribers themselves, no local audio device involved.
 */
public class AVB2BUAMux extends AbstractAVMux {
    
    public AVB2BUAMux(int localVideoIn) {
        super(localVideoIn);
    }
    

    @Override
    public void audioSink(String from, byte[] data, long stamp, long seqno) {

        // A sink's toString() must be "a->" plus the source id for this check to stop a subscriber
        // hearing its own audio back.
        String afrom = "a->" + from;
        Log.verb("audio from " + afrom);
        String ato;
        RTPMarkedDataSink last = aall.length > 0 ? aall[aall.length - 1] : null;
        for (RTPMarkedDataSink s : aall) {
            if (s != null) {
                ato = s.toString();
                if (ato.equals(afrom)) {
                    Log.verb("don't echo to " + ato);
                } else {
                    Log.verb("sending audio to " + ato);
                    // Marker is always 0 for relayed audio; every dirty subscriber but the last
                    // gets its own copy of the data, the others share it.
                    try {
                        s.dataPacketReceived((s != last && s instanceof DirtyMarkedRTPDataSink) ? data.clone() : data, stamp, seqno, 0);
                    } catch (Throwable x) {
                        Log.debug("problem with audio relay " + x.getMessage());
                    }
                }
            }
        }
    }

    
    @Override
    public  void startListeningA(boolean ec) throws SocketException, AudioException {

        Log.debug("Nothing to start !");
    }

    @Override
    public String getAudioSampleRate() {
        // Fixed rather than read from a codec, since no local audio device is opened in this
        // variant.
        return "48000";

    }

    @Override
    public String getAudioPtime() {
        return "60";
    }

}
