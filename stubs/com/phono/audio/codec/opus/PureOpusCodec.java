/*
 * Stand-in for the maker's Opus codec: its frame length and sample rate; it codes nothing
 * (the device stand-in passes frames through as they are).
 */
package com.phono.audio.codec.opus;

import com.phono.audio.codec.CodecFace;
import com.phono.srtplight.Log;

public class PureOpusCodec implements CodecFace {

    public static class SampleRate {

        public final int Value;

        SampleRate(int v) {
            Value = v;
        }
    }

    public static final SampleRate PHONOSAMPLERATE = new SampleRate(48000);

    @Override
    public int getFrameInterval() {
        return 20;
    }

    public void decoderReset() {
        Log.debug("opus decoder reset");
    }
}
