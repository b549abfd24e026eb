/*
 * Checks a stream address against an allowed list of schemes and rewrites websocket schemes to
 * their sldp counterparts, returning null for anything it rejects.
 */
package app.media;

import android.net.Uri;

import app.util.UrlBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StreamUrlResolver {

    public static final List<String> SUPPORTED_SCHEMES;
    static {
        List<String> schemes = new ArrayList<>();
        schemes.add("rtmp");
        schemes.add("sldp");
        schemes.add("sldps");
        schemes.add("ws");
        schemes.add("wss");
        schemes.add("http");
        schemes.add("https");
        // Wrapping the list makes it unmodifiable, so the set of accepted schemes stays fixed.
        SUPPORTED_SCHEMES = Collections.unmodifiableList(schemes);
    }

    public static String resolveStreamUrl(String videoUrl) {
        Uri uri = Uri.parse(videoUrl);
        // A string without a scheme or host, such as "host/live", is rejected with null.
        if (uri.getHost() == null || uri.getScheme() == null) {
            return null;
        }
        String scheme = uri.getScheme().toLowerCase();
        if ( !SUPPORTED_SCHEMES.contains(scheme) ) {
            return null;

        }
        if (scheme.equals("ws")) {
            int i = videoUrl.indexOf("://");
            if (i != -1) {
                videoUrl = UrlBuilder.newBuilder("sldp").append(videoUrl.substring(i)).toString();
            }
        }

        if (scheme.equals("wss")) {
            int i = videoUrl.indexOf("://");
            if (i != -1) {
                videoUrl = UrlBuilder.newBuilder("sldps").append(videoUrl.substring(i)).toString();
            }
        }
        // All other accepted schemes are returned as given.
        return videoUrl;
    }
}
