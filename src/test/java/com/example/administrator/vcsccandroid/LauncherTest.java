/*
 * Checks the launcher's side of a call under Robolectric: the intent it builds to open CallingPage
 * from the filled form, and the dialog it shows when CallingPage hands a result back. Results are
 * delivered by hand through shadowOf(launcher).receiveResult, using CallingPage's own intent,
 * result code and result intent, so the launcher's result handling runs without a real activity
 * stack.
 */
package com.example.administrator.vcsccandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LauncherTest extends CallTest {

    @Test
    public void videoCallOpensCallingPageWithTheFormAndTheFixedAgent() throws Exception {
        Intent intent = fillLauncher("C2");

        assertEquals(CallingPage.class.getName(), intent.getComponent().getClassName());
        assertEquals(customerId, intent.getStringExtra("customerId"));
        assertEquals("C2", intent.getStringExtra("channel"));
        assertEquals("2", intent.getStringExtra("level"));
        assertEquals("1001", intent.getStringExtra("agentId"));
        assertEquals("未分配", intent.getStringExtra("agentName"));
        assertEquals("示例客服中心", intent.getStringExtra("agentGroup"));
        assertEquals("default", intent.getStringExtra("agentPhoto"));
        assertEquals("0000000002", intent.getStringExtra("agentDepartCode"));
        // The expected value is an empty string, not null, so a form that leaves this extra out
        // fails here.
        assertEquals("", intent.getStringExtra("customerDepartCode"));
        // customerInfo travels as a JSON string, so it is parsed back to reach its stagingId
        // field.
        assertEquals("99900000000000000000000000000001", new JSONObject(intent.getStringExtra("customerInfo")).getString("stagingId"));
    }

    @Test
    public void launcherShowsTheCheckInfoThatCallingPageReturns() throws Exception {
        openCallingPage("D");
        callingPage.findViewById(R.id.cancelButton).performClick();

        // Replays CallingPage's result into the launcher as if it had finished; cancelling on
        // channel D yields the check message shown below.
        shadowOf(launcher).receiveResult(callingPage.getIntent(), shadowOf(callingPage).getResultCode(), shadowOf(callingPage).getResultIntent());

        assertEquals("未成功呼入", message());
    }

    @Test
    public void launcherShowsNullWithoutCheckInfoAndNothingWithoutResult() throws Exception {
        openCallingPage("A");
        callingPage.findViewById(R.id.cancelButton).performClick();
        shadowOf(launcher).receiveResult(callingPage.getIntent(), shadowOf(callingPage).getResultCode(), shadowOf(callingPage).getResultIntent());
        // Cancelling on channel A gives the launcher nothing to show, so no dialog appears at all.
        assertNull(ShadowDialog.getLatestDialog());

        // A RESULT_OK intent that carries checkResult but no check text makes the dialog show the
        // four letters "null" rather than an empty message.
        shadowOf(launcher).receiveResult(callingPage.getIntent(), Activity.RESULT_OK, new Intent().putExtra("checkResult", "1"));
        assertEquals("null", message());
    }

    private static String message() {
        // The latest dialog must be an AlertDialog: with no dialog this fails on a null, and with
        // a ProgressDialog it fails on the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
