// Stand-in for the WebRTC library's AudioTrack (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
