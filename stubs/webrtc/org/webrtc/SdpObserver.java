// Stand-in for the WebRTC library's SdpObserver (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
