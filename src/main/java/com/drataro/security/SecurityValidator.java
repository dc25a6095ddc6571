/*
 * Authenticates a JSON handshake for one player and returns either a VerifiedPayload or a
 * rejection reason. The text is parsed into a fixed six-key shape, then UUID, timestamp,
 * HMAC-SHA256 signature and nonce are checked in that order, stopping at the first failure. The
 * signature is compared against JSON rebuilt from the parsed fields, not against the received
 * text, so the client must sign exactly the form buildUnsignedPayloadJson produces. Accepted
 * nonces go into one concurrent map with expiry times, shared by all players and calls, so a
 * repeated nonce is refused.
 */
package com.drataro.security;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verifies client handshake payloads before the plugin accepts any reported mod list.
 */
public final class SecurityValidator {
    private static final Gson GSON = new Gson();
    /**
     * Allowed gap, in either direction, between the server clock and the payload timestamp.
     */
    private static final long MAX_TIMESTAMP_DRIFT_SECONDS = 30;
    /**
     * Works out to 120 seconds. A payload accepted at time t carries a timestamp no later than
     * t+30, so it can pass the drift check only until t+60, well before its nonce expires at
     * t+120.
     */
    private static final long NONCE_TTL_SECONDS = MAX_TIMESTAMP_DRIFT_SECONDS * 4;
    /**
     * HMAC-SHA256 output length, which makes the required hex signature 64 characters.
     */
    private static final int EXPECTED_SIGNATURE_BYTES = 32;
    private static final int MAX_MOD_COUNT = 1024;
    private static final int MAX_NONCE_LENGTH = 256;
    private static final int MAX_USERNAME_LENGTH = 64;
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private final byte[] hmacSecretBytes;
    /**
     * Maps each nonce to its expiry in epoch seconds. The key is the nonce alone, so the same
     * nonce sent by two different players also counts as a replay.
     */
    private final ConcurrentHashMap<String, Long> nonceExpiryCache;

    /**
     * Caches the raw shared secret once so every payload can be verified against exact UTF-8 bytes.
     */
    public SecurityValidator(String hmacSecret) {
        Objects.requireNonNull(hmacSecret, "hmacSecret");
        if (hmacSecret.isBlank()) {
            throw new IllegalArgumentException("hmacSecret cannot be blank");
        }

        // The string is encoded exactly as given with no trimming, so the client must hold
        // byte-identical secret text.
        this.hmacSecretBytes = hmacSecret.getBytes(StandardCharsets.UTF_8);
        this.nonceExpiryCache = new ConcurrentHashMap<>();
    }

    /**
     * Validates a payload against the expected connecting Bukkit player UUID.
     *
     * <p>Validation order is fixed and fail-fast:
     * parse payload -> UUID check -> timestamp check -> HMAC check -> nonce replay check.</p>
     */
    public ValidationResult validateForPlayer(String payloadJson, UUID expectedPlayerId) {
        Objects.requireNonNull(expectedPlayerId, "expectedPlayerId");

        // Every parse failure, including bad UUID text and non-numeric timestamps, arrives here as
        // null and is reported as malformed.
        ParsedPayload payload = parsePayload(payloadJson);
        if (payload == null) {
            return ValidationResult.invalid("Malformed payload");
        }

        if (!expectedPlayerId.equals(payload.uuid())) {
            return ValidationResult.invalid("UUID mismatch");
        }

        if (!isTimestampValid(payload.timestampEpochSeconds())) {
            return ValidationResult.invalid("Timestamp outside allowed drift");
        }

        // The cheap checks run before the HMAC is computed. The nonce is recorded only after the
        // signature matches, so only signed payloads add entries to the nonce cache.
        byte[] receivedSignatureBytes = decodeHexSignature(payload.signatureHex());
        if (receivedSignatureBytes == null) {
            return ValidationResult.invalid("Invalid signature format");
        }

        String unsignedPayloadJson = buildUnsignedPayloadJson(
                payload.uuid(),
                payload.username(),
                payload.timestampEpochSeconds(),
                payload.nonce(),
                payload.mods()
        );
        byte[] expectedSignatureBytes = computeHmac(unsignedPayloadJson);
        // MessageDigest.isEqual takes the same time no matter where the arrays first differ.
        if (!MessageDigest.isEqual(expectedSignatureBytes, receivedSignatureBytes)) {
            return ValidationResult.invalid("Signature mismatch");
        }

        if (!rememberNonceIfFresh(payload.nonce())) {
            return ValidationResult.invalid("Nonce replay detected");
        }

        return ValidationResult.valid(new VerifiedPayload(
                payload.uuid(),
                payload.username(),
                payload.timestampEpochSeconds(),
                payload.nonce(),
                payload.mods()
        ));
    }

