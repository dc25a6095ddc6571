package com.drataro;

import com.drataro.blacklist.BlacklistManager;
import com.drataro.integration.DiscordHook;
import com.drataro.network.PayloadListener;
import com.drataro.security.SecurityValidator;
import com.drataro.state.StateManager;
import com.drataro.timeout.TimeoutManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: wires the verification pieces from config.yml and starts a verification
 * timeout for every joining player.
 */
public final class DrataRoAC extends JavaPlugin implements Listener {
    private StateManager stateManager;
    private TimeoutManager timeoutManager;

    /**
     * Builds every collaborator from config.yml; a blank `hmac-secret` makes the enable fail.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        FileConfiguration config = getConfig();
        SecurityValidator securityValidator = new SecurityValidator(config.getString("hmac-secret"));
        stateManager = new StateManager();
        timeoutManager = new TimeoutManager(this, config.getLong("verify-timeout-seconds"));
        PayloadListener payloadListener = new PayloadListener(
                this,
                stateManager,
                securityValidator,
                timeoutManager,
                new BlacklistManager(config.getStringList("blacklisted-mods")),
                new DiscordHook(this, config.getString("discord-webhook-url"))
        );

        getServer().getMessenger().registerIncomingPluginChannel(this, PayloadListener.VERIFY_CHANNEL, payloadListener);
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * Gives every joining player until the timeout to send a verify payload.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        timeoutManager.startTimeout(event.getPlayer());
    }

    public StateManager getStateManager() {
        return stateManager;
    }
}
