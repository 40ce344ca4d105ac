package com.selvolix.anticheat;

/**
 * Movement-packet "timer balance" check.
 *
 * Each packet's interval is measured against an ideal 50ms tick clock:
 * faster packets push the balance up, slower packets repay it, so a steady
 * 20 packets per second holds the balance at zero.
 */
final class TimerBalance {

    /** Lower bound for the balance, limiting credit built up by slow packets. */
    static final double FLOOR_MS = -4_000.0;

    private long last;
    private double balance;

    void reset(long atNs) {
        last = atNs;
        balance = 0;
    }

    /**
     * Only the balance is zeroed. The last timestamp is kept, so the next interval is still
     * measured normally.
     */
    void clear() {
        balance = 0;
    }

    /** Feeds one observed movement event; returns the current balance in ms. */
    double onPacket(long atNs) {
        // A last value of 0 means no packet has been seen yet. The first packet only starts the
        // clock and leaves the balance unchanged.
        if (last == 0) {
            last = atNs;
            return 0;
        }
        double intervalMs = (atNs - last) / 1_000_000.0;
        last = atNs;
        // For example, a 40 ms interval adds 10 ms to the balance, and a 60 ms interval subtracts
        // 10 ms.
        balance += 50.0 - intervalMs;
        // The -4000 ms floor equals 80 ticks of banked lateness, which bounds how many fast
        // packets that credit can absorb.
        if (balance < FLOOR_MS) balance = FLOOR_MS;
        return balance;
    }
}