    /**
     * Parses the exact wire JSON fields and enforces a fixed set of keys to reject schema drift quickly.
     */
    private ParsedPayload parsePayload(String payloadJson) {
        if (payloadJson == null || payloadJson.isBlank()) {
            return null;
        }

        try {
            JsonElement parsed = JsonParser.parseString(payloadJson);
            if (!parsed.isJsonObject()) {
                return null;
            }

            JsonObject root = parsed.getAsJsonObject();
            if (!hasRequiredShape(root)) {
                return null;
            }

            String uuidRaw = requireString(root, "uuid");
            // UUID.fromString throws on bad text, and the catch below turns that into null.
            UUID uuid = UUID.fromString(uuidRaw);
            String username = requireString(root, "username");
            // The timestamp is normalized before both the drift check and the rebuild of the
            // unsigned JSON, so the signature is checked over the seconds value.
            long timestampEpochSeconds = normalizeEpochSeconds(requireLong(root, "timestamp"));
            String nonce = requireString(root, "nonce");

            JsonElement modsElement = root.get("mods");
            String signatureHex = requireString(root, "signature");

            if (nonce.length() > MAX_NONCE_LENGTH) {
                return null;
            }
            if (username.length() > MAX_USERNAME_LENGTH) {
                return null;
            }
            // mods must be a JSON array, and an empty array is accepted.
            if (modsElement == null || modsElement.isJsonNull() || !modsElement.isJsonArray()) {
                return null;
            }

            List<String> mods = parseMods(modsElement.getAsJsonArray());
            if (mods == null) {
                return null;
            }

            // List.copyOf yields an unmodifiable list, and that list is what VerifiedPayload later
            // exposes.
            return new ParsedPayload(uuid, username, timestampEpochSeconds, nonce, List.copyOf(mods), signatureHex);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Requires exactly six keys, all of them named, so an extra or missing field fails before any
     * value is read.
     */
    private boolean hasRequiredShape(JsonObject root) {
        if (root.size() != 6) {
            return false;
        }

        return root.has("uuid")
                && root.has("username")
                && root.has("timestamp")
                && root.has("nonce")
                && root.has("mods")
                && root.has("signature");
    }

    /**
     * Converts a JSON array into a list of non-blank string entries.
     */
    private List<String> parseMods(JsonArray modsArray) {
        // More than 1024 entries rejects the whole payload, and so does a single null or blank
        // entry, which is never just skipped.
        if (modsArray.size() > MAX_MOD_COUNT) {
            return null;
        }

        List<String> mods = new ArrayList<>(modsArray.size());
        for (JsonElement element : modsArray) {
            if (element == null || element.isJsonNull()) {
                return null;
            }

            // A JSON number returns its text here, while a nested object or array throws, and
            // parsePayload catches that.
            String modEntry = element.getAsString();
            if (modEntry == null || modEntry.isBlank()) {
                return null;
            }

            mods.add(modEntry);
        }

        return mods;
    }

    /**
     * Returns the key's value as a string, throwing when the key is missing, JSON null or blank; a
     * number is returned as its text.
     */
    private String requireString(JsonObject root, String key) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing key: " + key);
        }

        String value = element.getAsString();
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Blank key: " + key);
        }

