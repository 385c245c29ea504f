package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.SRTPProtocolImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Properties;

import pe.pi.client.small.SliceConnectJSON;

/**
 * SRTP carried on a connection's ICE candidate pair, beside its data channels.
 */
public class ICESRTP extends SRTPProtocolImpl {

    private SliceConnectJSON slice;

    public ICESRTP(int id, int ptype, Properties local, Properties remote) {
        // No socket or address is given: packets leave through sendToNetwork and arrive through
        // parseICEPacket.
        super(id, null, null, ptype, local, remote);
    }

    public void setICE(SliceConnectJSON ice) {
        slice = ice;
    }

    /**
     * Decrypts a packet that came on the pair and hands its payload to deliverPayload.
     */
    public void parseICEPacket(DatagramPacket dp) throws IOException {
        parse(dp);
    }

    @Override
    public void sendToNetwork(byte[] packet) throws IOException {
        // setICE must come before the first send, since slice is null until then.
        slice.getCDT().send(packet, 0, packet.length);
    }
}
