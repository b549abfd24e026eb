/*
 * Makes Twilio-shaped chat tokens that are unsigned (alg none, empty signature), where real Twilio
 * tokens are HS256-signed and carry iss and sub claims.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * The server stand-in's chat data: the chat service its access tokens grant (one per server, so
 * each server's users share their own channels in the com.twilio.chat stand-in).
 */
public class ChatData {
    public final String serviceSid = "IS" + UUID.randomUUID().toString().replace("-", "");

    /** An hour-long access token in the JWT shape, granting the identity this service's chat. */
    public String token(String identity) {
        JsonObject chat = new JsonObject();
        chat.addProperty("service_sid", serviceSid);
        JsonObject grants = new JsonObject();
        grants.addProperty("identity", identity);
        grants.add("chat", chat);
        JsonObject payload = new JsonObject();
        payload.addProperty("jti", UUID.randomUUID().toString());
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + 3600);
        payload.add("grants", grants);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
