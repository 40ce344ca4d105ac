package com.selvolix.anticheat;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Violation levels: every check ends in flag(), which adds VL and history, alerts staff and bans
 * a player whose VL reaches the check's maximum.
 */
final class ViolationManager {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final SelvolixAntiCheat plugin;

    ViolationManager(SelvolixAntiCheat plugin) {
        this.plugin = plugin;
    }

    /**
     * Records one failed check. Returns true when the player has been banned and kicked, so the
     * caller skips its setback and cancels the hit.
     */
    boolean flag(Player p, PlayerData d, String check, double weight, String info) {
        Settings s = plugin.settings();
        Settings.CheckCfg cc = s.check(check);
        double vl = d.addVl(check, weight);
        d.totalFlags++;
        d.addHistory("[" + LocalTime.now().format(TIME) + "] " + check + " (" + info + ") VL " + fmt(vl));

        // At most one alert per player and check within the throttle window.
        long now = System.currentTimeMillis();
        Long last = d.alertTimes.get(check);
        if (last == null || now - last >= s.alertThrottleMs) {
            d.alertTimes.put(check, now);
            String alert = Util.color(s.prefix + s.alertFormat.replace("{player}", p.getName())
                    .replace("{check}", check).replace("{info}", info)
                    .replace("{vl}", fmt(vl)).replace("{max}", fmt(cc.maxVl)));
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if ((staff.hasPermission("macac.alerts") || staff.hasPermission("macac.admin"))
                        && plugin.data(staff).alerts) {
                    staff.sendMessage(alert);
                }
            }
            if (s.alertConsole) Bukkit.getConsoleSender().sendMessage(alert);
        }

        if (!s.autoBan || !cc.punish || (!cc.instant && vl < cc.maxVl)) return false;
        BanManager.Entry ban = plugin.bans().ban(p.getUniqueId(), p.getName(),
                s.banReason.replace("{check}", check), "Selvolix's AntiCheat", s.banDurationMs);
        p.kickPlayer(plugin.bans().screen(ban));
        if (s.broadcast) Bukkit.broadcastMessage(Util.color(s.broadcastMessage.replace("{player}", p.getName())));
        return true;
    }

    /** Lowers every stored VL by violations.decay-amount; those that reach 0 are dropped. */
    void decay() {
        double amount = plugin.settings().decayAmount;
        for (PlayerData d : plugin.allData()) {
            d.vl.replaceAll((check, vl) -> vl - amount);
            d.vl.values().removeIf(vl -> vl <= 0);
        }
    }

    /** A VL as /macac check and alerts show it, with one decimal. */
    static String fmt(double vl) {
        return String.format(Locale.ROOT, "%.1f", vl);
    }
}
