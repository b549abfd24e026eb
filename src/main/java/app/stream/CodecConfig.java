/*
 * Plain data for one camera: its id string, which way it faces, and the quality asked of it.
 */
package app.stream;

/**
 * One camera offered to GlStreamBuilder.addCamera: its id, capture size and quality.
 */
public class CodecConfig {
    public String name;
    public Streamer.Facing facing;
    public Streamer.Quality quality;
}
