package com.selvolix.anticheat;

import java.util.Locale;

/**
 * Parsing and formatting of durations such as "10d", "2h30m",
 * "90s", "perm".
 */
final class DurationUtil {

    /** Sentinel for a permanent ban. */
    static final long PERMANENT = -1L;

    private DurationUtil() {}

    /**
     * Parses a duration string into milliseconds.
     *
     * @param input e.g. "10d", "12h", "1h30m", "50s", "1w", "perm"
     * @return duration in ms, or {@link #PERMANENT}
     * @throws IllegalArgumentException on malformed input
     */
    static long parse(String input) {
        if (input == null) throw new IllegalArgumentException("empty duration");
        String s = input.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) throw new IllegalArgumentException("empty duration");
        if (s.equals("perm") || s.equals("permanent") || s.equals("forever")) {
            return PERMANENT;
        }
        long total = 0;
        long number = -1;
        boolean sawUnit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // A value of -1 means no digits are pending, so the first digit replaces it
                // instead of being added to it.
                number = (number < 0 ? 0 : number) * 10 + (c - '0');
                // The cap keeps each number * unit product within a long. The largest is
                // 100,000,000 * 604,800,000, about 6.0e16.
                if (number > 100_000_000L) throw new IllegalArgumentException("number too large");
                continue;
            }
            if (number < 0) throw new IllegalArgumentException("unit without number");
            long unitMs;
            switch (c) {
                case 's': unitMs = 1_000L; break;
                case 'm': unitMs = 60_000L; break;
                case 'h': unitMs = 3_600_000L; break;
                case 'd': unitMs = 86_400_000L; break;
                case 'w': unitMs = 604_800_000L; break;
                default: throw new IllegalArgumentException("unknown unit '" + c + "'");
            }
            // For example, "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms.
            total += number * unitMs;
            number = -1;
            sawUnit = true;
        }
        if (number >= 0) throw new IllegalArgumentException("number without unit");
        // Inputs such as "0s" or "0d0h" are rejected here because their total is 0.
        if (!sawUnit || total <= 0) throw new IllegalArgumentException("duration must be positive");
        return total;
    }

    /**
     * Formats a duration in milliseconds back into the short unit format,
     * e.g. "3d 10h", "5m 20s", "permanent". At most three units are shown,
     * seconds are omitted once days are present.
     */
    static String format(long ms) {
        // Any negative value prints as permanent, not only PERMANENT.
        if (ms < 0) return "permanent";
        long seconds = ms / 1000L;
        // Anything under 1000 ms prints as "0s".
        if (seconds <= 0) return "0s";
        long days = seconds / 86_400L; seconds %= 86_400L;
        long hours = seconds / 3_600L; seconds %= 3_600L;
        long minutes = seconds / 60L;  seconds %= 60L;
        StringBuilder sb = new StringBuilder();
        int appended = 0;
        if (days > 0 && appended < 3) { sb.append(days).append("d "); appended++; }
        if (hours > 0 && appended < 3) { sb.append(hours).append("h "); appended++; }
        if (minutes > 0 && appended < 3) { sb.append(minutes).append("m "); appended++; }
        // Seconds are dropped whenever days are present. For example, 90,061,000 ms prints as "1d
        // 1h 1m".
        if (seconds > 0 && appended < 3 && days == 0) { sb.append(seconds).append("s "); appended++; }
        // Each unit adds a trailing space, which trim removes.
        return sb.toString().trim();
    }
}
