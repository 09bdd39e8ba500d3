// Stand-in for the WebRTC library's RtpReceiver (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
