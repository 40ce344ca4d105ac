/*
 * Runs over every online player without relying on move events and catches sustained mid-air
 * hovering. For each player that is not exempt and passes the Util.supported and Util.clear
 * checks, it stores the previous scan's Y in PlayerData.scanY. It counts consecutive scans in
 * which Y fell by no more than 0.45. When the count reaches flyHoverScans it flags Fly and may set
 * the player back to the last ground location. Every exempt case resets the state so tracking
 * starts over.
 */
package com.selvolix.anticheat;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Event-blind hover scanner: periodically looks at airborne players with nothing below them and catches
 * "stand-still hover" fly hacks that barely move between scans.
 */
final class AirScanner implements Runnable {

    private final SelvolixAntiCheat plugin;

    AirScanner(SelvolixAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        Settings s = plugin.settings();
        Settings.CheckCfg cc = s.check("Fly");
        // When the Fly check is disabled the whole pass is skipped.
        if (!cc.enabled) return;
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                scan(p, s, cc, now);
            } catch (Throwable t) {
                plugin.problem("airscan", t);
            }
        }
    }

    private void scan(Player p, Settings s, Settings.CheckCfg cc, long now) {
        PlayerData d = plugin.data(p);
        if (plugin.isFrozen(p.getUniqueId()) || Util.moveExempt(plugin, p, d, now) || now < d.bounceUntil) {
            reset(d);
            return;
        }
        Location loc = p.getLocation();
        if (Util.supported(loc) || !Util.clear(loc)) {
            reset(d);
            return;
        }
        // The first qualifying scan only records a baseline.
        if (Double.isNaN(d.scanY)) {
            d.scanY = loc.getY();
            d.hoverScans = 0;
            return;
        }
        double dy = loc.getY() - d.scanY;
        d.scanY = loc.getY();
        // Hovering: no (or negligible) downward movement while sustainably suspended.
        if (dy > -0.45) {
            d.hoverScans++;
        } else {
            d.hoverScans = 0;
        }
        if (d.hoverScans < s.flyHoverScans) return;
        // The counter restarts, so another flag needs a further full run of scans.
        d.hoverScans = 0;
        if (Util.inSpecial(loc) || Util.entityNear(p)
                || p.hasPotionEffect(PotionEffectType.LEVITATION)
                || p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return;
        }
        boolean cancel = plugin.violations().flag(p, d, "Fly", 2.0,
                String.format(Locale.ROOT, "hovering in mid-air (dy %.2f / 0.5s)", dy));
        // Setback happens only when flag returned false, setback is enabled and a last ground
        // location exists.
        if (!cancel && cc.setback && d.lastGround != null) {
            p.teleport(d.lastGround);
            reset(d);
        }
    }

    private static void reset(PlayerData d) {
        d.scanY = Double.NaN;
        d.hoverScans = 0;
    }
}
