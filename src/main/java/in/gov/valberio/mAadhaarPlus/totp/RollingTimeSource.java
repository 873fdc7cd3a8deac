package in.gov.valberio.mAadhaarPlus.totp;

/**
 * Splits time into periods of a fixed number of seconds; the counter of a time is the number of
 * whole periods since the epoch.
 */
public class RollingTimeSource {

    private final long period;

    public RollingTimeSource(long periodSeconds) {
        period = periodSeconds;
    }

    /**
     * The period in seconds.
     */
    public long getPeriod() {
        return period;
    }

    public long getCounter(long seconds) {
        // The period must not be zero, or this throws ArithmeticException. Example: period 30
        // gives 59 s → 1 and 60 s → 2.
        return seconds / period;
    }
}
