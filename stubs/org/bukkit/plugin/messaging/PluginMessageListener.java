// Stand-in of the Paper server API, only what the plugin calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives the messages a player sends on a registered plugin channel. */
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
