/*
 * Mutable settings for opening a stream: address, port, buffer length in milliseconds and which
 * media to receive.
 */
package app.player;

public class StreamOptions {
    public String url;
    public int port;
    public int bufferMillis = 1000;
    public HandlerRegistry.MediaType2 mediaType = HandlerRegistry.MediaType2.AUDIO_VIDEO;
}
