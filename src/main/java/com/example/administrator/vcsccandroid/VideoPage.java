/*
 * Runs the video-call screen that takes over from CallingPage. It hides CallingPage, reuses its
 * WebRTCClient, starts the peer connection and draws the local, remote and optional third-party
 * video tracks into SurfaceViewRenderers sized as percentages of the display. WebRTCClient reports
 * events through the RtcListener callbacks, and most of them post their view changes to a Handler
 * created on the main thread. Chat messages pass through a single slot in Data: a sender waits
 * until the slot is empty, fills it and posts messageShow, which appends the message to the list
 * and empties the slot. The exit paths release the renderers with surfaceDestroy, call
 * videoPageRelease, try to unregister the headset receiver and finish; hang-up and the close
 * controls also open Satisfaction.
 */
package com.example.administrator.vcsccandroid;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Acts as both the listener for WebRTCClient events and the listener for headset and Bluetooth
 * changes, so one instance drives video layout, chat and audio routing.
 */
public class VideoPage extends AppCompatActivity implements WebRTCClient.RtcListener, HeadSetReceiver.AudioListener {

    /**
     * The layout constants below are percentages of displaySize, not pixels: a window's pixel size
     * is displaySize times the value divided by 100 in integer arithmetic. On a 1080x1920 display
     * the connected local window of 25 is 1080*25/100 = 270 wide and 1920*25/100 = 480 high.
     */
    private static final int maxVideoFps = 15, minVideoFps = 1;

    /************全屏时各个窗的位置和大小************/
    private static final int
            LOCAL_X_CONNECTING = 0,
            LOCAL_Y_CONNECTING = 0,
            LOCAL_WIDTH_CONNECTING = 100,
            LOCAL_HEIGHT_CONNECTING = 100,

            LOCAL_X_CONNECTED = 0 + 70,
            LOCAL_Y_CONNECTED = 0,
            LOCAL_WIDTH_CONNECTED = 25,
            LOCAL_HEIGHT_CONNECTED = 25,

            REMOTE_X = 0,
            REMOTE_Y = 0,
            REMOTE_WIDTH = 100,
            REMOTE_HEIGHT = 100;

    /************界面状态切换时的值(左右切换+收起放大)************/
    private static int LOCAL_X_Switch = 0,
                        LOCAL_Y_Switch = 0,
                        LOCAL_WIDTH_Switch = 0,
                        LOCAL_HEIGHT_Switch = 0,
                        REMOTE_X_Switch = 0,
                        REMOTE_Y_Switch = 0,
                        REMOTE_WIDTH_Switch = 100,
                        REMOTE_HEIGHT_Switch = 100;

    /************三方通话界面时各个窗的位置和大小(全屏)************/
    private static int
            First_X = 0,
            First_Y = 0,
            First_WIDTH = 50,
            First_HEIGHT = 50,

            Second_X = 50,
            Second_Y = 0,
            Second_WIDTH = 50,
            Second_HEIGHT = 50,

            Third_X = 25,
            Third_Y = 50,
            Third_WIDTH = 50,
            Third_HEIGHT = 50;

    /************三方通话界面时各个窗的位置和大小(收起)************/
    private static int
            First_X_Packed = 0,
            First_Y_Packed = 0,
            First_WIDTH_Packed = 30,
            First_HEIGHT_Packed = 100,

            Second_X_Packed = 35,
            Second_Y_Packed = 0,
            Second_WIDTH_Packed = 30,
            Second_HEIGHT_Packed = 100,

            Third_X_Packed = 70,
            Third_Y_Packed = 0,
            Third_WIDTH_Packed = 30,
            Third_HEIGHT_Packed = 100;

    /**
     * Set in onCreate to the running page so that other classes can reach it without an Activity
     * reference.
     */
    public static VideoPage videoInstance = null;

