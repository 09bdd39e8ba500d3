/*
 * Exercises the calling page during the wait for an agent. The tests cover what the page shows and
 * stores in Data when opened, the permission grant and denial paths, and its handling of queue,
 * agent, network quality, hang-up and error messages. They also cover cancel and the back key, and
 * the hand-off to the video page. Each test drives the CallCentre with text commands and waits
 * with CallTest's await, agent and idleFor.
 */
package com.example.administrator.vcsccandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CallingPageTest extends CallTest {

    private String text(int id) {
        return ((TextView) callingPage.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAgentAndStoresTheCallInData() throws Exception {
        // Taken before the page opens, so the timer's base must fall between this time and now.
        long before = SystemClock.elapsedRealtime();
        openCallingPage("C");

        assertEquals("未分配", text(R.id.operatorNameText));
        assertEquals("示例客服中心", text(R.id.operatorGroupText));
        ImageView picture = callingPage.findViewById(R.id.operatorPictureView);
        assertEquals(R.drawable.icon_service, shadowOf(picture.getBackground()).getCreatedFromResId());
        Chronometer timer = callingPage.findViewById(R.id.timerView2);
        assertTrue(timer.getBase() >= before && timer.getBase() <= SystemClock.elapsedRealtime());

        assertEquals(customerId, Data.getUserInfo().getId());
        assertEquals("C", Data.getUserInfo().getChannel());
        assertEquals("2", Data.getUserInfo().getUserLevel());
        assertEquals("1001", Data.getTargetOneInfo().getId());
        assertEquals("0000000002", Data.getTargetOneInfo().getDepartCode());
        assertEquals("default", Data.getPhoto());
        assertEquals("对公开户安卓", JSON.parseObject(Data.getInfo()).getString("businessType"));
        // -1 is Activity.RESULT_OK; the page sets a result before any call is placed, so leaving
        // early still reports one.
        assertEquals(-1, shadowOf(callingPage).getResultCode());
        assertResult(callingPage, "3", "未成功呼入");
    }

    @Test
    public void channelAGetsNoPresetResult() throws Exception {
        openCallingPage("A");
        // Channel A opens without a preset result, unlike channel C above.
        assertNull(shadowOf(callingPage).getResultIntent());
    }

    @Test
    public void grantedPermissionsPlaceTheCallWithTheCustomersDetails() throws Exception {
        openCallingPage("A");
        String[] asked = answerPermissions(true);
        // Exactly two permissions, camera first and then audio.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);

        MessageTemplate call = awaitReceived("call");
        assertEquals(customerId, call.getSourceId());
        assertEquals("1001", call.getTargetId());
        assertEquals("0000000002", call.getTargetDepartCode());
        // The call carries the Data built from the launcher form, with today's date.
        assertEquals(Data.getInfo(), call.getValue());
        assertEquals("A", JSON.parseObject(call.getSourceUserInfo()).getString("channel"));
        assertEquals("2", JSON.parseObject(call.getSourceUserInfo()).getString("userLevel"));
        assertEquals(Data.getCurrentDate(), call.getDate());
        // The queue position comes back at the customer's own address.
        await(() -> text(R.id.operatorNameText).equals("排队等待中，当前排在第1位"));
    }

    @Test
    public void deniedPermissionsOfferTheSettingsAndClose() throws Exception {
        openCallingPage("A");
        answerPermissions(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens this app's details in the system settings, and the page
        // finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(callingPage::isFinishing);

        Intent settings = shadowOf(callingPage).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + callingPage.getPackageName(), settings.getDataString());
        // A denial never creates a WebRTCClient.
        assertNull(callingPage.client);
    }

    @Test
    public void cancellingOrDismissingThePermissionDialogCloses() throws Exception {
        openCallingPage("A");
        answerPermissions(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(callingPage::isFinishing);

        openCallingPage("A");
        answerPermissions(false);
        ShadowDialog.getLatestDialog().cancel();
        await(callingPage::isFinishing);
    }

    @Test
    public void showsTheQueueAndThenTheAssignedAgent() throws Exception {
        placeCall("A");
        await(() -> text(R.id.operatorNameText).equals("排队等待中，当前排在第1位"));

        agent("agent 2002", () -> text(R.id.operatorNameText).equals("座席工号：2002"));
        assertEquals("2002", Data.getTargetOneInfo().getId());
    }

    @Test
    public void showsNetworkQualityCodesAndUnknownOnesAsReceived() throws Exception {
        placeCall("A");
        // A bare "agent" command is enough here; the tests below care only about the messages
        // after it.
        centre.command("agent");
        agent("quality 1", () -> text(R.id.hungUpReminder0).equals("当前通话质量不佳！"));
        assertEquals(View.VISIBLE, callingPage.findViewById(R.id.hungUpReminder0).getVisibility());
        // A code the page has no text for is shown as received.
        agent("quality 9", () -> text(R.id.hungUpReminder0).equals("9"));
    }

    @Test
    public void hangUpShowsTheReasonThenReleasesAndClosesAfterThreeSeconds() throws Exception {
        placeCall("A");
        centre.command("agent");
        agent("hangup 2", () -> text(R.id.hungUpReminder0).equals("座席忙！"));
        // The page finishes exactly 3000 ms after the hang-up: still open at 2900 ms, finishing at
        // 3000 ms. Its release then sends "cancel", because MQTT is still connected.
        idleFor(2900);
        assertFalse(callingPage.isFinishing());
        idleFor(100);
        assertTrue(callingPage.isFinishing());
        assertEquals(customerId, awaitReceived("cancel").getSourceId());
    }

    @Test
    public void errorShowsThenReleasesAndClosesAfterTenSeconds() throws Exception {
        placeCall("A");
        centre.command("agent");
        agent("error 呼叫中心故障", () -> text(R.id.hungUpReminder0).equals("呼叫中心故障"));
        // Same pattern with a 10000 ms delay: open at 9900 ms, finishing at 10000 ms.
        idleFor(9900);
        assertFalse(callingPage.isFinishing());
        idleFor(100);
        assertTrue(callingPage.isFinishing());
        awaitReceived("cancel");
    }

    @Test
    public void unreachableCallCentreShowsAnErrorAndCloses() throws Exception {
        openCallingPage("A");
        // No permission was answered, so the page has no client of its own; this one fails to
        // connect to port 1 and reports through the page.
        new WebRTCClient(callingPage, "127.0.0.1", "1", "vcscc/customer/_" + customerId);
        await(() -> text(R.id.hungUpReminder0).equals("无法连接呼叫中心"));
        idleFor(10000);
        assertTrue(callingPage.isFinishing());
    }

    @Test
    public void cancelWhileWaitingTellsTheCallCentreAndCloses() throws Exception {
        placeCall("A");
        callingPage.findViewById(R.id.cancelButton).performClick();
        // The cancel button finishes the page at once, without waiting for the looper.
        assertTrue(callingPage.isFinishing());
        assertEquals(customerId, awaitReceived("cancel").getSourceId());
    }

    @Test
    public void backKeyWhileWaitingCancelsTheCall() throws Exception {
        placeCall("A");
        callingPage.onBackPressed();
        // The back key alone is not checked; running the lifecycle to destroy is what sends
        // "cancel".
        callingController.pause().stop().destroy();
        assertEquals(customerId, awaitReceived("cancel").getSourceId());
    }

    @Test
    public void agentAnswerOpensTheVideoPageAndTheCallingPageFinishesOnResume() throws Exception {
        Intent video = acceptedCall("C");
        assertEquals(VideoPage.class.getName(), video.getComponent().getClassName());
        // The intent carries the same 720 by 960 size that WebRTCClient captures at.
        assertEquals(720, video.getIntExtra("videoWidth", 0));
        assertEquals(960, video.getIntExtra("videoHeight", 0));
        // Accepting replaces the preset result's info, while the result code stays "3".
        assertResult(callingPage, "3", "座席未提交面签结果");

        videoPage = org.robolectric.Robolectric.buildActivity(VideoPage.class, video).setup().get();
        // Once the video page is up, pausing and resuming the calling page makes it finish.
        callingController.pause().resume();
        assertTrue(callingPage.isFinishing());
    }
}
