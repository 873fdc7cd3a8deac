package in.gov.valberio.mAadhaarPlus.totp;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238): six digits from an HMAC-SHA1 of the time step counter
 * under the profile's key, cut down as RFC 4226 describes.
 */
public class TotpCodec {

    private static final int DIGITS = 6;

    /**
     * The code of one counter value, zero-padded to six digits.
     */
    public static String generate(byte[] key, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The counter is the 8-byte big-endian value that RFC 4226 hashes.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // The low four bits of the last byte give an offset of 0 to 15. The SHA-1 hash is 20
            // bytes, so four bytes from there always fit.
            int offset = hash[hash.length - 1] & 0x0f;
            // The mask clears the sign bit. The remainder is 0 to 999999.
            int binary = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
            // Example: 4321 becomes "004321".
            return String.format("%0" + DIGITS + "d", binary);
        } catch (Exception e) {
            // HmacSHA1 is standard on Java. An unusable key surfaces here as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Seconds, such as a period, in milliseconds.
     */
    public static long toMillis(long seconds) {
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * A time in milliseconds as the seconds that the counter is taken from.
     */
    public static long currentTime(long millis) {
        // The conversion truncates, so 59999 ms gives 59 s.
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }
}
