// Stand-in for the WebRTC library's CapturerObserver (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
