package pe.pi.client.endpoints.rtmedia;

import pe.pi.client.small.SliceConnectJSON;

/**
 * A channel listener that needs the connection its channel came on, for media on the same pair.
 */
public interface NeedsICE {

    /**
     * Given the connection whose candidate pair the media should share.
     */
    public void setICE(SliceConnectJSON ice);
}
