/*
 * Holds the settings of one connection and renders them as semicolon-terminated key=value pairs.
 */
package app.stream;

public class ConnectionConfig2 {
        public String host;
        public int port;
        public Streamer.StreamMode mode = Streamer.StreamMode.AUDIO_VIDEO;
        public int pbKeyLength;
        public String passphrase;
        public int latency;
        public int maxBandwidth;

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(1024);
            s.append("host=").append(host).append(";");
            s.append("port=").append(port).append(";");
            s.append("mode=").append(mode).append(";");
            s.append("pbkeylen=").append(pbKeyLength).append(";");
            // Only reports whether a non-empty passphrase is set, and never its text.
            s.append("has passphrase=").append(passphrase != null && !passphrase.isEmpty()).append(";");
            s.append("latency=").append(latency).append(";");
            s.append("maxbw=").append(maxBandwidth).append(";");

            return s.toString();
        }
    }
