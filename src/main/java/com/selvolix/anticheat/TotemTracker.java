package com.selvolix.anticheat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * AutoTotem: how soon a totem is back in the off hand after a pop. onPop notes the pop; the tick
 * task measures the refill.
 */
final class TotemTracker implements Runnable {

    /** A pop with no refill within this time is dropped. */
    private static final long REFILL_WINDOW_MS = 3000L;

    private final SelvolixAntiCheat plugin;
    // Pop time by player, waiting for a totem in the off hand.
    private final Map<UUID, Long> pops = new HashMap<>();

    TotemTracker(SelvolixAntiCheat plugin) {
        this.plugin = plugin;
    }

    void onPop(Player p) {
        long now = System.currentTimeMillis();
        if (!plugin.settings().check("AutoTotem").enabled || Util.baseExempt(plugin, p, plugin.data(p), now)) return;
        // A totem in the main hand is used first and the off hand keeps its own: that is no refill.
        if (p.getInventory().getItemInMainHand().getType().name().equals("TOTEM_OF_UNDYING")) return;
        pops.put(p.getUniqueId(), now);
    }

    @Override
    public void run() {
        try {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<UUID, Long>> it = pops.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> pop = it.next();
                Player p = Bukkit.getPlayer(pop.getKey());
                long delay = now - pop.getValue();
                if (p == null || delay > REFILL_WINDOW_MS) {
                    it.remove();
                } else if (p.getInventory().getItemInOffHand().getType().name().equals("TOTEM_OF_UNDYING")) {
                    it.remove();
                    judge(p, delay);
                }
            }
        } catch (Throwable t) { plugin.problem("autototem", t); }
    }

    /** The reaction is the delay less the player's ping. */
    private void judge(Player p, long delay) {
        Settings s = plugin.settings();
        int ping = Util.ping(p);
        long reaction = delay - ping;
        double weight;
        if (delay <= s.totemInstantDelay || reaction < s.totemBlatantReaction) weight = 3;
        else if (reaction < s.totemSuspiciousReaction) weight = 1;
        else return;
        plugin.violations().flag(p, plugin.data(p), "AutoTotem", weight,
                String.format(Locale.ROOT, "totem back %dms after a pop, reaction %dms, ping %dms", delay, reaction, ping));
    }
}
