package app.gesture;

/**
 * Builder that CameraPreview is created from.
 */
public class CameraPreviewBuilder {
}
