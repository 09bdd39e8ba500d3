package com.example.administrator.vcsccandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.VideoTrack;

import java.lang.reflect.Field;
import java.util.Set;

public class VideoPageTest extends CallTest {

    private View view(int id) {
        return videoPage.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Expected full-screen, half and quarter sizes are derived from this, so the tests hold for
     * whatever display size the test runs with.
     */
    private Point display() {
        Point size = new Point();
        videoPage.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Compares the width and height requested in layout params, which is what the page sets, not
     * measured sizes.
     */
    private void assertSize(int id, int width, int height) {
        assertEquals(width, view(id).getLayoutParams().width);
        assertEquals(height, view(id).getLayoutParams().height);
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> sinks(VideoTrack track) throws Exception {
        Field sinks = VideoTrack.class.getDeclaredField("sinks");
        sinks.setAccessible(true);
        return (Set<Object>) sinks.get(track);
    }

    @Test
    public void callConnectsTheCameraAndTheAgentsVideo() throws Exception {
        answeredCall("A");

        assertEquals("stun:127.0.0.1:3478", IceServerProperties.getUri());
        assertEquals("vcscc", IceServerProperties.getUserName());
        assertEquals("1001", text(R.id.titleText2));
        // Two members means customer and agent; it rises to 3 when a third party joins and drops
        // back when they leave.
        assertEquals(2, callingPage.client.memberCount);
        // 1001 is the desk's default agent id when neither the agent command nor the call names
        // one.
        assertEquals("1001", awaitReceived("offer").getTargetId());
        awaitReceived("candidate");
        // Full-screen layout: remote video fills the display and the local preview takes a quarter
        // of each side, e.g. 480x800 gives 120x200.
        assertTrue(sinks(WebRTCClient.localTrack).contains(view(R.id.LocalView)));
        assertTrue(sinks(WebRTCClient.remoteTrack).contains(view(R.id.RemoteView)));
        assertSize(R.id.RemoteLayout, display().x, display().y);
        assertSize(R.id.LocalView, display().x / 4, display().y / 4);
    }

    @Test
    public void chatShowsSentTextOnTheRightAndTheAgentsOnTheLeft() throws Exception {
        answeredCall("A");
        EditText input = (EditText) view(R.id.inputBox);
        MsgAdapter adapter = (MsgAdapter) ((android.support.v7.widget.RecyclerView) view(R.id.dialogList)).getAdapter();

        // An empty input sends nothing and adds no row.
        view(R.id.sendMsgButton).performClick();
        assertEquals(0, adapter.getItemCount());

        input.setText("你好");
        view(R.id.sendMsgButton).performClick();
        // The test waits for the sent row instead of expecting it at once, then checks that the
        // box was cleared.
        await(() -> adapter.getItemCount() == 1);
        assertEquals("", input.getText().toString());
        assertEquals("你好", awaitReceived("chat").getValue());
        // One holder is created and rebound to each position; every row shows just one side, right
        // for the customer's messages and left for the agent's.
        MsgAdapter.ViewHolder sent = adapter.createViewHolder((android.view.ViewGroup) view(R.id.dialogList), 0);
        adapter.bindViewHolder(sent, 0);
        assertEquals(View.VISIBLE, sent.rightLayout.getVisibility());
        assertEquals(View.GONE, sent.leftLayout.getVisibility());
        assertEquals("你好", sent.rightText.getText().toString());

        // The desk's chat command reaches the page as a chat message from the agent and becomes
        // row 1.
        agent("chat 请出示证件", () -> adapter.getItemCount() == 2);
        adapter.bindViewHolder(sent, 1);
        assertEquals(View.VISIBLE, sent.leftLayout.getVisibility());
        assertEquals(View.GONE, sent.rightLayout.getVisibility());
        assertEquals("请出示证件", sent.leftText.getText().toString());

        // Sending while the agent's next message still waits for the main thread must not block it.
        centre.command("chat 稍等");
        // Data.getChatMessage() turning non-null marks the agent's message as arrived but not yet
        // shown; the loop gives up after 10 s.
        for (long end = System.currentTimeMillis() + 10000; Data.getChatMessage() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        input.setText("好的");
        // After 3 s the watchdog clears Data's chat message, which frees a send that blocks on it.
        // stuck records that this rescue was needed, so the test fails instead of hanging.
        boolean[] stuck = {false};
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            stuck[0] = true;
            Data.setChatMessage(null);
        });
        watchdog.start();
        view(R.id.sendMsgButton).performClick();
        // interrupt makes the watchdog return early once the click has come back in time.
        watchdog.interrupt();
        watchdog.join();
        assertFalse(stuck[0]);
        // Both messages must land in the list: the agent's 稍等 at position 2, then the customer's
        // 好的 at 3.
        await(() -> adapter.getItemCount() == 4);
        adapter.bindViewHolder(sent, 2);
        assertEquals("稍等", sent.leftText.getText().toString());
        adapter.bindViewHolder(sent, 3);
        assertEquals("好的", sent.rightText.getText().toString());
    }

    @Test
    public void packUpThenReturnRestoresFullScreen() throws Exception {
        answeredCall("A");

        // Packing up moves the video into a 240x360 box 144 px from the top and hides the local
        // preview (0x0) and the button bar. It also shows the chat and the enlarge button.
        view(R.id.packUpButton).performClick();
        assertEquals(144, ((RelativeLayout.LayoutParams) view(R.id.videoLayout).getLayoutParams()).topMargin);
        assertSize(R.id.videoView, 240, 360);
        assertSize(R.id.LocalView, 0, 0);
        assertSize(R.id.RemoteLayout, 240, 360);
        assertEquals(View.VISIBLE, view(R.id.enlargeButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.dialogView).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.buttonView).getVisibility());

        // Returning puts the margin back to 0 and restores the full-screen and quarter sizes.
        view(R.id.returnButton2).performClick();
        assertEquals(0, ((RelativeLayout.LayoutParams) view(R.id.videoLayout).getLayoutParams()).topMargin);
        assertSize(R.id.videoView, display().x, display().y);
        assertSize(R.id.RemoteLayout, display().x, display().y);
        assertSize(R.id.LocalView, display().x / 4, display().y / 4);
        assertEquals(View.INVISIBLE, view(R.id.enlargeButton).getVisibility());
    }

    @Test
    public void closeCameraAndChannelATapsToggleTheButtonsAndSwapTheVideos() throws Exception {
        answeredCall("A");

        view(R.id.closeCameraButton).performClick();
        assertEquals(View.INVISIBLE, view(R.id.LocalView).getVisibility());
        view(R.id.closeCameraButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.LocalView).getVisibility());

        // On channel A, taps on the video show and hide the button bar in turn.
        view(R.id.videoView).performClick();
        assertEquals(View.VISIBLE, view(R.id.buttonView).getVisibility());
        view(R.id.videoView).performClick();
        assertEquals(View.INVISIBLE, view(R.id.buttonView).getVisibility());

        // Tapping the local preview swaps which track feeds which view, and a second tap swaps
        // them back.
        view(R.id.LocalView).performClick();
        assertTrue(sinks(WebRTCClient.localTrack).contains(view(R.id.RemoteView)));
        assertTrue(sinks(WebRTCClient.remoteTrack).contains(view(R.id.LocalView)));
        assertFalse(sinks(WebRTCClient.localTrack).contains(view(R.id.LocalView)));
        view(R.id.LocalView).performClick();
        assertTrue(sinks(WebRTCClient.localTrack).contains(view(R.id.LocalView)));
        assertTrue(sinks(WebRTCClient.remoteTrack).contains(view(R.id.RemoteView)));
    }

