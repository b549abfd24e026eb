/*
 * Comparator for the sets of video tracks. Height decides first and width breaks ties; slotId then
 * makes distinct tracks of the same size compare unequal, so a sorted set keeps both.
 */
package app.player.core;

import java.util.Comparator;

import app.player.Track;

/**
 * Orders a connection's tracks from the smallest picture to the largest (then by slot), so the
 * last one of a set is the largest.
 */
public class FrameComparator implements Comparator<Track> {
    @Override
    public int compare(Track a, Track b) {
        if (a.window.height != b.window.height) {
            return Integer.compare(a.window.height, b.window.height);
        }
        if (a.window.width != b.window.width) {
            return Integer.compare(a.window.width, b.window.width);
        }
        return Integer.compare(a.slotId, b.slotId);
    }
}
