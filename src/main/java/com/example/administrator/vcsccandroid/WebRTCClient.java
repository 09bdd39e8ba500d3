/*
 * Connects to the call centre over MQTT and carries the whole call: connect, subscribe to the
 * customer's address, then publish a "call" message. Every reply goes through received(), which
 * dispatches on the message type. Replies go to the waiting page until a video page registers its
 * RtcListener in initPeerConnection, and to that page after. initPeerConnection builds one WebRTC
 * connection per peer (agent or third party) and sends its offer; the answer and ICE candidates
 * come back through received() and are routed by sender. State shared across these paths: the
 * static instance used by the static release methods, the static tracks read by the pages, and the
 * callId stamped on every outgoing message. The constructor must run before any static method, and
 * initPeerConnection before an "answer" or "candidate" arrives for that peer.
 */
package com.example.administrator.vcsccandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Joins the pages to the call centre and to WebRTC. Every message is a MessageTemplate in JSON,
 * published to the call centre's address on the MQTT broker at host:port; the call centre answers
 * at the customer's subAddress. Callbacks arrive on the MQTT client's thread, not the main thread.
 */
public class WebRTCClient implements MqttCallback {

    private static final String TAG = "WebRTCClient";

    /** The address where the call centre listens. */
    public static final String callCentreAddress = "vcscc/callCentre";

    /**
     * Resolution and frame rate handed to startCapture when the camera is first opened.
     */
    private static final int videoWidth = 720, videoHeight = 960, videoFps = 15;
    /**
     * Both local tracks on both connections are added under this single stream id.
     */
    private static final List<String> streamIds = Collections.singletonList("ARDAMS");

    /** The waiting page (CallingPage). */
    public interface VideoIntent {
        void videoIntent();
        /**
         * received() fills only one argument and leaves the other empty: the queue position for
         * "queue", the agent id for "agent".
         */
        void onCallGetMessage(String operatorNo, String queueNo);
        void onHungUpReceived(String reason);
        void showNetworkReminder(String msg);
        void onErrorMessage(String errorMsg);
        void setResultIntent(String result, String reason, int resultCode);
    }

    /** The call page (VideoPage). */
    public interface RtcListener {
        void onNoticeReceived();
        void onMessageReceived(String message);
        void addLocalTrack(VideoTrack localTrack);
        void addRemoteTrack(VideoTrack remoteTrack);
        void addThirdPartyTrack(VideoTrack thirdPartyTrack);
        void onSwitchCameraStream(MediaStream mediaStream);
        void onVPartOffReceived();
        void onVBothOnReceived();
        void onVBothOffReceived();
        void onT15WReceived();
        void onT60WReceived();
        void onPoorNetworkReceived();
        /**
         * targetNo is 1 when the agent hung up and 2 when the third party did; the third-party
         * connection is already closed by then.
         */
        void onHungUpReceived(String reason, int targetNo);
        void onErrorMessage(String errorMsg);
    }

    /**
     * Static so the pages can read them. initPeerConnection sets localTrack, and PeerObserver sets
     * the other two when the remote video arrives.
     */
    public static VideoTrack localTrack, remoteTrack, thirdPartyTrack;

    /** Set when a call that ends normally is to get the recording's save result from the call centre. */
    public static volatile boolean waitingForSaveResult = false;

    /**
     * The most recently constructed client; the static release and score methods go through it, so
     * they need a constructor call first.
     */
    private static WebRTCClient instance;

    /** 2 with the agent, 3 while a third party is in the call. */
    public int memberCount;

    private final VideoIntent videoIntent;
    /**
     * Written from page calls and read on the MQTT callback thread, hence volatile; null means no
     * video page is attached, and messages then go to videoIntent.
     */
    private volatile RtcListener rtcListener;
    private MqttAsyncClient mqtt;
    /**
     * Empty for the first "call"; received() replaces it with any non-empty callId from the call
     * centre, and message() copies it into every outgoing message.
     */
    private String callId = "";

    private PeerConnectionFactory factory;
    private VideoCapturer capturer;
    private AudioTrack localAudioTrack;
    private PeerConnection agentConnection, thirdPartyConnection;

