// Stand-in for the WebRTC library's SurfaceTextureHelper (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    /**
     * No thread or texture is created.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
