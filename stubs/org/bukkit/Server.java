// Stand-in of the Paper server itself, shared by the start and the tests: it loads one plugin,
// holds the online players and hands their joins and plugin messages to the plugin.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private JavaPlugin plugin;

    /** Loads and enables the `main` class of plugin.yml, with its data folder in pluginsFolder. */
    public JavaPlugin load(Path pluginsFolder) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, pluginsFolder.resolve(name));
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin and stops the scheduler once the tasks already due have run. */
    public void disable() throws InterruptedException {
        plugin.onDisable();
        scheduler.shutdown();
    }

    /** A player joins with the UUID an offline-mode server derives from the name. */
    public Player join(String name) {
        UUID playerId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, playerId);
        players.put(playerId, player);
        System.out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public Player getPlayer(UUID playerId) {
        Player player = players.get(playerId);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        return players.values().stream()
                .filter(player -> player.isOnline() && player.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }
}
