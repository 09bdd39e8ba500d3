/*
 * Base of the Robolectric call tests. Before each test it resets the static state left by earlier
 * calls, reads the app's broker settings and starts a CallCentre on them; after each test it
 * closes the call centre. The helpers build a call step by step: launcher, calling page,
 * permission answer, queued call, accepted call, connected video page, each using the one before.
 * Replies arrive off the main thread, so await() runs the main looper and polls a condition for up
 * to ten seconds.
 */
package com.example.administrator.vcsccandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import callcentre.CallCentre;

/**
 * Runs a call from the manifest's launcher against the stand-in call centre on the local broker.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CallTest {

    /**
     * Static and counted across tests; together with System.nanoTime it keeps each test's customer
     * id distinct.
     */
    private static int calls = 0;

    protected CallCentre centre;
    protected Main2Activity launcher;
    protected ActivityController<CallingPage> callingController;
    protected CallingPage callingPage;
    protected VideoPage videoPage;
    protected String customerId;

    @Before
    public void startCallCentre() throws Exception {
        // These static fields outlive a single page, so each test starts from known values.
        CallingPage.readyToFinish = false;
        WebRTCClient.waitingForSaveResult = false;
        Data.setChatMessage(null);
        WebRTCClient.remoteTrack = null;
        WebRTCClient.thirdPartyTrack = null;
        Properties prop = new Properties();
        // The path is relative to the working directory, so the tests must run from the module
        // directory.
        try (FileInputStream in = new FileInputStream("src/main/assets/Main.prop")) {
            prop.load(in);
        }
        // The same host, port and subAddress that the app reads, so app and call centre meet on
        // one broker.
        centre = new CallCentre(prop.getProperty("host"), prop.getProperty("port"), prop.getProperty("subAddress"));
        centre.start();
    }

    @After
    public void stopCallCentre() {
        centre.close();
    }

    /** Starts the launcher that the manifest names, fills its form and taps "video call". */
    protected Intent fillLauncher(String channel) throws Exception {
        // Resolves the launcher from the manifest instead of naming a class; the cast fails if the
        // launcher is no longer a Main2Activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        launcher = (Main2Activity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class), main).setup().get();
        // For example, the first test with nanoTime % 100000 equal to 4321 gets "C14321".
        customerId = "C" + (++calls) + System.nanoTime() % 100000;
        ((EditText) launcher.findViewById(R.id.custIdText)).setText(customerId);
        ((EditText) launcher.findViewById(R.id.channelText)).setText(channel);
        ((EditText) launcher.findViewById(R.id.levelText)).setText("2");
        ((EditText) launcher.findViewById(R.id.agentIdText)).setText("1001");
        launcher.findViewById(R.id.button_VideoCall).performClick();
        // The activity the click started, or null if it started none.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the calling page from the launcher, without answering its permission prompt. */
    protected CallingPage openCallingPage(String channel) throws Exception {
        // setup() runs the page through create, start and resume, where it asks for its
        // permissions.
        callingController = Robolectric.buildActivity(CallingPage.class, fillLauncher(channel)).setup();
        callingPage = callingController.get();
        return callingPage;
    }

    /** Answers the calling page's prompt as the system does, and returns the permissions asked. */
    protected String[] answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(callingPage).getLastRequestedPermission();
        // Consumes the prompt so later getNextStartedActivity calls return the page's own starts.
        shadowOf(callingPage).getNextStartedActivity(); // the system's prompt
        // Two results, one for each of the two permissions the page asks for.
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (granted) {
            // Granting on the application too makes later permission checks pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        callingPage.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
        return request.requestedPermissions;
    }

    /** A granted call that the call centre has queued. */
    protected CallingPage placeCall(String channel) throws Exception {
        openCallingPage(channel);
        answerPermissions(true);
        // Waits until the call centre has received the page's "call".
        awaitReceived("call");
        return callingPage;
    }

    /** A call that the agent has taken and answered: the intent that the calling page started. */
    protected Intent acceptedCall(String channel) throws Exception {
        placeCall(channel);
        centre.command("agent 1001");
        // The agent message is handled on another thread, so the next step waits until Data holds
        // the agent id.
        await(() -> "1001".equals(Data.getTargetOneInfo().getId()));
        centre.command("accept");
        // peek leaves the intent queued; the get below takes it.
        await(() -> shadowOf(callingPage).peekNextStartedActivity() != null);
        return shadowOf(callingPage).getNextStartedActivity();
    }

    /** A call that the agent has taken and answered, with its video page open and connected. */
    protected VideoPage answeredCall(String channel) throws Exception {
        videoPage = Robolectric.buildActivity(VideoPage.class, acceptedCall(channel)).setup().get();
        // Connected means: the remote track arrived, its layout has a width, only the agent is in
        // the call, and the HeadSetReceiver is registered.
        await(() -> WebRTCClient.remoteTrack != null && videoPage.findViewById(R.id.RemoteLayout).getLayoutParams().width > 0
                && callingPage.client.memberCount == 2 && registered(HeadSetReceiver.class));
        return videoPage;
    }

    protected static boolean registered(Class<?> receiver) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> receiver.isInstance(wrapper.broadcastReceiver));
    }

    /** The message of the given type that the call centre received last, waiting for it. */
    protected MessageTemplate awaitReceived(String type) {
        // A one-element array lets the lambda store the match. The loop goes over the whole list,
        // so the last message of the type wins.
        MessageTemplate[] found = new MessageTemplate[1];
        await(() -> {
            // Locks the list that the call centre appends to from its own thread.
            synchronized (centre.received) {
                for (MessageTemplate message : centre.received) {
                    if (type.equals(message.getType())) {
                        found[0] = message;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks only what has already arrived; it does not wait.
     */
    protected boolean receivedAny(String type) {
        synchronized (centre.received) {
            return centre.received.stream().anyMatch(message -> type.equals(message.getType()));
        }
    }

    /** Runs the main looper until the condition holds, while the call centre's messages arrive. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each round runs the main looper's pending work, then
        // sleeps 10 ms so the other threads can deliver.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks due in it, such as
        // delayed finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends a command as the agent and waits until the page's posted work has run. */
    protected void agent(String command, BooleanSupplier shown) {
        centre.command(command);
        await(shown);
    }

    protected static void assertResult(android.app.Activity page, String result, String info) {
        // Null if the page set no result, which makes the assertions throw.
        Intent data = shadowOf(page).getResultIntent();
        assertEquals(result, data.getStringExtra("checkResult"));
        assertEquals(info, data.getStringExtra("checkInfo"));
    }
}
