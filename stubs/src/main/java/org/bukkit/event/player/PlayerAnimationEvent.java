/* Stand-in for the Paper server API: an arm swing. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAnimationEvent extends PlayerEvent {
    public PlayerAnimationEvent(Player player) {
        super(player);
    }
}
