// Stand-in of the Paper server API, only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player joins. */
public class PlayerJoinEvent {
    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
