/*
 * Stand-in for the maker's SCTP library: the type of a sent chunk (this stand-in reports none).
 */
package pe.pi.sctp4j.sctp.messages;

public class DataChunk {
}
