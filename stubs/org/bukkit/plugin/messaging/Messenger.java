// Stand-in of the Paper server API, only what the plugin calls.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Routes incoming plugin messages to the listener registered for their channel. */
public class Messenger {
    private final Map<String, PluginMessageListener> listeners = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        listeners.put(channel, listener);
    }

    /** Hands a message from a player to its channel's listener; one on an unregistered channel is dropped. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        PluginMessageListener listener = listeners.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
