// Stand-in for the WebRTC library's VideoFrame (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class VideoFrame {
    VideoFrame() {}
}
