package pe.pi.client;

import java.io.StringReader;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.SliceConnect;
import pe.pi.client.small.SliceConnectJSON;
import pe.pi.client.small.screen.DummyScreen;

/**
 * Two ends in one JVM, each with its own certificate directory, joined as the program joins
 * them: offer, answer, ICE, DTLS, association.
 */
public class Pair {

    public final JksCertMaker offerCert;
    public final JksCertMaker answerCert;
    public final SliceConnectJSON offerer;
    public final SliceConnectJSON answerer;
    public final Recorder offerEvents = new Recorder();
    public final Recorder answerEvents = new Recorder();

    public Pair(Path dir) throws Exception {
        offerCert = cert(dir, "a");
        answerCert = cert(dir, "b");
        offerer = new SliceConnectJSON(new SliceConnect(offerCert, new DummyScreen()));
        answerer = new SliceConnectJSON(new SliceConnect(answerCert, new DummyScreen()));
    }

    public static JksCertMaker cert(Path dir, String name) throws Exception {
        // Each end has its own directory, so the two keep separate certificates.
        dir.resolve(name).toFile().mkdirs();
        return new JksCertMaker(dir.resolve(name).toString());
    }

    /**
     * offer -> answer -> start both ends; print, when not null, replaces the offer's fingerprint.
     */
    public void connect(String print) throws Exception {
        JsonObject offer = offerer.mkOffer();
        if (print != null) {
            // Replaced throughout the offer text, so every place the print appears changes.
            offer = Json.createReader(new StringReader(offer.toString().replace(offerCert.getPrint(true), print))).readObject();
        }
        // The answerer needs the offer before mkAnswer.
        answerer.setFarSdp(offer.getJsonObject("sdp"));
        offerer.setFarSdp(answerer.mkAnswer().getJsonObject("sdp"));
        // Both ends start only after each has the other's SDP.
        answerer.start(answerEvents);
        offerer.start(offerEvents);
    }
}
