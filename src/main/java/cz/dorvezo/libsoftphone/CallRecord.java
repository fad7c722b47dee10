package cz.dorvezo.libsoftphone;

import android.text.format.DateUtils;

/**
 * Start time and length of a call, as returned by Calls.getCallRecord. Duration is in seconds and
 * stays 0 for a call that was never established.
 */
public final class CallRecord {
    public CallRecord(long start, long duration) {
        this.start = start;
        this.duration = duration;
    }

    public long start;
    public long duration;

    /**
     * For example, 75 seconds gives "01:15".
     */
    public String getElapsedLabel() {
        return DateUtils.formatElapsedTime(duration);
    }
}
