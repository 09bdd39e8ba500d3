package com.example.administrator.vcsccandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every broadcast it receives without reading the intent.
 */
public class HeadSetReceiver extends BroadcastReceiver {

    // 耳机状态变化的回调接口
    private AudioListener audioListener;

    /**
     * setAudioListener must be called before this receiver is registered, otherwise
     * audioListener is null here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
                // 收到广播后回调获取耳机状态
                audioListener.getAudioDeviceState();
    }

    // 设置回调实例
    public void setAudioListener(AudioListener listener) {
                audioListener = listener;
    }

    /*
    * 接口
    * */
    public interface AudioListener {
                void getAudioDeviceState();
    }
}
