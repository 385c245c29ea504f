/*
 * Stand-in for the maker's audio library: the codecs a device offers (here Opus alone).
 */
package com.phono.api;

import com.phono.audio.AudioFace;

public class CodecList {

    public static final long OPUS = 1L << 34;

    public CodecList(AudioFace af) {
    }

    public Codec[] getCodecs() {
        return new Codec[]{new Codec("OPUS", OPUS)};
    }

    /**
     * @return RTP clock units per millisecond of stamp: 48 for Opus at 48 kHz, 8 otherwise
     */
    public static int getFac(long codec) {
        return (codec == OPUS) ? 48 : 8;
    }
}
