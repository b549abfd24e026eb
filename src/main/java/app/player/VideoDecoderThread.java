/*
 * Feeds a MediaCodec from a Track on its own thread. fetchFrame takes frames in sequence order,
 * queueInput copies each one into an input buffer and records stats, and the subclass's
 * drainOutput empties the output side on every loop. configureCodec must have created and started
 * codec before run, which uses it directly. When nextSession is set and its first timestamp
 * matches the current frame, run switches to it in place if the codec supports adaptive playback,
 * writing SPS and PPS ahead of the first AVC frame. run casts itself to OutputReader and casts
 * renderer to PlaybackController.
 */
package app.player;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class VideoDecoderThread extends Thread {
  public Surface surface;
  public Track currentSession;
  public RenderListener renderer;
  public MediaCodec codec;
  public CodecConfig codecConfig;
  public Track nextSession;
  public Frame currentFrame;

  public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  /**
   * These are the largest frame size the input buffer size is computed for, not the stream's size.
   */
  public int maxWidth = 3840;
  public int maxHeight = 2160;

  public boolean adaptivePlayback;
  public long frameIndex;

  /**
   * Holds at most one frame, and a new one is fetched only after queueInput clears it. frameIndex
   * moves to sequence + 1, so after frame 41 the next request is for 42. A null result leaves
   * frameIndex unchanged, so the same frame is requested again.
   */
  public final void fetchFrame() {
    if (currentFrame == null) {
      currentFrame = currentSession.getFrame(frameIndex);
      if (currentFrame != null) {
        frameIndex = currentFrame.sequence + 1;
      }
    }
  }

  public void configureCodec() throws IOException {
    codec = MediaCodec.createDecoderByType(codecConfig.mimeType);
    MediaCodecInfo info = codec.getCodecInfo();
    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(codecConfig.mimeType);
    // run switches sessions only when this is true.
    adaptivePlayback = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
    capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
    info.getName();
    MediaFormat format = MediaFormat.createVideoFormat(codecConfig.mimeType, codecConfig.width, codecConfig.height);
    codecConfig.applyToFormat(format);
    int inputSize;
    int minCompressionRatio;
    switch (codecConfig.mimeType) {
      case MediaFormat.MIMETYPE_VIDEO_AVC:
        // AVC sizes are rounded up to whole 16x16 macroblocks
        inputSize = ((maxWidth + 15) / 16) * ((maxHeight + 15) / 16) * 16 * 16;
        minCompressionRatio = 2;
        break;
      case MediaFormat.MIMETYPE_VIDEO_HEVC:
      case MediaFormat.MIMETYPE_VIDEO_VP9:
        inputSize = maxWidth * maxHeight;
        minCompressionRatio = 4;
        break;
      case MediaFormat.MIMETYPE_VIDEO_VP8:
        inputSize = maxWidth * maxHeight;
        minCompressionRatio = 2;
        break;
      default:
        // Only the four listed types are supported; any other mime type throws here before
        // configure is reached.
        throw new RuntimeException();
    }
    // Three halves of the pixel count, the byte size of a 4:2:0 frame, divided by the ratio.
    // Example at 3840x2160: AVC gives 240 * 135 * 256 = 8294400, times 3 over 4 = 6220800; HEVC
    // gives 8294400 times 3 over 8 = 3110400.
    inputSize = (inputSize * 3) / (2 * minCompressionRatio);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSize);

    HandlerRegistry.Resolution residual = new HandlerRegistry.Resolution(maxWidth, maxHeight);
    residual.toString();
    format.toString();
    codec.configure(format, surface, null, 0);
    codec.start();
  }

  public final void clearNextSession() {
    if (nextSession != null) {
      nextSession.cancel();
      nextSession = null;
    }
  }

  public abstract void drainOutput();

  /**
   * The frame's bytes follow anything already written to the buffer, such as SPS and PPS on a
   * session switch, and flip sets the limit so the queued size covers both. The presentation time
   * is the frame's end time in ms, converted to µs.
   */
  public final void queueInput(ByteBuffer buffer, int bufferId) {
    buffer.put(currentFrame.data);
    ((Buffer) buffer).flip();
    codec.queueInputBuffer(
        bufferId,
        0,
        buffer.remaining(),
        TimeUnit.MILLISECONDS.toMicros(currentFrame.time.getEndMs()),
        0);

    OutputReader reader = (OutputReader) this;
    long lastSeen = 0;
    long currentPts = currentFrame.time.getEndMs();
    // lastSeen stays 0 until lastPts has a start above 0. After that it is the current end in ms
    // minus that start, for example 1040 - 1000 = 40.
    if (reader.lastPts.getStartMs() > 0) {
      lastSeen = currentPts - reader.lastPts.getStartMs();
    }
    currentSession.stats.lastSeen = lastSeen;
    currentSession.recordFrame(currentFrame);
    // Clearing the frame lets the next fetchFrame ask for the following one.
    currentFrame = null;
  }

  @Override
  public void run() {
    LifecycleState state = LifecycleState.STARTED;
    String.format("onVideoRenderStateChanged: state=%s", state);
    if (renderer != null) {
      Handler handler = ((PlaybackController) renderer).handler;
      if (handler != null) {
        handler.post(new StateNotifyTask(this, state));
      }
    }
    try {
      while (!isInterrupted()) {
        drainOutput();
        fetchFrame();
        if (currentFrame == null) {
          // With nothing to decode, the thread sleeps 30 ms. An interrupt during the sleep ends
          // the loop through the catch below.
          TimeUnit.MILLISECONDS.sleep(30);
        } else {
          // Waits up to 100000 µs (100 ms). On a negative result, the same frame is tried again on
          // the next loop.
          int bufferId = codec.dequeueInputBuffer(100000);
          if (bufferId < 0) {
            continue;
          }
          final ByteBuffer buffer = codec.getInputBuffer(bufferId);

          // The current frame is already past the next session's first timestamp, so the switch
          // point has been missed and the next session is cancelled.
          if (nextSession != null && currentFrame.time.getEndTicks() > nextSession.firstTimestamp.getEndTicks()) {
            clearNextSession();
          }
          // Without adaptive playback, the exception leaves run, and the finally block still runs.
          if (nextSession != null && currentFrame.time.getEndTicks() == nextSession.firstTimestamp.getEndTicks()) {
            if (adaptivePlayback) {
              currentFrame.time.getEndMs();
              nextSession.firstTimestamp.getEndMs();
              Frame frame = nextSession.getFrame(0);
              // The switch happens only if the next session's frame 0 exists and carries exactly
              // that timestamp in ticks, offset and timescale; otherwise the next session is
              // dropped.
              if (frame != null && frame.time.equals(nextSession.firstTimestamp)) {
                currentSession.cancel();
                // The old session is cancelled and its held frame is discarded, and decoding
                // continues from frame 0 of the new session.
                codecConfig = CodecConfig.parseSequenceHeader(nextSession.mimeType, nextSession.codecData);
                currentSession = nextSession;
                nextSession = null;
                currentFrame = null;
                frameIndex = 0;
                fetchFrame();
                currentFrame.time.getEndMs();
                // For AVC, the new SPS and PPS, each after a start code, go into the same input
                // buffer before queueInput appends the frame data.
                if (currentSession.mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                  buffer.put(CodecConfig.START_CODE);
                  buffer.put(codecConfig.sps);
                  buffer.put(CodecConfig.START_CODE);
                  buffer.put(codecConfig.pps);
                }
              } else {
                clearNextSession();
              }
            } else {
              throw new UnsupportedOperationException();
            }
          }
          queueInput(buffer, bufferId);
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that sleep cleared, before the finally block runs.
      Thread.currentThread().interrupt();
    } finally {
      // Reached on every exit: releases the codec, cancels both sessions and clears pending
      // output frames.
      clearNextSession();
      if (codec != null) {
        codec.release();
      }
      if (currentSession != null) {
        currentSession.cancel();
      }
      OutputReader reader = (OutputReader) this;
      if (reader.outputQueue != null) {
        reader.outputQueue.clear();
      }
    }
  }
}
