/*
 * Process-wide singleton around the EMClient messaging SDK. init configures the SDK once, only in
 * the main process, and wires its connection events to the app. login and logout pass the SDK's
 * results on to the caller's callbacks. init must have succeeded before login does anything.
 * Connection events flow from the EMConnectionListener through the protected on* hooks to the
 * kick-offline and connected listeners, which init points at ServiceAppLike.
 */
package com.jalrodex.business.service.utils.im;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;

import java.util.Iterator;
import java.util.List;

public class HXSDKHelper {
    private final static String TAG = "HXSDKHelper";

    /**
     * Created lazily on the first getInstance call.
     */
    private static HXSDKHelper instance = null;

    /**
     * Written only inside the synchronized init. It is set after every listener is wired, so true
     * means the handlers are in place.
     */
    private boolean sdkInited = false;

    protected OnKickOfflineListener kickOfflineListener;

    protected OnConnectedListener connectedListener;

    protected EMConnectionListener connectionListener;

    protected String hxAccount = null;
    protected String hxPassword = null;
    protected Context appContext = null;

    private HXSDKHelper() {
    }

    /**
     * The class lock is taken only while instance is still null. Later calls return the existing
     * object without locking.
     */
    public static HXSDKHelper getInstance() {
        if (instance == null) {
            synchronized (HXSDKHelper.class) {
                if (instance == null) {
                    instance = new HXSDKHelper();
                }
            }
        }
        return instance;
    }

    public boolean isSdkInited() {
        return sdkInited;
    }

    /**
     * Returns false, leaving sdkInited false, when called outside the main process. Returns true
     * once initialised and on every later call.
     */
    public synchronized boolean init(Context context) {
        if (!sdkInited) {
            // This assignment must come before the process check, because isMainProcess and
            // getProcessName read appContext.
            appContext = context;

            boolean mainProcess = isMainProcess();
            if (!mainProcess) {
                return false;
            }

            EMClient.getInstance().init(context, getDefaultOptions());

            // Each call to setConnectionListener adds one more listener to the client. It is
            // called once here, so events are delivered once.
            setConnectionListener();
            // Every path that opens the IM (fresh login, logged-in start, offline start) passes
            // here once per process, so the app's kick, reconnect and call handlers join here.
            setOnKickOfflineListener(ServiceAppLike.getInstance());
            setOnConnectedListener(ServiceAppLike.getInstance());
            ServiceAppLike.getInstance().initVoiceCall();

            sdkInited = true;

            if (ServiceUtils.isTestEnv()) {
                EMClient.getInstance().setDebugMode(true);
            }
        }
        return true;
    }

    /**
     * Checks run in this order: SDK not initialised fails with -1; an existing session succeeds
     * without looking at worker; a null worker fails with -1. Only then does it log in with the
     * worker's account. The callback may be null at every step.
     */
    public void login(Worker worker, final ICallback<Boolean> callback) {
        if (!sdkInited) {
            if (callback != null) {
                callback.onFailed(-1, "sdk uninitialized");
            }
            return;
        }

        //已登录，直接回调登录成功、
        if (isLoggedInBefore()) {
            if (callback != null) {
                callback.onSuccess(true);
            }
            return;
        }

        //未登陆  且 user为空，直接返回登录失败
        if (worker == null) {
            if (callback != null) {
                callback.onFailed(-1, "worker is null");
            }
            return;
        }
        //未登陆，使用环信账号进行登录
        hxAccount = worker.getHxAccount();
        hxPassword = worker.getHxPassword();

        // The SDK's progress events are ignored. Only success and error reach the caller.
        EMClient.getInstance().login(hxAccount, hxPassword, new EMCallBack() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(final int code, final String message) {
                if (callback != null) {
                    callback.onFailed(code, message);
                }
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * Unlike login, this does not check sdkInited. All three SDK events, including progress, are
     * passed on when a callback is given.
     */
    public void logout(final EMCallBack callback) {
        EMClient.getInstance().logout(false, new EMCallBack() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }
        });
    }

    public boolean isLogined() {
        return EMClient.getInstance().isLoggedInBefore();
    }

    protected void setConnectionListener() {
        // Disconnect code 207 goes to onCurrentAccountRemoved, which does nothing. Code 206 goes
        // to onConnectionConflict, which triggers kickOffline. Any other code goes to
        // onConnectionDisconnected, which also does nothing.
        connectionListener = new EMConnectionListener() {
            @Override
            public void onConnected() {
                onConnectionConnected();
            }

            @Override
            public void onDisconnected(int error) {
                // 207: 账号被移除; 206: 账号在其他设备登录
                if (error == 207) {
                    onCurrentAccountRemoved();
                } else if (error == 206) {
                    onConnectionConflict();
                } else {
                    onConnectionDisconnected(error);
                }
            }
        };
        EMClient.getInstance().addConnectionListener(connectionListener);
    }

    /**
     * Fired only for disconnect code 206.
     */
    public interface OnKickOfflineListener {
        void kickOffline();
    }

    public interface OnConnectedListener {
        void onConnected();
    }

    public boolean isConnected() {
        // Reports false instead of throwing when the client instance is null. isLoggedInBefore
        // below does the same.
        return EMClient.getInstance() == null ? false : EMClient.getInstance().isConnected();
    }

    public boolean isLoggedInBefore() {
        return EMClient.getInstance() == null ? false : EMClient.getInstance().isLoggedInBefore();
    }

    /**
     * Holds a single listener, so a new one replaces the old one, and null silences the event.
     */
    public void setOnKickOfflineListener(OnKickOfflineListener listener) {
        kickOfflineListener = listener;
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
        connectedListener = listener;
    }


    /************************************************* 环信事件 *************************************************/

    protected void onConnectionConflict() {
        if (kickOfflineListener != null) {
            kickOfflineListener.kickOffline();
        }
    }

    protected void onCurrentAccountRemoved() {
    }

    protected void onConnectionConnected() {
        if (connectedListener != null) {
            connectedListener.onConnected();
        }
    }

    protected void onConnectionDisconnected(int error) {
    }


    /**
     * The current process counts as main only when its name equals the package name, ignoring
     * case. A null name, meaning the pid was not found, counts as not main.
     */
    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        String processAppName = getProcessName(pid);
        // 默认的APP会在以包名为默认的process name下运行，如果查到的process name不是APP的process name就立即返回
        if (processAppName == null || !processAppName.equalsIgnoreCase(appContext.getPackageName())) {
            KLog.d(TAG, "process error -> target : " + appContext.getPackageName() + "current : " + processAppName);
            return false;
        }
        return true;
    }

    /**
     * Looks for the running process whose pid matches. The looked-up application label is thrown
     * away; the lookup only matters if it throws. For a process named like "pkg:push",
     * getApplicationInfo fails, the exception is swallowed and the loop goes on. processName then
     * stays null, and isMainProcess returns false.
     */
    private String getProcessName(int pid) {
        String processName = null;
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = appContext.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) i.next();
            try {
                if (info.pid == pid) {
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName,
                            PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }

    /**
     * Invitations are not accepted automatically, read acks are on, delivery acks are off, and
     * auto-login is on. The app key comes from the env_hx_id string resource.
     */
    private EMOptions getDefaultOptions() {
        EMOptions options = new EMOptions();
        options.setAcceptInvitationAlways(false);

        options.setRequireAck(true);
        options.setRequireDeliveryAck(false);
        options.setAutoLogin(true);
        options.setAppKey(ServiceUtils.getString(R.string.env_hx_id));
        return options;
    }

    public interface HXSyncListener {
        void onSyncSucess(boolean success);
    }
}
