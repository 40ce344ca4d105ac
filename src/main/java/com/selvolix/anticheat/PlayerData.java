/*
 * Holds mutable check state for one player: millisecond deadlines for exemptions, movement
 * counters, attack tracking, violation levels per check and a bounded alert history. onJoin and
 * resetAir each zero a different subset of the counters, and grace only ever extends the exemption
 * deadline.
 */
package com.selvolix.anticheat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Per-player check state.
 */
final class PlayerData {

    final UUID uuid;
    String name;
    long exemptUntil;   // no flags before this time (e.g. join grace)
    long velocityUntil;
    long bounceUntil;
    long iceUntil;

    // Timer
    final TimerBalance timer = new TimerBalance();

    // AutoClicker
    final ClickAnalyzer clicks = new ClickAnalyzer();

    // Movement check state
    double airStartY;       // Y where the current airtime started
    boolean wasAir;
    Location lastGround;
    /**
     * NaN means no scan height has been recorded yet; both onJoin and resetAir restore it.
     */
    double scanY = Double.NaN;
    int hoverScans;
    double speedBuffer;
    int noFall;
    int jesus;
    int rising;
    int noSlow;
    int noWeb;

    // X-Ray
    final XrayStats xray = new XrayStats();

    // KillAura / multi-target
    long lastAttackNs;
    /**
     * Measured in wall-clock millis, while lastAttackNs and lastSwingNs are nanoTime values; the
     * two clocks must not be mixed.
     */
    long multiWindowStart;
    long lastSwingNs;
    UUID lastTarget;
    int multiHits;

    // Alert toggling
    boolean alerts = true;

    // Misc
    int totalFlags;
    /**
     * Insertion order keeps the checks in the order the player first got violation points for
     * them.
     */
    final Map<String, Double> vl = new LinkedHashMap<>();
    final Map<String, Long> alertTimes = new HashMap<>();
    /**
     * addHistory caps this at the 60 most recent lines.
     */
    final Deque<String> history = new ArrayDeque<>();
    long lastSeen;

    /**
     * New data starts with a 3000 ms exemption from its creation time.
     */
    PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        lastSeen = System.currentTimeMillis();
        exemptUntil = lastSeen + 3000L;
    }

    /**
     * Resets the movement state and the timer clock, and restarts the 3 s exemption. Violation
     * levels, history, flags, click, X-ray and attack state are kept across a rejoin.
     */
    void onJoin(long now) {
        exemptUntil = now + 3000L;
        velocityUntil = 0;
        bounceUntil = 0;
        iceUntil = 0;
        timer.reset(System.nanoTime());
        lastGround = null;
        scanY = Double.NaN;
        hoverScans = 0;
        speedBuffer = 0;
        noFall = 0;
        jesus = 0;
        rising = 0;
        noSlow = 0;
        noWeb = 0;
        wasAir = false;
        lastSeen = now;
    }

    /** Extends the check exemption to at least now + millis. */
    void grace(long now, long millis) {
        // exemptUntil wins if already later
        exemptUntil = Math.max(exemptUntil, now + millis);
    }

    /**
     * Starts a new airtime at groundY and clears every per-airtime counter. wasAir and lastGround
     * are not touched.
     */
    void resetAir(double groundY) {
        airStartY = groundY;
        hoverScans = 0;
        scanY = Double.NaN;
        noFall = 0;
        jesus = 0;
        rising = 0;
        noSlow = 0;
        noWeb = 0;
        speedBuffer = 0;
    }

    /**
     * Returns the new total. For example, 2.0 plus an amount of 1.5 returns 3.5 and stores it.
     */
    double addVl(String check, double amount) {
        double total = vl.getOrDefault(check, 0.0) + amount;
        vl.put(check, total);
        return total;
    }

    double getVl(String check) {
        return vl.getOrDefault(check, 0.0);
    }

    /**
     * Once a 61st line is added, the oldest line is dropped.
     */
    void addHistory(String line) {
        history.addLast(line);
        while (history.size() > 60) history.pollFirst();
    }
}
