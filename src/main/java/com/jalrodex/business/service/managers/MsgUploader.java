/*
 * Turns chat messages and share-location commands into records for the server's message log, sent
 * through TripLogicManager.uploadMessage. Each upload fills an UploadInfo with the accounts,
 * direction, time, content type and text, and takes the current worker's side from UserManager. It
 * then looks up the other party by account asynchronously and sends only after that lookup
 * succeeds. Messages whose content is null or empty, commands other than location sharing, and
 * failed lookups are dropped, with at most a log line. The class has only static members, and its
 * private constructor blocks instances.
 */
package com.jalrodex.business.service.managers;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.socks.library.KLog;
import com.jalrodex.business.service.constants.Constants.CommandAction;
import com.jalrodex.business.service.constants.Constants.MessageType;
import com.jalrodex.business.service.io.network.LogicCallback;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.MessageItem;
import com.jalrodex.business.service.models.message.command.CommandItem;
import com.jalrodex.business.service.models.message.command.commandInfo.AppointmentShareLocationCMD;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.models.message.messageInfo.CallInfo;
import com.jalrodex.business.service.models.message.messageInfo.LocationInfo;
import com.jalrodex.business.service.models.message.messageInfo.NotifyInfo;
import com.jalrodex.business.service.models.message.messageInfo.TextInfo;
import com.jalrodex.business.service.models.message.messageInfo.VoiceInfo;
import com.jalrodex.common.logic.base.ICallback;

public class MsgUploader {
    /**
     * Direction codes sent as messageFlow: 0 for a message received from a user, 1 for one the
     * worker sent.
     */
    private static final int USER_TO_WORKER = 0;
    private static final int WORKER_TO_USER = 1;
    //Command
    private static final int APPOINTMENT_SHARE_LOCATION_COMMAND_TYPE = 12;

    private static final String formatSecondCar = "二手车服务下单,订单号:%s";
    private static final String formatRepair = "维修服务下单,订单号:%s";
    private static final String formatAssistance = "救援服务下单,订单号:%s";
    /**
     * Positional arguments are address, longitude and latitude, in that order. The share-location
     * format below takes order number, longitude and latitude.
     */
    private static final String formatLocation = "详细位置:%1$s,经度:%2$s,纬度:%3$s";
    private static final String formatCall = "通话时长%s";
    private static final String formatAppointmentShareLocation = "救援订单共享位置透传,订单号:%1$s,经度:%2$s,纬度:%3$s";

    private MsgUploader() {
    }

