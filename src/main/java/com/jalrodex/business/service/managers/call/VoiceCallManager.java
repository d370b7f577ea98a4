/*
 * Abstract base for the voice-call backends, with a lazily created singleton that getInstance
 * always builds as an HXVoiceCallManager. It owns the listener list that subclasses iterate to
 * deliver call events. It also holds login and init flags that the base class only reads, through
 * isLoginSuccess and isInitSuccess. makeCallPhone passes straight through to makeCall.
 * setInComingActivity and handleInComingIntent are empty defaults that a backend may override.
 */
package com.jalrodex.business.service.managers.call;

import android.content.Context;
import android.content.Intent;

import com.jalrodex.business.service.models.User;

import java.util.ArrayList;
import java.util.List;

public abstract class VoiceCallManager {
    protected boolean isLoginSuccess = false;//是否登录成功
    protected boolean isCreated = false;//是否初始化成功
    /**
     * Duplicate adds are kept, so one listener added twice gets each event twice; remove drops
     * only one occurrence.
     */
    protected List<CallOtherCallBack> voiceCallListenerList = new ArrayList<>();//监听器集合
    private static VoiceCallManager instance;


    protected VoiceCallManager() {
    }

    public static VoiceCallManager getInstance() {
        if (instance == null) {
            synchronized (VoiceCallManager.class) {
                // The second check inside the lock keeps two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    // TODO: 此处可定义接口区分根据不同的呼叫方式生成实列
                    instance = new HXVoiceCallManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化语音呼叫
     *
     * @param context 会话上下文
     */
    public abstract void initVoiceCall(Context context);

    /**
     * 接听电话
     *
     * @param fromMobile 接听的电话号码
     * @return 接听成功返回0
     */
    public abstract int answerCall(String fromMobile);

    /**
     * 挂断电话
     */
    public abstract void hangupCall();

    /**
     * 释放初始化对象
     */
    public abstract void release();

    /**
     * 绑定监听器
     */
    public void addCallListener(CallOtherCallBack voiceCallListener) {
        voiceCallListenerList.add(voiceCallListener);
    }

    public void clearListeners() {
        voiceCallListenerList.clear();
    }

    public void removeListener(CallOtherCallBack voiceCallListener){
        voiceCallListenerList.remove(voiceCallListener);
    }
    /**
     * 呼出电话
     */
    public abstract int makeCall(String phoneNumber);

    /**
     * 呼出电话
     */
    public int makeCallPhone(String phone) {
        // Returns whatever the backend returns; for the HX backend that is 0 when dialed and -1
        // when the service is not ready.
        return makeCall(phone);
    }

    /**
     * 拒接电话
     */
    public abstract int rejectCall(String phoneNumber);

    /**
     * 登录是否成功
     *
     * @return 登录state， true : 是
     */
    public boolean isLoginSuccess() {
        return isLoginSuccess;
    }

    /**
     * 是否初始化成功
     *
     * @return 返回true则初始化成功
     */
    public boolean isInitSuccess() {
        return isCreated;
    }

    public void setInComingActivity(Class<?> defaultInComingAfter) {

    }

    public void handleInComingIntent(Intent intent, InComingCallBack inComingCallBack) {

    }

    public abstract String getCallNumber(User user);

    /**
     * The HX backend calls only the callStateUpdate(VoiceCallState) method of this interface.
     */
    public interface CallOtherCallBack {
        /**
         * 出来来电事件
         *
         * @param from     来电电话
         * @param to       目标人员电话
         * @param callType 呼叫类型
         */
        void inComingCall(String from, String to, VoiceCallType callType);

        /**
         * 通话对方状态
         *
         * @param state 通话状态
         * @param from  来电电话号码
         * @param to    目标人员电话
         */
        void callStateUpdate(int state, String from, String to);

        /**
         * 通话状态
         *
         * @param voiceCallState 电话状态
         */
        void callStateUpdate(VoiceCallState voiceCallState);

        /**
         * 当前网络状态
         *
         * @param account  来电电话号码
         * @param netState 网络状态
         */
        void netStateUpdate(String account, int netState);
    }

    public interface InComingCallBack {
        void afterInComing(String from, String type);
    }

    /**
     * The HX backend sends only Connecting, Confirmed and Disconnected.
     */
    public enum VoiceCallState {
        Calling, Connecting, Confirmed, Disconnected, Busy
    }

    public enum VoiceCallType {
        MK, HX, YTX
    }

}
