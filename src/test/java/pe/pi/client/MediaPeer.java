/*
 * Hooks into a connected SliceConnectJSON's selected candidate pair and sorts each incoming
 * datagram by RTP payload type. Media packets go to an SRTP decoder that queues Pkt events;
 * everything else goes to an SRTCP decoder whose results are queued as they come. Both decoders
 * use the same flipped crypto properties, which also encrypt outgoing SRTCP. Events, including
 * exceptions, land in order on the inherited Recorder queue. The static rtp helper sends plain RTP
 * to a local UDP port.
 */
package pe.pi.client;

import com.ipseorama.slice.ORTC.RTCRtpPacket;
import com.phono.srtplight.SRTCPProtocolImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;

import pe.pi.client.av.Pkt;
import pe.pi.client.endpoints.rtmedia.AbstractRelay;
import pe.pi.client.endpoints.rtmedia.ICESRTP;
import pe.pi.client.small.SliceConnectJSON;

/**
 * A peer's side of SRTP on a connection: it decrypts what the device sends into Pkts and
 * RTCP objects on a Recorder, and sends RTCP as SRTCP.
 */
public class MediaPeer extends Recorder {

    private final SRTCPProtocolImpl rtcp;
    /**
     * The last SRTCP packet sent, in its encrypted form, kept for tests to inspect.
     */
    public byte[] lastRtcp;

    public MediaPeer(SliceConnectJSON ice, int type) {
        Properties[] flip = AbstractRelay.flipProps(ice.extractCryptoProps(), ice);
        ICESRTP in = new ICESRTP(1, type, flip[0], flip[1]) {
            @Override
            protected void deliverPayload(byte[] payload, long stamp, int ssrc, char seqno, int mark) {
                events.add(new Pkt(payload, stamp, ssrc, getIndex(), type, mark));
            }
        };
        in.setICE(ice);
        rtcp = new SRTCPProtocolImpl(flip[0], flip[1]) {
            @Override
            protected void sendToNetwork(byte[] p) throws IOException {
                lastRtcp = p;
                ice.getCDT().send(p, 0, p.length);
            }
        };
        // Takes over the pair's onRTP hook for the lifetime of this peer.
        ice.getCDT().getTransport().getSelectedCandidatePair().onRTP = d -> {
            try {
                DatagramPacket dp = ((RTCRtpPacket) d).data;
                // The low seven bits of the second byte are the RTP payload type. With type 96, a
                // packet with the marker set (0xE0) still matches; anything else is read as SRTCP.
                if ((dp.getData()[1] & 0x7f) == type) {
                    in.parseICEPacket(dp);
                } else {
                    events.addAll(Arrays.asList(rtcp.inbound(dp)));
                }
            } catch (Exception x) {
                // A decode failure becomes an event, so the test sees it in order with the
                // packets.
                events.add(x);
            }
        };
    }

    /**
     * Sends one RTCP packet of these 32-bit words after its header.
     */
    public void rtcp(int count, int type, int... words) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * words.length);
        // The first byte is version 2 (0x80) plus count. The length field is words.length, which
        // is the RTCP length in words minus one, since the header word is not counted. Two words
        // give a 12-byte packet with length 2.
        b.put((byte) (0x80 | count)).put((byte) type).putShort((short) words.length);
        for (int w : words) {
            b.putInt(w);
        }
        rtcp.send(b.array());
    }

    /**
     * Sends plain RTP to a local port, as a camera pipeline would.
     */
    public static void rtp(int port, int seq, long stamp, int mark, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        // Writes a 12-byte header: version 2, payload type 96 with mark in the top bit (mark 1
        // gives 0xE0), a 16-bit seq, the stamp cut to 32 bits and a fixed SSRC of 42.
        b.put((byte) 0x80).put((byte) (96 | (mark << 7))).putShort((short) seq).putInt((int) stamp).putInt(42).put(payload);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), port));
        }
    }
}