        return value;
    }

    /**
     * Accepts a JSON number or a numeric string such as "123". getAsJsonPrimitive throws when the
     * value is an object or array.
     */
    private long requireLong(JsonObject root, String key) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing key: " + key);
        }

        if (element.getAsJsonPrimitive().isNumber()) {
            return element.getAsLong();
        }

        return Long.parseLong(element.getAsString());
    }

    private long normalizeEpochSeconds(long timestampRaw) {
        // Values above 10^12 are treated as milliseconds: 1_700_000_000_123 becomes 1_700_000_000.
        if (timestampRaw > 1_000_000_000_000L) {
            return timestampRaw / 1000L;
        }
        return timestampRaw;
    }

    private boolean isTimestampValid(long timestampEpochSeconds) {
        long now = Instant.now().getEpochSecond();
        // Example: with now at 1000, timestamps 970 and 1030 pass while 969 fails.
        long diff = Math.abs(now - timestampEpochSeconds);
        return diff <= MAX_TIMESTAMP_DRIFT_SECONDS;
    }

    /**
     * Rebuilds unsigned JSON in canonical key/value order for HMAC verification.
     */
    private String buildUnsignedPayloadJson(
            UUID uuid,
            String username,
            long timestampEpochSeconds,
            String nonce,
            List<String> mods
    ) {
        JsonObject unsigned = new JsonObject();
        // Properties go in the order uuid, username, timestamp, nonce, mods, and Gson writes them
        // in that order with no whitespace; the signature key is left out.
        unsigned.addProperty("uuid", uuid.toString());
        unsigned.addProperty("username", username);
        unsigned.addProperty("timestamp", timestampEpochSeconds);
        unsigned.addProperty("nonce", nonce);

        JsonArray modsArray = new JsonArray();
        for (String mod : mods) {
            modsArray.add(mod);
        }
        unsigned.add("mods", modsArray);

        return GSON.toJson(unsigned);
    }

    private byte[] computeHmac(String unsignedPayloadJson) {
        try {
            // Each call gets its own Mac, so no instance is shared between concurrent validations.
            // Any failure becomes an IllegalStateException, which validateForPlayer does not
            // catch.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(hmacSecretBytes, HMAC_ALGORITHM));
            return mac.doFinal(unsignedPayloadJson.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to compute HMAC", ex);
        }
    }

    /**
     * Enforces canonical signature format (`64` lowercase/uppercase hex chars -> `32` raw bytes).
     */
    private byte[] decodeHexSignature(String signatureHex) {
        if (signatureHex.length() != EXPECTED_SIGNATURE_BYTES * 2) {
            return null;
        }

        byte[] out = new byte[EXPECTED_SIGNATURE_BYTES];

        for (int i = 0; i < signatureHex.length(); i += 2) {
            // Character.digit returns -1 for a non-hex character. Example: "a1" gives hi 10 and lo
            // 1, so the byte is 0xA1.
            int hi = Character.digit(signatureHex.charAt(i), 16);
            int lo = Character.digit(signatureHex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i / 2] = (byte) ((hi << 4) + lo);
        }

        return out;
    }

    /**
     * Rejects replayed nonces for a bounded window (`NONCE_TTL_SECONDS`, currently `120` seconds);
     * an entry whose expiry has passed is refreshed and accepted again.
     */
    private boolean rememberNonceIfFresh(String nonce) {
        // Expired entries are removed on every call, so the map holds only nonces accepted within
        // the last 120 seconds.
        pruneExpiredNonces();

        long now = Instant.now().getEpochSecond();
        long expiry = now + NONCE_TTL_SECONDS;

        // putIfAbsent is atomic, so when two calls race with the same new nonce only one sees null
        // and is accepted.
        Long existing = nonceExpiryCache.putIfAbsent(nonce, expiry);
        if (existing == null) {
            return true;
        }

        // Reached only if the entry expired between pruning and this read. Replacing against the
        // old expiry lets just one concurrent caller succeed.
        if (existing <= now) {
            return nonceExpiryCache.replace(nonce, existing, expiry);
        }

        return false;
    }

    private void pruneExpiredNonces() {
        long now = Instant.now().getEpochSecond();
        nonceExpiryCache.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /**
     * Fields that are parsed but not yet authenticated, including the signature hex that
     * VerifiedPayload leaves out.
     */
    private record ParsedPayload(
            UUID uuid,
            String username,
            long timestampEpochSeconds,
            String nonce,
            List<String> mods,
            String signatureHex
    ) {
    }

    /**
     * Authenticated + replay-safe payload exposed to callers after all checks pass.
     */
    public record VerifiedPayload(
            UUID uuid,
            String username,
            long timestampEpochSeconds,
            String nonce,
            List<String> mods
    ) {
    }

    /**
     * Structured outcome for handshake validation: a pass flag, a reason, and the payload on success.
     */
    public record ValidationResult(boolean valid, String reason, VerifiedPayload payload) {
        /**
         * Success carries the reason "OK", and failure carries a null payload, so callers must
         * check valid() before reading payload().
         */
        public static ValidationResult valid(VerifiedPayload payload) {
            return new ValidationResult(true, "OK", payload);
        }

        public static ValidationResult invalid(String reason) {
            return new ValidationResult(false, reason, null);
        }
    }
}
