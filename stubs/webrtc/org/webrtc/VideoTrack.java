// Stand-in for the WebRTC library's VideoTrack (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = Collections.synchronizedSet(new LinkedHashSet<>());

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("addSink needs a sink");
        }
        // Sinks are only stored and never receive frames, unlike real WebRTC tracks.
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
