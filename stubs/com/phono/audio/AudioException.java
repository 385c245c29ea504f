/*
 * Stand-in for the maker's audio library: a failure of the audio device or its codec.
 */
package com.phono.audio;

public class AudioException extends Exception {

    public AudioException(String message) {
        super(message);
    }
}
