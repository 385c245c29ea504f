/*
 * Captures whatever is sent on an SCTP stream that has no association behind it. Both send forms
 * queue the message on sent, incoming delivery does nothing, and next takes the items back out in
 * order.
 */
package pe.pi.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pe.pi.sctp4j.sctp.SCTPMessage;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.messages.DataChunk;

/**
 * A test's own stream, as the first commit's mains make one: it records what is sent on it.
 */
public class RecordingStream extends SCTPStream {

    public final BlockingQueue<Object> sent = new LinkedBlockingQueue<>();

    public RecordingStream(String label) {
        super(null, 100);
        setLabel(label);
    }

    @Override
    public void send(String message) {
        sent.add(message);
    }

    @Override
    public void send(byte[] message) {
        sent.add(message);
    }

    @Override
    public void deliverMessage(SCTPMessage message) {
    }

    @Override
    public void delivered(DataChunk d) {
    }

    public Object next() throws InterruptedException {
        // Waits up to 15 seconds and returns null if nothing was sent.
        return sent.poll(15, TimeUnit.SECONDS);
    }
}
