// Stand-in for the WebRTC library's EglBase (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        // The native context is always 0 because no EGL context is created.
        Context context = () -> 0L;
        return new EglBase() {
            public Context getEglBaseContext() {
                return context;
            }

            public void release() {}
        };
    }

    Context getEglBaseContext();
    void release();
}
