/*
 * Stand-in for the maker's SCTP library: the hex helper of its packet class.
 */
package pe.pi.sctp4j.sctp.messages;

public class Packet {

    public static String getHex(byte[] in) {
        StringBuilder ret = new StringBuilder();
        if (in != null) {
            for (byte b : in) {
                ret.append(String.format("%02x", b & 0xff));
            }
        }
        return ret.toString();
    }
}
