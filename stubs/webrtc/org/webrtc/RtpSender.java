// Stand-in for the WebRTC library's RtpSender (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
