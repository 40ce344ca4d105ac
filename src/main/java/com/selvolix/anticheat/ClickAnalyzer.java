package com.selvolix.anticheat;

import java.util.ArrayDeque;

/**
 * Click analysis on rate and rhythm: a sustained high CPS, or fast clicks whose intervals are
 * too even (low standard deviation).
 */
final class ClickAnalyzer {

    /**
     * Verdicts returned by add. HIGH_CPS wins when both apply.
     */
    static final int NONE = 0, HIGH_CPS = 1, ROBOTIC = 2;

    private final ArrayDeque<Long> window = new ArrayDeque<>(); // timestamps within the last second
    private final ArrayDeque<Long> intervals = new ArrayDeque<>(); // recent click intervals, in ns
    /**
     * 0 means no click seen yet; the first click only records its time.
     */
    private long last;

    int lastCps;
    double lastStdev;
    double lastMean;

    int cps(long now) {
        while (!window.isEmpty() && now - window.peekFirst() > 1_000_000_000L) window.pollFirst();
        return window.size();
    }

    /** Feed the click at {@code now}; returns a verdict or {@link #NONE}. High CPS takes precedence. */
    int add(long now, int maxCps, int samples, double stdevMax, double meanMax) {
        window.addLast(now);
        int cps = cps(now);
        lastCps = cps;
        // the oldest click in the window must be at least 700ms old, so a short burst does not count
        long spanMs = window.isEmpty() ? 0 : (now - window.peekFirst()) / 1_000_000L;
        boolean highCps = cps >= maxCps && spanMs >= 700;

        boolean robotic = false;
        if (last != 0) {
            long gap = now - last;
            // 250 ms equals 4 clicks per second. A slower gap discards the collected intervals.
            if (gap < 250_000_000L) { // fast clicking; bigger gaps start a new sample
                intervals.addLast(gap);
                // Only the newest samples intervals are kept.
                if (intervals.size() > samples) intervals.pollFirst();
            } else intervals.clear();
        }
        last = now;

        if (intervals.size() >= samples) {
            double mean = 0;
            for (long g : intervals) mean += g / 1e6; // ns -> ms
            mean /= intervals.size();
            double var = 0;
            for (long g : intervals) {
                double ms = g / 1e6;
                var += (ms - mean) * (ms - mean);
            }
            // Population standard deviation of the intervals, in ms.
            double stdev = Math.sqrt(var / intervals.size());
            lastMean = mean;
            lastStdev = stdev;
            if (mean <= meanMax && stdev < stdevMax) {
                robotic = true;
                // After a robotic verdict the intervals are discarded, so the next verdict needs a
                // full new set of samples.
                intervals.clear();
            }
        }
        return highCps ? HIGH_CPS : (robotic ? ROBOTIC : NONE);
    }
}
