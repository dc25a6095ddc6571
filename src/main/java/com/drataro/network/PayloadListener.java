/*
 * Handles messages on the verify plugin channel by size-checking each one, stripping an optional
 * VarInt length prefix, decoding it as UTF-8 and passing it to SecurityValidator together with the
 * sender's server-side UUID. Only a payload that passes validation changes anything: the pending
 * timeout is cancelled, the sanitized mod list is stored, and that list is checked against the
 * blacklist. A banned mod sets the player to BANNED, schedules a kick on the main thread and sends
 * an alert. Otherwise the player is set to FABRIC.
 */
package com.drataro.network;

import com.drataro.DrataRoAC;
import com.drataro.blacklist.BlacklistManager;
import com.drataro.integration.DiscordHook;
import com.drataro.mod.ModListSanitizer;
import com.drataro.security.SecurityValidator;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;
import com.drataro.timeout.TimeoutManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Receives signed verification payloads from the client over the `drataro:verify` plugin channel,
 * validates them through {@link SecurityValidator}, applies blacklist decisions, and updates controller state.
 */
public final class PayloadListener implements PluginMessageListener {
    /**
     * Compared against the incoming channel name; messages on any other channel return at once
     * without logging.
     */
    public static final String VERIFY_CHANNEL = "drataro:verify";
    /**
     * Upper bound of 65,536 bytes; an empty or larger message is logged and dropped before any
     * decoding or validation.
     */
    private static final int MAX_PAYLOAD_BYTES = 64 * 1024;

    private final DrataRoAC plugin;
    private final StateManager stateManager;
    private final SecurityValidator securityValidator;
    private final TimeoutManager timeoutManager;
    private final BlacklistManager blacklistManager;
    private final DiscordHook discordHook;

    /**
     * Rejects null collaborators up front so plugin message callbacks never see missing handlers.
     */
    public PayloadListener(
            DrataRoAC plugin,
            StateManager stateManager,
            SecurityValidator securityValidator,
            TimeoutManager timeoutManager,
            BlacklistManager blacklistManager,
            DiscordHook discordHook
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.securityValidator = Objects.requireNonNull(securityValidator, "securityValidator");
        this.timeoutManager = Objects.requireNonNull(timeoutManager, "timeoutManager");
        this.blacklistManager = Objects.requireNonNull(blacklistManager, "blacklistManager");
        this.discordHook = Objects.requireNonNull(discordHook, "discordHook");
    }

    /**
     * Handles ingress validation order by rejecting bad packets before they can mutate verification state.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!VERIFY_CHANNEL.equals(channel)) {
            return;
        }

        if (message.length == 0 || message.length > MAX_PAYLOAD_BYTES) {
            plugin.getLogger().severe(
                    "Rejected verify payload from " + player.getName() + ": invalid payload length"
            );
            return;
        }

        UUID playerId = player.getUniqueId();
        byte[] normalizedPayload = normalizePayloadBytes(message);
        String payloadJson = new String(normalizedPayload, StandardCharsets.UTF_8);
        // The expected UUID comes from the Player object the server supplies, not from the
        // payload, so a payload naming another account fails the UUID check.
        SecurityValidator.ValidationResult validation = securityValidator.validateForPlayer(payloadJson, playerId);

        if (!validation.valid()) {
            plugin.getLogger().severe(
                    "Rejected invalid verify payload from " + player.getName()
                            + " (" + playerId + "): " + validation.reason()
            );
            return;
        }

        SecurityValidator.VerifiedPayload verifiedPayload = validation.payload();
        List<String> reportedMods = ModListSanitizer.toSimpleModIds(verifiedPayload.mods());

        // The timeout is cancelled and the mods are stored before the blacklist check, so both
        // happen whether the player ends up BANNED or FABRIC.
        timeoutManager.cancelTimeout(playerId);
        stateManager.setVerifiedMods(playerId, reportedMods);

        String bannedModId = blacklistManager.findFirstBannedMod(reportedMods);
        if (bannedModId != null) {
            // State becomes BANNED right away because the kick itself only runs on a later
            // scheduler tick.
            stateManager.setState(playerId, PlayerState.BANNED);
            kickPlayerForBannedMod(playerId, bannedModId);
            discordHook.sendBannedModKickAlert(player, bannedModId);
            return;
        }

        stateManager.setState(playerId, PlayerState.FABRIC);
    }

    /**
     * Accepts either raw UTF-8 JSON or a VarInt-length-prefixed JSON slice.
     */
    private byte[] normalizePayloadBytes(byte[] message) {
        // A leading '{' is taken as raw JSON. Otherwise a prefix strip is tried, and if that fails
        // the bytes are passed on unchanged, leaving the validator to report them as malformed.
        if (message.length > 0 && message[0] == '{') {
            return message;
        }

        byte[] stripped = tryStripVarIntPrefix(message);
        if (stripped != null) {
            return stripped;
        }

        return message;
    }

    /**
     * Removes exactly one VarInt prefix when the rest of the packet matches the declared JSON length.
     */
    private byte[] tryStripVarIntPrefix(byte[] message) {
        int value = 0;
        int shift = 0;
        int index = 0;

        // Reads at most five bytes, seven value bits each, lowest group first; a clear high bit
        // ends the number. Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300, with index left
        // at 2.
        while (index < message.length && index < 5) {
            int current = message[index] & 0xFF;
            value |= (current & 0x7F) << shift;
            shift += 7;
            index++;

            if ((current & 0x80) == 0) {
                break;
            }
        }

        if (index == 0 || index > message.length || value <= 0) {
            return null;
        }

        // The declared length must cover every remaining byte exactly; with a one-byte prefix of 5
        // the whole message must be 6 bytes long.
        if (index + value != message.length) {
            return null;
        }

        // Also requires the body to start with '{', so a prefix that only happens to match the
        // length is not stripped from non-JSON data.
        if (message[index] != '{') {
            return null;
        }

        return Arrays.copyOfRange(message, index, message.length);
    }

    /**
     * Looks up and kicks the player on the main server thread.
     */
    private void kickPlayerForBannedMod(UUID playerId, String bannedModId) {
        // The kick runs through runTask on the main server thread. The player is looked up again
        // by UUID because they may have disconnected before the task runs, in which case nothing
        // happens.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player onlinePlayer = Bukkit.getPlayer(playerId);
            if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                return;
            }

            onlinePlayer.kick(
                    Component.text(
                            "Banned mod detected: " + bannedModId,
                            NamedTextColor.RED
                    )
            );
        });
    }
}
