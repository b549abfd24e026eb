/*
 * Adds a stream URL, buffer count, video settings and camera API choice to the builder. The camera
 * API stays CAMERA unless setUseCamera2(true) is called.
 */
package app.stream;

public abstract class StreamerBase extends StreamerBuilder {
    public String streamUrl;
    public int bufferCount = 1;
    public VideoSettings encoderOptions = new VideoSettings();
    public Streamer.CameraType cameraType = Streamer.CameraType.CAMERA;

    public void setUseCamera2(boolean useCamera2) {
        this.cameraType = useCamera2 ? Streamer.CameraType.CAMERA2 : Streamer.CameraType.CAMERA;
    }
}
