/*
 * Loads the plugin through the test Server and drives it as a client would: it joins players,
 * sends signed payloads on the verify channel and waits on the scheduler's single main thread,
 * then checks kicks, stored state, captured log lines and webhook bodies. Tests that enable the
 * plugin write their own config.yml first; the last two call the sanitizer and validator directly.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drataro.mod.ModListSanitizer;
import com.drataro.network.PayloadListener;
import com.drataro.security.SecurityValidator;
import com.drataro.state.PlayerState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ClientMod;
import standin.DiscordWebhook;

/** One test a job through the plugin as the stand-in server loads it, then the rules the jobs rest on. */
class DrataRoACTest {
    /**
     * Used both in the written config.yml and by the payload helper, so payloads built with it
     * pass the plugin's signature check.
     */
    private static final String SECRET = "test-secret";

    /**
     * JUnit gives each test a new empty folder, so no config.yml carries over between tests.
     */
    @TempDir
    Path pluginsFolder;
    private final Server server = new Server();
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Fixed once per test instance; payload timestamps are given relative to it, such as now - 60.
     */
    private final long now = Instant.now().getEpochSecond();
    private DrataRoAC plugin;

    @Test
    void defaultConfigIsRefusedForItsBlankSecret() {
        // With no config.yml present, loading copies the bundled default, and its blank secret
        // makes enabling throw.
        Exception refused = assertThrows(IllegalArgumentException.class, () -> server.load(pluginsFolder));
        assertEquals("hmacSecret cannot be blank", refused.getMessage());
        assertTrue(Files.exists(pluginsFolder.resolve("DrataRoAC/config.yml")));
    }

    @Test
    void validModdedClientIsVerifiedAndStaysPastTheTimeout() throws Exception {
        // A 1-second timeout is 20 ticks, so the 30-tick wait below lets it fire; alice staying
        // online shows the valid payload stopped the kick.
        enable(1, "");
        Player alice = server.join("alice");
        send(alice, payload(alice, "n1", now, "Sodium@0.5.8", "lithium"));
        waitTicks(30);
        assertTrue(alice.isOnline());
        assertEquals(PlayerState.FABRIC, state(alice));
        assertEquals(List.of("sodium", "lithium"), plugin.getStateManager().getVerifiedMods(alice.getUniqueId()));
    }

    @Test
    void bannedModIsKickedAndAlerted() throws Exception {
        DiscordWebhook webhook = new DiscordWebhook(0);
        enable(60, webhook.url());
        Player bob = server.join("bob");
        send(bob, payload(bob, "n1", now, "lithium", "XRay@1.2"));
        waitTicks(0);
        assertEquals(PlayerState.BANNED, state(bob));
        // The blacklist lists XRay, but matching ignores case and the reason names the sanitized
        // id xray.
        assertEquals(Component.text("Banned mod detected: xray", NamedTextColor.RED), bob.getKickReason());
        // The alert is posted asynchronously, so its body is awaited from the webhook queue for up
        // to 10 seconds.
        assertEquals(
                "{\"content\":\"bob (" + bob.getUniqueId() + ") was kicked for banned mod xray\"}",
                webhook.received.poll(10, TimeUnit.SECONDS)
        );
    }

    @Test
    void failedAlertIsLoggedNotThrown() throws Exception {
        // Nothing normally listens on loopback port 1, so the post fails to connect and the hook
        // logs that.
        enable(60, "http://127.0.0.1:1/");
        Player bob = server.join("bob");
        send(bob, payload(bob, "n1", now, "xray"));
        // Polls up to 100 times, 50 ms apart, about 5 seconds, because the failure is logged
        // asynchronously.
        for (int i = 0; i < 100 && log.stream().noneMatch(m -> m.startsWith("Discord alert failed")); i++) {
            Thread.sleep(50);
        }
        assertTrue(log.stream().anyMatch(m -> m.startsWith("Discord alert failed")), log.toString());
    }

    @Test
    void silentPlayerIsKickedAfterTheTimeout() throws Exception {
        enable(1, "");
        Player carol = server.join("carol");
        waitTicks(30);
        assertEquals(Component.text("Verification timed out", NamedTextColor.RED), carol.getKickReason());
    }

