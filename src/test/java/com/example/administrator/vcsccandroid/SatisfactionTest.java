/*
 * Drives the satisfaction page that opens after the customer ends an answered call. The tests
 * check three things: the stars set the score sent to the call centre, skipping sends only a
 * hang-up, and on channels B and C the page waits for the desk's recording-save result before
 * reporting back to CallingPage. Each test starts from rate, which builds Satisfaction from the
 * very intent VideoPage started. That way callingPage, videoPage and the satisfaction page all
 * belong to the same call.
 */
package com.example.administrator.vcsccandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SatisfactionTest extends CallTest {

    /**
     * Set by rate and read by star, so star works only after rate has run.
     */
    private Satisfaction satisfaction;

    /** Ends an answered call with the close button, which opens the satisfaction page. */
    private Satisfaction rate(String channel) throws Exception {
        answeredCall(channel);
        videoPage.findViewById(R.id.closeButton).performClick();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test clicks them.
        satisfaction = Robolectric.buildActivity(Satisfaction.class, shadowOf(videoPage).getNextStartedActivity()).setup().get();
        return satisfaction;
    }

    private int star(int id) {
        // Gives the drawable resource the star was last set to, which is how filled and empty
        // stars are told apart.
        return shadowOf(((ImageView) satisfaction.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starsSetTheScoreThatOkSends() throws Exception {
        rate("A");
        assertEquals("1001", ((TextView) satisfaction.findViewById(R.id.operatorNameTextS)).getText().toString());
        // On channel A no save-wait dialog appears, unlike channels B and C below.
        assertNull(ShadowDialog.getLatestDialog());

        // The third star fills stars one to three and empties four and five; OK then sends that
        // count, "3", as the score.
        satisfaction.findViewById(R.id.thirdStar).performClick();
        assertEquals(R.drawable.ic_star_full, star(R.id.firstStar));
        assertEquals(R.drawable.ic_star_full, star(R.id.secondStar));
        assertEquals(R.drawable.ic_star_full, star(R.id.thirdStar));
        assertEquals(R.drawable.ic_star_empty, star(R.id.fourthStar));
        assertEquals(R.drawable.ic_star_empty, star(R.id.fifthStar));

        satisfaction.findViewById(R.id.button_OKS).performClick();
        assertEquals("3", awaitReceived("score").getValue());
        assertTrue(satisfaction.isFinishing());
    }

    @Test
    public void skipReleasesWithoutAScore() throws Exception {
        rate("A");
        satisfaction.findViewById(R.id.button_SkipS).performClick();
        assertTrue(satisfaction.isFinishing());
        awaitReceived("hangUp");
        // Skip must still release the call but never send a score.
        assertFalse(receivedAny("score"));
    }

    @Test
    public void saveResultDismissesTheWaitAndSetsTheLaunchersResult() throws Exception {
        rate("B");
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The wait cannot be cancelled by the user, so only the save result or the timeout closes
        // it.
        assertFalse(shadowOf(wait).isCancelable());

        // The desk turns this into a saveResult message with value
        // {"result":"1","code":0,"info":"录像保存成功"}, and the test waits until the wait dialog
        // closes.
        agent("save 1 0 录像保存成功", () -> !wait.isShowing());
        assertFalse(WebRTCClient.waitingForSaveResult);
        // The result code stays 0, which is Activity.RESULT_CANCELED, even after a successful
        // save.
        assertEquals(0, shadowOf(callingPage).getResultCode());
        assertResult(callingPage, "1", "录像保存成功");
    }

    @Test
    public void saveResultTimesOutAfterNinetySeconds() throws Exception {
        rate("C");
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        // After 89 s of idling the wait is still showing; one more second, 90 000 ms in all,
        // closes it.
        idleFor(89000);
        assertTrue(wait.isShowing());
        idleFor(1000);
        assertFalse(wait.isShowing());
        assertFalse(WebRTCClient.waitingForSaveResult);
        // On timeout the result is "3" with the timeout text, and the same text is shown as a
        // toast.
        assertResult(callingPage, "3", "等待录像保存结果超时");
        assertEquals("等待录像保存结果超时", ShadowToast.getTextOfLatestToast());
    }
}
