/*
 * Plays one chosen subscriber's audio on the local audio device and sends captured local audio to
 * every audio subscriber. startListeningA must run first because it creates the device shim and
 * picks the codec; the other audio methods dereference audio. Captured frames are read in a
 * receiver callback, stamped, numbered with a shared counter and fanned out. Incoming audio is
 * written to the device only when its source matches selectedAudio. releaseAudioDevice and
 * reCaptureAudioDevice let the device be handed over and taken back while the selection is parked
 * in cachedAudioSelection.
 */
package pe.pi.client.av;

import com.phono.api.Codec;
import com.phono.api.CodecList;
import com.phono.applet.audio.phone.PhonoAudioShim;
import com.phono.audio.AudioException;
import com.phono.audio.AudioFace;
import com.phono.audio.AudioReceiver;
import com.phono.audio.StampedAudio;
import com.phono.audio.codec.CodecFace;
import com.phono.audio.codec.opus.PureOpusCodec;
import com.phono.srtplight.Log;

import java.net.SocketException;

/**
 * AlsaAVMux - mux that captures and plays audio on the local audio device.
 */
public class AlsaAVMux extends AbstractAVMux {

    protected PhonoAudioShim audio;
    protected Codec codec;
    private boolean first;
    /**
     * One counter numbers outgoing frames; it is incremented once per frame, not per sink, so all
     * sinks see the same number.
     */
    private long aseqno;

    public AlsaAVMux(int localVideoIn) {
        super(localVideoIn);
    }

    /**
     * @param id the selected audio source
     */
    @Override
    public void setSelectedAudio(String id) {
        super.setSelectedAudio(id);
        // Resetting the Opus decoder when the source changes keeps the old stream's decoder state
        // from carrying into the new one.
        CodecFace opus = audio.getCodec(audio.getCodec());
        if (opus instanceof PureOpusCodec) {
            ((PureOpusCodec) opus).decoderReset();
        }
        Log.debug("selected audio source is " + id);
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException, AudioException {

        Log.debug("AlsaSrtp init");
        audio = new PhonoAudioShim();
        audio.setAudioProperty("doEC", ec ? "true" : "false");
        CodecList codecList = new CodecList(audio);

        //get all codecs supported by audio device
        Codec[] codecs = codecList.getCodecs();

        //choose the configured audio codec, else the first one
        codec = codecs[0];
        // The codec whose name equals the configured audio codec wins; otherwise the first codec
        // from the device list is kept.
        for (Codec c : codecs) {
            Log.debug("Codec name " + c.name);
            if (getAcodec().equals(c.name)) {
                codec = c;
                break;
            }
        }
        //100 ms buffers
        audio.init(codec.iaxcn, 100);
        AudioReceiver ar = (AudioFace af, int avail) -> {

            if (first) {
                first = false;
            }
            try {
                StampedAudio sa = af.readStampedAudio();
                while (sa != null) {

                    int fac = CodecList.getFac(af.getCodec());
                    // The device stamp is scaled by the codec factor to give the RTP timestamp.
                    long ts = sa.getStamp() * fac;
                    byte[] pay = sa.getData();
                    Log.verb("sending packet to " + aall.length + " audio endpoints");
                    RTPMarkedDataSink last = aall.length > 0 ? aall[aall.length - 1] : null;
                    for (RTPMarkedDataSink s : aall) {
                        try {
                            if (s != null) {
                                byte[] mp = pay;
                                // Unlike the video path, each dirty sink except the last gets a
                                // freshly allocated copy here.
                                if (s != last && s instanceof DirtyMarkedRTPDataSink) {
                                    mp = new byte[pay.length];
                                    System.arraycopy(pay, 0, mp, 0, pay.length);
                                }
                                s.dataPacketReceived(mp, ts, aseqno, 0);
                            } else {
                                Log.warn("Hole in the audio relay list ");
                            }
                        } catch (Throwable x) {
                            Log.debug("problem with audio relay " + x.getMessage());
                        }
                    }
                    aseqno++;
                    sa = af.readStampedAudio();
                }
            } catch (Exception ex) {
                Log.error(ex.toString());
            }
        };
        audio.addAudioReceiver(ar);
        audio.startRec();
    }

    public void releaseAudioDevice() {
        // While released, selectedAudio is NONE, so only calls whose source is NONE get past the
        // check in audioSink.
        if (!selectedAudio.equalsIgnoreCase(NONE)) {
            cachedAudioSelection = selectedAudio;
            selectedAudio = NONE;
        }
        audio.unInit();
    }

    public void reCaptureAudioDevice() throws AudioException {
        if (codec != null) {
            audio.init(codec.iaxcn, 100);
            audio.startRec();
            // The cached selection is restored only if nothing was selected in the meantime.
            if (selectedAudio.equalsIgnoreCase(NONE)) {
                selectedAudio = cachedAudioSelection;
            }
        } else {
            throw new IllegalStateException("codec not set in original init()");
        }
    }

    byte[] empty = new byte[0];

    @Override
    public void audioSink(String from, byte[] data, long stamp, long seqno) {

        if (from.equalsIgnoreCase(selectedAudio)) {
            Log.verb("audio seqno =" + seqno + " rtp stamp =" + stamp);

            StampedAudio sa = audio.getCleanStampedAudio();
            // The RTP stamp is ignored; the device stamp is the sequence number times the frame
            // interval, so seqno 5 at a 20 ms interval gives 100.
            int istamp = ((int) seqno) * audio.getFrameInterval();
            sa.setStampAndBytes(data, 0, data.length, istamp);
            try {
                audio.writeStampedAudio(sa);

            } catch (AudioException ex) {
                Log.error(ex.toString());
            }

        }
    }

    protected void maybeWriteSilence(long stamp, long seqno, int length) {
        // A zero-filled buffer is reused while the requested length stays the same.
        if (length != empty.length) {
            empty = new byte[length];
        }
        // Using NONE as the source means silence is played only while no real source is selected,
        // because the match ignores case.
        audioSink(NONE, empty, stamp, seqno);

    }

    @Override
    public String getAudioSampleRate() {
        String ret = "48000";

        CodecFace opus = audio.getCodec(audio.getCodec());
        // Opus reports its own sample rate constant; any other codec falls back to 48000.
        if (opus instanceof PureOpusCodec) {
            ret = "" + PureOpusCodec.PHONOSAMPLERATE.Value;
        }
        return ret;
    }

    @Override
    public String getAudioPtime() {
        CodecFace codec = audio.getCodec(audio.getCodec());
        return "" + codec.getFrameInterval();
    }
}
