/* Stand-in for the Paper server API: the server pushes a player. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerVelocityEvent extends PlayerEvent {
    public PlayerVelocityEvent(Player player) {
        super(player);
    }
}
