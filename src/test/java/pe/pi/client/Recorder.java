package pe.pi.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.crypto.TlsCertificate;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.device.endpoints.core.PermittedAssociationListener;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Records, in order, what one end is told: the far certificate, the association, the
 * channels the far end opens, and the messages and closes on the channels it listens to.
 */
public class Recorder implements PermittedAssociationListener, SCTPByteStreamListener {

    /**
     * Holds certificates, associations, streams, messages and "closed label" strings, so
     * next(String.class) can return a close.
     */
    public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public Object next() throws InterruptedException {
        // Null after 20 seconds with no event.
        return events.poll(20, TimeUnit.SECONDS);
    }

    /**
     * @return the next event of that class, passing over others
     */
    public <T> T next(Class<T> c) throws InterruptedException {
        Object o;
        // Other events are dropped; returns null when none of that class comes before the timeout.
        while ((o = next()) != null && !c.isInstance(o)) {
        }
        return c.cast(o);
    }

    public SCTPStream open(Association a, String label) throws Exception {
        SCTPStream s = a.mkStream(label);
        s.setSCTPStreamListener(this);
        return s;
    }

    public void verifiedFarCert(TlsCertificate cs) {
        events.add(cs);
    }

    public void setCert(CertHolder cert) {
    }

    public void setFarFinger(String farFingerprint) {
    }

    public void onAssociated(Association a) {
        events.add(a);
    }

    public void onDisAssociated(Association a) {
    }

    public void onDCEPStream(SCTPStream s, String label, int type) {
        // Streams the far end opens are listened to here, so their messages are recorded too.
        s.setSCTPStreamListener(this);
        events.add(s);
    }

    public void onRawStream(SCTPStream s) {
    }

    public void onMessage(SCTPStream s, String message) {
        events.add(message);
    }

    public void onMessage(SCTPStream s, byte[] message) {
        events.add(message);
    }

    public void close(SCTPStream s) {
        events.add("closed " + s.getLabel());
    }
}
