/*
 * Parses each text message on the stream as one JSON object, passes it to onJsonMessage and sends
 * back any non-null reply.
 */
package pe.pi.client.device.endpoints.core;

import com.phono.srtplight.Log;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * A data-channel endpoint that takes one JSON object a message and answers with one.
 */
public abstract class JsonEndpoint implements SCTPStreamListener {

    protected SCTPStream _stream;

    public JsonEndpoint(SCTPStream s) {
        _stream = s;
    }

    /**
     * @return the reply to send, or null for none
     */
    public abstract JsonObject onJsonMessage(JsonObject jo);

    @Override
    public void onMessage(SCTPStream s, String message) {
        try (JsonReader reader = Json.createReader(new StringReader(message))) {
            // Text that is not a single JSON object, a handler that throws and a send that fails
            // all land in the catch below, where they are only logged.
            JsonObject reply = onJsonMessage(reader.readObject());
            if (reply != null) {
                sendJson(reply);
            }
        } catch (Exception ex) {
            Log.error("cant deal with Json message on " + s.getLabel() + " " + ex);
        }
    }

    public void sendJson(JsonObject jo) throws Exception {
        // Sends on the stream given to the constructor, not on the one the message came in on.
        _stream.send(jo.toString());
    }

    @Override
    public void close(SCTPStream s) {
        Log.debug("closed " + ((s == null) ? "" : s.getLabel()));
    }
}