    @Test
    void rejectedPayloadsLeaveTheStateAsItWas() throws Exception {
        enable(60, "");
        Player alice = server.join("alice");
        // Accepted first, so alice is FABRIC and n1 is used; the signed payloads below all report
        // xray, so wrongly accepting one would turn the state to BANNED.
        send(alice, payload(alice, "n1", now, "lithium"));

        // Insertion order is kept, and each reason is matched against the newest log line right
        // after its send.
        Map<String, String> rejected = new LinkedHashMap<>();
        // Signed with another secret, so only the signature is wrong.
        rejected.put(ClientMod.signedPayload("wrong", alice.getUniqueId(), "alice", now, "n2", List.of("xray")), "Signature mismatch");
        // Reuses the nonce of the payload accepted above.
        rejected.put(payload(alice, "n1", now, "xray"), "Nonce replay detected");
        // Signed correctly but for a UUID other than the sender's.
        rejected.put(payload(new Player("bob", UUID.randomUUID()), "n3", now, "xray"), "UUID mismatch");
        rejected.put(payload(alice, "n4", now - 60, "xray"), "Timestamp outside allowed drift");
        rejected.put(withKey(payload(alice, "n5", now, "xray"), "extra", new JsonPrimitive(1)), "Malformed payload");
        // The two length bounds: an empty message and 65537 bytes, one past 64 KiB.
        rejected.put("", "invalid payload length");
        rejected.put("x".repeat(64 * 1024 + 1), "invalid payload length");
        for (Map.Entry<String, String> entry : rejected.entrySet()) {
            send(alice, entry.getKey());
            assertTrue(log.get(log.size() - 1).endsWith(entry.getValue()), entry.getValue());
        }
        // A registered channel is required: this one reaches no listener, so alice stays online
        // and FABRIC.
        server.getMessenger().dispatchIncomingMessage(alice, "drataro:other", payload(alice, "n6", now, "xray").getBytes(StandardCharsets.UTF_8));
        waitTicks(0);
        assertTrue(alice.isOnline());
        assertEquals(PlayerState.FABRIC, state(alice));

        byte[] json = payload(alice, "n7", now, "xray").getBytes(StandardCharsets.UTF_8);
        byte[] prefixed = new byte[json.length + 2];
        // Prefixes the length as a two-byte varint, low seven bits with 0x80 set, then the rest; a
        // 300-byte payload gives 0xAC, 0x02.
        prefixed[0] = (byte) (json.length & 0x7F | 0x80);
        prefixed[1] = (byte) (json.length >> 7);
        System.arraycopy(json, 0, prefixed, 2, json.length);
        server.getMessenger().dispatchIncomingMessage(alice, PayloadListener.VERIFY_CHANNEL, prefixed);
        // The prefixed message is accepted like a bare one, so its xray report makes alice BANNED.
        assertEquals(PlayerState.BANNED, state(alice));
    }

    @Test
    void sanitizerDropsBlanksAndRepeats() {
        assertEquals(
                List.of("sodium", "lithium"),
                ModListSanitizer.toSimpleModIds(List.of(" Sodium@0.5.8 ", "LITHIUM", " ", "@1.0", "sodium@0.6"))
        );
    }

    @Test
    void validatorTakesOtherTimestampFormsAndRefusesBadSignaturesAndTooManyMods() throws Exception {
        SecurityValidator validator = new SecurityValidator(SECRET);
        UUID playerId = UUID.randomUUID();
        String signed = ClientMod.signedPayload(SECRET, playerId, "alice", now, "n1", List.of("lithium"));
        String signedAgain = ClientMod.signedPayload(SECRET, playerId, "alice", now, "n2", List.of("lithium"));
        // 1025 copies of one id, correctly signed, are still refused as malformed.
        String tooMany = ClientMod.signedPayload(SECRET, playerId, "alice", now, "n3", Collections.nCopies(1025, "mod"));

        // Replacing the timestamp after signing with milliseconds, or below with a numeric string,
        // still validates.
        assertTrue(validator.validateForPlayer(withKey(signed, "timestamp", new JsonPrimitive(now * 1000)), playerId).valid());
        assertTrue(validator.validateForPlayer(withKey(signedAgain, "timestamp", new JsonPrimitive("" + now)), playerId).valid());
        assertEquals(
                "Invalid signature format",
                validator.validateForPlayer(withKey(signed, "signature", new JsonPrimitive("zz".repeat(32))), playerId).reason()
        );
        assertEquals("Malformed payload", validator.validateForPlayer(tooMany, playerId).reason());
    }

    /**
     * Written before loading, so saveDefaultConfig leaves it alone; a blank URL turns alerts off.
     */
    private void enable(long timeoutSeconds, String webhookUrl) throws Exception {
        Path dataFolder = Files.createDirectories(pluginsFolder.resolve("DrataRoAC"));
        Files.writeString(dataFolder.resolve("config.yml"), "hmac-secret: " + SECRET
                + "\nverify-timeout-seconds: " + timeoutSeconds
                + "\nblacklisted-mods: [XRay]\ndiscord-webhook-url: '" + webhookUrl + "'\n");
        // Loading runs onEnable, so the filter comes after it and misses anything logged during
        // enabling.
        plugin = (DrataRoAC) server.load(pluginsFolder);
        // The filter lets every record through and keeps its message for the assertions.
        plugin.getLogger().setFilter(record -> log.add(record.getMessage()));
    }

    private static String payload(Player player, String nonce, long timestamp, String... mods) throws Exception {
        return ClientMod.signedPayload(SECRET, player.getUniqueId(), player.getName(), timestamp, nonce, List.of(mods));
    }

    private PlayerState state(Player player) {
        return plugin.getStateManager().getState(player.getUniqueId());
    }

    /**
     * Sets or replaces one key and re-serializes, to alter a payload after it was signed.
     */
    private static String withKey(String json, String key, JsonElement value) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        object.add(key, value);
        return object.toString();
    }

    /**
     * The messenger calls the listener on the caller's thread, so this returns after the listener
     * has handled the message.
     */
    private void send(Player player, String message) {
        server.getMessenger().dispatchIncomingMessage(player, PayloadListener.VERIFY_CHANNEL, message.getBytes(StandardCharsets.UTF_8));
    }

    /** Returns once the main thread has run every task due within the given ticks. */
    private void waitTicks(long ticks) throws Exception {
        // The marker task shares the single-thread queue with the plugin's tasks, so it completes
        // after every task due no later.
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.getScheduler().runTaskLater(plugin, () -> done.complete(null), ticks);
        done.get(10, TimeUnit.SECONDS);
    }
}
