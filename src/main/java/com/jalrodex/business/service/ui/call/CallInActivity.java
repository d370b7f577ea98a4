/*
 * Shows an incoming voice call: it rings when created, lets the user answer, reject or hang up,
 * and hangs up by itself when nobody answers for about a minute. It registers with
 * VoiceCallManager as a call listener in onCreate. The Confirmed state swaps the unanswered
 * countdown for a per-second timer that fills the call time label. Any state other than Confirmed
 * or Connecting shows the end text and closes the screen after 500 ms. Both timer chains run on
 * uiHandler and share the countdown and callSecond counters.
 */
package com.jalrodex.business.service.ui.call;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.call.VoiceCallManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.ui.PackActivity;

public class CallInActivity extends PackActivity implements VoiceCallManager.CallOtherCallBack, View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * 来电用户
     */
    private User callUser;
    private ImageView userHead;
    private TextView userName;
    private TextView callStateTextView;
    private LinearLayout callComingLayout;
    private LinearLayout callAnsweredLayout;
    private TextView callTime;

    /**
     * Passed to answerCall and rejectCall; hangupCall takes no id.
     */
    private String callId;
    private Ringtone ringtone;
    private AudioManager audioManager;


    /**
     * Never reset by onResume, so a pause and resume continues the same minute instead of starting
     * a new one.
     */
    private int countdown;//倒计时挂断
    private int callSecond = 0;//接通计时
    /**
     * Stays null until the call is Confirmed; once set, it is what stops countdownForHangUp from
     * restarting the countdown on later resumes.
     */
    private CallTimeRunnable callTimeRunnable;
    /**
     * One instance is reused so that removeCallbacks can find and cancel its pending posts.
     */
    private final CountdownRunnable countdownRunnable = new CountdownRunnable();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // callUser and callId are read only in onCreate, so a new intent updates getIntent but not
        // the caller or call id shown here.
        setIntent(intent);
    }

    @Override
    protected void fetchData() {
        userName.setText(callUser.getName());
        // Skips the image load once the activity is reported destroyed, as Glide.with rejects a
        // destroyed activity.
        if (!ServiceAppLike.isDestroyed(this)) {
            // Uses the middle-sized image and shows the default head both while loading and on
            // error.
            String path = ServiceUtils.getImagePathByType(callUser.getPicPath(), Constants.ImageType.MIDDLE_IMG);
            Glide.with(this).load(path)
                    .placeholder(R.mipmap.icon_default_head)
                    .error(R.mipmap.icon_default_head)
                    .centerCrop()
                    .into(userHead);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this screen appear over the lock screen and wake the display, so a call can be seen
        // on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The caller comes from EXTRA_DEFAULT_DATA and the call id from EXTRA_DATA2.
        callUser = (User) getIntent().getSerializableExtra(EXTRA_DEFAULT_DATA);
        callId = getIntent().getStringExtra(EXTRA_DATA2);

        setContentView(R.layout.activity_call_in);
        initView();
        VoiceCallManager.getInstance().addCallListener(this);
        // Needs audioManager from above, since playCallInSound switches its mode and speaker.
        playCallInSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 倒计时执行挂断
        countdownForHangUp();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the call directly; it asks first, and Cancel keeps the call going.
        showConfirmDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every exit path ends the call and stops the hang-up countdown here. The audio mode and
        // microphone mute state changed during the call are then restored.
        uiHandler.removeCallbacks(countdownRunnable);
        VoiceCallManager.getInstance().hangupCall();
        VoiceCallManager.getInstance().removeListener(this);
        stopRingtone();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_hangup:
                onHangupClick();
                break;
            case R.id.btn_reject:
                onRejectClick();
                break;
            case R.id.btn_answer:
                onAnswerClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // Checked pauses sending voice through the call manager and unchecked resumes it.
        if (id == R.id.cb_silence) {
            if (isChecked) {
                onCloseSilenceClick();
            } else {
                onOpenSilenceClick();
            }

        } else if (id == R.id.cb_hands_free) {
            if (isChecked) {
                openSpeakerOn();
            } else {
                closeSpeakerOn();
            }
        }
    }

    @Override
    public void callStateUpdate(VoiceCallManager.VoiceCallState callState) {
        // Any state besides Confirmed and Connecting is treated as the end of the call.
        if (callState == VoiceCallManager.VoiceCallState.Confirmed) {
            onConfirmedCall();
        } else if (callState == VoiceCallManager.VoiceCallState.Connecting) {
            callStateTextView.setText(R.string.waiting_me_answer);
        } else {
            // Stops the call timer and closes after 500 ms, so the end text stays visible briefly.
            callStateTextView.setText(R.string.finish_call);
            uiHandler.removeCallbacks(callTimeRunnable);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        }
    }

    /**
     * These callbacks of the listener interface are not used by this screen.
     */
    @Override
    public void callStateUpdate(int state, String from, String to) {

    }

    @Override
    public void inComingCall(String from, String to, VoiceCallManager.VoiceCallType callType) {

    }

    @Override
    public void netStateUpdate(String account, int netState) {

    }

    private void initView() {
        userHead = getViewById(R.id.iv_head);
        userName = getViewById(R.id.tv_name);
        callStateTextView = getViewById(R.id.tv_call_state);
        callComingLayout = getViewById(R.id.ll_call_coming);
        callAnsweredLayout = getViewById(R.id.ll_call_answered);
        callTime = getViewById(R.id.tv_call_time);

        callComingLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the answered controls' space in the layout until
        // answering.
        callAnsweredLayout.setVisibility(View.INVISIBLE);
        callStateTextView.setText(R.string.is_calling);
        findViewById(R.id.btn_reject).setOnClickListener(this);
        findViewById(R.id.btn_hangup).setOnClickListener(this);
        findViewById(R.id.btn_answer).setOnClickListener(this);
        CheckBox handFreeCheck = getViewById(R.id.cb_hands_free);
        // The listener is attached before setChecked(false), so a box the layout starts checked
        // fires the unchecked handler and the matching audio or voice state is applied.
        handFreeCheck.setOnCheckedChangeListener(this);
        handFreeCheck.setChecked(false);

        CheckBox silenceCheckBox = getViewById(R.id.cb_silence);
        silenceCheckBox.setOnCheckedChangeListener(this);
        silenceCheckBox.setChecked(false);
    }

    /**
     * 倒计时,60s以后自动挂断
     */
    private void countdownForHangUp() {
        // The first tick runs at once and later ticks 1000 ms apart. countdown reaches 61 after
        // about 60 seconds and the call is hung up. One chain at a time, and none once the call
        // is answered (callTimeRunnable set).
        uiHandler.removeCallbacks(countdownRunnable);
        if (callTimeRunnable == null) {
            uiHandler.post(countdownRunnable);
        }
    }


    private void onOpenSilenceClick() {
        try {
            EMClient.getInstance().callManager().resumeVoiceTransfer();
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
    }

    private void onCloseSilenceClick() {
        try {
            EMClient.getInstance().callManager().pauseVoiceTransfer();
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
    }

    private void openSpeakerOn() {
        try {
            // Turns the speaker on only if it is off, then sets communication mode in either case;
            // any exception is printed and swallowed.
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
            //通话模式
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeSpeakerOn() {
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onAnswerClick() {
        // Answering first routes sound to the earpiece, undoing the speaker that playCallInSound
        // turned on for the ring.
        closeSpeakerOn();

        VoiceCallManager.getInstance().answerCall(callId);
        callComingLayout.setVisibility(View.GONE);
        callAnsweredLayout.setVisibility(View.VISIBLE);
        // 关闭来电响铃
        stopRingtone();
    }

    private void onRejectClick() {
        // After finish, onDestroy still calls hangupCall as well.
        VoiceCallManager.getInstance().rejectCall(callId);
        finish();
    }

    private void onHangupClick() {
        // Also reached from CountdownRunnable when the minute runs out.
        VoiceCallManager.getInstance().hangupCall();
        countdown = 0;
        finish();
    }

    /**
     * 电话接通
     */
    private void onConfirmedCall() {
        // The label, the countdown cancel and the timer start all run on the UI thread whichever
        // thread reports the state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callTime.setText("00:00");
                uiHandler.removeCallbacks(countdownRunnable);
                callTimeRunnable = new CallTimeRunnable();
                // The first tick comes one second later and shows 00:01.
                uiHandler.postDelayed(callTimeRunnable, 1000);
            }
        });
    }

    /**
     * 播放来电铃声
     */
    private void playCallInSound() {
        // Ringtone mode with the speaker on makes the ring play out loud.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, ringUri);
        ringtone.play();
    }

    private void stopRingtone() {
        // Stops only a playing ringtone, so being called both on answer and in onDestroy does no
        // harm.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    /**
     * 退出确认提示
     */
    private void showConfirmDialog() {
        new AlertDialog.Builder(this, R.style.common_dialog_theme)
                .setTitle(R.string.title_tips).setMessage(R.string.confirm_quit_voice_call)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same steps as the hang-up button.
                        VoiceCallManager.getInstance().hangupCall();
                        countdown = 0;
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }


    private class CountdownRunnable implements Runnable {

        @Override
        public void run() {
            // The immediate first tick makes countdown 1; the 61st tick, about 60 s later, makes
            // it 61 > 60, hangs up and posts nothing more.
            countdown++;
            if (countdown > 60) {
                onHangupClick();
            } else {
                uiHandler.postDelayed(this, 1000);
            }
        }
    }

    private class CallTimeRunnable implements Runnable {

        @Override
        public void run() {
            // For 75 seconds, min is 1 and second is 15, which gives "01:15"; past 99 minutes the
            // minutes show three digits.
            callSecond++;
            int min = callSecond / 60;
            int second = callSecond % 60;
            callTime.setText(String.format("%02d", min) + ":" + String.format("%02d", second));
            uiHandler.postDelayed(this, 1000);
        }
    }
}
