/*
 * A mux built with a video input number passed to AbstractAVMux and a TransmitterReceiver made
 * from an IAX host name. The mux side takes no audio, yet it reports fixed audio parameters of
 * 48000 Hz and 20 ms.
 */
package pe.pi.client.av;

import com.phonefromhere.plain.iax.net.TransmitterReceiver;
import com.phono.audio.AudioException;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.SocketException;

/*
 * A video mux that doesn't take audio on the mux side
 */
public class IAXAVMux extends AbstractAVMux {

    private final TransmitterReceiver iaxtrans;

    public IAXAVMux(int localVideoIn, String iaxhost) throws IOException {
        super(localVideoIn);

        // Any IOException from creating the TransmitterReceiver escapes the constructor.
        iaxtrans = new TransmitterReceiver(iaxhost);
    }

    @Override
    public void audioSink(String from, byte[] data, long stamp, long seqno) {
        // Audio handed to the mux is refused with an exception.
        throw new UnsupportedOperationException("No common audio sink");
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {
        // Only logs, so starting audio listening is a harmless no-op here.
        Log.debug("No audio listener on mux side");
    }

    @Override
    public String getAudioSampleRate() {
        return "48000";
    }

    @Override
    public String getAudioPtime() {
        return "20";
    }

    public TransmitterReceiver getIAXTrans() {
        return iaxtrans;
    }
}
