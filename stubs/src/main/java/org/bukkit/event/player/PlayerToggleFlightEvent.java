/* Stand-in for the Paper server API: a flight toggle. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends PlayerEvent {
    public PlayerToggleFlightEvent(Player player) {
        super(player);
    }
}
