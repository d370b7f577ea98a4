/*
 * Runs as a sticky, unbound service that turns incoming chat SDK messages into system
 * notifications. On creation it posts a task that checks the login state and, if it matches,
 * registers the service as the SDK message listener. While the SDK is not yet initialised the task
 * retries every ten seconds, and on a mismatch it kicks the user offline. Each received message is
 * dropped when the app is in the foreground with the screen unlocked, or when it converts to an
 * invalid item. Otherwise the sender is looked up, and a notification and badge update follow.
 */
package com.jalrodex.business.service.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.socks.library.KLog;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.models.message.MessageItem;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.utils.HWBadgeUtil;
import com.jalrodex.business.service.utils.NotificationUtil;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.common.logic.base.ICallback;

import java.util.List;

public class NotificationService extends Service implements EMMessageListener {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceUtils.post(new AddHxListenerTask());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance runs onCreate and its listener registration again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removal uses the same guard as registration, so the SDK client is not touched before it
        // reports itself initialised.
        if (HXSDKHelper.getInstance().isSdkInited()) {
            EMClient.getInstance().chatManager().removeMessageListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(final List<EMMessage> list) {
        // The list is handled in a posted task rather than directly in the SDK callback, which is
        // why it is captured as final.
        ServiceUtils.post(new Runnable() {
            @Override
            public void run() {
                for (EMMessage emMessage : list) {
                    trySendNotification(emMessage);
                }
            }
        });
    }

    private void trySendNotification(final EMMessage emMessage) {
        if (emMessage == null) {
            return;
        }
        boolean isForegroundApp = ServiceUtils.isForegroundApp();
        boolean lockScreenOn = ServiceUtils.isLockScreenOn();
        // Notifications are suppressed only when the user can see the app, meaning foreground with
        // the screen not locked. A background app or a locked screen both go on to notify.
        if (isForegroundApp && !lockScreenOn) {
            //不发送通知
            return;
        }
        final MessageItem messageItem = MessageManager.getInstance().emMessageToMessageItem(emMessage);
        if (messageItem.isInvalidMessage()) {
            return;
        }
        // The notification is sent only after the sender's account resolves to a user. If the
        // lookup fails, the message produces no notification.
        UserManager.getInstance().findUserByHXAccount(emMessage.getFrom(), new ICallback<User>() {
            @Override
            public void onSuccess(User result) {
                String userHxAccount = emMessage.getFrom();
                String title = result.getName();
                String content = MessageManager.getInstance().getMessageContent(messageItem);
                NotificationUtil.NotificationInfo notificationInfo = new NotificationUtil.NotificationInfo(userHxAccount, title, content);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                NotificationUtil.sendNotification(intent, notificationInfo);
                HWBadgeUtil.updateBadge(getApplicationContext());
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {

            }
        });
    }


    @Override
    public void onCmdMessageReceived(List<EMMessage> list) {
    }

    @Override
    public void onMessageRead(List<EMMessage> list) {

    }

    @Override
    public void onMessageDelivered(List<EMMessage> list) {

    }

    @Override
    public void onMessageChanged(EMMessage emMessage, Object o) {

    }

    private class AddHxListenerTask implements Runnable {

        @Override
        public void run() {
            // When not logged in, the task ends without rescheduling, so this service instance
            // never adds itself as a listener.
            if (UserManager.getInstance().isLogin()) {
                UserManager.getInstance().checkLoginState(new ICallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean matched) {
                        if (matched) {
                            if (HXSDKHelper.getInstance().isSdkInited()) {
                                EMClient.getInstance().chatManager().addMessageListener(NotificationService.this);
                            } else {
                                KLog.d("NotificationService : hx not init ...");
                                // Reposts this same task 10 000 ms later, which repeats the login
                                // check before trying to register again.
                                ServiceUtils.postDelayed(AddHxListenerTask.this, 10 * 1000);
                            }
                        } else {
                            ServiceAppLike.getInstance().kickOffline();
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {

                    }
                });
            }
        }
    }

}
