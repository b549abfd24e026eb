/*
 * Holds a start and end int pair, both zero when constructed.
 */
package app.player;

public class TimingCounter {
    public int     start;
    public int     end;

    public TimingCounter() {
        this.start = 0;
        this.end = 0;
    }
}
