// Stand-in for the WebRTC library's PeerConnection (no media/device), used because the native library cannot load under Robolectric.
package org.webrtc;

import static org.webrtc.PeerConnection.SignalingState.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(List.of(uri), username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    // One m-section of an SDP text; each msid is "<streamId> <trackId>".
    private static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        final List<String> msids = new ArrayList<>();

        Section(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }
    }

    private final Observer observer;
    private final long sessionId = new Random().nextLong() & Long.MAX_VALUE;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<String> localStreamIds = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final Set<String> gatheredMids = new HashSet<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = STABLE;
    private boolean connected;
    private int candidateCount;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (signalingState == CLOSED || localTracks.contains(track)) {
            throw new IllegalStateException("addTrack failed");
        }
        localTracks.add(track);
        localStreamIds.add(streamIds.isEmpty() ? "-" : streamIds.get(0));
        return new RtpSender(track);
    }

    /**
     * Constraints are ignored. The offer is a minimal SDP with one m-section per added track and
     * no codec, ICE credential or DTLS fingerprint lines. It is delivered to the observer before
     * this method returns.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = null;
        synchronized (this) {
            if (signalingState != CLOSED) {
                List<Section> sections = new ArrayList<>();
                for (int i = 0; i < localTracks.size(); i++) {
                    sections.add(new Section(localTracks.get(i).kind(), String.valueOf(i)));
                    sections.get(i).msids.add(localStreamIds.get(i) + " " + localTracks.get(i).id());
                }
                sdp = write(sections);
            }
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("createOffer on a closed connection");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        }
    }

    /**
     * Constraints are ignored. Each remote m-section is answered with at most one unused local
     * track of the same kind, and a section with no such track is answered recvonly.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = null;
        synchronized (this) {
            if (signalingState == HAVE_REMOTE_OFFER) {
                List<Section> sections = parse(remoteDescription.description);
                Set<MediaStreamTrack> used = new HashSet<>();
                for (Section section : sections) {
                    section.msids.clear();
                    section.direction = "recvonly";
                    for (int i = 0; i < localTracks.size(); i++) {
                        MediaStreamTrack track = localTracks.get(i);
                        if (track.kind().equals(section.kind) && used.add(track)) {
                            section.direction = "sendrecv";
                            section.msids.add(localStreamIds.get(i) + " " + track.id());
                            break;
                        }
                    }
                }
                sdp = write(sections);
            }
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(true, sdpObserver, sdp);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(false, sdpObserver, sdp);
    }

    /**
     * Candidates are only stored. One stored candidate plus both descriptions is enough to report
     * CONNECTED, with no connectivity checks, unlike the library.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        List<Runnable> events = new ArrayList<>();
        boolean added;
        synchronized (this) {
            added = remoteDescription != null && signalingState != CLOSED;
            if (added) {
                remoteCandidates.add(candidate);
                checkConnected(events);
            }
        }
        events.forEach(Runnable::run);
        return added;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public void close() {
        synchronized (this) {
            if (signalingState == CLOSED) {
                return;
            }
            signalingState = CLOSED;
        }
        observer.onSignalingChange(CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
    }

    /**
     * Only OFFER and ANSWER can change the state, so PRANSWER and ROLLBACK always reach
     * onSetFailure here, although the library accepts them. Observer callbacks are queued under
     * the lock and run on the calling thread after it is released, not on a library thread.
     */
    private void setDescription(boolean local, SdpObserver sdpObserver, SessionDescription sdp) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            SignalingState offered = local ? HAVE_LOCAL_OFFER : HAVE_REMOTE_OFFER;
            SignalingState next = null;
            if (sdp.type == SessionDescription.Type.OFFER && (signalingState == STABLE || signalingState == offered)) {
                next = offered;
            } else if (sdp.type == SessionDescription.Type.ANSWER
                    && signalingState == (local ? HAVE_REMOTE_OFFER : HAVE_LOCAL_OFFER)) {
                next = STABLE;
            }
            if (next == null) {
                String error = "cannot set " + sdp.type.canonicalForm() + " in state " + signalingState;
                events.add(() -> sdpObserver.onSetFailure(error));
            } else {
                if (local) {
                    localDescription = sdp;
                } else {
                    remoteDescription = sdp;
                    addRemoteTracks(sdp, events);
                }
                if (next != signalingState) {
                    signalingState = next;
                    SignalingState state = next;
                    events.add(0, () -> observer.onSignalingChange(state));
                }
                events.add(sdpObserver::onSetSuccess);
                gather(events);
                checkConnected(events);
            }
        }
        events.forEach(Runnable::run);
    }

    private void addRemoteTracks(SessionDescription sdp, List<Runnable> events) {
        for (Section section : parse(sdp.description)) {
            boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(section.kind);
            for (String msid : section.msids) {
                String[] ids = msid.split("\\s+");
                if (!video && !MediaStreamTrack.AUDIO_TRACK_KIND.equals(section.kind)
                        || ids.length < 2 || !remoteTrackIds.add(ids[1])) {
                    continue;
                }
                MediaStream stream = "-".equals(ids[0]) ? null : remoteStreams.computeIfAbsent(ids[0], MediaStream::new);
                MediaStreamTrack track = video ? new VideoTrack(ids[1]) : new AudioTrack(ids[1]);
                if (stream != null && video) {
                    stream.addTrack((VideoTrack) track);
                } else if (stream != null) {
                    stream.addTrack((AudioTrack) track);
                }
                MediaStream[] streams = stream == null ? new MediaStream[0] : new MediaStream[] {stream};
                events.add(() -> observer.onAddTrack(new RtpReceiver(track), streams));
            }
        }
    }

    // Once both descriptions are present, gathers one loopback host candidate per new local m-section.
    private void gather(List<Runnable> events) {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        List<Section> sections = parse(localDescription.description);
        List<IceCandidate> candidates = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            String mid = sections.get(i).mid;
            if (gatheredMids.contains(mid)) {
                continue;
            }
            // The port is bound and closed again at once, so the candidate names a loopback port
            // that nothing listens on.
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                candidates.add(new IceCandidate(mid, i, "candidate:" + (++candidateCount)
                        + " 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host"));
                gatheredMids.add(mid);
            } catch (IOException e) {
                // No loopback port for this m-section: it gets no candidate.
            }
        }
        if (!candidates.isEmpty()) {
            events.add(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
            candidates.forEach(candidate -> events.add(() -> observer.onIceCandidate(candidate)));
            events.add(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
    }

    private void checkConnected(List<Runnable> events) {
        if (!connected && !remoteCandidates.isEmpty() && localDescription != null && remoteDescription != null) {
            connected = true;
            events.add(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        }
    }

    private String write(List<Section> sections) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Section section : sections) {
            sdp.append("m=" + section.kind + " 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:" + section.mid
                    + "\r\na=" + section.direction + "\r\n");
            section.msids.forEach(msid -> sdp.append("a=msid:" + msid + "\r\n"));
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            Section last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
            if (line.startsWith("m=")) {
                sections.add(new Section(line.substring(2).split(" ")[0], String.valueOf(sections.size())));
            } else if (last != null && line.startsWith("a=mid:")) {
                last.mid = line.substring(6).trim();
            } else if (last != null && line.startsWith("a=msid:")) {
                last.msids.add(line.substring(7).trim());
            }
        }
        return sections;
    }
}
