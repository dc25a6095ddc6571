/*
 * Turns a banned-mod kick into a one-field JSON message and posts it through one shared HttpClient
 * without waiting; the outcome only reaches the plugin's logger, so the caller neither blocks nor
 * sees a failure.
 */
package com.drataro.integration;

import com.drataro.DrataRoAC;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bukkit.entity.Player;

/**
 * Posts kick alerts to the Discord webhook at `discord-webhook-url`; a blank URL turns alerts off.
 */
public final class DiscordHook {
    private static final Gson GSON = new Gson();

    private final DrataRoAC plugin;
    private final String webhookUrl;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public DiscordHook(DrataRoAC plugin, String webhookUrl) {
        this.plugin = plugin;
        this.webhookUrl = webhookUrl;
    }

    /**
     * Sends the alert asynchronously; a failed or non-2xx post is logged, never thrown.
     */
    public void sendBannedModKickAlert(Player player, String modId) {
        // Checked before the message or request is built, so a disabled hook does no work at all.
        if (webhookUrl == null || webhookUrl.isBlank()) {
            return;
        }

        JsonObject message = new JsonObject();
        message.addProperty(
                "content",
                player.getName() + " (" + player.getUniqueId() + ") was kicked for banned mod " + modId
        );
        HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(message)))
                .build();

        // The callback gets either an error, such as a refused connection, or a response; dividing
        // the status by 100 keeps its class, so 204 gives 2 and passes while 404 gives 4 and is
        // logged.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Discord alert failed: " + error);
            } else if (response.statusCode() / 100 != 2) {
                plugin.getLogger().warning("Discord alert answered HTTP " + response.statusCode());
            }
        });
    }
}