    /**
     * The three steps chain through callbacks: connect, subscribe in its success, placeCall in the
     * subscribe's success. The call is published only once replies can reach the customer's
     * address, and failure at any step ends in the same error text.
     */
    public WebRTCClient(VideoIntent listener, String host, String port, String subAddress) {
        videoIntent = listener;
        // Set before connecting, so the static release methods can reach this client even while
        // the connect is pending.
        instance = this;
        // A new client always starts addressed to the agent, dropping any third party left in
        // Data.
        Data.setTargetNo(1);
        try {
            mqtt = new MqttAsyncClient("tcp://" + host + ":" + port, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            mqtt.setCallback(this);
            mqtt.connect(null, new ActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    try {
                        // QoS 1 on the reply address, the same level publish() uses for outgoing
                        // messages.
                        mqtt.subscribe(subAddress, 1, null, new ActionListener() {
                            @Override
                            public void onSuccess(IMqttToken token) {
                                placeCall();
                            }
                        });
                    } catch (MqttException e) {
                        // Routes a synchronous subscribe failure into the same failure path as an
                        // asynchronous one.
                        onFailure(token, e);
                    }
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "connect", e);
            // Reached when the client cannot be created or connect() throws at once; an
            // asynchronous connect failure arrives in ActionListener.onFailure instead.
            onError("无法连接呼叫中心");
        }
    }

    /** Reports a failed connect or subscribe as an error. */
    private abstract class ActionListener implements IMqttActionListener {
        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            Log.e(TAG, "call centre", exception);
            onError("无法连接呼叫中心");
        }
    }

    private void placeCall() {
        // Besides the ids that message() fills in, the call carries both parties' full UserInfo as
        // JSON, with Data.getInfo() as its value.
        MessageTemplate message = message("call", Data.getInfo(), Data.getTargetOneInfo());
        message.setSourceUserInfo(JSON.toJSONString(Data.getUserInfo()));
        message.setTargetUser(JSON.toJSONString(Data.getTargetOneInfo()));
        publish(message);
    }

    /**
     * Builds the common envelope: sender and target id and depart code, type, value, current date
     * and time, and the current callId.
     */
    private MessageTemplate message(String type, String value, UserInfo target) {
        UserInfo user = Data.getUserInfo();
        MessageTemplate message = new MessageTemplate();
        message.setSourceId(user.getId());
        message.setSourceDepartCode(user.getDepartCode());
        message.setTargetId(target.getId());
        message.setTargetDepartCode(target.getDepartCode());
        message.setType(type);
        message.setValue(value);
        message.setDate(Data.getCurrentDate());
        message.setTime(Data.getCurrentTime());
        message.setCallId(callId);
        return message;
    }

    private void send(String type, String value, UserInfo target) {
        publish(message(type, value, target));
    }

