/*
 * Incremental parser for a response head. The caller passes everything received so far until parse
 * returns a positive offset; complete is then set, and the fields hold the status and the two
 * headers it keeps. Each call scans again from byte 0.
 */
package app.player;

/**
 * The status line and headers of an HTTP (or ICY) response. bodyOffset is the icy-metaint: the
 * number of audio bytes between two metadata blocks (0: no metadata).
 */
public class HttpResponse {
    public boolean complete;
    public int statusCode;
    public String statusText = "";
    public String contentType = "";
    public int bodyOffset;

    /**
     * Returns where the body starts once the headers are all in data, 0 while they are not, and
     * -1 when the status line is not HTTP or ICY.
     */
    public int parse(byte[] data, int length) {
        int end = -1;
        // Looks for the blank line that ends the head; with fewer than 4 bytes, or no CRLFCRLF
        // yet, the caller has to wait for more data.
        for (int i = 0; i + 3 < length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                end = i;
                break;
            }
        }
        if (end < 0) {
            return 0;
        }
        // ISO-8859-1 maps each byte to one char, so the header bytes pass through unchanged.
        String[] lines = new String(data, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r\n");
        String[] status = lines[0].split(" ", 3);
        // Example: "ICY 200 OK" gives code 200 and text "OK", "HTTP/1.1 101" gives 101 and empty
        // text, and "RTSP/1.0 200 OK" returns -1.
        if (status.length < 2 || !(status[0].startsWith("HTTP/") || status[0].equals("ICY"))) {
            return -1;
        }
        try {
            statusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
        statusText = status.length > 2 ? status[2] : "";
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon are skipped, and a repeated header keeps its last value.
            if (colon < 0) {
                continue;
            }
            String name = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if (name.equalsIgnoreCase("content-type")) {
                contentType = value;
            } else if (name.equalsIgnoreCase("icy-metaint")) {
                // A non-numeric icy-metaint throws NumberFormatException out of parse.
                bodyOffset = Integer.parseInt(value);
            }
        }
        complete = true;
        // Skips the 4 terminator bytes: a head whose CRLFCRLF starts at 120 has its body at 124.
        return end + 4;
    }
}