    /**
     * Filled once in onCreate with the window size, and used as the full-screen size for every
     * layout computation in this class.
     */
    private Point displaySize;
    private WebRTCClient client;
    private Handler handler;
    /**
     * Static, but replaced with a new cached pool on each onCreate; it runs the audio setup and
     * the waits for the chat slot so that they stay off the main thread.
     */
    private static ExecutorService mThreadPool;
    private ImageButton cancelButton2,enlargeButton,packUpButton,closeCameraButton,returnButton2,closeButton;
    private Button sendMsgButton;
    private EditText inputBox;
    private SurfaceViewRenderer localView,remoteView,thirdPartyView;
    private TextView titleText2,closeText,hungUpReminder;
    private ImageView remoteImage,audioImage;
    private FrameLayout remoteLayout;
    private LinearLayout dialogView,buttonView,videoLayout;
    private RelativeLayout videoView;
    /**
     * closeCameraFlag records whether the local preview is hidden, buttonViewFlag whether the
     * button bar is shown, and switchScreenFlag whether the local and remote tracks currently draw
     * into each other's renderer.
     */
    private boolean closeCameraFlag = false,buttonViewFlag = false,switchScreenFlag = false;
    private Chronometer timeView;
    private RecyclerView dialogList;
    private List<Msg> msgList = new ArrayList<>();
    private MsgAdapter msgAdapter;
    private EglBase.Context eglContext;
    /**
     * Static counter that onPoorNetworkReceived raises on each notice; a delayed clear acts only
     * if no later notice has changed it.
     */
    private static int poorNetworkSerial = 0;

