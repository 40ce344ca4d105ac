/*
 * Decides for each attack whether to cancel the hit. It runs a reach measurement against the
 * target's bounding box first, then two aura tests: the angle between view and target, and fast
 * switching between targets. Each test reports to the violation manager. A test returns true at
 * once when vm.flag returns true; otherwise its cancelHits setting only marks the hit, and later
 * tests still run. State passes between calls through the attacker's PlayerData: lastAttackNs and
 * lastTarget describe the previous hit, and multiWindowStart and multiHits count target switches
 * across hits.
 */
package com.selvolix.anticheat;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Attack-related detections: Reach (ping-compensated), KillAura (view check,
 * multi-target), plus the per-player attack bookkeeping.
 */
final class CombatChecks {

    /**
     * Source of the player data, settings and violation manager on every call; nothing is cached
     * here, so a settings reload takes effect on the next hit.
     */
    private final SelvolixAntiCheat plugin;

    CombatChecks(SelvolixAntiCheat plugin) {
        this.plugin = plugin;
    }

    /**
     * Analyze one attack. Returns true to cancel it (hit cancelling).
     */
    boolean handle(Player player, Entity target) {
        PlayerData data = plugin.data(player);
        // Two clocks are used: wall-clock millis for the 5 s multi-target window, and nanoTime for
        // the 8 ms gap between hits, which needs finer resolution.
        long now = System.currentTimeMillis();
        long nowNs = System.nanoTime();

        // Exempt players are never checked, but their hit is still recorded so the multi-target
        // test has a correct previous hit once the exemption ends.
        if (Util.baseExempt(plugin, player, data, now)) {
            data.lastAttackNs = nowNs;
            data.lastTarget = target.getUniqueId();
            return false;
        }

        Settings s = plugin.settings();
        ViolationManager vm = plugin.violations();
        boolean cancel = false;

        Location eye = player.getEyeLocation();
        Location tLoc = target.getLocation();
        // Cross-world positions cannot be compared, so the hit is allowed and the last-attack
        // record is left unchanged.
        if (eye.getWorld() != tLoc.getWorld()) return false;

        double targetWidth = target.getWidth();
        double targetHeight = target.getHeight();
        boolean creative = player.getGameMode().name().equals("CREATIVE");

        // --- Reach ---------------------------------------------------------
        // Only applied to targets up to 3 blocks wide and not while holding a spear.
        Settings.CheckCfg reachCfg = s.check("Reach");
        if (reachCfg.enabled && targetWidth <= 3.0 && !Util.holdingSpear(player)) {
            double halfW = targetWidth / 2.0;
            // Nearest point on the target's bounding box to the player's eye.
            double cx = Util.clamp(eye.getX(), tLoc.getX() - halfW, tLoc.getX() + halfW);
            // The box spans halfW on either side of the target centre on X and Z, and runs from
            // the feet to feet plus height on Y.
            double cy = Util.clamp(eye.getY(), tLoc.getY(), tLoc.getY() + targetHeight);
            double cz = Util.clamp(eye.getZ(), tLoc.getZ() - halfW, tLoc.getZ() + halfW);
            // Example: eye at (0, 1.62, 0) and a 0.6-wide, 1.8-tall target at (4, 0, 0) gives the
            // nearest point (3.7, 1.62, 0), so the distance is 3.7.
            double distance = Math.sqrt(sq(eye.getX() - cx) + sq(eye.getY() - cy) + sq(eye.getZ() - cz));

            int ping = Util.ping(player);
            // With the default settings (3.0 max, 0.45 tolerance, 0.003 per ms of ping), a 100 ms
            // ping gives 3.0 + 0.45 + 0.3 = 3.75. Ping is capped at 300, so ping adds at most 0.9.
            double limit = s.reachMax + s.reachTolerance + Math.min(ping, 300) * s.reachPingFactor;
            if (creative) limit += 2.0; // creative players have elevated real reach

            if (distance > limit) {
                // The weight grows with the overshoot and is capped at 3. For example, 3.7 against
                // a limit of 3.45 gives 1.25.
                boolean flagged = vm.flag(player, data, "Reach",
                        Math.min(3.0, 1.0 + (distance - limit)),
                        String.format(Locale.ROOT, "%.2f > %.2f blocks, ping %dms", distance, limit, ping));
                if (reachCfg.cancelHits) cancel = true;
                if (flagged) return true;
            }
        }

        // --- KillAura ------------------------------------------------------
        Settings.CheckCfg auraCfg = s.check("KillAura");
        if (auraCfg.enabled) {
            // View check: the angle between where the player is looking and
            // where the target's center is. Skipped for close or wide targets.
            double targetCx = tLoc.getX();
            // The aim point is the centre of the target's height, not its feet.
            double targetCy = tLoc.getY() + targetHeight / 2.0;
            double targetCz = tLoc.getZ();
            double dx = targetCx - eye.getX(), dy = targetCy - eye.getY(), dz = targetCz - eye.getZ();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

            if (distance > 2.0 && targetWidth <= 2.0) {
                double yaw = Math.toRadians(eye.getYaw());
                double pitch = Math.toRadians(eye.getPitch());
                // This is the unit look vector. Yaw 0 with pitch 0 gives (0, 0, 1), and positive
                // pitch turns the vector downward.
                double lookX = -Math.cos(pitch) * Math.sin(yaw);
                double lookY = -Math.sin(pitch);
                double lookZ = Math.cos(pitch) * Math.cos(yaw);
                // The look vector has length 1, so dividing by the distance leaves the cosine of
                // the angle between view and target.
                double dot = (lookX * dx + lookY * dy + lookZ * dz) / distance;
                // Rounding can push the cosine just past ±1, where acos returns NaN. The clamp
                // keeps the angle defined.
                double angle = Math.toDegrees(Math.acos(Util.clamp(dot, -1.0, 1.0)));

                // With the default of 80, a hit more than 80 degrees off the line of sight counts
                // as outside view.
                if (angle > s.auraAngle) {
                    boolean flagged = vm.flag(player, data, "KillAura", 1.5,
                            String.format(Locale.ROOT, "hit outside view, angle %.0f deg", angle));
                    if (auraCfg.cancelHits) cancel = true;
                    if (flagged) return true;
                }
            }

            // Multi-target: two different entities hit within 8 ms; flags
            // once 3 such hits occur within a 5 s window.
            UUID targetId = target.getUniqueId();
            // A lastAttackNs of 0 means no hit has been recorded yet. The 8 ms limit is 8,000,000
            // ns, and a hit on the same target as last time never counts.
            if (data.lastAttackNs != 0L && (nowNs - data.lastAttackNs) < 8_000_000L
                    && data.lastTarget != null && !targetId.equals(data.lastTarget)) {
                // Because multiWindowStart starts at 0, the first qualifying switch always opens a
                // new window. After that, the count restarts when a switch comes more than 5000 ms
                // after the window opened.
                if (now - data.multiWindowStart > 5000L) {
                    data.multiWindowStart = now;
                    data.multiHits = 0;
                }
                data.multiHits++;
                // The counter is reset before flagging, so the next flag needs three more
                // switches.
                if (data.multiHits >= 3) {
                    data.multiHits = 0;
                    boolean flagged = vm.flag(player, data, "KillAura", 2.0,
                            "multi-target (several entities hit in one tick)");
                    if (auraCfg.cancelHits) cancel = true;
                    if (flagged) return true;
                }
            }
        }

        // A hit is recorded only when it is not cancelled by an immediate flag. This record is
        // what the next call's multi-target test compares against.
        data.lastAttackNs = nowNs;
        data.lastTarget = target.getUniqueId();
        return cancel;
    }

    /**
     * Squares a value; used for the reach distance sum.
     */
    private static double sq(double v) {
        return v * v;
    }
}