    @Test
    public void tapsDoNothingOffChannelA() throws Exception {
        // On channel B the same taps leave the bar hidden and the tracks unswapped.
        answeredCall("B");
        view(R.id.videoView).performClick();
        assertEquals(View.INVISIBLE, view(R.id.buttonView).getVisibility());
        view(R.id.LocalView).performClick();
        assertTrue(sinks(WebRTCClient.localTrack).contains(view(R.id.LocalView)));
    }

    @Test
    public void agentNoticesShowPicturesAndToasts() throws Exception {
        answeredCall("A");
        ImageView remoteImage = (ImageView) view(R.id.RemoteImage);
        ImageView audioImage = (ImageView) view(R.id.AudioImage);

        // voff arrives as vPartOff and shows the agent picture over the remote video. bothoff
        // (vBothOff) shows the sound picture, and bothon (vBothOn) hides both.
        agent("voff", () -> remoteImage.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.agent, shadowOf(remoteImage.getDrawable()).getCreatedFromResId());
        agent("bothoff", () -> audioImage.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.sound, shadowOf(audioImage.getDrawable()).getCreatedFromResId());
        agent("bothon", () -> audioImage.getVisibility() == View.INVISIBLE && remoteImage.getVisibility() == View.INVISIBLE);
        // t15 and t60 arrive as t15W and t60W, and each shows a toast naming the wait.
        agent("t15", () -> "条线专家15秒未接听".equals(ShadowToast.getTextOfLatestToast()));
        agent("t60", () -> "条线专家60秒未接听".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void poorNetworkTextClearsAfterFiveAndAHalfSecondsUnlessANewerNoticeCame() throws Exception {
        answeredCall("A");
        // First notice at 0 s; at 3 s the text is cleared by hand and a second notice sets it
        // again. At 5.6 s the first notice's 5.5 s clear is due but the text stays, so an older
        // notice never clears a newer one's text. By 8.6 s the second notice's clear, due at 8.5
        // s, has run.
        agent("poor", () -> text(R.id.hungUpReminder).equals("当前网络不佳"));
        idleFor(3000);
        ((TextView) view(R.id.hungUpReminder)).setText("");
        agent("poor", () -> text(R.id.hungUpReminder).equals("当前网络不佳"));
        idleFor(2600);
        assertEquals("当前网络不佳", text(R.id.hungUpReminder));
        idleFor(3000);
        assertEquals("", text(R.id.hungUpReminder));
    }

    @Test
    public void thirdPartyJoinsAndLeaves() throws Exception {
        answeredCall("A");

        // invite sends thirdParty with the expert's UserInfo; the test waits until the third track
        // exists and its view has been given a width.
        agent("invite 2001", () -> WebRTCClient.thirdPartyTrack != null && view(R.id.ThirdPartyView).getLayoutParams().width > 0);
        assertEquals(3, callingPage.client.memberCount);
        assertEquals("2001", Data.getTargetTwoInfo().getId());
        assertEquals("2001", awaitReceived("offer").getTargetId());
        assertTrue(sinks(WebRTCClient.thirdPartyTrack).contains(view(R.id.ThirdPartyView)));
        // With three members, the expert's view and the agent's each take half the display on both
        // sides.
        assertSize(R.id.ThirdPartyView, display().x / 2, display().y / 2);
        assertSize(R.id.RemoteLayout, display().x / 2, display().y / 2);

        // Packing up first checks that the expert leaving also restores full screen from the
        // packed state.
        view(R.id.packUpButton).performClick();
        // expertHangUp arrives as hangUp from the expert's id with value "0", and the desk closes
        // its connection to the expert.
        agent("expertHangUp", () -> view(R.id.RemoteLayout).getLayoutParams().width == display().x);
        assertEquals(2, callingPage.client.memberCount);
        assertSize(R.id.LocalView, display().x / 4, display().y / 4);
        assertEquals(View.INVISIBLE, view(R.id.enlargeButton).getVisibility());
        assertTrue(view(R.id.videoView).isClickable());

        VideoTrack first = WebRTCClient.thirdPartyTrack;
        // A second invite must bring a new track and, after a second of idling, attach it to the
        // same view without ending the page.
        agent("invite 2002", () -> WebRTCClient.thirdPartyTrack != first);
        idleFor(1000);
        assertTrue(sinks(WebRTCClient.thirdPartyTrack).contains(view(R.id.ThirdPartyView)));
        assertFalse(videoPage.isFinishing());
    }

    @Test
    public void customerHangUpReleasesAndOpensSatisfaction() throws Exception {
        answeredCall("A");
        view(R.id.closeButton).performClick();

        // The customer's own hang-up sends value "0", then opens Satisfaction and finishes the
        // page.
        assertEquals("0", awaitReceived("hangUp").getValue());
        assertEquals(Satisfaction.class.getName(), shadowOf(videoPage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(videoPage.isFinishing());
    }

    @Test
    public void agentHangUpShowsTheReasonThenOpensSatisfactionAfterOneSecond() throws Exception {
        answeredCall("A");
        // hangup 1 arrives as hangUp with value "1", which shows this reason. The page stays open
        // for one second, then finishes and opens Satisfaction.
        agent("hangup 1", () -> "座席异常掉线！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(videoPage.isFinishing());
        idleFor(1000);
        assertTrue(videoPage.isFinishing());
        assertEquals("0", awaitReceived("hangUp").getValue());
        assertEquals(Satisfaction.class.getName(), shadowOf(videoPage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorReleasesWithItsTextAndClosesWithoutSatisfaction() throws Exception {
        answeredCall("A");
        // An error shows its text, releases with that text as the hangUp value, and finishes after
        // 1 s without opening Satisfaction.
        agent("error 网络中断", () -> "网络中断".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(1000);
        assertTrue(videoPage.isFinishing());
        assertEquals("网络中断", awaitReceived("hangUp").getValue());
        assertNull(shadowOf(videoPage).getNextStartedActivity());
    }

    @Test
    public void backKeyReleasesWithOneAndSetsTheResultOnChannelB() throws Exception {
        answeredCall("B");
        // Back releases with "1", and on channel B it also gives CallingPage the result "3" with
        // the back-key text.
        videoPage.onBackPressed();

        assertEquals("1", awaitReceived("hangUp").getValue());
        assertResult(callingPage, "3", "用户按返回键退出");
        assertTrue(videoPage.isFinishing());
        assertNull(shadowOf(videoPage).getNextStartedActivity());
    }

    @Test
    public void audioGoesToBluetoothElseWiredHeadsetElseSpeaker() throws Exception {
        answeredCall("A");
        AudioManager audio = (AudioManager) videoPage.getSystemService(Context.AUDIO_SERVICE);
        // With no headset the speaker is on.
        assertTrue(audio.isSpeakerphoneOn());

        // A headset broadcast makes the page re-route audio: a wired headset turns the speaker off
        // without using Bluetooth SCO.
        audio.setWiredHeadsetOn(true);
        videoPage.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        await(() -> !audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());

        // With Bluetooth A2DP on, a headset state change routes audio over SCO, with the speaker
        // off and the microphone not muted.
        audio.setBluetoothA2dpOn(true);
        videoPage.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        await(audio::isBluetoothScoOn);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
    }
}
