package pe.pi.client.av;

import java.util.Map;

/**
 * Takes RTP payloads with their stamp, extended sequence number and marker bit.
 */
public interface RTPMarkedDataSink {

    /**
     * Unless the sink is dirty, the payload array may be the same one other sinks get.
     */
    public void dataPacketReceived(byte[] payload, long stamp, long seq, int mark);

    public void setSSRC(long ssrc);

    public Map getStatsMap();
}
