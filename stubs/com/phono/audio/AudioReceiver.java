/*
 * Stand-in for the maker's audio library: told when captured audio is waiting.
 */
package com.phono.audio;

public interface AudioReceiver {

    public void newAudioDataReady(AudioFace af, int avail);
}
