/*
 * Reposts itself every 5 s while the player has a handler and a current track. Each run looks at
 * the current track's neighbours in its connection's ordered video set and moves player.playState
 * between PLAY_ONE, PROBE, WILL_SWITCH and WILL_GO_DOWN, sending requests through
 * ConnectionManager.queueWrite.
 */
package app.player.core;

import java.util.NavigableSet;

import app.player.Connection;
import app.player.ConnectionManager;
import app.player.HandlerRegistry;
import app.player.HandlerRegistry.PlayState;
import app.player.ThroughputTracker;
import app.player.Track;

/**
 * Automatic quality, every 5 s on the player's handler: when the playing video track arrives
 * later than the switch delay, the next lower track is requested (WILL_GO_DOWN); when it keeps up
 * and a higher one exists, that one is probed (PROBE) and taken once its throughput measurement
 * (ThroughputTracker) shows it keeps up too (WILL_SWITCH).
 */
public class AutoQualityTask implements Runnable {
    public final HandlerRegistry player;

    public AutoQualityTask(HandlerRegistry player) {
        this.player = player;
    }

    @Override
    public void run() {
        Track current = player.currentSample;
        // Returning before postDelayed ends the loop: once the handler or the current track is
        // gone, the task stops rescheduling itself.
        if (player.handler == null || current == null) {
            return;
        }
        player.handler.postDelayed(this, 5000);
        NavigableSet<Track> tracks = player.videoTracks.get(current.channelId);
        // While a switch is being carried out, or the player is starved, no decision is made, but
        // the task stays scheduled.
        if (tracks == null || player.playState == PlayState.WILL_SWITCH || player.playState == PlayState.STARVATION) {
            return;
        }
        // The neighbours in the set's order; either is null at an end, which blocks stepping down
        // from the lowest track or probing above the highest.
        Track lower = tracks.lower(current);
        Track higher = tracks.higher(current);
        Track probe = player.pendingSample;
        // Stepping down comes before probing: a delay above switchDelayMs (say 3000 against 2000)
        // cancels any probe and requests the lower track at once, with delay 0.
        if (current.stats.delay > player.switchDelayMs && lower != null) {
            player.cancelSwitch();
            player.playState = PlayState.WILL_GO_DOWN;
            request(current.channelId, lower.slotId, 0);
        } else if (probe != null && player.playState == PlayState.PROBE) {
            ThroughputTracker stats = probe.stats;
            // done measuring: the probe's media arrived in no more time than it lasts
            if (stats.state == 4) {
                // The probe is accepted only if its measured latency fits the same limit;
                // otherwise it is cancelled and playState returns to PLAY_ONE, so a later run can
                // probe again.
                if (stats.latency <= player.switchDelayMs) {
                    player.playState = PlayState.WILL_SWITCH;
                    player.state = 4;
                } else {
                    player.cancelSwitch();
                    player.playState = PlayState.PLAY_ONE;
                }
            }
        } else if (higher != null && player.playState == PlayState.PLAY_ONE) {
            player.playState = PlayState.PROBE;
            player.state = 3;
            // The probe's Play request passes switchDelayMs as its delay, while step-down requests
            // pass 0.
            request(current.channelId, higher.slotId, player.switchDelayMs);
        }
    }

    public final void request(int connectionId, int slotId, int delay) {
        ConnectionManager.INSTANCE.queueWrite(connectionId, new Connection.PacketRequest(slotId, 0, delay));
    }
}
