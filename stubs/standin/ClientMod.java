// Stand-in of the client mod: it only builds and signs the verify payload.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs a payload as README describes: HMAC-SHA256 over the JSON of its first five keys. */
public final class ClientMod {
    private static final Gson GSON = new Gson();

    public static String signedPayload(
            String hmacSecret,
            UUID uuid,
            String username,
            long timestamp,
            String nonce,
            List<String> mods
    ) throws GeneralSecurityException {
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid.toString());
        payload.addProperty("username", username);
        payload.addProperty("timestamp", timestamp);
        payload.addProperty("nonce", nonce);
        JsonArray modsArray = new JsonArray();
        mods.forEach(modsArray::add);
        payload.add("mods", modsArray);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        payload.addProperty("signature", HexFormat.of().formatHex(signature));
        return GSON.toJson(payload);
    }
}
