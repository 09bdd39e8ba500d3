// Stand-in for the WebRTC library's AudioSource (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {}
}
