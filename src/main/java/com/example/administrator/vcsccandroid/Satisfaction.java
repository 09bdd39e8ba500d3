/*
 * Rating screen shown after a call: five star images act as a 1-to-5 selector, OK sends the chosen
 * score through WebRTCClient, and Skip calls its release method instead, after which both close
 * the activity. It reads the agent id from Data and the client from the static CallingPage
 * instance, so CallingPage must already exist. If WebRTCClient is still waiting for a recording
 * save result when the screen opens, a non-cancellable progress dialog blocks it, and a 90-second
 * check on CallingPage's handler ends the wait with a timeout result.
 */
package com.example.administrator.vcsccandroid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/*
    进入该页面时，如果仍在等待录像保存结果，就弹出一个等待录像保存结果的progressDialog，最多显示90秒；超时后如果仍在等待，就关闭该dialog并返回超时结果。
 */
public class Satisfaction extends AppCompatActivity {

    private ImageView agentPhoto; // 暂时没用到
    private ImageView firstStar;
    private ImageView secondStar;
    private ImageView thirdStar;
    private ImageView fourthStar;
    private ImageView fifthStar;

    private TextView agentName;
    private TextView agentGroup;
    private EditText messageBoard;

    private Button OKButton;
    private Button skipButton;

    /**
     * Stays 0 until a star is tapped, so pressing OK without choosing sends 0.
     */
    private int score = 0;

    private WebRTCClient client;

    /**
     * Set to this activity in onCreate; the timeout Toast below uses it as its context.
     */
    public static Satisfaction satisfactionInstance = null;

    /**
     * Created only when a save result is pending at onCreate; otherwise it stays null.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_satisfaction);
        satisfactionInstance = this;

        agentPhoto = findViewById(R.id.operatorPictureViewS);
        agentName = findViewById(R.id.operatorNameTextS);
        agentGroup = findViewById(R.id.operatorGroupTextS);
        firstStar = findViewById(R.id.firstStar);
        secondStar = findViewById(R.id.secondStar);
        thirdStar = findViewById(R.id.thirdStar);
        fourthStar = findViewById(R.id.fourthStar);
        fifthStar = findViewById(R.id.fifthStar);
        messageBoard = findViewById(R.id.messageBoard);
        OKButton = findViewById(R.id.button_OKS);
        skipButton = findViewById(R.id.button_SkipS);

        // The agent name view shows the target user's id from Data, not a display name.
        agentName.setText(Data.getTargetOneInfo().getId());

        client = CallingPage.callInstance.client;

        // Each star listener fills stars 1 through n, empties the rest and sets score to n; e.g.
        // tapping the fourth star and then the second leaves two full stars and a score of 2.
        firstStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                secondStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                score = 1;
            }
        });

        secondStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                secondStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                score = 2;
            }
        });

        thirdStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                secondStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                score = 3;
            }
        });

        fourthStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                secondStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
                score = 4;
            }
        });

        fifthStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                secondStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                score = 5;
            }
        });

        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the static WebRTCClient method rather than the client field fetched above.
                WebRTCClient.sendScoreMessage(score);
                finish();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping sends no score; WebRTCClient's release method is called instead before
                // the page closes.
                WebRTCClient.satisfactionRelease();
                finish();
            }
        });

        // The static flag is read once here, so the dialog appears only if the wait is still
        // pending when the page opens.
        if (WebRTCClient.waitingForSaveResult) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("等待录像保存结果");
            progressDialog.setMessage("等待中...");
            // Neither the back key nor an outside tap can close it, so the page stays blocked
            // until the dialog is dismissed in code.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Posted on CallingPage's handler with a delay of 90000 ms, which is 90 s; the
            // callback re-checks the flag and the dialog, so if the wait already ended and the
            // dialog was dismissed, it does nothing.
            CallingPage.callInstance.handler.postDelayed(() -> {
                if (WebRTCClient.waitingForSaveResult && null != progressDialog && progressDialog.isShowing()) {
                    // Clearing the flag marks the wait as over before the timeout result is passed
                    // to CallingPage with the arguments shown.
                    WebRTCClient.waitingForSaveResult = false;
                    progressDialog.dismiss();
                    CallingPage.callInstance.setResultIntent("3", "等待录像保存结果超时", -1);
                    Toast.makeText(satisfactionInstance, "等待录像保存结果超时", Toast.LENGTH_SHORT).show();
                }
            }, 90000);
        }
    }
}
