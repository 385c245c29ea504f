package pe.pi.client.base.dataChannel;

import javax.json.JsonObject;

import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * The JSON offer and answer of one connection, as they go over the rendezvous websocket.
 */
public abstract class IceConnectJSON {

    /**
     * @return {"type":"offer","sdp":{..}}
     */
    public abstract JsonObject mkOffer();

    /**
     * @return {"type":"answer","sdp":{..}}; the answerer is the DTLS client
     */
    public abstract JsonObject mkAnswer();

    /**
     * Must come before start, which needs the far candidate and fingerprint taken from here.
     */
    public abstract void setFarSdp(JsonObject sdp);

    /**
     * Events from the association go to al once DTLS is up.
     */
    public abstract void start(AssociationListener al);
}
