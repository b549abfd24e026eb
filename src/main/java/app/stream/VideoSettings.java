/*
 * Mutable camera and encoding settings with defaults; the numeric defaults are passed through as
 * they are.
 */
package app.stream;

public class VideoSettings {
    public boolean enabled;
    public int bitrate;
    public String focusMode = "continuous-video";
    public String whiteBalanceMode = "auto";
    public String flashMode = "off";
    public int exposureMode = 3;
    public int quality = 1;
    public int rotation = 0;
    public int priority = 0;
    public int retryCount = 0;
}
