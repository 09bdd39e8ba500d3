// Stand-in for the WebRTC library's CameraVideoCapturer (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {}
}
