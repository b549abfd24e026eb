/*
 * A decoder thread whose drainOutput pulls every ready output buffer from the codec without
 * waiting and queues each one's index and time as an OutputFrame in outputQueue.
 */
package app.player;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.Queue;

public class OutputReader extends VideoDecoderThread {
  public Queue<OutputFrame> outputQueue;
  public MediaTime lastPts = new MediaTime();

  @Override
  public void drainOutput() {
    final MediaCodec codec = this.codec;
    while (true) {
      // A zero timeout returns at once, and any negative index other than a format change ends
      // this drain.
      int index = codec.dequeueOutputBuffer(bufferInfo, 0);
      final MediaFormat outFormat;
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        outFormat = codec.getOutputFormat();
        outFormat.toString();
        continue;
      } else if (index < 0) {
        break;
      }
      // Codec config buffers are released unrendered and are not queued.
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
        codec.releaseOutputBuffer(index, false);
        continue;
      }
      OutputFrame frame = new OutputFrame();
      frame.bufferIndex = index;
      // Microseconds are divided down to milliseconds, so 33366 µs becomes 33.
      frame.presentationTimeUs = bufferInfo.presentationTimeUs / 1000;
      outputQueue.add(frame);
    }
  }
}
