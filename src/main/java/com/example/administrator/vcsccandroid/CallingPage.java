/*
 * Runs the waiting screen of an outgoing video call. onCreate reads the subscription host, port
 * and address from the Main.prop asset, takes the customer and agent details from the launching
 * intent, stores them in the static Data holder and starts a call timer. It asks for camera and
 * microphone permission at once, and the WebRTCClient is built only in onRequestPermissionsResult,
 * when every permission is granted. That client reports back through the VideoIntent methods,
 * which post each screen update through the handler created in onCreate. Results for the caller
 * travel in the launching intent via setResultIntent, which channels B, C, C2 and D preset before
 * the call connects.
 */
package com.example.administrator.vcsccandroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Properties;

/**
 * Implements the callbacks of WebRTCClient.VideoIntent; the client receives this activity in its
 * constructor.
 */
public class CallingPage extends AppCompatActivity implements WebRTCClient.VideoIntent {
    private ImageView pictureView;
    private TextView nameText;
    private TextView groupText;
    private Chronometer timerView;
    private TextView queueNoView;
    private ImageButton cancelButton;
    private TextView hungUpReminder;
    private LinearLayout callingView;

    private String customerId;
    String customerChannel;
    private String customerLevel;
    private String operatorId;
    private String operatorName;
    private String operatorGroup;
    private String operatorPicture;
    private String customerInfo;
    private String agentDepartCode;  // 座席网点
    private String customerDepartCode;  // 客户网点

    private int videoWidth;
    private int videoHeight;

    /**
     * Created only after both permissions are granted, so it stays null if the user refuses;
     * onDestroy relies on this to decide whether to release.
     */
    WebRTCClient client;

    /**
     * Built in onCreate on the main thread, so runnables posted from client callbacks update views
     * on the UI thread.
     */
    public Handler handler;

    /**
     * Customer (source) and agent (target) records; the same objects are stored in Data, so later
     * edits through Data.getTargetOneInfo() also change targetOneInfo.
     */
    public UserInfo sourceInfo = new UserInfo();
    public UserInfo targetOneInfo = new UserInfo();

    // 主信息订阅地址，从配置文件中读取
    private String host;
    private String port;
    /**
     * Filled from Main.prop; onCreate then appends customerDepartCode + "_" + customerId to
     * subAddress.
     */
    private String subAddress;

    /**
     * Codes compared with the intent's "channel" extra; C, C2, D and B trigger the preset results
     * in onCreate and videoIntent.
     */
    public static final String channelForIdentityCheck = "C";
    public static final String channelForAddressCheck = "C2";
    public static final String channelForCert = "D";
    public static final String channelForPOS ="B";

    public static final String channelForMMSP = "A";

    /**
     * Read and cleared in onResume; a true value closes this page the next time it resumes.
     */
    public static boolean readyToFinish = false;

    /**
     * Static reference to the most recently created CallingPage, assigned in onCreate.
     */
    public static CallingPage callInstance = null;

    /*
     * 安卓6.0开始引入运行时权限
     * */
    private static final int requestCamera = 1;
    private static final int requestAudio = 2;

