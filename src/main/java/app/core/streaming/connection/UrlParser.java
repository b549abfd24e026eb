/*
 * Checks a connection URL in order: URI syntax, scheme, host, port, then, for RTMP only, the
 * app/stream path, and finally the user info. The first failed check returns a result where only
 * errorMessage is set, a string from the context's resources. On success url holds the input
 * exactly as given, and app and stream stay null for RTSP and SRT.
 */
package app.core.streaming.connection;

import android.content.Context;

import com.calvivex.app.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Checks a connection URL and splits it: rtmp(s)://[user:password@]host[:port]/app/stream,
 * rtsp(s)://host[:port]/path or srt://host:port. A URL that fails gets a null url and the message
 * that tells why.
 */
public class UrlParser {

    public static class ParseResult {
        public String url;
        public String scheme;
        public String errorMessage;
        public String host;
        public int port;
        public String app;
        public String stream;
        public String username;
        public String password;

        /**
         * Requires both parts to be non-empty, so "user:" (empty password) or a missing password
         * counts as not authenticated.
         */
        public boolean isAuthenticated() {
            return username != null && !username.isEmpty() && password != null && !password.isEmpty();
        }

        /** SRT carries its own encryption settings (passphrase, key length). */
        public boolean isEncrypted() {
            return "srt".equals(scheme);
        }
    }

    public static ParseResult parse(Context context, String url) {
        ParseResult result = new ParseResult();
        URI uri;
        try {
            // A null url becomes "", which parses but has no scheme, so it ends at the
            // unsupported-scheme error.
            uri = new URI(url == null ? "" : url.trim());
        } catch (URISyntaxException e) {
            result.errorMessage = context.getString(R.string.url_invalid);
            return result;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        int defaultPort;
        switch (scheme) {
            // Each scheme gets the default port used when the URL names none. SRT gets -1, so its
            // port must be written in the URL.
            case "rtmp": defaultPort = 1935; break;
            case "rtmps": defaultPort = 443; break;
            case "rtsp": defaultPort = 554; break;
            case "rtsps": defaultPort = 322; break;
            case "srt": defaultPort = -1; break;
            default:
                result.errorMessage = context.getString(R.string.url_unsupported);
                return result;
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            result.errorMessage = context.getString(R.string.url_no_host);
            return result;
        }
        result.port = uri.getPort() != -1 ? uri.getPort() : defaultPort;
        if (result.port < 0) {
            result.errorMessage = context.getString(R.string.url_no_port);
            return result;
        }
        if (scheme.startsWith("rtmp")) {
            // Strips leading and trailing slashes, so "/live/key/" becomes "live/key".
            String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("^/+|/+$", "");
            int slash = path.lastIndexOf('/');
            // At least two path segments are required: "key" gives -1 and fails. "a/b/key" splits
            // at the last slash into app "a/b" and stream "key".
            if (slash <= 0 || slash == path.length() - 1) {
                result.errorMessage = context.getString(R.string.url_no_stream);
                return result;
            }
            result.app = path.substring(0, slash);
            // The raw query stays on the stream, so "/live/key?token=abc" gives stream
            // "key?token=abc".
            result.stream = path.substring(slash + 1) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        }
        if (uri.getUserInfo() != null) {
            // The split limit of 2 keeps later colons in the password: "u:p:q" gives user "u" and
            // password "p:q". With no colon the password is null.
            String[] login = uri.getUserInfo().split(":", 2);
            result.username = login[0];
            result.password = login.length > 1 ? login[1] : null;
        }
        result.host = uri.getHost();
        result.scheme = scheme;
        // The original string is stored, not the trimmed one that was parsed.
        result.url = url;
        return result;
    }
}
