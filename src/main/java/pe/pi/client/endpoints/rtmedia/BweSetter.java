package pe.pi.client.endpoints.rtmedia;

/**
 * Takes the bandwidth estimate, in kbit/s, that the video source should keep to.
 */
public interface BweSetter {

    /**
     * bwe is in kbit/s, while REMB.getBwe returns bit/s.
     */
    public void sendBwe(int bwe);
}
