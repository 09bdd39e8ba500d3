// Stand-in for the WebRTC library's Camera1Enumerator (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

public class Camera1Enumerator {
    private static final String FRONT = "Camera 1, Facing front";
    private static final String BACK = "Camera 0, Facing back";

    // A camera that reports starting and stopping but delivers no frames.
    static class Capturer implements CameraVideoCapturer {
        private volatile CapturerObserver observer;

        public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext,
                CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        public void startCapture(int width, int height, int framerate) {
            observer.onCapturerStarted(true);
        }

        public void stopCapture() {
            observer.onCapturerStopped();
        }

        public void changeCaptureFormat(int width, int height, int framerate) {}

        public void dispose() {}

        public boolean isScreencast() {
            return false;
        }
    }

    public Camera1Enumerator(boolean captureToTexture) {}

    /**
     * Always returns these two fixed names, unlike the library, which lists the cameras the
     * Android device reports.
     */
    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The device name and events handler are ignored, and every capturer starts and stops
        // without ever delivering a frame.
        return new Capturer();
    }
}
