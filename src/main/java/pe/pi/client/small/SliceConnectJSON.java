/*
 * Builds the JSON offer and answer for one IceConnectFace and reads the far one back. Each sdp
 * holds a contents array whose first section is always the data-channel section, followed by any
 * media sections given to mkAnswer, and every section carries this end's fingerprint and its one
 * host candidate. setFarSdp stores the far fingerprint in the connection and keeps the far
 * candidate. start hands the candidate on with the role: a side that made an answer is the DTLS
 * client and any other is the server, so mkAnswer must come before start.
 */
package pe.pi.client.small;

import biz.source_code.base64Coder.Base64Coder;

import com.ipseorama.slice.ORTC.RTCIceCandidate;

import java.util.Properties;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import pe.pi.client.base.dataChannel.IceConnectFace;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * The JSON offer and answer of a SliceConnect: a data section, and any media sections, each
 * with this end's fingerprint and host candidate; and the SRTP keys DTLS gave it.
 */
public class SliceConnectJSON extends IceConnectJSON {

    public String _session;
    public String _mid = "data";
    private final IceConnectFace mice;
    private RTCIceCandidate far;
    private boolean answerer = false;

    public SliceConnectJSON(IceConnectFace f) {
        mice = f;
    }

    public IceConnectFace getMice() {
        return mice;
    }

    public CandidateTransport getCDT() {
        return mice.getCDT();
    }

    public String getFarFingerprint() {
        return mice.getFarFingerprint();
    }

    /**
     * @return {client write, server write} SRTP keys, as RFC 5764 splits the exported material
     */
    public Properties[] extractCryptoProps() {
        // Valid only after DTLS has completed. Layout: client key 0-15, server key 16-31, client
        // salt 32-45, server salt 46-59; n = 0 takes bytes 0-15 and 32-45, and n = 1 takes 16-31
        // and 46-59, each into one base64-encoded 30-byte key and salt.
        byte[] k = mice.getKeyMaterial();
        Properties[] ret = new Properties[2];
        for (int n = 0; n < 2; n++) {
            byte[] keySalt = new byte[30];
            System.arraycopy(k, n * 16, keySalt, 0, 16);
            System.arraycopy(k, 32 + n * 14, keySalt, 16, 14);
            ret[n] = new Properties();
            ret[n].setProperty("crypto-suite", "AES_CM_128_HMAC_SHA1_80");
            ret[n].setProperty("key-params", "inline:" + new String(Base64Coder.encode(keySalt)));
        }
        return ret;
    }

    JsonObjectBuilder addTransport(JsonObjectBuilder section) {
        RTCIceCandidate c = mice.getLocalCandidate();
        return section.add("fingerprint", Json.createObjectBuilder().add("hash", "sha-256").add("print", mice.getPrint()))
                .add("candidates", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder().add("ip", c.getIp()).add("port", c.getPort()).add("type", "host")));
    }

    JsonObject mkSdp(String type, JsonObjectBuilder[] media, String[] mids) {
        JsonArrayBuilder contents = Json.createArrayBuilder()
                .add(addTransport(Json.createObjectBuilder().add("mid", mids[0])
                        .add("media", Json.createObjectBuilder().add("type", "application").add("port", "9")
                                .add("proto", "UDP/DTLS/SCTP").add("pts", Json.createArrayBuilder().add("webrtc-datachannel")))));
        for (int i = 0; i < media.length; i++) {
            // mids[0] names the data section and mids[i + 1] names media[i], so mids needs one
            // more entry than media.
            contents.add(addTransport(media[i]).add("mid", mids[i + 1]));
        }
        return Json.createObjectBuilder().add("type", type)
                .add("sdp", Json.createObjectBuilder().add("contents", contents)).build();
    }

    public JsonObject mkAnswer(JsonObjectBuilder[] media, String[] mids) {
        return mkSdp("answer", media, mids);
    }

    @Override
    public JsonObject mkOffer() {
        return mkSdp("offer", new JsonObjectBuilder[0], new String[]{_mid});
    }

    @Override
    public JsonObject mkAnswer() {
        answerer = true;
        return mkAnswer(new JsonObjectBuilder[0], new String[]{_mid});
    }

    /**
     * Takes the far fingerprint and candidate from the sdp's data section.
     */
    @Override
    public void setFarSdp(JsonObject sdp) {
        for (JsonValue v : sdp.getJsonArray("contents")) {
            JsonObject section = (JsonObject) v;
            if ("application".equals(section.getJsonObject("media").getString("type"))) {
                // The far mid replaces ours, so an answer reuses the offer's name; it stays as it
                // was when the section has none.
                _mid = section.getString("mid", _mid);
                mice.setFarFingerprint(section.getJsonObject("fingerprint").getString("print"));
                // Only the first candidate is used; when there are several application sections
                // the last one wins, and with none, far stays null.
                JsonObject c = section.getJsonArray("candidates").getJsonObject(0);
                far = new RTCIceCandidate(c.getString("ip"), c.getInt("port"));
            }
        }
    }

    @Override
    public void start(AssociationListener al) {
        mice.start(far, answerer, al);
    }
}
