/*
 * Plain mutable record describing one track's codec, bit rate, state and labels.
 */
package app.player;

public class TrackInfo {
    public int index;
    public String codecName;
    public int bitRate;
    public String mimeType, description;
    public boolean enabled;
    public String language, label;
}
