package pe.pi.client.endpoints.rtmedia.util;

/**
 * Reads a receiver estimated maximum bitrate (REMB) feedback message.
 */
public class REMB {

    /**
     * @param fci "REMB", number of SSRCs, 6-bit exponent and 18-bit mantissa, SSRCs
     * @return the bitrate in bit/s: mantissa << exponent
     */
    public static long getBwe(byte[] fci) {
        // Byte 4 holds the SSRC count. Byte 5 holds the exponent in its top six bits and the top
        // two bits of the mantissa below them.
        int exp = (fci[5] & 0xff) >> 2;
        long mantissa = ((fci[5] & 0x03) << 16) | ((fci[6] & 0xff) << 8) | (fci[7] & 0xff);
        // For example, exp 2 and mantissa 250,000 give 1,000,000 bit/s.
        return mantissa << exp;
    }
}
