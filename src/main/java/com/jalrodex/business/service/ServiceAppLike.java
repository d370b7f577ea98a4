/*
 * Runs the app's startup and shutdown as the delegate Tinker creates in place of the Application.
 * onBaseContextAttached installs MultiDex and then Tinker through TinkerManager. onCreate then
 * initializes utilities, publishes the static instance, starts analytics, refreshes the token,
 * sets up the speech SDK and starts a background recorder with a broadcast receiver that drives
 * it. It also answers IM helper events: a kick-offline callback opens MainActivity only when the
 * app is in the foreground, and a connect callback logs the current worker in. isDestroyed is a
 * standalone static check on whether a Context's activity is gone.
 */
package com.jalrodex.business.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentActivity;

import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechUtility;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.app.DefaultApplicationLike;
import com.tendcloud.tenddata.TCAgent;
import com.jalrodex.business.service.constants.Constants.Actions;
import com.jalrodex.business.service.managers.TokenManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.managers.call.VoiceCallManager;
import com.jalrodex.business.service.managers.tinker.TinkerManager;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.business.service.utils.thread.CoreManager;
import com.jalrodex.business.service.utils.voices.PcmRecorder;
import com.jalrodex.business.service.utils.voices.RecorderReceiver;
import com.jalrodex.common.logic.base.ICallback;

/**
 * DefaultApplicationLike的子类，作为Application的代理，
 * 应用的初始化逻辑写在这里，Tinker也在这里初始化
 */
public class ServiceAppLike
        extends DefaultApplicationLike
        implements HXSDKHelper.OnKickOfflineListener, HXSDKHelper.OnConnectedListener {

    private SharedPreferences sharedPreferences;
    /**
     * Receiver created and registered in initRecorder for the three recorder actions.
     */
    private RecorderReceiver recorderReceiver;

    /**
     * Assigned in onCreate, not in the constructor, so getInstance returns null until onCreate has
     * run.
     */
    private static ServiceAppLike instance;

    public static ServiceAppLike getInstance() {
        return instance;
    }


    public ServiceAppLike(Application application,
                          int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                          long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag,
                applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    /**
     * install multiDex before install tinker
     *
     * @param base
     */
    @Override
    public void onBaseContextAttached(Context base) {
        // super runs first, then MultiDex.install, and only after that any TinkerManager call.
        super.onBaseContextAttached(base);
        //1. you must install multiDex whatever tinker is installed!!!!
        MultiDex.install(getApplication());
        //2. we can set listener to Tinker
        TinkerManager.setTinkerApplicationLike(this);
        // Crash protection and upgrade retry are set before installTinker is called; keep that
        // order when adding Tinker options.
        TinkerManager.initFastCrashProtect();
        TinkerManager.setUpgradeRetryEnable(true);
        TinkerManager.installTinker(this);
        Tinker.with(getApplication());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first in onCreate, ahead of publishing the instance and every SDK setup below.
        ServiceUtils.initUtils(getApplication());
        instance = this;
        //统计应用的使用时长
        initTalkingData();
        // The token is refreshed on every process start, before the speech SDK and the recorder
        // are set up.
        TokenManager.getInstance().updateToken();
        initSpeechUtility(getApplication());
        initRecorder();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Listeners are cleared in every case, but the call session is released only for a
        // logged-in user, the same state in which initVoiceCall sets it up.
        VoiceCallManager.getInstance().clearListeners();
        if (UserManager.getInstance().isLogin()) {
            VoiceCallManager.getInstance().release();
        }
        TokenManager.getInstance().onDestroy();
    }


    @Override
    public void kickOffline() {
        // When the app is in the background the kick is dropped here and no screen is opened.
        if (ServiceUtils.isForegroundApp()) {
            MainActivity.launchForKick(getApplication());
        }
    }

    private void initTalkingData() {
        // Turns on the SDK's logging and its reporting of uncaught exceptions, then starts it with
        // the Application.
        TCAgent.LOG_ON = true;
        TCAgent.init(getApplication());
        TCAgent.setReportUncaughtExceptions(true);
    }

    public void initRecorder() {
        // startRecording is posted to the worker thread, so it runs off the calling thread; the
        // post returns at once and the receiver below is registered without waiting for it.
        CoreManager.getWorkThread().postToWorker(new Runnable() {
            @Override
            public void run() {
                PcmRecorder.getInstance().startRecording();
            }
        });
        // The filter holds only the three recorder control actions; the ON_IAT_* result actions
        // are not received here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Actions.START_IAT_RECORD);
        intentFilter.addAction(Actions.STOP_IAT);
        intentFilter.addAction(Actions.INIT_IAT);
        recorderReceiver = new RecorderReceiver();
        getApplication().registerReceiver(recorderReceiver, intentFilter);
    }

    /**
     * Returns true for null; otherwise false unless called on the main thread with a
     * non-Application context whose activity reports destroyed. Before API 17 an activity always
     * counts as alive. Example: a ContextThemeWrapper around a destroyed Activity is unwrapped by
     * the recursion below and yields true.
     */
    public static boolean isDestroyed(Context context) {
        boolean activitysDestroyed = false;
        boolean mainLooper = Looper.myLooper() == Looper.getMainLooper();
        if (context == null) {
            return true;
        }
        // The null test here is always true because of the early return above; Application is
        // excluded before the ContextWrapper branch, since Application is itself a wrapper.
        if (mainLooper && context != null && !(context instanceof Application)) {
            if (context instanceof FragmentActivity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    activitysDestroyed = ((FragmentActivity) context).isDestroyed();
                } else {
                    activitysDestroyed = false;
                }
            } else if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    activitysDestroyed = (((Activity) context)).isDestroyed();
                } else {
                    activitysDestroyed = false;
                }
            } else if (context instanceof ContextWrapper) {
                // Unwraps one layer and repeats; the recursion ends at an Activity, at a null base
                // (true) or at a context that is not a wrapper (false).
                activitysDestroyed = isDestroyed(((ContextWrapper) context).getBaseContext());
            }
        }
        return activitysDestroyed;
    }

    /**
     * initialize SpeechUtility for iflytek
     *
     * @param context
     */
    private void initSpeechUtility(Context context) {
        //设置日志开关
        Setting.setShowLog(false);
        // 设置你申请的应用appid,请勿在'='与appid之间添加任务空字符或者转义符
        StringBuffer param = new StringBuffer();
        // The parameters are joined into one comma-separated key=value string, in the form
        // appid=<id>,engine_mode=msc.
        param.append("appid=" + context.getString(R.string.app_id));
        param.append(",");
        param.append("engine_mode=msc");
        SpeechUtility.createUtility(context, param.toString());
    }


    /**
     * 初始化语音通话
     */
    public void initVoiceCall() {
        // Does nothing when no user is logged in. Otherwise UserManager checks the login: true
        // starts the voice call manager, false goes through the same kickOffline path as an IM
        // kick, and a failure is ignored, leaving calls uninitialized.
        if (UserManager.getInstance().isLogin()) {
            UserManager.getInstance().checkLoginState(new ICallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    if (aBoolean) {
                        VoiceCallManager.getInstance().initVoiceCall(getApplication());
                    } else {
                        ServiceAppLike.getInstance().kickOffline();
                    }
                }

                @Override
                public void onFailed(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void onConnected() {
        // Each IM connection logs the current worker into the helper; success and failure are both
        // ignored.
        HXSDKHelper.getInstance().login(UserManager.getInstance().getCurrentWorker(), new ICallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onFailed(int errorCode, String message) {

            }
        });
    }
}
