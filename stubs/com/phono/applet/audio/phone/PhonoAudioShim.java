/*
 * Stand-in for the maker's audio device: a timer captures one frame a frame interval (its
 * bytes count the frames) and tells the receivers; what is played is kept in played, the
 * stand-in's speaker.
 */
package com.phono.applet.audio.phone;

import com.phono.api.CodecList;
import com.phono.audio.AudioException;
import com.phono.audio.AudioFace;
import com.phono.audio.AudioReceiver;
import com.phono.audio.StampedAudio;
import com.phono.audio.codec.CodecFace;
import com.phono.audio.codec.opus.PureOpusCodec;
import com.phono.srtplight.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PhonoAudioShim implements AudioFace {

    public final List<StampedAudio> played = Collections.synchronizedList(new ArrayList<>());
    private final Properties props = new Properties();
    private final List<AudioReceiver> receivers = new ArrayList<>();
    private final ConcurrentLinkedQueue<StampedAudio> captured = new ConcurrentLinkedQueue<>();
    private final PureOpusCodec opus = new PureOpusCodec();
    private long codec;
    private Timer timer;
    private int frames = 0;

    public void setAudioProperty(String key, String value) {
        props.setProperty(key, value);
    }

    public void init(long c, int bufferMs) throws AudioException {
        if (c != CodecList.OPUS) {
            throw new AudioException("codec not supported " + c);
        }
        codec = c;
        Log.debug("audio device up, " + bufferMs + " ms buffers, " + props);
    }

    public void addAudioReceiver(AudioReceiver r) {
        receivers.add(r);
    }

    public void startRec() {
        timer = new Timer("audio-capture", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                StampedAudio sa = new StampedAudio();
                byte[] frame = {(byte) (frames >> 8), (byte) frames};
                sa.setStampAndBytes(frame, 0, frame.length, frames++ * getFrameInterval());
                captured.add(sa);
                receivers.forEach(r -> r.newAudioDataReady(PhonoAudioShim.this, captured.size()));
            }
        }, 0, getFrameInterval());
    }

    public void unInit() {
        if (timer != null) {
            timer.cancel();
        }
        captured.clear();
    }

    @Override
    public StampedAudio readStampedAudio() {
        return captured.poll();
    }

    @Override
    public long getCodec() {
        return codec;
    }

    public CodecFace getCodec(long c) {
        return (c == CodecList.OPUS) ? opus : null;
    }

    public StampedAudio getCleanStampedAudio() {
        return new StampedAudio();
    }

    public int getFrameInterval() {
        return opus.getFrameInterval();
    }

    public void writeStampedAudio(StampedAudio sa) throws AudioException {
        Log.verb("playing " + sa.getData().length + " bytes at " + sa.getStamp());
        played.add(sa);
    }
}
