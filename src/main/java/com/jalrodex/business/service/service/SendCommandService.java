/*
 * Keeps a sticky service that polls for a one-shot, high-accuracy location every five seconds and
 * forwards each successful fix as share-location commands. A fix is stored in currentLocation and
 * handed to the main looper. There it is sent to the user a worker is sharing with, and to each
 * unfinished assistant-type appointment. Bound clients get a binder whose sendLocation triggers an
 * extra immediate request outside the polling cycle. onDestroy stops the location client and
 * clears the pending polls.
 */
package com.jalrodex.business.service.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.ShareLocationManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.utils.Utils;

import java.util.List;

/**
 * 发送命令service
 */
public class SendCommandService extends Service implements AMapLocationListener {
    /**
     * Delay in milliseconds between polls: 5 * 1000 = 5000.
     */
    private static final long CHECK_INTERVAL = 5 * 1000;
    public AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient;
    private AMapLocation currentLocation;
    /**
     * Bound to the looper of the thread that constructs the service and drives the polling loop,
     * whereas mainHandler always targets the main looper.
     */
    private Handler messageHandler = new Handler();
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new SendCommandServer() {
            @Override
            public void sendLocation() {
                requestLocation();
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initLocationClient();
        checkIfNeedSendLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only error code 0 counts as a fix. Null or failed results keep the previous
        // currentLocation and send no commands.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            currentLocation = aMapLocation;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processShareLocation();
                    processAppointment();
                }
            });
        }
    }

    private void processShareLocation() {
        //处理工作人员位置共享
        if (ShareLocationManager.getInstance().isWorkerSharingLocation()) {
            String shareToUserHxAccount = ShareLocationManager.getInstance().getShareToUserHxAccount();
            long createDate = ShareLocationManager.getInstance().getTargetMsgId(shareToUserHxAccount);
            // A command goes out only when a positive target id is stored for the shared-to
            // account; 0 or a negative value skips the send.
            if (createDate > 0) {
                String workerHeader = UserManager.getInstance().getCurrentWorker().getWorkerHeader();
                if (!TextUtils.isEmpty(shareToUserHxAccount) && currentLocation != null) {
                    MessageManager.getInstance().sendCommonShareLocationCommand(currentLocation.getLongitude(), currentLocation.getLatitude(), createDate, workerHeader, true, shareToUserHxAccount);
                }
            }
        }
    }

    private void processAppointment() {
        //处理预约小助手位置信息
        if (currentLocation != null) {
            UserManager.getInstance().getUnCompleteAppointmentList(new ICallback<List<AppointmentInfo>>() {
                @Override
                public void onSuccess(List<AppointmentInfo> result) {
                    if (!Utils.isListEmpty(result)) {
                        AppointmentInfo appointmentInfo;
                        // Each assistant appointment in the list gets its own command, addressed
                        // to that appointment's user account and tagged with its order number.
                        for (int i = 0; i < result.size(); i++) {
                            appointmentInfo = result.get(i);
                            if (appointmentInfo.isAssistantAppointment()) {
                                MessageManager.getInstance().sendAppointmentShareLocationCommand(currentLocation.getLongitude(), currentLocation.getLatitude(), appointmentInfo.getOrderNo(), appointmentInfo.getUserHxAccount());
                            }
                        }
                    }

                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {

                }
            });
        }
    }

    private void initLocationClient() {
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One-shot mode makes each startLocation call deliver a single fix, which is why every
        // poll starts location again.
        mLocationOption.setOnceLocation(true);
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(this);
    }


    private void checkIfNeedSendLocation() {
        // The next check is scheduled before the request, so the loop keeps running every 5000 ms
        // even when a request yields no fix. It stops only when onDestroy clears the handler.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIfNeedSendLocation();
            }
        }, CHECK_INTERVAL);

        requestLocation();
    }

    private void requestLocation() {
        // The option is applied again before each start, so the one-shot, high-accuracy settings
        // hold for every request, including those made through the binder.
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocationClient.onDestroy();
        // Passing null drops every pending callback, which ends the checkIfNeedSendLocation loop.
        messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A non-static inner binder type; bound clients cast the returned IBinder to it to call
     * sendLocation.
     */
    public abstract class SendCommandServer extends Binder {
        public abstract void sendLocation();
    }

}
