/*
 * Input source fed by pushing byte chunks onto pending from any thread.
 */
package app.stream;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class QueueSource extends InputSource {
    public Queue<byte[]> pending = new ConcurrentLinkedQueue<>();

    public QueueSource(StreamBuffer b, CodecHolder e, Streamer.StateListener s, AacConfig c) {
        super(b, e, s, c);
    }

    /**
     * Hands out one chunk per call. If the queue is empty or the chunk is larger than buffer, it
     * sleeps 100 ms and returns 0; an oversized chunk has already been polled, so it is lost.
     */
    @Override
    public int read(byte[] buffer) throws InterruptedException {
        byte[] data = pending.poll();
        int result = 0;
        if ((data != null) && (buffer.length >= data.length)) {
            System.arraycopy(data, 0, buffer, 0, data.length);
            result = data.length;
        } else {
            TimeUnit.MILLISECONDS.sleep(100L);
        }
        return result;
    }
}
