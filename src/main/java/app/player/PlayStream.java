/*
 * Per-stream state of one RTMP playback. When the stream reports a picture size, and when its
 * tracks are set up, it builds the video track in slot 0 and the audio track in slot 1 and stores
 * them on the connection; putMetaValue copies single metadata values into JSON.
 */
package app.player;

import org.json.JSONObject;

import java.nio.ByteBuffer;

import app.media.util.MediaUtils;

/**
 * One RTMP message stream being played: the codecs seen on it, and the video (primary) and audio
 * (secondary) tracks it fills on its connection.
 */
public class PlayStream {
    public final RtmpConnection connection;
    public final int id;
    public int audioCodec = -1;
    public int videoCodec = -1;
    public boolean aacHeaderSeen;
    public boolean avcHeaderSeen;

    public PlayStream(RtmpConnection connection, int id) {
        this.connection = connection;
        this.id = id;
    }

    public void setVideoSize(int width, int height) {
        // Every call builds a new video track and replaces primaryStream, so a size change gives a
        // fresh track.
        Track track = newTrack(new Track(500), HandlerRegistry.TrackType.VIDEO, 0);
        track.window = new HandlerRegistry.Resolution(width, height);
        connection.primaryStream = track;
    }

    public void initTracks() {
        // Creates only the audio track; the video track waits for setVideoSize, which supplies its
        // size.
        connection.secondaryStream = newTrack(Track.createAudioTrack(), HandlerRegistry.TrackType.AUDIO, 1);
    }

    public final Track newTrack(Track track, HandlerRegistry.TrackType type, int slotId) {
        track.mediaType = type;
        track.channelId = connection.connectionId;
        track.slotId = slotId;
        // A timescale of 1000 means these tracks count time in milliseconds.
        track.timescale = 1000;
        track.state = Track.PlayState.PLAY;
        // Both tracks carry the connection's playPath as label and its connectionId as channelId.
        track.label = connection.playPath;
        return track;
    }

    /** Puts a number, boolean or string value of onMetaData under its key; other values are left out. */
    public static void putMetaValue(JSONObject metaData, String key, ByteBuffer buffer, int off) {
        try {
            // A read past the end of the buffer throws and is caught below, so a truncated value
            // only leaves its key out.
            switch (MediaUtils.readUnsignedByteStrict(buffer, off)) {
                case 0:
                    metaData.put(key, MediaUtils.readNumberStrict(buffer, off));
                    break;
                case 1:
                    metaData.put(key, MediaUtils.readBoolean(buffer, off));
                    break;
                case 2:
                    metaData.put(key, MediaUtils.readStringValueStrict(buffer, off));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // a value that can't be read is left out
        }
    }
}
