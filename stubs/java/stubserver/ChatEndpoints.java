package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Chat endpoints of the server stand-in: the chat access token and the users one can chat with.
 */
final class ChatEndpoints {
    private ChatEndpoints() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        // The signed-in user's chat token; its identity is the user's email, as the app's "me".
        server.route("GET", "/chataccess", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("chatservice", store.chat.serviceSid);
            detail.addProperty("accesstoken", store.chat.token(request.user.email));
            return StubServer.Reply.ok("Chat access granted", detail);
        });
        // Every user of the community (the app leaves itself out).
        server.route("POST", "/getUsersListForChat", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            JsonArray users = new JsonArray();
            for (Store.User user : store.users()) {
                JsonObject json = new JsonObject();
                json.addProperty("displayname", user.displayName);
                json.addProperty("uuid", user.uuid);
                json.addProperty("email", user.email);
                users.add(json);
            }
            return StubServer.Reply.ok("Users", users);
        });
    }
}
