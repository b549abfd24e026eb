/*
 * Holds a start and end int pair, both zero when constructed.
 */
package app.player;

public class ProgressCounter {
    public int     start;
    public int     end;

    public ProgressCounter() {
        this.start = 0;
        this.end = 0;
    }
}
