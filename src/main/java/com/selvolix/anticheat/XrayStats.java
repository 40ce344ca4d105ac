package com.selvolix.anticheat;

import java.util.ArrayDeque;

/**
 * The XRay check's mining record: the blocks a player mined in the last 10 minutes, and how many
 * of them were rare ores.
 */
final class XrayStats {

    private static final long WINDOW_MS = 10 * 60_000L;

    // Times of all mined blocks, and of the rare ones, oldest first.
    private final ArrayDeque<Long> mined = new ArrayDeque<>();
    private final ArrayDeque<Long> rares = new ArrayDeque<>();

    int lastRare;
    int lastTotal;

    /**
     * Records one mined block. True when it is rare and the window holds at least minRare rare ores
     * making at least minRatio of all blocks mined.
     */
    boolean add(boolean rare, long now, int minRare, double minRatio) {
        mined.addLast(now);
        if (rare) rares.addLast(now);
        while (now - mined.peekFirst() > WINDOW_MS) mined.pollFirst();
        while (!rares.isEmpty() && now - rares.peekFirst() > WINDOW_MS) rares.pollFirst();
        lastRare = rares.size();
        lastTotal = mined.size();
        return rare && lastRare >= minRare && lastRare >= minRatio * lastTotal;
    }
}