    /**
     * QoS 1 and not retained. A failure is only logged, and the caller gets no result, so a lost
     * message shows up only in the log.
     */
    private void publish(MessageTemplate message) {
        try {
            mqtt.publish(callCentreAddress, JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            Log.e(TAG, "send " + message.getType(), e);
        }
    }

    /**
     * Reads the volatile field once into a local, so a concurrent videoPageRelease cannot null it
     * between the check and the call.
     */
    private void onError(String errorMsg) {
        RtcListener listener = rtcListener;
        if (listener != null) {
            listener.onErrorMessage(errorMsg);
        } else {
            videoIntent.onErrorMessage(errorMsg);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "connection lost", cause);
        onError("与呼叫中心的连接已断开");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Parses the payload as UTF-8 JSON into a MessageTemplate; parse failures and exceptions from
     * the handlers are all caught and logged.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        // An exception thrown here would make the MQTT client drop the connection.
        try {
            received(JSON.parseObject(new String(mqttMessage.getPayload(), StandardCharsets.UTF_8), MessageTemplate.class));
        } catch (Exception e) {
            Log.e(TAG, "message", e);
        }
    }

    private void received(MessageTemplate message) {
        // An empty callId never overwrites one already learned.
        if (!"".equals(message.getCallId())) {
            callId = message.getCallId();
        }
        String value = message.getValue();
        // True only after a "thirdParty" notice set targetNo to 2 and only when the sender's id
        // matches target two; everything else counts as from the agent. Example: targetNo 2 and a
        // sender id equal to Data.getTargetTwoInfo().getId() goes to thirdPartyConnection.
        boolean fromThirdParty = Data.getTargetNo() == 2 && message.getSourceId().equals(Data.getTargetTwoInfo().getId());
        switch (message.getType()) {
            case "queue":
                videoIntent.onCallGetMessage("", value);
                break;
            case "agent":
                videoIntent.onCallGetMessage(value, "");
                break;
            case "accept":
                videoIntent.videoIntent();
                break;
            case "networkQuality":
                videoIntent.showNetworkReminder(value);
                break;
            case "error":
                onError(value);
                break;
            case "saveResult":
                // Expects a JSON object with "result", "info" and "code". The flag is cleared on
                // the MQTT thread, and the dialog and result are handled on the main looper
                // because they touch the UI.
                JSONObject result = JSON.parseObject(value);
                waitingForSaveResult = false;
                new Handler(Looper.getMainLooper()).post(() -> {
                    Satisfaction satisfaction = Satisfaction.satisfactionInstance;
                    if (satisfaction != null && satisfaction.progressDialog != null && satisfaction.progressDialog.isShowing()) {
                        satisfaction.progressDialog.dismiss();
                    }
                    videoIntent.setResultIntent(result.getString("result"), result.getString("info"), result.getIntValue("code"));
                });
                break;
            case "hangUp":
                // Before a video page attaches, a hang-up goes to the waiting page. After that, a
                // third party's hang-up closes only its own connection and the agent's call goes
                // on.
                if (rtcListener == null) {
                    videoIntent.onHungUpReceived(value);
                } else if (fromThirdParty) {
                    closeThirdParty();
                    rtcListener.onHungUpReceived(value, 2);
                } else {
                    rtcListener.onHungUpReceived(value, 1);
                }
                break;
            case "thirdParty":
                // Stores the third party and sets targetNo before notifying the page, so
                // initPeerConnection "2" finds target two and fromThirdParty matches its later
                // messages.
                Data.setTargetTwoInfo(JSON.parseObject(message.getSourceUserInfo(), UserInfo.class));
                Data.setTargetNo(2);
                rtcListener.onNoticeReceived();
                break;
            // Needs the matching connection from initPeerConnection, whose offer this answers.
            case "answer":
                (fromThirdParty ? thirdPartyConnection : agentConnection).setRemoteDescription(
                        new SdpLogger(), new SessionDescription(SessionDescription.Type.ANSWER, value));
                break;
            case "candidate":
                // Reads the same three keys that PeerObserver.onIceCandidate writes.
                JSONObject candidate = JSON.parseObject(value);
                (fromThirdParty ? thirdPartyConnection : agentConnection).addIceCandidate(new IceCandidate(
                        candidate.getString("sdpMid"), candidate.getIntValue("sdpMLineIndex"), candidate.getString("candidate")));
                break;
            case "chat":
                rtcListener.onMessageReceived(value);
                break;
            case "vPartOff":
                rtcListener.onVPartOffReceived();
                break;
            case "vBothOn":
                rtcListener.onVBothOnReceived();
                break;
            case "vBothOff":
                rtcListener.onVBothOffReceived();
                break;
            case "t15W":
                rtcListener.onT15WReceived();
                break;
            case "t60W":
                rtcListener.onT60WReceived();
                break;
            case "poorNetwork":
                rtcListener.onPoorNetworkReceived();
                break;
            // Unknown types are logged and otherwise ignored.
            default:
                Log.w(TAG, "unknown message type " + message.getType());
        }
    }

    /**
     * "1" opens the connection with the agent, "2" the one with the third party whom the call centre
     * announced. The camera and microphone tracks are made once and serve both.
     */
    public void initPeerConnection(Context context, EglBase.Context eglContext, RtcListener listener, String connectionType) {
        // Set first, so messages that arrive during setup already go to the video page.
        rtcListener = listener;
        boolean thirdParty = "2".equals(connectionType);
        memberCount = thirdParty ? 3 : 2;
        // The factory is built once per client and reused for the third-party connection.
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        // The camera and both local tracks are built only on the first call; videoPageRelease
        // resets capturer, so the next call opens the camera again. Only that first call hands
        // localTrack to the page.
        if (capturer == null) {
            capturer = createCameraCapturer();
            VideoSource videoSource = factory.createVideoSource(capturer.isScreencast());
            capturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglContext), context, videoSource.getCapturerObserver());
            capturer.startCapture(videoWidth, videoHeight, videoFps);
            localTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints()));
            listener.addLocalTrack(localTrack);
        }

        // The ICE server settings are read again for every connection.
        PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(IceServerProperties.getUri())
                .setUsername(IceServerProperties.getUserName())
                .setPassword(IceServerProperties.getPassword())
                .createIceServer();
        // For "2", target two must already have been stored by a "thirdParty" message.
        UserInfo target = thirdParty ? Data.getTargetTwoInfo() : Data.getTargetOneInfo();
        PeerConnection connection = factory.createPeerConnection(Collections.singletonList(iceServer), new PeerObserver(target, thirdParty));
        // Both tracks are added before createOffer, so the offer covers audio and video.
        connection.addTrack(localTrack, streamIds);
        connection.addTrack(localAudioTrack, streamIds);
        if (thirdParty) {
            thirdPartyConnection = connection;
        } else {
            agentConnection = connection;
        }
        // Once the offer is created it becomes the local description and is sent to the target.
        // Setting it starts candidate gathering, and PeerObserver sends each candidate to the same
        // target.
        connection.createOffer(new SdpLogger() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                connection.setLocalDescription(new SdpLogger(), offer);
                send("offer", offer.description, target);
            }
        }, new MediaConstraints());
    }

    /**
     * Returns the first front-facing camera, else the first camera listed; with no cameras,
     * names[0] throws ArrayIndexOutOfBoundsException.
     */
    private static VideoCapturer createCameraCapturer() {
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                return enumerator.createCapturer(name, null);
            }
        }
        return enumerator.createCapturer(names[0], null);
    }

    /**
     * Chat always goes to the agent, even while a third party is in the call.
     */
    public void sendChatMessage(String message) {
        send("chat", message, Data.getTargetOneInfo());
    }

    /**
     * Ends the call: "0" hang-up, "1" back key, else the error text. After a hang-up the call
     * centre stays connected for the score and, on channels B, C, C2 and D, the save result.
     */
    public void videoPageRelease(String reason) {
        // The hang-up is sent before teardown, while MQTT is still connected. Clearing rtcListener
        // sends any later reply, such as saveResult, to the waiting page.
        send("hangUp", reason, Data.getTargetOneInfo());
        rtcListener = null;
        // Also puts memberCount and targetNo back to their two-party values.
        closeThirdParty();
        if (agentConnection != null) {
            agentConnection.close();
            agentConnection = null;
        }
        if (capturer != null) {
            try {
                // If stopCapture is interrupted, the interrupt flag is restored and dispose still
                // runs.
                capturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
            capturer = null;
        }
        // After a normal hang-up, MQTT stays open for the score. waitingForSaveResult becomes true
        // only for the four channel constants, and only those expect a saveResult. Any other
        // reason disconnects at once.
        if ("0".equals(reason)) {
            String channel = Data.getUserInfo().getChannel();
            waitingForSaveResult = channel.equals(CallingPage.channelForPOS) || channel.equals(CallingPage.channelForIdentityCheck)
                    || channel.equals(CallingPage.channelForAddressCheck) || channel.equals(CallingPage.channelForCert);
        } else {
            disconnect();
        }
    }

    /**
     * Resets memberCount and targetNo even when no third-party connection exists, so a repeated
     * call changes nothing more.
     */
    private void closeThirdParty() {
        if (thirdPartyConnection != null) {
            thirdPartyConnection.close();
            thirdPartyConnection = null;
        }
        memberCount = 2;
        Data.setTargetNo(1);
    }

    /**
     * A failed disconnect is only logged.
     */
    private void disconnect() {
        try {
            mqtt.disconnect();
        } catch (MqttException e) {
            Log.e(TAG, "disconnect", e);
        }
    }

    /**
     * Cancels the call while waiting for an agent. CallingPage's onDestroy releases again after the
     * cancel button, hang-up and error paths, and after a finished call: once disconnected, there is
     * nothing left to cancel.
     */
    public static void callingPageRelease() {
        // Only a connected client sends "cancel", so a release after any earlier disconnect sends
        // nothing more.
        if (instance.mqtt.isConnected()) {
            instance.send("cancel", "", Data.getTargetOneInfo());
            instance.disconnect();
        }
    }

    /**
     * The score is the last message of a call, so the client disconnects right after it.
     */
    public static void sendScoreMessage(int score) {
        instance.send("score", String.valueOf(score), Data.getTargetOneInfo());
        instance.disconnect();
    }

    public static void satisfactionRelease() {
        instance.disconnect();
    }

    /**
     * Ignores successes and logs failures; initPeerConnection overrides onCreateSuccess to act on
     * the offer.
     */
    private static class SdpLogger implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "create sdp: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "set sdp: " + error);
        }
    }

    /** Sends this connection's candidates to its peer and hands the peer's video track to the page. */
    private class PeerObserver implements PeerConnection.Observer {
        /**
         * The peer every candidate from this connection is addressed to.
         */
        private final UserInfo target;
        private final boolean thirdParty;

        PeerObserver(UserInfo target, boolean thirdParty) {
            this.target = target;
            this.thirdParty = thirdParty;
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Packs the candidate under the keys that received() reads back for "candidate".
            JSONObject json = new JSONObject();
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("candidate", candidate.sdp);
            send("candidate", json.toJSONString(), target);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Audio tracks are ignored here; only video is handed to the page.
            if (!(receiver.track() instanceof VideoTrack)) {
                return;
            }
            VideoTrack track = (VideoTrack) receiver.track();
            // The track is stored in the static field before the page is told, so the page can
            // read either one.
            if (thirdParty) {
                thirdPartyTrack = track;
                rtcListener.addThirdPartyTrack(track);
            } else {
                remoteTrack = track;
                rtcListener.addRemoteTrack(track);
            }
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
