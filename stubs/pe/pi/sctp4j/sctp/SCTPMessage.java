/*
 * Stand-in for the maker's SCTP library: one whole message received on a stream.
 */
package pe.pi.sctp4j.sctp;

import com.phono.srtplight.Log;

import java.nio.charset.StandardCharsets;

public class SCTPMessage {

    private final byte[] data;
    private final boolean string;

    public SCTPMessage(byte[] data, boolean string) {
        this.data = data;
        this.string = string;
    }

    /**
     * Hands the message to the stream's listener, or keeps it until one is set: text to any
     * listener, binary only to an SCTPByteStreamListener.
     */
    public void deliver(SCTPStream s) {
        if (s.hold(this)) {
            Log.debug("message kept until " + s.getLabel() + " has a listener");
            return;
        }
        SCTPStreamListener l = s.getSCTPStreamListener();
        if (string) {
            l.onMessage(s, new String(data, StandardCharsets.UTF_8));
        } else if (l instanceof SCTPByteStreamListener) {
            ((SCTPByteStreamListener) l).onMessage(s, data);
        } else {
            Log.warn("binary message on " + s.getLabel() + " dropped");
        }
    }
}
