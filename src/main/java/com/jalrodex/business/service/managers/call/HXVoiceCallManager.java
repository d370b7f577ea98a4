/*
 * Connects the app's voice calls to the Hyphenate SDK call manager behind the VoiceCallManager
 * API. initVoiceCall registers a receiver for the SDK's incoming-call broadcast and a call-state
 * listener. Each state change is posted to the main thread and turned into a VoiceCallState for
 * every registered CallOtherCallBack. The isCalling flag gates the receiver: makeCall, answerCall
 * and the first incoming broadcast set it, and hangupCall, rejectCall, a failed makeCall or a
 * failed caller lookup clear it. For an incoming call, the caller's User is looked up by the
 * Hyphenate account, and CallInActivity opens with that user and the raw account.
 */
package com.jalrodex.business.service.managers.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.EMNoActiveCallException;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.socks.library.KLog;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.ui.call.CallInActivity;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.PackActivity;

public class HXVoiceCallManager extends VoiceCallManager {

    /**
     * True from dialing, answering or the first incoming broadcast until hangup, reject or a
     * failure resets it; while it is true, further incoming broadcasts are ignored.
     */
    private boolean isCalling;

    @Override
    public void initVoiceCall(Context context) {
        KLog.d("init voice call..");
        IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
        // Each call registers another receiver and another state listener, so calling this twice
        // delivers every event twice.
        context.registerReceiver(new CallReceiver(), callFilter);
        EMClient.getInstance().callManager().addCallStateChangeListener(new EMCallStateChangeListener() {

            @Override
            public void onCallStateChanged(final CallState callState, CallError error) {
                KLog.d("Callstate " + callState);
                // The SDK reports state on its own thread; posting to the main looper makes every
                // callStateUpdate run on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallOtherCallBack callBack : voiceCallListenerList) {
                            // ANSWERING and CONNECTING both map to Connecting, ACCEPTED maps to
                            // Confirmed and DISCONNECTED to Disconnected. Any other state forwards
                            // nothing, so Calling and Busy are never sent from here.
                            switch (callState) {
                                case ANSWERING:
                                    callBack.callStateUpdate(VoiceCallState.Connecting);
                                    break;
                                case CONNECTING:
                                    callBack.callStateUpdate(VoiceCallState.Connecting);
                                    break;
                                case ACCEPTED:
                                    callBack.callStateUpdate(VoiceCallState.Confirmed);
                                    break;
                                case DISCONNECTED:
                                    callBack.callStateUpdate(VoiceCallState.Disconnected);
                                    break;
                            }
                        }
                    }
                });
            }

        });
    }

    @Override
    public void release() {

    }

    @Override
    public String getCallNumber(User user) {
        // The call address for a user is their Hyphenate account, which is what makeCall expects.
        return user.getHxAccountService();
    }

    @Override
    public int makeCall(String phone) {
        // Set before dialing so incoming broadcasts during an outgoing call are ignored. When the
        // service is not ready no call is placed: it is cleared again and -1 is returned.
        isCalling = true;
        try {
            EMClient.getInstance().callManager().makeVoiceCall(phone);
        } catch (EMServiceNotReadyException e) {
            e.printStackTrace();
            isCalling = false;
            return -1;
        }
        return 0;
    }

    @Override
    public void hangupCall() {
        // Cleared before the state check, so incoming broadcasts are handled again even if ending
        // the call throws.
        isCalling = false;
        try {
            KLog.d("hangup call");
            EMCallStateChangeListener.CallState callState = EMClient.getInstance().callManager().getCallState();
            // endCall is skipped when the call manager is already IDLE; a no-active-call exception
            // is only logged.
            if (callState != EMCallStateChangeListener.CallState.IDLE) {
                EMClient.getInstance().callManager().endCall();
            }
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int answerCall(String fromMobile) {
        // Set before answering so a repeated incoming broadcast for the same call does not open
        // another screen. The method returns 0 even when there is no active call.
        isCalling = true;
        try {
            KLog.d("answerCall call");
            EMClient.getInstance().callManager().answerCall();
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int rejectCall(String fromMobile) {
        // Always returns 0; a no-active-call exception from the SDK is only logged.
        isCalling = false;
        try {
            KLog.d("rejectCall call");
            EMClient.getInstance().callManager().rejectCall();
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Only the first broadcast opens the call screen; isCalling stays true until hangup or
            // reject. When the lookup fails no screen opens and isCalling is reset.
            if (!isCalling) {
                isCalling = true;
                // The caller's account is read from the "from" extra; "type" is only logged.
                final String from = intent.getStringExtra("from");
                String type = intent.getStringExtra("type");
                KLog.d("in coming call " + from + " : " + type);
                UserManager.getInstance().findUserByHXAccount(from, new ICallback<User>() {
                    @Override
                    public void onSuccess(User data) {
                        Intent intent = new Intent(context, CallInActivity.class);
                        intent.putExtra(PackActivity.EXTRA_DEFAULT_DATA, data);
                        intent.putExtra(PackActivity.EXTRA_DATA2, from);
                        // Needed because the activity is started from a receiver context, not from
                        // an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onFailed(int errCode, String message) {
                        isCalling = false;
                    }
                });
            }
        }
    }

}
