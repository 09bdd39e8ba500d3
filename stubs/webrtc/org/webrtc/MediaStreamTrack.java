// Stand-in for the WebRTC library's MediaStreamTrack (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return this instanceof VideoTrack ? VIDEO_TRACK_KIND : AUDIO_TRACK_KIND;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Frees nothing, so the track stays usable after dispose.
     */
    public void dispose() {}
}