    /**
     * Code used by initPermission for the combined camera and microphone request.
     */
    private static final int requestCameraAndAudio = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * 隐藏action_bar
         * */
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // 设置Activity背景遮罩
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_overlay));

        // 读取配置文件
        Properties prop = new Properties();
        // try-with-resources closes the asset stream; on any failure host, port and subAddress
        // stay null and onCreate carries on.
        try (InputStream is = getAssets().open("Main.prop")) {
            prop.load(is);
            host = prop.getProperty("host");
            port = prop.getProperty("port");
            subAddress = prop.getProperty("subAddress");
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_calling_page);

        // 类的静态变量指向自己
        this.callInstance = this;

        handler = new Handler();

        Intent intent = getIntent();
        // The defaults apply only when the extra is absent: 960 high by 720 wide, later passed on
        // to VideoPage.
        videoHeight = intent.getIntExtra("videoHeight", 960);
        videoWidth = intent.getIntExtra("videoWidth",720);
        customerId = intent.getStringExtra("customerId");
        customerChannel = intent.getStringExtra("channel");
        customerLevel = intent.getStringExtra("level");
        operatorName = intent.getStringExtra("agentName");
        operatorPicture = intent.getStringExtra("agentPhoto");
        operatorId = intent.getStringExtra("agentId");
        operatorGroup = intent.getStringExtra("agentGroup");
        /*
        * 客户信息中加入业务类型字段"businessType": "对公开户安卓"
        * */
        customerInfo = intent.getStringExtra("customerInfo");
        // customerInfo must hold a JSON object; businessType is added or overwritten and the text
        // is rebuilt, so Data.setInfo below gets the enriched string.
        JSONObject customerInfoObj = JSONObject.parseObject(customerInfo);
        customerInfoObj.put("businessType", "对公开户安卓");
        customerInfo = customerInfoObj.toJSONString();

        agentDepartCode = intent.getStringExtra("agentDepartCode");

        // A missing agent branch code falls back to a fixed default, while a missing customer code
        // becomes an empty string.
        if(agentDepartCode == null){
            agentDepartCode = "0000000002";
        }

        customerDepartCode = intent.getStringExtra("customerDepartCode");

        if(customerDepartCode == null){
            customerDepartCode = "";
        }

        /*
         * 本次通话的客户和座席的信息存在Data里
         * */
        sourceInfo.setId(customerId);
        sourceInfo.setDepartCode(customerDepartCode);
        sourceInfo.setChannel(customerChannel);
        sourceInfo.setUserLevel(customerLevel);
        sourceInfo.setUserType("mobile");

        targetOneInfo.setUserName(operatorName);
        targetOneInfo.setDomainId(operatorGroup);
        targetOneInfo.setId(operatorId);
        targetOneInfo.setDepartCode(agentDepartCode);

        // Runs after the config read, so the suffix goes onto the configured address; for example,
        // customerDepartCode "" and customerId "42" append "_42".
        subAddress = subAddress + customerDepartCode + "_" + customerId;

        // Published to the static Data holder so code outside this activity can read the call's
        // participants.
        Data.setUserInfo(sourceInfo);
        Data.setTargetOneInfo(targetOneInfo);
        Data.setPhoto(operatorPicture);
        Data.setInfo(customerInfo);

        pictureView = findViewById(R.id.operatorPictureView);
        nameText = findViewById(R.id.operatorNameText);
        groupText = findViewById(R.id.operatorGroupText);
        cancelButton = findViewById(R.id.cancelButton);
        callingView = findViewById(R.id.callingView);
        timerView = findViewById(R.id.timerView2);
        hungUpReminder = findViewById(R.id.hungUpReminder0);

        // The labels keep their layout text when the name or group is null or empty.
        if(operatorName != null && operatorName.length() > 0) {
            nameText.setText(operatorName);
        }

        if(operatorGroup != null && operatorGroup.length() > 0) {
            groupText.setText(operatorGroup);
        }

        // Only the literal value "default" swaps in the built-in service icon; any other value
        // leaves the view as laid out.
        if ("default".equals(operatorPicture)) {
            pictureView.setBackground(getResources().getDrawable(R.drawable.icon_service));
        }

        // The timer counts from the moment the page is created.
        timerView.setBase(SystemClock.elapsedRealtime());
        timerView.start();

        // The client is not created here; that waits for the permission result.
        initPermission();

        // C、B、C2、D渠道预先设置返回结果
        if(customerChannel.equals(channelForIdentityCheck) || customerChannel.equals(channelForPOS) || customerChannel.equals(channelForAddressCheck) || customerChannel.equals(channelForCert)){
            setResultIntent("3","未成功呼入", -1);
        }

        // Release runs whether or not the call was answered, and the page finishes even if release
        // throws.
        cancelButton.setOnClickListener(view ->{
            try{
                // 触发释放，无论是不是已经接通
                WebRTCClient.callingPageRelease();
                finish();
            }catch(Exception e){
                finish();
            }
        });

    }

    /**
     * Presets the result again for channels C, C2, D and B with a new reason, then opens VideoPage
     * with the size read at creation; this page stays on the back stack.
     */
    @Override
    public void videoIntent() {
        // C、B、C2、D渠道预先设置返回结果
        if(customerChannel.equals(channelForIdentityCheck) || customerChannel.equals(channelForPOS) || customerChannel.equals(channelForAddressCheck) || customerChannel.equals(channelForCert)){
            setResultIntent("3","座席未提交面签结果", - 1);
        }
        Intent intent = new Intent(CallingPage.this, VideoPage.class);
        intent.putExtra("videoWidth", videoWidth);
        intent.putExtra("videoHeight", videoHeight);
        startActivity(intent);
    }

    @Override
    public void onCallGetMessage(String operatorNo, String queueNo) {

        // The shared target record is updated at once on the calling thread; only the view changes
        // are posted.
        Data.getTargetOneInfo().setId(operatorNo);

        handler.post(()->{
            // A non-empty operatorNo shows the agent number. With an empty operatorNo, queueNo is
            // a zero-based position, so "0" shows as position 1. If both are empty, the label is
            // unchanged.
            if(!"".equals(operatorNo)) {
                nameText.setText("座席工号：" + operatorNo);
            }
            if ("".equals(operatorNo) && !"".equals(queueNo)){
                nameText.setText("排队等待中，当前排在第"+String.valueOf(Integer.parseInt(queueNo)+1)+"位");
            }
        });
    }

    @Override
    public void onHungUpReceived(String reason){

        // Codes "0" to "3" become display texts; any other reason is shown as received.
        switch (reason) {
            case "0":
                reason = "座席已挂断！";
                break;
            case "1":
                reason = "座席异常掉线！";
                break;
            case "2":
                reason = "座席忙！";
                break;
            case "3":
                reason = "当前网络不佳！请调整网络后重试";
                break;
        }

        Data.setReceiveMsg(reason);

        handler.post(()->{
            hungUpReminder.setText(Data.getReceiveMsg());
            hungUpReminder.setVisibility(View.VISIBLE);
        });

        // After 3 seconds the call is released and the page closes, with the reminder visible in
        // the meantime.
        handler.postDelayed(new Runnable(){
            @Override
            public  void run(){
                WebRTCClient.callingPageRelease();
                finish();
            }
            },3000);
    }

    @Override
    /*
     * 网络质量检测的显示
     * */
    public void showNetworkReminder(String msg){

        // Codes "0" to "2" map to quality texts; any other message is shown unchanged. The same
        // hungUpReminder view shows both network and hang-up texts, so the latest post wins.
        switch (msg) {
            case "0":
                msg = "当前网络不佳！请调整网络后重试";
                break;
            case "1":
                msg = "当前通话质量不佳！";
                break;
            case "2":
                msg = "当前通话质量良好！";
                break;
        }

        Data.setNetworkReminder(msg);

        handler.post(()->{
            hungUpReminder.setText(Data.getNetworkReminder());
            hungUpReminder.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onErrorMessage(String errorMsg){
        // Shows the raw error text, then releases and closes after 10 seconds instead of the 3
        // seconds used for a hang-up.
        Data.setReceiveMsg(errorMsg);
        handler.post(()->{
            hungUpReminder.setText(Data.getReceiveMsg());
            hungUpReminder.setVisibility(View.VISIBLE);
        });
        handler.postDelayed(new Runnable(){
            @Override
            public  void run(){
                WebRTCClient.callingPageRelease();
                finish();
            }
        },10000);

    }

    @Override
    public void setResultIntent(String result, String reason, int resultCode){
        // Writes into the launching intent itself, so repeated calls overwrite checkResult and
        // checkInfo; the last call before finish decides what the caller's onActivityResult
        // receives.
        Intent resultIntent = this.getIntent();
        resultIntent.putExtra("checkResult", result);
        resultIntent.putExtra("checkInfo", reason);
        this.setResult(resultCode, resultIntent);
    }

    /*
     * 安卓6.0开始引入运行时权限
     * */
    public static boolean selfPermissionGranted(Context context, String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;
        // Before API 23, permissions are granted at install, so true is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Apps targeting API 23 or higher use the runtime check; lower targets go through the
            // support PermissionChecker.
            if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                result = PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    private void initPermission() {
        // Both permissions are asked for in one request, so a single result callback covers them.
        String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, permissions, requestCameraAndAudio);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single denied entry fails the check; an empty grantResults array leaves it true.
        boolean hasAllGranted = true;
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasAllGranted = false;
            }
        }
        Log.d("权限回调 hasAllGranted", String.valueOf(hasAllGranted));
        if (!hasAllGranted){
            // The dialog offers the app's settings screen or closing. Every path, including
            // dismissing it, finishes the page, so no client is built without the permissions.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage("\r\n视频通话需要相机和麦克风权限，请授权")
                    .setPositiveButton("去授权", (dialog, which) ->{
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    })
                    .setNegativeButton("取消", (dialog, which) ->{
                        finish();  // 关闭页面
                    })
                    .setOnCancelListener((dialog)->{
                        finish();
                    })
                    .show();
            // The buttons exist only after show(), so the styling must follow it.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(15);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#008B8B"));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(15);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#008B8B"));
        } else {
            // The client receives this activity as its callback target, together with the
            // subscription address built in onCreate.
            client = new WebRTCClient(this, host, port, subAddress);
        }
    }

    @Override
    protected void onDestroy() {
        // A page left by the back key or recreated must not leave its call waiting in the queue.
        if (client != null) {
            // Release runs only when a client was built; a page closed from the permission dialog
            // never had one.
            WebRTCClient.callingPageRelease();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // The flag is checked before super.onResume and cleared after it, so a true value closes
        // the page only once.
        if(readyToFinish){
            finish();
        }
        super.onResume();
        readyToFinish = false;
    }
}
