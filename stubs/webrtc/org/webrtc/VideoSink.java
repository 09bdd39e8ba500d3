// Stand-in for the WebRTC library's VideoSink (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
