// Stand-in for the WebRTC library's VideoSource (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        public void onCapturerStarted(boolean success) {}
        public void onCapturerStopped() {}
        // Drops every frame, unlike WebRTC, which passes frames to its native source.
        public void onFrameCaptured(VideoFrame frame) {}
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
