/*
 * Reads config.yml into plain fields, each with a default. It also builds one CheckCfg for each
 * name in CHECKS, keyed by that exact name. The constructor calls load, and load can be run again:
 * every field is reassigned and the checks map is rebuilt. check(name) returns null for any name
 * not in CHECKS, including a case mismatch such as "reach".
 */
package com.selvolix.anticheat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view over config.yml, filled via {@link #load(FileConfiguration)}.
 */
final class Settings {

    /** Names of all configurable checks. */
    static final String[] CHECKS = {
            "Speed", "Fly", "Step", "NoFall", "Timer", "Jesus",
            "Reach", "KillAura", "AutoClicker", "AutoTotem", "Phase",
            "Spider", "NoSlow", "NoWeb", "XRay"
    };

    /**
     * Switches for one check. The field defaults here match the defaults load passes to the config
     * reads.
     */
    static final class CheckCfg {
        final String name;
        boolean enabled = true;
        double maxVl = 15;
        boolean setback = true;
        boolean punish = true;
        boolean cancelHits = true;
        boolean instant = false;
        CheckCfg(String name) { this.name = name; }
    }

    String prefix;
    boolean autoBan;
    /**
     * May be DurationUtil.PERMANENT (-1) when the configured duration is "perm".
     */
    long banDurationMs;
    String banReason;
    boolean broadcast;
    String broadcastMessage;
    boolean banOnFreezeLogout;
    List<String> banScreen = new ArrayList<>();
    String alertFormat;
    boolean alertConsole;
    /**
     * Default 750 ms.
     */
    long alertThrottleMs;
    /**
     * At least 1 after load, since it is used as a modulo divisor.
     */
    int decayInterval;
    double decayAmount;
    double minTps;

    // Check thresholds
    double speedMax;
    double stepMax;
    double flyMaxRise;
    double reachMax;
    double reachTolerance;
    double reachPingFactor;
    double auraAngle;
    double clickStdev;
    double clickMeanMax;
    double timerThreshold;

    // Tick counters & extra thresholds
    int speedBuffer;
    int flyHoverScans;
    int noFallTicks;
    int jesusTicks;
    int maxCps;
    int clickSamples;
    double totemInstantDelay;
    double totemBlatantReaction;
    double totemSuspiciousReaction;
    double noSlowSpeed;
    double noWebSpeed;
    double xrayRatio;
    int spiderRising;
    int noSlowTicks;
    int noWebTicks;
    int xrayMinRare;

    /**
     * Filled only by load; keys are exactly the CHECKS names.
     */
    private final Map<String, CheckCfg> checks = new HashMap<>();

    Settings(FileConfiguration config) {
        load(config);
    }

    CheckCfg check(String name) {
        return checks.get(name);
    }

    void load(FileConfiguration c) {
        prefix = c.getString("prefix", "&8[&bKestrel's &3AntiCheat&8] &r");

        autoBan = c.getBoolean("punishment.auto-ban", true);
        // Unparseable text falls back to 10 days. This covers "abc", and also "0d", because parse
        // rejects a total of zero or less.
        String durationText = c.getString("punishment.ban-duration", "10d");
        try {
            banDurationMs = DurationUtil.parse(durationText);
        } catch (IllegalArgumentException e) {
            // 10 × 24 × 3600 × 1000 = 864,000,000 ms.
            banDurationMs = 10L * 24 * 3600 * 1000;
        }
        banReason = c.getString("punishment.ban-reason", "Cheating ({check})");
        broadcast = c.getBoolean("punishment.broadcast", true);
        broadcastMessage = c.getString("punishment.broadcast-message",
                "&c{player} &7was banned by &bKestrel's AntiCheat &7for &ccheating&7.");
        banOnFreezeLogout = c.getBoolean("punishment.ban-on-freeze-logout", false);

        alertFormat = c.getString("alerts.format",
                "&b{player} &7failed &c{check} &8(&7{info}&8) &7VL: &e{vl}&8/&7{max}");
        alertConsole = c.getBoolean("alerts.console", true);
        alertThrottleMs = c.getLong("alerts.throttle-ms", 750);

        // A configured 0 or negative value becomes 1, so secondTick decays every second instead of
        // dividing by zero.
        decayInterval = Math.max(1, c.getInt("violations.decay-interval-seconds", 30));
        decayAmount = c.getDouble("violations.decay-amount", 1.0);
        minTps = c.getDouble("performance.min-tps", 17.0);

        // Copied into a new list so the defaults can be appended. A missing or empty list gives
        // the five default lines.
        banScreen = new ArrayList<>(c.getStringList("messages.ban-screen"));
        if (banScreen.isEmpty()) {
            banScreen.add("&c&lKestrel's AntiCheat");
            banScreen.add("");
            banScreen.add("&cYou are banned for cheating.");
            banScreen.add("&7Reason: &f{reason}");
            banScreen.add("&7Expires: &f{expires}");
        }

        // Thresholds are read from checks.<name> sections, which are the same sections whose
        // enabled and max-vl keys are read below.
        speedMax = c.getDouble("checks.speed.max-per-move", 0.46);
        speedBuffer = c.getInt("checks.speed.buffer", 5);
        stepMax = c.getDouble("checks.step.max-step", 0.85);
        flyMaxRise = c.getDouble("checks.fly.max-rise", 1.35);
        flyHoverScans = c.getInt("checks.fly.hover-scans", 3);
        noFallTicks = c.getInt("checks.nofall.ticks", 3);
        timerThreshold = c.getDouble("checks.timer.threshold-ms", 350.0);
        jesusTicks = c.getInt("checks.jesus.ticks", 15);
        // CombatChecks adds reachMax, reachTolerance and ping × reachPingFactor (ping capped at
        // 300) to form the reach limit.
        reachMax = c.getDouble("checks.reach.max", 3.0);
        reachTolerance = c.getDouble("checks.reach.tolerance", 0.45);
        reachPingFactor = c.getDouble("checks.reach.ping-factor", 0.003);
        auraAngle = c.getDouble("checks.killaura.max-angle", 80.0);
        maxCps = c.getInt("checks.autoclicker.max-cps", 22);
        clickSamples = c.getInt("checks.autoclicker.samples", 30);
        clickStdev = c.getDouble("checks.autoclicker.max-stdev-ms", 2.0);
        clickMeanMax = c.getDouble("checks.autoclicker.max-mean-ms", 125.0);
        totemInstantDelay = c.getDouble("checks.autototem.instant-delay-ms", 90.0);
        totemBlatantReaction = c.getDouble("checks.autototem.blatant-reaction-ms", 25.0);
        totemSuspiciousReaction = c.getDouble("checks.autototem.suspicious-reaction-ms", 60.0);
        spiderRising = c.getInt("checks.spider.rising-ticks", 10);
        noSlowSpeed = c.getDouble("checks.noslow.max-speed", 0.18);
        noSlowTicks = c.getInt("checks.noslow.ticks", 8);
        noWebSpeed = c.getDouble("checks.noweb.max-speed", 0.22);
        noWebTicks = c.getInt("checks.noweb.ticks", 4);
        xrayMinRare = c.getInt("checks.xray.min-rare-ores", 5);
        xrayRatio = c.getDouble("checks.xray.min-ratio", 0.12);

        // Cleared first so that a reload rebuilds the map instead of mixing in old entries.
        checks.clear();
        for (String name : CHECKS) {
            // For example, "KillAura" becomes "checks.killaura." and "NoFall" becomes
            // "checks.nofall.".
            String base = "checks." + name.toLowerCase(Locale.ROOT) + ".";
            CheckCfg cfg = new CheckCfg(name);
            cfg.enabled = c.getBoolean(base + "enabled", true);
            cfg.maxVl = c.getDouble(base + "max-vl", 15.0);
            cfg.setback = c.getBoolean(base + "setback", true);
            cfg.punish = c.getBoolean(base + "punish", true);
            cfg.cancelHits = c.getBoolean(base + "cancel-hits", true);
            // The config key is "instant-ban", while the field is named instant.
            cfg.instant = c.getBoolean(base + "instant-ban", false);
            checks.put(name, cfg);
        }
    }
}
