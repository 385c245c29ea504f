/*
 * Stand-in for the maker's audio library: an audio device as its users see it.
 */
package com.phono.audio;

public interface AudioFace {

    /**
     * @return the next captured frame, or null when none is waiting
     */
    public StampedAudio readStampedAudio() throws AudioException;

    public long getCodec();
}
