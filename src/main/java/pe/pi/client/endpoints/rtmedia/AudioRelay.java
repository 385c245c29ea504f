package pe.pi.client.endpoints.rtmedia;

/**
 * Time helpers of the audio relays.
 */
public class AudioRelay {

    /**
     * The 70 years from 1900 to 1970 hold 17 leap days: 25,567 days × 86,400 s.
     */
    static final long SECS_1900_TO_1970 = 2208988800L;

    /**
     * @return 64-bit NTP time: seconds since 1900 in the high word, the fraction in the low
     */
    public static long toNtpTime(long millis) {
        long secs = millis / 1000 + SECS_1900_TO_1970;
        // 500 ms gives 0x80000000, which is half of 2^32.
        long frac = ((millis % 1000) << 32) / 1000;
        return (secs << 32) | frac;
    }
}
