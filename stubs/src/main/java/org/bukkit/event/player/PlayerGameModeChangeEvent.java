/* Stand-in for the Paper server API: a game mode change, fired before it applies. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerGameModeChangeEvent extends PlayerEvent {
    public PlayerGameModeChangeEvent(Player player) {
        super(player);
    }
}
