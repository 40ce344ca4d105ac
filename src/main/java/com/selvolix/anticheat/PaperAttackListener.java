package com.selvolix.anticheat;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Paper's PrePlayerAttackEntityEvent, fired before the server processes
 * an attack. Frozen players and hits the combat checks reject are cancelled.
 */
final class PaperAttackListener implements Listener {

    private final SelvolixAntiCheat plugin;
    private final CombatChecks combat;

    PaperAttackListener(SelvolixAntiCheat plugin, CombatChecks combat) {
        this.plugin = plugin;
        this.combat = combat;
    }

    /**
     * HIGHEST runs after lower-priority listeners. Attacks they already cancelled are skipped, so
     * they are never checked or recorded.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAttack(PrePlayerAttackEntityEvent event) {
        try {
            Player attacker = event.getPlayer();
            // Frozen players' hits skip the combat checks entirely, so they leave no attack
            // bookkeeping.
            if (plugin.isFrozen(attacker.getUniqueId())) {
                event.setCancelled(true);
                return;
            }
            if (combat.handle(attacker, event.getAttacked())) {
                event.setCancelled(true);
            }
        } catch (Throwable t) {
            // Log once and mark the pre-attack hook as disabled.
            plugin.problem("pre-attack", t);
            // The listener stays registered and keeps running on later attacks. Only the flag
            // reported by hasPreAttack turns false.
            plugin.disablePreAttack();
        }
    }
}