    /**
     * videoWidth and videoHeight come from the starting Intent, with defaults of 720 and 960 when
     * the extras are absent.
     */
    private int videoWidth;
    private int videoHeight;
    private AudioManager audioManager;
    /**
     * Created and registered on a pool thread in onCreate, so it can still be null or unregistered
     * when an exit path tries to unregister it.
     */
    private HeadSetReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_video_page);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Published before any listener can fire, so callers that reach the page through
        // videoInstance get this instance.
        videoInstance = VideoPage.this;

        // CallingPage stays alive but hidden; readyToFinish is set on it, and this page later
        // reads its client and uses it as the Toast context.
        CallingPage.callInstance.setVisible(false);
        CallingPage.readyToFinish = true;

        displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        Intent intent = getIntent();
        videoHeight = intent.getIntExtra("videoHeight",960);
        videoWidth = intent.getIntExtra("videoWidth",720);

        cancelButton2 = findViewById(R.id.cancelButton2);
        enlargeButton = findViewById(R.id.enlargeButton);
        packUpButton = findViewById(R.id.packUpButton);
        closeCameraButton = findViewById(R.id.closeCameraButton);
        sendMsgButton = findViewById(R.id.sendMsgButton);
        inputBox = findViewById(R.id.inputBox);
        videoView = findViewById(R.id.videoView);
        dialogView = findViewById(R.id.dialogView);
        buttonView = findViewById(R.id.buttonView);
        videoLayout = findViewById(R.id.videoLayout);
        hungUpReminder = findViewById(R.id.hungUpReminder);

        returnButton2 = findViewById(R.id.returnButton2);
        titleText2 = findViewById(R.id.titleText2);
        titleText2.setText(Data.getTargetOneInfo().getId());
        closeButton = findViewById(R.id.closeButton);
        closeText = findViewById(R.id.closeText);
        timeView = findViewById(R.id.timeView);
        // The base is set to now, so the chronometer shows the elapsed time of the call from the
        // moment this page opens.
        timeView.setBase(SystemClock.elapsedRealtime());
        timeView.start();

        mThreadPool = Executors.newCachedThreadPool();
        handler = new Handler();

        localView = findViewById(R.id.LocalView);

        dialogList = findViewById(R.id.dialogList);
        LinearLayoutManager chatManager = new LinearLayoutManager(this);
        dialogList.setLayoutManager(chatManager);
        msgAdapter = new MsgAdapter(msgList);
        dialogList.setAdapter(msgAdapter);

        // Audio routing and receiver registration run off the main thread, so they may finish
        // after onCreate returns; every unregisterReceiver call in this class is wrapped in try
        // for that reason.
        mThreadPool.execute(() -> {

            // 音频设备判断
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            getAudioDeviceState();

            // 绑定耳机插拔、蓝牙连接/断开广播
            mReceiver = new HeadSetReceiver();
            mReceiver.setAudioListener(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(mReceiver, intentFilter);
        });

        // Must run before any handler touches client, because initView copies the client from
        // CallingPage and starts its peer connection.
        initView();

        // Only on the MMSP channel does tapping the video area toggle the button bar;
        // buttonViewFlag tracks its visibility so that each tap flips it.
        if (Data.getUserInfo().getChannel().equals(CallingPage.channelForMMSP)){
            videoView.setOnClickListener((v) -> {
                if (!buttonViewFlag) {
                    buttonView.setVisibility(View.VISIBLE);
                    buttonViewFlag = true;
                }
                else {
                    buttonView.setVisibility(View.INVISIBLE);
                    buttonViewFlag = false;
                }
            });
        }

        // Empty input is ignored; for other text a local copy is queued for display and the text
        // is sent to the peer at once.
        sendMsgButton.setOnClickListener((v) -> {
            String content = inputBox.getText().toString();
            if (!"".equals(content)) {
                // Type 1 marks an outgoing message; messageShow clears the input box only for this
                // type. Data holds one pending message at a time, so a pool thread waits until
                // messageShow has shown the previous one and set the slot back to null. Writing
                // earlier would overwrite a message that was never shown, and waiting here would
                // block the main thread that messageShow runs on.
                Msg msg = new Msg(content, 1);
                mThreadPool.execute(() -> {
                    // 等待上一条消息显示完毕
                    while (Data.getChatMessage() != null){
                    }
                    Data.setChatMessage(msg);
                    handler.post(messageShow);
                });
                // Sent immediately on the main thread, independent of when the pool thread manages
                // to show the local echo.
                client.sendChatMessage(content);
            }
        });

        // cancelButton2, closeButton and closeText share one exit sequence: detach and release the
        // renderers, release the page with reason "0", unregister the receiver and open
        // Satisfaction, then finish.
        cancelButton2.setOnClickListener((v) -> {

            surfaceDestroy();
            client.videoPageRelease("0");

            goToSatisfactionActivity();

            VideoPage.this.finish();
        });

        closeButton.setOnClickListener((v) -> {

            surfaceDestroy();
            client.videoPageRelease("0");

            goToSatisfactionActivity();

            VideoPage.this.finish();
        });

        closeText.setOnClickListener((v) -> {

            surfaceDestroy();
            client.videoPageRelease("0");

            goToSatisfactionActivity();

            VideoPage.this.finish();
        });

        returnButton2.setOnClickListener((v) -> {
            // Returning from the packed view reuses the enlarge handler, so both paths restore
            // exactly the same layout.
            enlargeButton.callOnClick(); //还原回大窗口模式
        });

        // Shrinks the video into a strip 144 px below the top and shows the chat panel; these
        // sizes are fixed pixels, not percentages. With two members the local renderer is set to
        // 0x0 and the remote window to 240x360; with three, a 740 px wide area holds three 240 px
        // windows, with the remote one 250 px from the end.
        packUpButton.setOnClickListener((v) -> {

            RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams)videoLayout.getLayoutParams();
            videoLayoutParams.topMargin = 144;
            videoLayout.setLayoutParams(videoLayoutParams);

            if (client.memberCount == 2) { //双方通话的收起模式：附加操作
                LinearLayout.LayoutParams videoViewParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
                videoViewParams.width = 240;
                videoViewParams.height = 360;
                videoView.setLayoutParams(videoViewParams);

                FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
                localParams.height = 0; //收起不再提供本地回显
                localParams.width = 0;
                localView.setLayoutParams(localParams);

                FrameLayout.LayoutParams remoteParams = (FrameLayout.LayoutParams) remoteLayout.getLayoutParams();
                remoteParams.height = 360;
                remoteParams.width = 240;
                remoteLayout.setLayoutParams(remoteParams);
            }

            if (client.memberCount == 3) { //多方通话的收起模式：附加操作
                LinearLayout.LayoutParams videoViewParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
                videoViewParams.width = 740;
                videoViewParams.height = 360;
                videoView.setLayoutParams(videoViewParams);

                FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) localView.getLayoutParams(); //本地画面
                localParams.height = 360;
                localParams.width = 240;
                localView.setLayoutParams(localParams);

                FrameLayout.LayoutParams remoteParams = (FrameLayout.LayoutParams) remoteLayout.getLayoutParams(); //远端画面
                remoteParams.height = 360;
                remoteParams.width = 240;
                remoteParams.setMarginEnd(250);
                remoteLayout.setLayoutParams(remoteParams);

                FrameLayout.LayoutParams thirdPartyParams = (FrameLayout.LayoutParams) thirdPartyView.getLayoutParams();
                thirdPartyParams.height = 360;
                thirdPartyParams.width = 240;
                thirdPartyView.setLayoutParams(thirdPartyParams);
            }

            // The button bar is hidden and enlargeButton shown, so the only way back to full
            // screen is enlarge or returnButton2.
            buttonView.setVisibility(View.INVISIBLE);
            enlargeButton.setVisibility(View.VISIBLE);
            dialogView.setVisibility(View.VISIBLE);

            // With videoView unclickable, taps no longer toggle the button bar while the page is
            // packed; enlarge turns this back on.
            videoView.setClickable(false);
        });

        // Restores the full-screen layout: the video area takes the whole display, and the windows
        // go back to their percentage sizes for two or three members.
        enlargeButton.setOnClickListener((v) -> {

            RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams)videoLayout.getLayoutParams();
            videoLayoutParams.topMargin = 0;
            videoLayout.setLayoutParams(videoLayoutParams);

            LinearLayout.LayoutParams videoViewParams = (LinearLayout.LayoutParams)videoView.getLayoutParams();
            videoViewParams.width = displaySize.x;
            videoViewParams.height = displaySize.y;
            videoView.setLayoutParams(videoViewParams);

            if (client.memberCount == 2) {
                FrameLayout.LayoutParams remoteParams = (FrameLayout.LayoutParams) remoteLayout.getLayoutParams();
                remoteParams.height = displaySize.y;
                remoteParams.width = displaySize.x;
                remoteLayout.setLayoutParams(remoteParams);

                FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
                // The local preview overlays the full-screen remote video at 25% of each
                // dimension; setZOrderMediaOverlay keeps its surface above the remote surface.
                localParams.height = displaySize.y * LOCAL_HEIGHT_CONNECTED / 100;
                localParams.width = displaySize.x * LOCAL_WIDTH_CONNECTED / 100;
                localView.setLayoutParams(localParams);
                localView.setZOrderMediaOverlay(true);
            }

            if (client.memberCount == 3){
                FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
                // In three-member mode every window is 50% by 50%, so on 1080x1920 each one is
                // 540x960.
                localParams.height = displaySize.y * First_HEIGHT / 100;
                localParams.width = displaySize.x * First_WIDTH / 100;
                localView.setLayoutParams(localParams);

                FrameLayout.LayoutParams remoteParams = (FrameLayout.LayoutParams) remoteLayout.getLayoutParams();
                remoteParams.height = displaySize.y * Second_HEIGHT / 100;
                remoteParams.width = displaySize.x * Second_WIDTH / 100;
                remoteLayout.setLayoutParams(remoteParams);

                FrameLayout.LayoutParams thirdPartyParams = (FrameLayout.LayoutParams) thirdPartyView.getLayoutParams();
                thirdPartyParams.height = displaySize.y * Third_HEIGHT / 100;
                thirdPartyParams.width = displaySize.x * Third_WIDTH / 100;
                thirdPartyView.setLayoutParams(thirdPartyParams);
            }

            enlargeButton.setVisibility(View.INVISIBLE);

            videoView.setClickable(true);
            // Reset so that the next tap on the video area shows the button bar instead of hiding
            // it.
            buttonViewFlag = false;
        });

        // Toggles only the visibility of the local renderer; nothing in this handler touches the
        // local track. Clickability is switched off during the toggle and back on afterwards.
        closeCameraButton.setOnClickListener((v) -> {

            closeCameraButton.setClickable(false);

            if (!closeCameraFlag) {
                localView.setVisibility(View.INVISIBLE);
                closeCameraFlag = true;
            }
            else{
                localView.setVisibility(View.VISIBLE);
                closeCameraFlag = false;
            }

            closeCameraButton.setClickable(true);
        });

        if (Data.getUserInfo().getChannel().equals(CallingPage.channelForMMSP)) {
            // On the MMSP channel, tapping the local window swaps which renderer each track draws
            // into. Sinks are removed before new ones are added, so each renderer ends up fed by
            // exactly one track.
            localView.setOnClickListener((v) -> {

                localView.setClickable(false);

                if (!switchScreenFlag) {
                    WebRTCClient.localTrack.removeSink(localView);
                    WebRTCClient.remoteTrack.removeSink(remoteView);
                    WebRTCClient.localTrack.addSink(remoteView);
                    WebRTCClient.remoteTrack.addSink(localView);

                    switchScreenFlag = true;
                } else {
                    WebRTCClient.localTrack.removeSink(remoteView);
                    WebRTCClient.remoteTrack.removeSink(localView);
                    WebRTCClient.localTrack.addSink(localView);
                    WebRTCClient.remoteTrack.addSink(remoteView);

                    switchScreenFlag = false;
                }

                localView.setClickable(true);
            });
        }
    }

    /**
     * Loads the ICE server uri, user name and password from the Main.prop asset into
     * IceServerProperties before the peer connection is started. If the asset cannot be read, the
     * exception is only printed and the connection is started anyway; absent keys give null from
     * getProperty.
     */
    private void initView() {
        Properties prop = new Properties();
        try {
            try (InputStream is = getAssets().open("Main.prop")) {
                prop.load(is);
            }
            IceServerProperties.setUri(prop.getProperty("uri"));
            IceServerProperties.setUserName(prop.getProperty("userName"));
            IceServerProperties.setPassword(prop.getProperty("password"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // One EGL context is shared by every renderer and by the peer connection, so it must exist
        // before localView.init and initPeerConnection, and later renderers are initialised with
        // the same context.
        eglContext = EglBase.create().getEglBaseContext();

        client = CallingPage.callInstance.client;
        // The last argument is "1" here and "2" in onNoticeReceived; these are the only two values
        // this class passes.
        client.initPeerConnection(this, eglContext, this,"1");

        localView.setMirror(true);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localView.init(eglContext, null);
        localView.setClickable(false);
    }

    /**
     * Starts the peer connection again on CallingPage's client with the same EGL context, passing
     * "2" instead of "1".
     */
    @Override
    public void onNoticeReceived(){
        client = CallingPage.callInstance.client;
        client.initPeerConnection(this, eglContext, this,"2");

    }

    /**
     * Unregistration is attempted first; if the receiver is not registered yet, the exception is
     * logged and Satisfaction still opens.
     */
    private void goToSatisfactionActivity() {
        // 解绑HeadSetReceiver
        try{
            unregisterReceiver(mReceiver);
        }catch (Exception e)
        {
            Log.d("HeadSetReceiver","goToSatisfactionActivity: Receiver not registered ");
        }
        Intent intent = new Intent(this, Satisfaction.class);
        startActivity(intent);
    }

    /**
     * Incoming text becomes a type 0 message, so messageShow leaves the input box alone. The
     * calling thread waits until messageShow has emptied the shared slot before filling it and
     * posting the display step to the main thread.
     */
    @Override
    public void onMessageReceived(String message) {
        Msg msg = new Msg(message,0);
        while (Data.getChatMessage() != null){

        }
        Data.setChatMessage(msg);
        handler.post(messageShow);
    }

    /**
     * Attaches the sink directly on the calling thread, unlike the remote and third-party tracks,
     * which are handled through the handler.
     */
    @Override
    public void addLocalTrack(VideoTrack localTrack) {
        localTrack.addSink(localView);
    }

    /**
     * The remote renderer and its layout, placeholder image and audio image are looked up and
     * initialised only on the first remote track; later tracks reuse them. In three-member mode
     * the track is only attached, keeping the current sizes; otherwise the two-party layout is
     * applied and the local preview becomes tappable for swapping.
     */
    @Override
    public void addRemoteTrack(VideoTrack remoteTrack) {
        handler.post(() -> {

            if (remoteView == null) {
                remoteLayout = findViewById(R.id.RemoteLayout);
                remoteImage = findViewById(R.id.RemoteImage);
                audioImage = findViewById(R.id.AudioImage);

                remoteView = findViewById(R.id.RemoteView);
                remoteView.setMirror(false);
                remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                remoteView.init(eglContext, null);
            }
            if (client.memberCount == 3){ //多方通话中的添加远端视频轨道，添加完成后三个局部视频大小位置保持不变
                remoteTrack.addSink(remoteView);
            }
            else {

                FrameLayout.LayoutParams remoteParams = (FrameLayout.LayoutParams) remoteLayout.getLayoutParams();
                remoteParams.height = displaySize.y;
                remoteParams.width = displaySize.x;
                remoteLayout.setLayoutParams(remoteParams);
                remoteTrack.addSink(remoteView);

                FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
                localParams.height = displaySize.y * LOCAL_HEIGHT_CONNECTED / 100;
                localParams.width = displaySize.x * LOCAL_WIDTH_CONNECTED / 100;
                localView.setLayoutParams(localParams);
                localView.setZOrderMediaOverlay(true);
                localView.setClickable(true);
            }
        });
    }

    /**
     * Lazily initialises the third-party renderer and switches to the three-party layout, with
     * each window at 50% of the width and 50% of the height. The local preview is made unclickable
     * so that its tap does not swap tracks while three parties are shown.
     */
    @Override
    public void addThirdPartyTrack(VideoTrack thirdPartyTrack){
        handler.post(() -> {

            if (thirdPartyView == null) {
                thirdPartyView = findViewById(R.id.ThirdPartyView);
                thirdPartyView.setMirror(false);
                thirdPartyView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                thirdPartyView.init(eglContext, null);
            }

            FrameLayout.LayoutParams thirdPartyParams = (FrameLayout.LayoutParams) thirdPartyView.getLayoutParams();
            thirdPartyParams.height = displaySize.y * Third_HEIGHT / 100;
            thirdPartyParams.width = displaySize.x * Third_WIDTH / 100;
            thirdPartyView.setLayoutParams(thirdPartyParams);
            thirdPartyTrack.addSink(thirdPartyView);

            FrameLayout.LayoutParams remoteParams = (FrameLayout.LayoutParams) remoteLayout.getLayoutParams();
            remoteParams.height = displaySize.y * Second_HEIGHT / 100;
            remoteParams.width = displaySize.x * Second_WIDTH / 100;
            remoteLayout.setLayoutParams(remoteParams);

            FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
            localParams.height = displaySize.y * First_HEIGHT / 100;
            localParams.width = displaySize.x * Second_WIDTH / 100;
            localView.setLayoutParams(localParams);
            localView.setClickable(false);
        });
    }

    @Override
    public void onSwitchCameraStream(MediaStream mediaStream){ }

    /**
     * Shows the agent placeholder over the remote video; onVBothOnReceived hides it again.
     */
    @Override
    public void onVPartOffReceived(){
        handler.post(() -> {
            remoteImage.setImageDrawable(getResources().getDrawable(R.drawable.agent));
            remoteImage.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onVBothOnReceived(){
        // Both indicator images are hidden, so the remote video shows through when both sides have
        // video on.
        handler.post(()->{
            audioImage.setVisibility(View.INVISIBLE);
            remoteImage.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void onVBothOffReceived(){
        // Shows the sound image when both sides have video off; remoteImage is not changed here.
        handler.post(() -> {
            audioImage.setImageDrawable(getResources().getDrawable(R.drawable.sound));
            audioImage.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onT15WReceived(){
        // The toast runs on the main thread with the hidden CallingPage as its context.
        handler.post(() -> {
            handler.post(() -> Toast.makeText(CallingPage.callInstance,"条线专家15秒未接听", Toast.LENGTH_SHORT).show());
        });
    };

    @Override
    public void onT60WReceived(){
        handler.post(() -> {
            handler.post(() -> Toast.makeText(CallingPage.callInstance,"条线专家60秒未接听", Toast.LENGTH_SHORT).show());
        });
    };

    /**
     * Each notice shows the warning and schedules a clear 5500 ms later that runs only if no newer
     * notice arrived. With notices at 0 s and 3 s the serials are 1 and 2; at 5.5 s the first
     * clear sees 1 != 2 and keeps the text, and at 8.5 s the second clear removes it.
     */
    @Override
    public void onPoorNetworkReceived(){
        poorNetworkSerial++;
        final int serial = poorNetworkSerial;
        handler.post(() -> hungUpReminder.setText("当前网络不佳"));
        // 仅当期间没有新的网络不佳通知时才清除提示
        handler.postDelayed(()->{
            Log.d("网络序列号", String.valueOf(serial));
            if (serial == poorNetworkSerial)
                hungUpReminder.setText("");
        },5500);
    }

    /**
     * targetNo 1 ends the whole call; any other value means another party left and the two-party
     * layout is restored. Reasons "0", "1" and "2" are replaced by readable text, and any other
     * reason is shown as received.
     */
    @Override
    public void onHungUpReceived(String reason, int targetNo) {

        if (targetNo == 1) {
            if (reason.equals("0")) {
                reason = "座席已挂断！";
            }
            else if (reason.equals("1")){
                reason = "座席异常掉线！";
            }

            else if (reason.equals("2")) {
                reason = "座席忙！";
            }
            // Copied into a new local variable because the lambda needs an effectively final value
            // and reason was reassigned above.
            String reminderText = reason;
            handler.post(() -> Toast.makeText(CallingPage.callInstance, reminderText, Toast.LENGTH_SHORT).show());

            // The 1000 ms delay keeps the page open while the toast appears, then runs the same
            // exit sequence as the close buttons.
            handler.postDelayed(() -> {

                surfaceDestroy();
                client.videoPageRelease("0");

                goToSatisfactionActivity();

                VideoPage.this.finish();

            }, 1000);
        }

        else{ //第三方挂断时恢复双方通话布局
            handler.post(() -> {
                // Detached and released before the view reference is dropped, so a rejoining
                // party can initialise it again. thirdPartyTrack may be null if it never arrived.
                if (WebRTCClient.thirdPartyTrack != null) {
                    WebRTCClient.thirdPartyTrack.removeSink(thirdPartyView);
                }
                if (thirdPartyView != null) {
                    thirdPartyView.release();
                }
                thirdPartyView = null;

                // Remote goes back to full screen and local to the 25% overlay, which matches the
                // two-member branch of the enlarge handler.
                FrameLayout.LayoutParams remoteParams = (FrameLayout.LayoutParams) remoteLayout.getLayoutParams();
                remoteParams.height = displaySize.y;
                remoteParams.width = displaySize.x;
                remoteLayout.setLayoutParams(remoteParams);

                FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) localView.getLayoutParams();
                localParams.height = displaySize.y * LOCAL_HEIGHT_CONNECTED / 100;
                localParams.width = displaySize.x * LOCAL_WIDTH_CONNECTED / 100;
                localView.setLayoutParams(localParams);
                localView.setZOrderMediaOverlay(true);

                localView.setClickable(true);

                // Also resets the packed state: enlarge is hidden, and tapping the video area
                // toggles the button bar again, starting from hidden.
                enlargeButton.setVisibility(View.INVISIBLE);

                videoView.setClickable(true);
                buttonViewFlag = false;
            });
        }
    }

    /**
     * Shows the error, then after 1000 ms releases the renderers and passes the error text itself
     * to videoPageRelease. Unlike hang-up, this path unregisters the receiver directly and does
     * not open Satisfaction.
     */
    @Override
    public void onErrorMessage(String errMsg) {

        handler.post(() -> Toast.makeText(CallingPage.callInstance, errMsg, Toast.LENGTH_SHORT).show());

        handler.postDelayed(() -> {

            surfaceDestroy();
            client.videoPageRelease(errMsg);

            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                Log.d("HeadSetReceiver", "onErrorMessage: Receiver not registered ");
            }
            VideoPage.this.finish();

        }, 1000);
    }

    /**
     * Runs on the main thread. It takes the message from the shared slot, appends it, scrolls to
     * it, and empties the slot so that a waiting sender can continue. Type 1 marks a local
     * message, whose text is cleared from the input box.
     */
    private Runnable messageShow = new Runnable() {
        @Override
        public void run() {
            Msg message = Data.getChatMessage();
            msgList.add(message);
            msgAdapter.notifyItemInserted(msgList.size() - 1);
            dialogList.scrollToPosition(msgList.size() - 1);
            Data.setChatMessage(null);
            if (message.getType() == 1) {
                inputBox.setText("");
            }
        }
    };

    /** 判断音频设备状态*/
    @Override
    public void getAudioDeviceState(){
        //蓝牙优先判定
        if(audioManager.isBluetoothA2dpOn()){
            // A2DP on means a Bluetooth audio device is in use; voice is routed to it over SCO and
            // the speaker is turned off.
            audioManager.startBluetoothSco(); // 建立SCO连接
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
        } else if (audioManager.isWiredHeadsetOn()) {
            //有线耳机
            audioManager.stopBluetoothSco(); // 关闭SCO连接
            // A wired headset without Bluetooth: SCO is stopped and the speaker stays off, so
            // audio goes to the headset.
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
        } else {
            //内部mic+speaker
            audioManager.stopBluetoothSco(); // 关闭SCO连接
            audioManager.setBluetoothScoOn(false);
            // With neither device present, the loudspeaker is used; the microphone is unmuted in
            // every branch.
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMicrophoneMute(false);
        }
    }

    /**
     * Detaches each renderer from its track in WebRTCClient's static fields and then releases it.
     * The null checks cover renderers that are created only when a remote or third-party track
     * arrives.
     */
    public void surfaceDestroy(){
        if (localView != null) {
            WebRTCClient.localTrack.removeSink(localView);
            localView.release();
        }

        if (remoteView != null) {
            WebRTCClient.remoteTrack.removeSink(remoteView);
            remoteView.release();
        }

        if (thirdPartyView != null){
            WebRTCClient.thirdPartyTrack.removeSink(thirdPartyView);
            thirdPartyView.release();
        }
    }

    /**
     * Pressing back ends the call without the satisfaction survey.
     */
    @Override
    public void onBackPressed() {
        //挂断先解绑
        try {
            // Registration runs on the thread pool and may not have happened yet.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.d("HeadSetReceiver", "onBackPressed: Receiver not registered ");
        }

        surfaceDestroy();

        // Released with reason "1", where the close and hang-up paths use "0".
        client.videoPageRelease("1");

        //通知调用方用户按返回键退出
        if (Data.getUserInfo().getChannel().equals(CallingPage.channelForIdentityCheck) ||Data.getUserInfo().getChannel().equals(CallingPage.channelForPOS)
                || Data.getUserInfo().getChannel().equals(CallingPage.channelForAddressCheck)|| Data.getUserInfo().getChannel().equals(CallingPage.channelForCert) ){
            // For the identity-check, POS, address-check and certificate channels, CallingPage is
            // given result code "3" with the user-exit text for its caller.
            CallingPage.callInstance.setResultIntent("3","用户按返回键退出",0);
        }

        // Called last, so the default back handling finishes the page only after the call has been
        // released.
        super.onBackPressed();

    }
}
