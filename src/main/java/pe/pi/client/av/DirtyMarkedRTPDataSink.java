package pe.pi.client.av;

/**
 * Marks a sink that may change the payload it is handed, so it gets its own copy.
 */
public interface DirtyMarkedRTPDataSink extends RTPMarkedDataSink {
}