    public static void uploadMessage(MessageItem item) {
        if (item == null) {
            KLog.d("MsgUploader", "upload message failed : item is null");
            return;
        } else {
            // Declared final so the anonymous callbacks can fill in the other party after the
            // lookup returns.
            final UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.fromHxAccount = item.getSendHxAccount();
            uploadInfo.toHxAccount = item.getReceiveHxAccount();
            uploadInfo.contentType = item.getMessageType();
            String content = getMessageContent(item);
            // Card, image and unmatched types produce null content, so they are never uploaded.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            uploadInfo.content = content;
            boolean isSend = item.isSendMessage();
            // For a sent message, the worker is the sender and the time is now. The receiver
            // account is looked up to supply the target id and name.
            if (isSend) {
                uploadInfo.fromId = getWorker().getId();
                uploadInfo.fromName = getWorker().getName();
                uploadInfo.messageFlow = WORKER_TO_USER;
                uploadInfo.timeStamp = System.currentTimeMillis();
                getUserByHxAccount(item.getReceiveHxAccount(), new ICallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        uploadInfo.toId = user.getId();
                        uploadInfo.toName = user.getName();
                        upload(uploadInfo);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        // There is no retry: a failed lookup means this message is never uploaded.
                        KLog.d("MsgUploader", "upload message failed : fetch user info failed");
                    }
                });
            } else {
                // For a received message, the worker is the target and the item's own creation
                // time is kept. The sender account is looked up instead.
                uploadInfo.messageFlow = USER_TO_WORKER;
                uploadInfo.toId = getWorker().getId();
                uploadInfo.toName = getWorker().getName();
                uploadInfo.timeStamp = item.getCreateDate();
                getUserByHxAccount(item.getSendHxAccount(), new ICallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        uploadInfo.fromId = user.getId();
                        uploadInfo.fromName = user.getName();
                        upload(uploadInfo);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        KLog.d("MsgUploader", "upload message failed : fetch user info failed");
                    }
                });
            }
        }
    }

    public static void uploadCommand(CommandItem item) {
        if (item == null) {
            KLog.d("MsgUploader", "upload command failed : item is null");
            return;
        }
        // Only the share-location action is uploaded; every other command is ignored without a log
        // line.
        boolean isShareLocationCommand = item.getCommandAction().equals(CommandAction.ACTION_APPOINTMENT_SHARE_LOCATION);
        if (isShareLocationCommand) {
            final UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.fromHxAccount = item.getSenderHxAccount();
            uploadInfo.toHxAccount = item.getTargetHxAccount();
            uploadInfo.messageFlow = WORKER_TO_USER;
            uploadInfo.timeStamp = System.currentTimeMillis();
            uploadInfo.contentType = APPOINTMENT_SHARE_LOCATION_COMMAND_TYPE;
            // Casts the payload to AppointmentShareLocationCMD, the type this action is expected
            // to carry.
            AppointmentShareLocationCMD cmd = (AppointmentShareLocationCMD) item.getCommand();
            // For example, order A1 at longitude 10.5 and latitude 20.25 yields the fixed prefix,
            // then A1, then 10.5, then 20.25.
            uploadInfo.content = String.format(formatAppointmentShareLocation, cmd.getOrderNumber(), cmd.getLon(), cmd.getLat());
            uploadInfo.fromId = getWorker().getId();
            uploadInfo.fromName = getWorker().getName();
            getUserByHxAccount(item.getTargetHxAccount(), new ICallback<User>() {
                @Override
                public void onSuccess(User user) {
                    uploadInfo.toId = user.getId();
                    uploadInfo.toName = user.getName();
                    upload(uploadInfo);
                }

                @Override
                public void onFailed(int code, String msg) {
                    KLog.d("MsgUploader", "upload message failed : fetch user info failed");
                }
            });
        }
    }

    private static void upload(UploadInfo info) {
        if (info == null) {
            KLog.d("MsgUploader", "uploadInfo is null");
            return;
        }
        // Passes each field as a separate argument. The outcome only goes to the log, so a failed
        // upload is not retried.
        TripLogicManager.getInstance().uploadMessage(info.fromId, info.fromName, info.fromHxAccount, info.toId,
                info.toName, info.toHxAccount, info.messageFlow, info.timeStamp,
                info.contentType, info.content, new LogicCallback() {
                    @Override
                    public void onSuccess(String s) {
                        KLog.d("MsgUploader", "upload success");
                    }

                    @Override
                    public void onFailure(String s) {
                        KLog.d("MsgUploader", "upload failed : " + s);
                    }
                });
    }

    @Nullable
    private static String getMessageContent(MessageItem item) {
        String content = null;
        // Maps each message type to the text stored on the server. Each case casts getMessageInfo
        // to the info class that message kind carries.
        switch (item.getMessageType()) {
            case MessageType.TYPE_VOICE:
                VoiceInfo voiceInfo = (VoiceInfo) item.getMessageInfo();
                content = voiceInfo.getVoiceContent();
                break;
            case MessageType.TYPE_TEXT:
                TextInfo textInfo = (TextInfo) item.getMessageInfo();
                content = textInfo.getText();
                break;
            case MessageType.TYPE_CALL_INFO:
                CallInfo callInfo = (CallInfo) item.getMessageInfo();
                // An answered call gives the duration text; for example, a call time string of
                // 00:35 yields the fixed duration prefix followed by 00:35. A canceled call gives
                // a fixed canceled text, and any other state a fixed rejected text.
                if (callInfo.getCallState() == CallInfo.STATE_ANSWERED) {
                    content = String.format(formatCall, callInfo.getCallTimeString());
                } else if (callInfo.getCallState() == CallInfo.STATE_CANCELED) {
                    content = "已取消";
                } else {
                    content = "已拒绝";
                }
                break;
            case MessageType.TYPE_NOTIFY:
                NotifyInfo notifyInfo = (NotifyInfo) item.getMessageInfo();
                content = notifyInfo.getNotifyContent();
                break;
            case MessageType.TYPE_CARD:
                content = null;
                break;
            case MessageType.TYPE_IMAGE:
                content = null;
                break;
            // The three order types share AppointmentInfo and differ only in their prefix; for
            // example, repair order A1 gives the repair prefix followed by A1.
            case MessageType.TYPE_ASSISTANT:
                AppointmentInfo assistanceInfo = (AppointmentInfo) item.getMessageInfo();
                content = String.format(formatAssistance, assistanceInfo.getOrderNo());
                break;
            case MessageType.TYPE_CAR_REPAIR:
                AppointmentInfo carRepairInfo = (AppointmentInfo) item.getMessageInfo();
                content = String.format(formatRepair, carRepairInfo.getOrderNo());
                break;
            case MessageType.TYPE_SECOND_CAR:
                AppointmentInfo secondCarInfo = (AppointmentInfo) item.getMessageInfo();
                content = String.format(formatSecondCar, secondCarInfo.getOrderNo());
                break;
            case MessageType.TYPE_LOCATION:
                LocationInfo locationInfo = (LocationInfo) item.getMessageInfo();
                content = String.format(formatLocation, locationInfo.getAddress(), locationInfo.getLon(), locationInfo.getLat());
                break;
            case MessageType.TYPE_SHARE_LOCATION:
                content = "发起了位置共享";
                break;
        }
        return content;
    }

    private static Worker getWorker() {
        return UserManager.getInstance().getCurrentWorker();
    }

    /**
     * 根据环信账号获取服务端用户
     */
    private static void getUserByHxAccount(String userHxAccount, final ICallback<User> callback) {
        // An empty account fails at once with code -1, without asking UserManager.
        if (TextUtils.isEmpty(userHxAccount)) {
            callback.onFailed(-1, "hx account is empty");
            return;
        }
        // Forwards both outcomes unchanged to the caller's callback.
        UserManager.getInstance().findUserByHXAccount(userHxAccount, new ICallback<User>() {
            @Override
            public void onSuccess(User user) {
                callback.onSuccess(user);
            }

            @Override
            public void onFailed(int code, String msg) {
                callback.onFailed(code, msg);
            }
        });
    }

    /**
     * Mutable holder filled in two stages: first synchronously with the known side, then in the
     * lookup callback with the other party, before upload reads it.
     */
    private static class UploadInfo {
        private long fromId;
        private long toId;
        private String fromHxAccount;
        private String toHxAccount;
        private String fromName;
        private String toName;
        private int messageFlow;
        private long timeStamp;
        private int contentType;
        private String content;
    }
}
