/*
 * Tracks location sharing in two directions: whether the local side is sharing its location with
 * one account, and which remote accounts have announced, through command messages, that they are
 * sharing. The singleton's constructor posts a task to the main looper that registers a
 * command-message listener. Each received message is re-posted to the main thread and handled by
 * handleCommand, which updates sharingInfoMap. The public query and start/stop methods read and
 * change the same maps and the single shareToUserHxAccount field, with no locking.
 */
package com.jalrodex.business.service.managers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.socks.library.KLog;
import com.jalrodex.business.service.constants.Constants.CommandAction;
import com.jalrodex.business.service.logics.listeners.WrapperEMMessageListener;
import com.jalrodex.business.service.models.message.command.CommandItem;
import com.jalrodex.business.service.models.message.command.commandInfo.CommonShareLocationCMD;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.common.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareLocationManager {

    private static ShareLocationManager instance;

    /**
     * Bound to the main looper, so both listener registration and command handling run on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null means the local side is sharing; it holds the one account being shared with.
     * startShareLocation sets it and stopShareLocation clears it.
     */
    private String shareToUserHxAccount;    // 区分当前驾驶员共享位置给客服与否

    /**
     * Keyed by sender account. An entry stays with invalid set when its sender stops sharing while
     * the local side is still sharing, so its createDate remains available.
     */
    private Map<String, SharingInfo> sharingInfoMap = new HashMap<>();    // 区分媒体端用户共享位置给客服与否
    /**
     * Keyed by account; the value is the createDate passed to startShareLocation, used to
     * recognise the message that started local sharing.
     */
    private Map<String, Long> targetMsgIdMap = new HashMap<>();   // 区分是哪条消息触发的

    private ShareLocationManager() {
        initEvent();
    }

    private void initEvent() {
        mainHandler.post(new AddHxListenerTask());
    }

    /**
     * Registers only when the user is logged in. If logged in but the SDK is not yet initialised,
     * it reposts itself every 10000 ms until it is. If not logged in, the task ends with no retry
     * and no listener is ever added.
     */
    private class AddHxListenerTask implements Runnable {

        @Override
        public void run() {
            if (UserManager.getInstance().isLogin()) {
                if (HXSDKHelper.getInstance().isSdkInited()) {
                    EMClient.getInstance().chatManager().addMessageListener(receiveCMDCallback);
                } else {
                    KLog.d("ShareLocationManager : hx not init ...");
                    mainHandler.postDelayed(this, 10000);
                }
            }
        }
    }

    /**
     * Each message in a batch is posted separately to the main handler, so handleCommand runs on
     * the main looper in arrival order.
     */
    private WrapperEMMessageListener receiveCMDCallback = new WrapperEMMessageListener() {
        @Override
        public void onCmdMessageReceived(final List<EMMessage> messages) {
            if (!Utils.isListEmpty(messages)) {
                for (final EMMessage emMessage : messages) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleCommand(emMessage);
                        }
                    });
                }
            }
        }
    };

    /**
     * The first call also starts listener registration, because the constructor posts
     * AddHxListenerTask.
     */
    public static ShareLocationManager getInstance() {
        if (instance == null) {
            synchronized (ShareLocationManager.class) {
                if (instance == null) {
                    instance = new ShareLocationManager();
                }
            }
        }
        return instance;
    }

    public boolean isSharingLocation(String userHxAccount) {
        // Any active local sharing makes this true for every non-empty account. For example, after
        // startShareLocation("A", ...), isSharingLocation("B") returns true.
        return !TextUtils.isEmpty(userHxAccount) && (isWorkerSharingLocation() || isUserSharingLocation(userHxAccount));
    }

    public boolean isWorkerSharingLocation() {
        return shareToUserHxAccount != null;
    }

    /**
     * True only when an entry exists for the account and is not marked invalid. A missing entry
     * and an invalid entry both give false.
     */
    public boolean isUserSharingLocation(String userHxAccount) {
        boolean isSharing = false;
        if (sharingInfoMap != null && !sharingInfoMap.isEmpty()) {
            SharingInfo sharingInfo = sharingInfoMap.get(userHxAccount);
            if (sharingInfo != null) {
                if (!sharingInfo.invalid) {
                    isSharing = true;
                }
            }
        }
        return isSharing;
    }

    /**
     * An empty account is ignored entirely. A createDate of zero or less turns sharing on but
     * records no message id. Starting with a second account replaces shareToUserHxAccount but
     * leaves the first account's targetMsgIdMap entry in place.
     */
    public void startShareLocation(String userHxAccount, long createDate) {
        if (!TextUtils.isEmpty(userHxAccount)) {
            this.shareToUserHxAccount = userHxAccount;
            if (createDate > 0) {
                targetMsgIdMap.put(userHxAccount, createDate);
            }
        }
    }

    /**
     * Local sharing is cleared whatever account is passed. Both map entries are removed only when
     * the remote side is not actively sharing, so a remote account that is still sharing keeps its
     * createDate for getTargetMsgId and isTargetMsg.
     */
    public void stopShareLocation(String userHxAccount) {
        this.shareToUserHxAccount = null;

        if (!isUserSharingLocation(userHxAccount)) {
            targetMsgIdMap.remove(userHxAccount);
            sharingInfoMap.remove(userHxAccount);
        }
    }

    /**
     * Searches the values of both maps across all accounts. Any createDate of zero or less returns
     * false without searching.
     */
    public boolean isTargetMsg(long createDate) {
        if (createDate > 0) {
            for (Map.Entry<String, Long> entry : targetMsgIdMap.entrySet()) {
                if (createDate == entry.getValue()) {
                    return true;
                }
            }

            for (Map.Entry<String, SharingInfo> entry : sharingInfoMap.entrySet()) {
                if (entry.getValue().createDate == createDate) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Prefers the id recorded by startShareLocation. Otherwise it falls back to the remote
     * SharingInfo's createDate, even when that entry is invalid. Returns -1 when neither map has
     * the account.
     */
    public long getTargetMsgId(String userHxAccount) {
        Long msgId = targetMsgIdMap.get(userHxAccount);
        if (msgId == null) {
            SharingInfo sharingInfo = sharingInfoMap.get(userHxAccount);
            return sharingInfo != null ? sharingInfo.createDate : -1;
        }

        return msgId;
    }

    /**
     * 处理CMD消息
     */
    private void handleCommand(EMMessage message) {
        // The sender account is the key into sharingInfoMap.
        String userHxAccount = message.getFrom();
        CommandItem commandItem = MessageManager.getInstance().emMessageToCommandItem(message);
        if (commandItem != null) {
            String commandAction = commandItem.getCommandAction();

            if (commandAction.equals(CommandAction.ACTION_COMMON_SHARE_LOCATION)) {
                CommonShareLocationCMD command = (CommonShareLocationCMD) commandItem.getCommand();
                // Sharing on: the existing entry is reused or a new one is created, then it is
                // refreshed with the command's createDate and the current time, and marked valid
                // again.
                if (command.isSharingLocation()) {
                    SharingInfo sharingInfo = sharingInfoMap.get(userHxAccount);
                    if (sharingInfo == null) {
                        sharingInfo = new SharingInfo();
                    }
                    sharingInfo.createDate = command.getCreateDate();
                    sharingInfo.lastTime = System.currentTimeMillis();
                    sharingInfo.invalid = false;
                    sharingInfoMap.put(userHxAccount, sharingInfo);
                } else {
                    // Sharing off: if the local side is not sharing, the entry is dropped.
                    // Otherwise it is kept but marked invalid, and stopShareLocation removes it
                    // later.
                    SharingInfo sharingInfo = sharingInfoMap.get(userHxAccount);
                    if (sharingInfo != null) {
                        if (!isWorkerSharingLocation()) {
                            sharingInfoMap.remove(userHxAccount);
                        } else {
                            sharingInfo.invalid = true;
                            sharingInfoMap.put(userHxAccount, sharingInfo);
                        }
                    }
                }
            }
        }
    }

    public String getShareToUserHxAccount() {
        return shareToUserHxAccount;
    }

    /**
     * Per-remote-account record. invalid marks a sender that has stopped but is retained while the
     * local side is still sharing.
     */
    private static class SharingInfo {
        private long createDate;
        private long lastTime;
        private boolean invalid;
    }
}
