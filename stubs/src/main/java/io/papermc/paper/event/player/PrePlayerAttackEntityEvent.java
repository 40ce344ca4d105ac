/* Stand-in for the Paper server API: Paper's event before the server processes a player's attack. */
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PrePlayerAttackEntityEvent extends PlayerEvent {
    private final Entity attacked;

    public PrePlayerAttackEntityEvent(Player player, Entity attacked) {
        super(player);
        this.attacked = attacked;
    }

    public Entity getAttacked() {
        return attacked;
    }
}
