/*
 * Holds a time span as a start in ticks plus an offset, both counted in timescale ticks per
 * second. The default timescale is 1000, which makes ticks milliseconds, and the getters convert
 * either end to milliseconds.
 */
package app.player;

public class MediaTime {
  public long ticks;
  public int offset;
  public int timescale;

  public MediaTime() {
    ticks = 0;
    offset = 0;
    timescale = 1000;
  }

  public MediaTime(long ticks) {
    this.ticks = ticks;
    this.offset = 0;
    this.timescale = 1000;
  }

  public MediaTime(long ticks, int offset, int timescale) {
    this.ticks = ticks;
    this.offset = offset;
    this.timescale = timescale;
  }

  public long getStartMs() {
    if (timescale == 1000) {
      return ticks;
    }
    // Other timescales convert through double and truncate. Example: 90000 ticks at 90000 per
    // second gives 1000 ms.
    return (long) (ticks / (double) timescale * 1000);
  }

  public long getEndTicks() {
    return ticks + offset;
  }

  public long getEndMs() {
    if (timescale == 1000) {
      return ticks + offset;
    }
    return (long) ((ticks + offset) / (double) timescale * 1000);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || MediaTime.class != object.getClass()) {
      return false;
    }
    MediaTime time = (MediaTime) object;
    // Two times are equal only when timescale, ticks and offset all match, so 1000 at timescale
    // 1000 and 90000 at timescale 90000 are not equal.
    return !(this.timescale != time.timescale
        || this.ticks != time.ticks
        || this.offset != time.offset);
  }
}
