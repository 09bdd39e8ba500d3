/*
 * Test launcher for CallingPage. A button reads customer id, channel, level and agent id from text
 * fields, adds a fixed agent name, group, photo and branch code plus one-field JSON customer info,
 * and starts CallingPage for a result. When CallingPage finishes, onActivityResult shows the
 * returned checkInfo text in a dialog.
 */
package com.example.administrator.vcsccandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Objects;

import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity {

    private EditText custIdText;
    private EditText custChannelText;
    private EditText custLevelText;
    private EditText agentIdText;

    private Button videoCallButton;

    private String custId;
    private String custChannel;
    private String custLevel;
    private String agentId;
    private String agentName;
    private String agentGroup;
    private String agentPhoto;
    private String custInfo;
    private String agentDepartCode;

    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static Main2Activity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        * 隐藏action_bar
        * */
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main2);
        instance = this;

        custIdText = findViewById(R.id.custIdText);
        custChannelText=findViewById(R.id.channelText);
        custLevelText=findViewById(R.id.levelText);
        agentIdText=findViewById(R.id.agentIdText);

        videoCallButton = findViewById(R.id.button_VideoCall);
        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                custId = custIdText.getText().toString().trim();
                custChannel=custChannelText.getText().toString().trim();
                custLevel=custLevelText.getText().toString().trim();
                agentId=agentIdText.getText().toString().trim();
                // Fixed test values; the photo value "default" makes CallingPage show its built-in
                // agent icon.
                agentName="未分配";
                agentGroup="示例客服中心";
                agentPhoto="default";
                agentDepartCode="0000000002";
                // 测试用的客户信息
                JSONObject json = new JSONObject();
                try {
                    json.put("stagingId", "99900000000000000000000000000001");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                custInfo= json.toString();

                Log.d("返回的信息", String.valueOf(custInfo.length()));

                Intent intent = new Intent(Main2Activity.this, CallingPage.class);

                intent.putExtra("customerId",custId);
                intent.putExtra("channel", custChannel);
                intent.putExtra("level", custLevel);
                intent.putExtra("agentId", agentId);
                intent.putExtra("agentName",agentName);
                intent.putExtra("agentGroup",agentGroup);
                intent.putExtra("agentPhoto",agentPhoto);
                intent.putExtra("customerInfo", custInfo);
                intent.putExtra("agentDepartCode", agentDepartCode);
                // An explicit empty branch code; CallingPage would also turn a missing one into an
                // empty string.
                intent.putExtra("customerDepartCode","");
                // Uses request code 1, but onActivityResult treats every request code the same
                // way.
                startActivityForResult(intent, 1);


            }
        });


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A finish without a result intent arrives as null and shows nothing.
        if(data == null){
            return;
        }

        // requireNonNull throws when the result intent has no extras; a missing checkInfo is shown
        // as the text "null".
        String displayValue = Objects.requireNonNull(data.getExtras()).getString("checkInfo");
        if(displayValue == null){
            displayValue = "null";
        }
        // 弹窗显示返回的信息
        Log.d("返回的信息", displayValue);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("测试")
                .setMessage(displayValue)
                .create();
        alertDialog.show();
    }
}
