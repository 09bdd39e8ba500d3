// Stand-in for the WebRTC library's MediaSource (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class MediaSource {
    MediaSource() {}

    /**
     * Frees nothing, since no native source exists.
     */
    public void dispose() {}
}
