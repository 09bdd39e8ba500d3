// Stand-in for the bank's call centre and agent desk, which cannot be had here. It speaks the app's
// protocol (MessageTemplate JSON) over the MQTT broker named in Main.prop, and an operator drives the
// agent with commands typed on standard input. Start it, with the broker, as the README says.
package callcentre;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.administrator.vcsccandroid.MessageTemplate;
import com.example.administrator.vcsccandroid.UserInfo;
import com.example.administrator.vcsccandroid.WebRTCClient;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class CallCentre implements MqttCallback {

    static final String HELP = "commands: agent [id] | accept | chat <text> | voff | bothon | bothoff | t15 | t60 | poor"
            + " | quality <code> | invite <expertId> | expertHangUp [reason] | hangup [reason] | error <text>"
            + " | save <result> <code> <text...>";

    /** Every message the app sent, in order of arrival. */
    public final List<MessageTemplate> received = Collections.synchronizedList(new ArrayList<>());

    private final String host, port, subAddress;
    private MqttAsyncClient mqtt;
    private PeerConnectionFactory factory;
    private final List<Call> queue = new ArrayList<>();
    private Call current;
    private int counter;

    private static class Call {
        String id, customerId, customerDepart, departCode, agentId, expertId = "";
        int position = -1;
        final Map<String, PeerConnection> connections = new HashMap<>();
        final Map<String, List<IceCandidate>> held = new HashMap<>();
    }

    public CallCentre(String host, String port, String subAddress) {
        this.host = host;
        this.port = port;
        this.subAddress = subAddress;
    }

    public void start() throws MqttException {
        mqtt = new MqttAsyncClient("tcp://" + host + ":" + port, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        mqtt.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMaxInflight(1000);
        mqtt.connect(options).waitForCompletion();
        mqtt.subscribe(WebRTCClient.callCentreAddress, 1).waitForCompletion();
    }

    public void close() {
        try {
            if (mqtt == null) {
                return;
            }
            if (mqtt.isConnected()) {
                mqtt.disconnect().waitForCompletion();
            }
            mqtt.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "src/main/assets/Main.prop")) {
            props.load(in);
        }
        CallCentre centre = new CallCentre(props.getProperty("host"), props.getProperty("port"), props.getProperty("subAddress"));
        centre.start();
        System.out.println(HELP);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                centre.command(line);
            }
        }
        centre.close();
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        try {
            MessageTemplate m = JSON.parseObject(new String(mqttMessage.getPayload(), StandardCharsets.UTF_8), MessageTemplate.class);
            System.out.println("<- " + m.getType() + " from " + m.getSourceId() + ": " + oneLine(m.getValue()));
            handle(m);
            received.add(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void handle(MessageTemplate m) {
        if ("call".equals(m.getType())) {
            Call call = new Call();
            call.id = "C" + (++counter) + System.currentTimeMillis();
            call.customerId = m.getSourceId();
            call.customerDepart = m.getSourceDepartCode();
            call.agentId = m.getTargetId() == null ? "" : m.getTargetId();
            call.departCode = m.getTargetDepartCode();
            queue.add(call);
            sendPositions();
            return;
        }
        if (!Set.of("cancel", "hangUp", "offer", "candidate").contains(m.getType())) {
            return;
        }
        Call call = find(m);
        if (call == null) {
            return;
        }
        boolean toExpert = !call.expertId.isEmpty() && call.expertId.equals(m.getTargetId());
        String party = toExpert ? call.expertId : call.agentId;
        switch (m.getType()) {
            case "cancel":
                queue.remove(call);
                if (call == current) {
                    closeAll(call);
                    current = null;
                }
                sendPositions();
                break;
            case "hangUp":
                closeAll(call);
                break;
            case "offer":
                offer(call, party, m.getValue());
                break;
            case "candidate":
                JSONObject json = JSON.parseObject(m.getValue());
                IceCandidate candidate = new IceCandidate(json.getString("sdpMid"), json.getIntValue("sdpMLineIndex"), json.getString("candidate"));
                PeerConnection pc = call.connections.get(party);
                if (pc == null || !pc.addIceCandidate(candidate)) {
                    call.held.computeIfAbsent(party, k -> new ArrayList<>()).add(candidate);
                }
                break;
            default:
                break;
        }
    }

    /** The call named by the message's callId, else the customer's call. */
    private Call find(MessageTemplate m) {
        List<Call> calls = new ArrayList<>();
        if (current != null) {
            calls.add(current);
        }
        calls.addAll(queue);
        for (Call c : calls) {
            if (m.getCallId() != null && !m.getCallId().isEmpty() && c.id.equals(m.getCallId())) {
                return c;
            }
        }
        for (Call c : calls) {
            if (c.customerId.equals(m.getSourceId()) && Objects.equals(c.customerDepart, m.getSourceDepartCode())) {
                return c;
            }
        }
        System.out.println("(no call for this message)");
        return null;
    }

    private void sendPositions() {
        for (int i = 0; i < queue.size(); i++) {
            Call call = queue.get(i);
            if (call.position != i) {
                call.position = i;
                send(call, call.agentId, "queue", String.valueOf(i), null);
            }
        }
    }

    private void offer(Call call, String party, String sdp) {
        PeerConnection pc = call.connections.get(party);
        if (pc == null) {
            if (factory == null) {
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            }
            pc = factory.createPeerConnection(new ArrayList<>(), new Observer(call, party));
            List<String> streamIds = Collections.singletonList(party);
            pc.addTrack(factory.createVideoTrack(party + "-video", factory.createVideoSource(false)), streamIds);
            pc.addTrack(factory.createAudioTrack(party + "-audio", factory.createAudioSource(new MediaConstraints())), streamIds);
            call.connections.put(party, pc);
        }
        PeerConnection connection = pc;
        connection.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                synchronized (CallCentre.this) {
                    List<IceCandidate> held = call.held.remove(party);
                    if (held != null) {
                        held.forEach(connection::addIceCandidate);
                    }
                    connection.createAnswer(new Sdp() {
                        @Override
                        public void onCreateSuccess(SessionDescription answer) {
                            synchronized (CallCentre.this) {
                                send(call, party, "answer", answer.description, null);
                                connection.setLocalDescription(new Sdp(), answer);
                            }
                        }
                    }, new MediaConstraints());
                }
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    private void close(Call call, String party) {
        PeerConnection pc = call.connections.remove(party);
        if (pc != null) {
            pc.close();
        }
        call.held.remove(party);
    }

    private void closeAll(Call call) {
        new ArrayList<>(call.connections.keySet()).forEach(party -> close(call, party));
        call.held.clear();
    }

    private void send(Call call, String party, String type, String value, String sourceUserInfo) {
        MessageTemplate m = new MessageTemplate();
        m.setSourceId(party);
        m.setSourceDepartCode(call.departCode);
        if (sourceUserInfo != null) {
            m.setSourceUserInfo(sourceUserInfo);
        }
        m.setTargetId(call.customerId);
        m.setTargetDepartCode(call.customerDepart);
        m.setType(type);
        m.setValue(value);
        String now = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date());
        m.setDate(now.substring(0, 8));
        m.setTime(now.substring(9));
        m.setCallId(call.id);
        try {
            mqtt.publish(subAddress + call.customerDepart + "_" + call.customerId,
                    JSON.toJSONString(m).getBytes(StandardCharsets.UTF_8), 1, false);
            System.out.println("-> " + type + ": " + oneLine(value));
        } catch (MqttException e) {
            System.out.println("cannot send " + type + ": " + e);
        }
    }

    public synchronized void command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String cmd = words[0], arg = words.length > 1 ? words[1].trim() : "";
        if ("agent".equals(cmd)) {
            if (queue.isEmpty()) {
                System.out.println("(no call waiting)");
                return;
            }
            current = queue.remove(0);
            current.agentId = !arg.isEmpty() ? arg : !current.agentId.isEmpty() ? current.agentId : "1001";
            send(current, current.agentId, "agent", current.agentId, null);
            sendPositions();
            return;
        }
        String[] simple = {"accept", "accept", "voff", "vPartOff", "bothon", "vBothOn", "bothoff", "vBothOff",
                "t15", "t15W", "t60", "t60W", "poor", "poorNetwork", "chat", "chat", "quality", "networkQuality",
                "error", "error", "invite", "thirdParty", "expertHangUp", "hangUp", "hangup", "hangUp", "save", "saveResult"};
        String type = null;
        for (int i = 0; i < simple.length; i += 2) {
            if (simple[i].equals(cmd)) {
                type = simple[i + 1];
            }
        }
        if (type == null) {
            System.out.println(HELP);
            return;
        }
        if (current == null) {
            System.out.println("(no current call)");
            return;
        }
        switch (cmd) {
            case "invite":
                if (arg.isEmpty()) {
                    System.out.println(HELP);
                    return;
                }
                UserInfo expert = new UserInfo();
                expert.setId(arg);
                expert.setDepartCode(current.departCode);
                current.expertId = arg;
                send(current, arg, type, "", JSON.toJSONString(expert));
                break;
            case "expertHangUp":
                if (current.expertId.isEmpty()) {
                    System.out.println("(no third party in the call)");
                    return;
                }
                send(current, current.expertId, type, arg.isEmpty() ? "0" : arg, null);
                close(current, current.expertId);
                current.expertId = "";
                break;
            case "hangup":
                send(current, current.agentId, type, arg.isEmpty() ? "0" : arg, null);
                closeAll(current);
                break;
            case "save":
                String[] parts = arg.split("\\s+", 3);
                JSONObject value = new JSONObject(true);
                try {
                    value.put("result", parts[0]);
                    value.put("code", Integer.parseInt(parts[1]));
                    value.put("info", parts.length > 2 ? parts[2] : "");
                } catch (RuntimeException e) {
                    System.out.println(HELP);
                    return;
                }
                send(current, current.agentId, type, value.toJSONString(), null);
                break;
            default:
                send(current, current.agentId, type, arg, null);
        }
    }

    private static String oneLine(String s) {
        return s == null ? "" : s.replace("\r", "\\r").replace("\n", "\\n");
    }

    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { System.out.println("create sdp failed: " + error); }
        @Override public void onSetFailure(String error) { System.out.println("set sdp failed: " + error); }
    }

    /** Sends the party's own candidates to the customer. */
    private class Observer implements PeerConnection.Observer {
        private final Call call;
        private final String party;

        Observer(Call call, String party) {
            this.call = call;
            this.party = party;
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            JSONObject json = new JSONObject(true);
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("candidate", candidate.sdp);
            synchronized (CallCentre.this) {
                send(call, party, "candidate", json.toJSONString(), null);
            }
        }

        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel dataChannel) { }
        @Override public void onRenegotiationNeeded() { }
    }
}
