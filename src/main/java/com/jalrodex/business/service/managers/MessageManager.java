/*
 * Wraps the EMClient chat SDK as a lazily built singleton: it lists conversations, loads message
 * history in pages of 20, turns each EMMessage into a MessageItem or CommandItem, and sends typed
 * messages and location commands. Outgoing typed messages are text messages whose body is a JSON
 * envelope holding a type number and a content string, which handleTextMessage decodes by that
 * type. Two values are shared across calls: hasMore, reset when a chat opens and cleared once a
 * page comes back short, and the uncompleted-appointment list, which fetchConversationMessageList
 * loads before messages are decoded so assistant messages get a status.
 */
package com.jalrodex.business.service.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants.AppointmentStatus;
import com.jalrodex.business.service.constants.Constants.AppointmentType;
import com.jalrodex.business.service.constants.Constants.Attribution;
import com.jalrodex.business.service.constants.Constants.CommandAction;
import com.jalrodex.business.service.constants.Constants.ErrorCode;
import com.jalrodex.business.service.constants.Constants.MessageCategory;
import com.jalrodex.business.service.constants.Constants.MessageKey;
import com.jalrodex.business.service.constants.Constants.MessageType;
import com.jalrodex.business.service.constants.Constants.ServiceType;
import com.jalrodex.business.service.models.ConversationItem;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.MessageEntity;
import com.jalrodex.business.service.models.message.MessageItem;
import com.jalrodex.business.service.models.message.command.CommandItem;
import com.jalrodex.business.service.models.message.command.ICommand;
import com.jalrodex.business.service.models.message.command.commandInfo.AppointmentShareLocationCMD;
import com.jalrodex.business.service.models.message.command.commandInfo.CommonShareLocationCMD;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.models.message.messageInfo.CallInfo;
import com.jalrodex.business.service.models.message.messageInfo.CardInfo;
import com.jalrodex.business.service.models.message.messageInfo.ImageInfo;
import com.jalrodex.business.service.models.message.messageInfo.LocationInfo;
import com.jalrodex.business.service.models.message.messageInfo.NotifyInfo;
import com.jalrodex.business.service.models.message.messageInfo.ShareLocationInfo;
import com.jalrodex.business.service.models.message.messageInfo.TextInfo;
import com.jalrodex.business.service.models.message.messageInfo.VoiceInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.thread.CoreManager;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.logic.base.IRecycle;
import com.jalrodex.common.utils.GsonHelper;
import com.jalrodex.common.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decoding goes from the SDK message to an app model: the body type picks a handler, text bodies
 * are parsed as the JSON envelope, and a final pass marks items that should not be shown to the
 * current worker.
 */
public class MessageManager implements IRecycle {

    /**
     * Target message count for a chat's first load and the batch size for loadMoreMessage; a batch
     * shorter than this ends paging.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Cleared by onDestroy, so the next getInstance call builds a new manager with an empty
     * appointment list and hasMore set to true.
     */
    private static MessageManager instance;

    /**
     * Replaced by the list object that fetchConversationMessageList receives, so later add and
     * remove calls change that same object; checkAppointmentStatus reads it each time an assistant
     * message is decoded.
     */
    private List<AppointmentInfo> unCompleteAppointmentList = new ArrayList<>();

    /**
     * Set to true by getCurrentChatMessage and set to false by loadMoreMessage; while it is false,
     * loadMoreMessage returns null instead of loading.
     */
    private boolean hasMore = true;

    private MessageManager() {
    }

    /**
     * Creates the manager on first use and returns the same one until onDestroy clears it.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        // Drops only the static reference; the appointment list and paging flag go away with this
        // object.
        instance = null;
    }


    /**
     * Builds one ConversationItem per conversation that has a last message, sorts them newest
     * first, and hands the list to onSuccess on the calling thread; this method never calls
     * onFailed.
     */
    public void fetchConversationList(Context context, final ICallback<List<ConversationItem>> callback) {
        final List<ConversationItem> messageList = new ArrayList<>();
        // Loads the stored conversations into the SDK before the map is read, so the loop sees
        // them as well as conversations already in memory.
        EMClient.getInstance().chatManager().loadAllConversations();
        //获取所有会话，包括陌生人
        Map<String, EMConversation> emConversationMap = EMClient.getInstance().chatManager().getAllConversations();
        //循环遍历出每一个会话 --- 此处只是把所有会话都拿到了，若想获取里面的聊天消息，还需要调用emConversation.loadMoreMsgFromDB()
        for (EMConversation emConversation : emConversationMap.values()) {
            // A conversation with no message yet has nothing to list or sort by.
            if (emConversation.getLastMessage() == null) {
                continue;
            }
            ConversationItem messageItem = new ConversationItem(context, emConversation);
            messageList.add(messageItem);
        }
        // Orders by last message time, descending: times of 300 and 100 put the 300 item first.
        // Equal times return 0, and Collections.sort is stable, so ties keep the map's iteration
        // order.
        Collections.sort(messageList, new Comparator<ConversationItem>() {
            @Override
            public int compare(ConversationItem lhs, ConversationItem rhs) {
                if (lhs.getEmConversation().getLastMessage().getMsgTime() > rhs.getEmConversation().getLastMessage().getMsgTime()) {
                    return -1;
                } else if (lhs.getEmConversation().getLastMessage().getMsgTime() < rhs.getEmConversation().getLastMessage().getMsgTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        callback.onSuccess(messageList);
    }

    /**
     * Opens a chat: resets paging, then on the worker thread gets the conversation (the true
     * argument asks the SDK to create it if absent), fills its in-memory messages up to a page,
     * converts each one and calls onSuccess on that worker thread.
     */
    private void getCurrentChatMessage(final String workerHxId, final ICallback<List<MessageItem>> callback) {
        // Reset before the worker task is posted, so a loadMoreMessage call made after this one
        // finds paging open again.
        hasMore = true;
        CoreManager.getWorkThread().postToWorker(new Runnable() {
            @Override
            public void run() {
                List<MessageItem> messageItems = new ArrayList<MessageItem>();
                // 获取此会话的所有消息
                EMConversation conversation = EMClient.getInstance().chatManager().getConversation(workerHxId, EMConversation.EMConversationType.Chat, true);
                List<EMMessage> messages = conversation.getAllMessages();
                // A null list skips conversion, and the callback still gets an empty list.
                if (messages != null) {
                    appendMessage(conversation, messages);
                    for (EMMessage emMessage : messages) {
                        MessageItem messageItem = emMessageToMessageItem(emMessage);
                        messageItems.add(messageItem);
                    }
                }
                callback.onSuccess(messageItems);
            }
        });
    }

    /**
     * Brings the in-memory list up to PAGE_SIZE when the store holds more. With 5 messages in
     * memory and 50 stored, it asks the database for 15 more, starting from the id of the first
     * message in the list, and the list then holds 20. With 20 or more in memory, or with every
     * stored message already loaded, nothing changes.
     */
    private void appendMessage(EMConversation conversation, List<EMMessage> messages) {
        if (messages != null) {
            final int currentMessageSize = messages.size();
            if (currentMessageSize < conversation.getAllMsgCount() && currentMessageSize < PAGE_SIZE) {
                String msgId = null;
                // An empty list gives no starting id, so the database load starts without one and
                // asks for all 20.
                if (messages.size() > 0) {
                    msgId = messages.get(0).getMsgId();
                }
                int pageSize = PAGE_SIZE - currentMessageSize;
                conversation.loadMoreMsgFromDB(msgId, pageSize);
                // Refills the caller's list in place, so getCurrentChatMessage iterates the
                // enlarged set without fetching it again.
                messages.clear();
                messages.addAll(conversation.getAllMessages());
            }
        }
    }

    /**
     * Loads the next page of history before firstMsgId on the worker thread. Callers must treat a
     * null result as no more history. A page of 7 or 0 messages clears hasMore; a full page of 20
     * keeps it set even if that was the last batch, so the next call returns an empty list and
     * then clears it.
     */
    public void loadMoreMessage(final String workerHxId, final String firstMsgId, final ICallback<List<MessageItem>> callback) {
        CoreManager.getWorkThread().postToWorker(new Runnable() {
            @Override
            public void run() {
                if (!hasMore) {
                    callback.onSuccess(null);
                } else {
                    List<MessageItem> messageItems = new ArrayList<MessageItem>();
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(workerHxId, EMConversation.EMConversationType.Chat, true);
                    // The returned list holds only the newly loaded page, so only these messages
                    // are converted and passed back.
                    List<EMMessage> messages = conversation.loadMoreMsgFromDB(firstMsgId, PAGE_SIZE);
                    if (messages.size() > 0) {
                        if (messages.size() != PAGE_SIZE) {
                            hasMore = false;
                        }
                    } else {
                        hasMore = false;
                    }
                    for (EMMessage emMessage : messages) {
                        MessageItem messageItem = emMessageToMessageItem(emMessage);
                        messageItems.add(messageItem);
                    }
                    callback.onSuccess(messageItems);
                }
            }
        });
    }

    /**
     * 标志为全部已读
     */
    public void markAllMessageRead(String workerHxId) {
        // A null or empty id is ignored; otherwise the conversation is fetched, or created if
        // absent, and every message in it is marked read.
        if (!TextUtils.isEmpty(workerHxId)) {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(workerHxId, EMConversation.EMConversationType.Chat, true);
            conversation.markAllMessagesAsRead();
        }
    }

    /**
     * 标志指定消息已读
     */
    public void markMessageRead(String workerHxId, String messageId) {
        // Needs both ids; if either is null or empty the call does nothing.
        if (!TextUtils.isEmpty(workerHxId) && !TextUtils.isEmpty(messageId)) {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(workerHxId, EMConversation.EMConversationType.Chat, true);
            conversation.markMessageAsRead(messageId);
        }
    }

    /**
     * Fetches the uncompleted appointments first, so assistant messages decoded afterwards get
     * START or COMPLETE from current data. If that fetch fails, the error goes straight to the
     * callback and no messages are loaded; on success the result arrives on the worker thread used
     * by getCurrentChatMessage.
     */
    public void fetchConversationMessageList(final String userName, final ICallback<List<MessageItem>> callback) {
        UserManager.getInstance().getUnCompleteAppointmentList(new ICallback<List<AppointmentInfo>>() {
            @Override
            public void onSuccess(List<AppointmentInfo> result) {
                unCompleteAppointmentList = result;
                getCurrentChatMessage(userName, callback);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                callback.onFailed(errorCode, errorMessage);
            }
        });
    }

    /**
     * Synchronous form of the chat load: marks the conversation read, fills it up to a page by the
     * same rule as appendMessage, converts and calls onSuccess on the calling thread. It does not
     * touch hasMore.
     */
    private void loadMessages(String userName, final ICallback<List<MessageItem>> callback) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userName);
        // 通知sdk，conversation里面的消息已读
        conversation.markAllMessagesAsRead();

        List<EMMessage> messages = conversation.getAllMessages();
        // A null list counts as zero messages, so the comparison below still runs.
        final int currentMessageSize = messages != null ? messages.size() : 0;
        if (currentMessageSize < conversation.getAllMsgCount() && currentMessageSize < PAGE_SIZE) {
            String msgId = null;
            if (messages != null && messages.size() > 0) {
                msgId = messages.get(0).getMsgId();
            }
            int pageSize = PAGE_SIZE - currentMessageSize;
            conversation.loadMoreMsgFromDB(msgId, pageSize);
        }
        // Read again after a possible load, so the older messages just brought in are included.
        messages = conversation.getAllMessages();
        List<MessageItem> messageList = new ArrayList<>();
        for (EMMessage emMessage : messages) {
            MessageItem messageItem = emMessageToMessageItem(emMessage);
            messageList.add(messageItem);
        }
        callback.onSuccess(messageList);

    }

    /**
     * Returns an empty string for an invalid item (an unknown type, or a notice meant for another
     * worker), the info's own summary when one exists, or the unknown-message text otherwise.
     */
    public String getMessageSummary(EMMessage emMessage) {
        MessageItem messageItem = emMessageToMessageItem(emMessage);
        if (messageItem.isInvalidMessage()) {
            return "";
        } else if (messageItem.getMessageInfo() != null) {
            return messageItem.getMessageInfo().getContentSummary();
        } else {
            return ServiceUtils.getString(R.string.unknow_message);
        }
    }


    /**
     * An assistant appointment counts as START only if its order number matches an entry in the
     * uncompleted list, and as COMPLETE otherwise. With orders A and B listed, a message for B
     * shows START and one for C shows COMPLETE; an empty list makes every assistant message
     * COMPLETE.
     */
    private void checkAppointmentStatus(AppointmentInfo assistantMessage) {
        if (!Utils.isListEmpty(unCompleteAppointmentList)) {
            assistantMessage.setStatus(AppointmentStatus.COMPLETE);
            for (AppointmentInfo unCompleteAppoint : unCompleteAppointmentList) {
                if (unCompleteAppoint.getOrderNo().equals(assistantMessage.getOrderNo())) {
                    assistantMessage.setStatus(AppointmentStatus.START);
                    break;
                }
            }
        } else {
            assistantMessage.setStatus(AppointmentStatus.COMPLETE);
        }
    }

    /**
     * Null is ignored. Duplicates are not checked, which does not affect the status check, since
     * any match counts, and removeUnCompleteAppointment deletes every match.
     */
    public void addUnCompleteAppointment(AppointmentInfo appointmentInfo) {
        if (appointmentInfo != null) {
            unCompleteAppointmentList.add(appointmentInfo);
        }
    }

    /**
     * Deletes every entry whose order number equals orderNo; the iterator's remove keeps the loop
     * valid while the list shrinks. A null or empty orderNo does nothing.
     */
    public void removeUnCompleteAppointment(String orderNo) {
        if (!TextUtils.isEmpty(orderNo)) {
            Iterator<AppointmentInfo> iterator = unCompleteAppointmentList.iterator();
            while (iterator.hasNext()) {
                AppointmentInfo next = iterator.next();
                if (orderNo.equals(next.getOrderNo())) {
                    iterator.remove();
                }
            }
        }
    }


    @NonNull
    private EMMessage createEmMessage(int messageType, int messageCategory, String userHxAccount, IMessageInfo messageInfo) {
        // Wraps the info's JSON as the content of a MessageEntity tagged with messageType, then
        // sends the whole entity as JSON text; handleTextMessage reads it back through the "type"
        // and "content" keys. The service type comes from the current worker, and a category of -1
        // means no category attribute is set.
        int serviceType = UserManager.getInstance().getCurrentWorker().getServiceType();
        MessageEntity messageEntity = new MessageEntity();
        messageEntity.setType(messageType);
        String content = messageInfo.toJson();
        messageEntity.setContent(content);
        String messageContent = GsonHelper.toJson(messageEntity);
        EMMessage emMessage = EMMessage.createTxtSendMessage(messageContent, userHxAccount);
        // Read back by setupServiceType when this message or its copy at the receiver is decoded.
        emMessage.setAttribute(ServiceType.KEY, serviceType);
        if (messageCategory != -1) {
            emMessage.setAttribute(MessageCategory.KEY, messageCategory);
        }
        return emMessage;
    }

    /**
     * The order of steps matters: checkMessageInvalid reads the type and info that
     * setupMessageType fills in, so it must run last. Outgoing messages go through the same path,
     * which is how the send methods return a ready MessageItem.
     */
    public MessageItem emMessageToMessageItem(EMMessage emMessage) {
        MessageItem messageItem = new MessageItem();
        messageItem.setUserName(emMessage.getUserName());
        messageItem.setCreateDate(emMessage.getMsgTime());
        messageItem.setUnread(emMessage.isUnread());
        messageItem.setId(emMessage.getMsgId());
        setupServiceType(emMessage, messageItem);
        setupMessageCategory(emMessage, messageItem);
        setupMessageType(emMessage, messageItem);
        checkMessageInvalid(messageItem);
        return messageItem;
    }

    /**
     * 获取显示消息时的Content
     */
    public String getMessageContent(MessageItem messageItem) {
        // Returns the info summary for every known type and an empty string for a null item or an
        // unknown type. For voice, the voice label L is put in front of the summary S as L
        // followed by S, unless S already equals L, so the label never appears twice.
        String messageContent = "";
        if (messageItem != null) {
            int messageType = messageItem.getMessageType();
            switch (messageType) {
                case MessageType.TYPE_TEXT:
                    messageContent = messageItem.getMessageInfo().getContentSummary();
                    break;
                case MessageType.TYPE_CAR_REPAIR:
                case MessageType.TYPE_SECOND_CAR:
                case MessageType.TYPE_LOCATION:
                case MessageType.TYPE_SHARE_LOCATION:
                case MessageType.TYPE_CALL_INFO:
                case MessageType.TYPE_ASSISTANT:
                case MessageType.TYPE_NOTIFY:
                case MessageType.TYPE_CARD:
                case MessageType.TYPE_IMAGE:
                    messageContent = messageItem.getMessageInfo().getContentSummary();
                    break;
                case MessageType.TYPE_VOICE:
                    messageContent = messageItem.getMessageInfo().getContentSummary();
                    if (!messageContent.equals(ServiceUtils.getString(R.string.message_summary_voice))) {
                        messageContent = ServiceUtils.getString(R.string.message_summary_voice) + messageContent;
                    }
                    break;
                default:
                    break;
            }
        }
        return messageContent;
    }

    /**
     * A missing attribute makes the SDK throw HyphenateException, and the item then falls back to
     * service type 0.
     */
    private void setupServiceType(EMMessage emMessage, MessageItem messageItem) {
        try {
            int serviceType = emMessage.getIntAttribute(ServiceType.KEY);
            messageItem.setServiceType(serviceType);
        } catch (HyphenateException e) {
            e.printStackTrace();
            messageItem.setServiceType(0);
        }
    }


    /**
     * Direction decides the category: 2 when the conversation's user name is the sender (an
     * incoming message), 1 otherwise. sendHxAccount is the message's sender in both directions.
     */
    private void setupMessageCategory(EMMessage emMessage, MessageItem messageItem) {
        if (emMessage.getUserName().equals(emMessage.getFrom())) {
            messageItem.setMessageCategory(MessageCategory.RECEIVE);
            messageItem.setSendHxAccount(emMessage.getFrom());
            messageItem.setReceiveHxAccount(emMessage.getTo());
        } else {
            messageItem.setMessageCategory(MessageCategory.SEND);
            messageItem.setSendHxAccount(emMessage.getFrom());
            messageItem.setReceiveHxAccount(emMessage.getTo());
        }

        // A COMMUNAL attribute replaces the SEND or RECEIVE set above; any other value leaves the
        // direction in place, and a missing attribute only logs the exception.
        try {
            int messageCategory = emMessage.getIntAttribute(MessageCategory.KEY);
            if (messageCategory == MessageCategory.COMMUNAL) {
                messageItem.setMessageCategory(messageCategory);
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only text, voice and image bodies are decoded; any other body type becomes UNKNOWN_TYPE and
     * is marked invalid.
     */
    private void setupMessageType(EMMessage emMessage, MessageItem messageItem) {
        if (emMessage.getType() == EMMessage.Type.TXT) {
            handleTextMessage(messageItem, emMessage);
        } else if (emMessage.getType() == EMMessage.Type.VOICE) {
            handleVoiceMessage(messageItem, emMessage);
        } else if (emMessage.getType() == EMMessage.Type.IMAGE) {
            handleImageMessage(messageItem, emMessage);
        } else {
            messageItem.setMessageType(MessageType.UNKNOWN_TYPE);
            messageItem.setInvalidMessage(true);
        }
    }


    /**
     * A notice addressed to a named worker is hidden from every other worker: notifyTo "a" with
     * current account "b" marks it invalid. A null or empty notifyTo, as sent by
     * sendPublicNotifyMessage, stays visible to all.
     */
    private void checkMessageInvalid(MessageItem messageItem) {
        if (!messageItem.isInvalidMessage() && messageItem.getMessageType() == MessageType.TYPE_NOTIFY) {
            NotifyInfo notify = (NotifyInfo) messageItem.getMessageInfo();
            String notifyTo = notify.getNotifyTo();
            String currentWorker = UserManager.getInstance().getCurrentWorker().getHxAccount();
            if (!TextUtils.isEmpty(notifyTo) && !currentWorker.equals(notifyTo)) {
                messageItem.setInvalidMessage(true);
            }
        }
    }

    /**
     * No JSON is read for voice; the whole EMMessage is kept so its body can be read when the item
     * is shown.
     */
    private void handleVoiceMessage(MessageItem messageItem, EMMessage emMessage) {
        VoiceInfo voiceInfo = new VoiceInfo();
        voiceInfo.setId(emMessage.getMsgId());
        voiceInfo.setEmMessage(emMessage);
        messageItem.setMessageType(MessageType.TYPE_VOICE);
        messageItem.setMessageInfo(voiceInfo);
    }


    /**
     * Takes one of three paths. JSON with a "type" key is decoded by that type into a matching
     * info class. JSON without it, or a body that does not parse as JSON (for example plain
     * "hello"), becomes a TextInfo holding the raw body. An unknown type number gives
     * UNKNOWN_TYPE, an invalid mark and null info.
     */
    private void handleTextMessage(MessageItem messageItem, EMMessage emMessage) {
        EMTextMessageBody emTextMessageBody = (EMTextMessageBody) emMessage.getBody();
        String message = emTextMessageBody.getMessage();
        KLog.json(message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("type")) {
                // A type value that is not an integer throws JSONException and lands in the
                // plain-text fallback below.
                int type = jsonObject.getInt("type");
                messageItem.setMessageType(type);
                // The content is itself a JSON string nested in the envelope, decoded by Gson into
                // the class the type selects.
                String content = jsonObject.optString("content");
                if (type == MessageType.TYPE_CALL_INFO) {
                    CallInfo callInfo = GsonHelper.fromJson(content, CallInfo.class);
                    messageItem.setMessageInfo(callInfo);
                } else if (type == MessageType.TYPE_LOCATION) {
                    LocationInfo locationInfo = GsonHelper.fromJson(content, LocationInfo.class);
                    messageItem.setMessageInfo(locationInfo);
                } else if (type == MessageType.TYPE_CAR_REPAIR) {
                    AppointmentInfo carRepairAppointmentInfo = GsonHelper.fromJson(content, AppointmentInfo.class);
                    // Both appointment kinds decode to AppointmentInfo, so the kind is set from
                    // the envelope type, replacing whatever the payload held.
                    carRepairAppointmentInfo.setType(AppointmentType.CAR_REPAIR);
                    messageItem.setMessageInfo(carRepairAppointmentInfo);
                } else if (type == MessageType.TYPE_SECOND_CAR) {
                    AppointmentInfo secondCarAppointmentInfo = GsonHelper.fromJson(content, AppointmentInfo.class);
                    secondCarAppointmentInfo.setType(AppointmentType.SECOND_CAR);
                    messageItem.setMessageInfo(secondCarAppointmentInfo);
                } else if (type == MessageType.TYPE_SHARE_LOCATION) {
                    ShareLocationInfo shareLocationInfo = GsonHelper.fromJson(content, ShareLocationInfo.class);
                    messageItem.setMessageInfo(shareLocationInfo);
                } else if (type == MessageType.TYPE_ASSISTANT) {
                    AppointmentInfo assistantMessage = GsonHelper.fromJson(content, AppointmentInfo.class);
                    // The status is worked out locally from the uncompleted list at decode time,
                    // replacing any status in the payload, so the same message can show START and
                    // later COMPLETE once its order is removed and it is decoded again.
                    checkAppointmentStatus(assistantMessage);
                    messageItem.setMessageInfo(assistantMessage);
                } else if (type == MessageType.TYPE_NOTIFY) {
                    NotifyInfo notifyInfo = GsonHelper.fromJson(content, NotifyInfo.class);
                    messageItem.setMessageInfo(notifyInfo);
                } else if (type == MessageType.TYPE_CARD) {
                    CardInfo cardInfo = GsonHelper.fromJson(content, CardInfo.class);
                    messageItem.setMessageInfo(cardInfo);
                } else if (type == MessageType.TYPE_TEXT) {
                    TextInfo textInfo = GsonHelper.fromJson(content, TextInfo.class);
                    messageItem.setMessageInfo(textInfo);
                } else {
                    messageItem.setMessageType(MessageType.UNKNOWN_TYPE);
                    messageItem.setInvalidMessage(true);
                    messageItem.setMessageInfo(null);
                }
            } else {
                messageItem.setMessageType(MessageType.TYPE_TEXT);
                TextInfo textInfo = new TextInfo();
                textInfo.setText(message);
                messageItem.setMessageInfo(textInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            messageItem.setMessageType(MessageType.TYPE_TEXT);
            TextInfo textInfo = new TextInfo();
            textInfo.setText(message);
            messageItem.setMessageInfo(textInfo);
        }
    }

    /**
     * Uses the local file when its path is set and the file exists, and the remote URL otherwise;
     * a deleted local copy falls back to the remote URL.
     */
    private void handleImageMessage(MessageItem messageItem, EMMessage message) {
        EMImageMessageBody emImageMessageBody = (EMImageMessageBody) message.getBody();
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setMsgId(message.getMsgId());
        String picPath = emImageMessageBody.getLocalUrl();
        if (picPath == null || !new File(picPath).exists()) {
            picPath = emImageMessageBody.getRemoteUrl();
        }
        imageInfo.setPicPath(picPath);
        messageItem.setMessageType(MessageType.TYPE_IMAGE);
        messageItem.setMessageInfo(imageInfo);
    }

    /**
     * Sends a voice file with its id and service type as attributes and returns the decoded item
     * at once, before delivery is known; the optional callback hears the result later through the
     * SDK status callback.
     */
    public MessageItem sendVoiceMessage(String userName, String voiceId, String voiceFilePath, int serviceType, int voiceDuration, final ICallback<Boolean> callback) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
        message.setAttribute(MessageKey.VOICE_CONTENT, voiceId);
        message.setAttribute(ServiceType.KEY, serviceType);
        EMVoiceMessageBody body = new EMVoiceMessageBody(new File(voiceFilePath), voiceDuration);
        message.addBody(body);
        message.setTo(userName);
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onFailed(i, s);
                }
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        // The sender's own voice message is marked listened, so it does not show as unheard.
        message.setListened(true);
        return emMessageToMessageItem(message);
    }

    /**
     * Sends the content as raw text, not in the JSON envelope, so receivers decode it through the
     * plain-text path of handleTextMessage. The callback is called without a null check, so it
     * must be supplied. With no network it fails with NETWORK_UNAVAILABLE and an empty message,
     * and nothing is sent.
     */
    public void sendTextMsg(String content, String userName, int serviceType, final ICallback<EMMessage> callback) {
        if (!Utils.isNetAvailable(ServiceUtils.getApp())) {
            callback.onFailed(ErrorCode.NETWORK_UNAVAILABLE, "");
        } else {
            final EMMessage message = EMMessage.createTxtSendMessage(content, userName);
            message.setAttribute(ServiceType.KEY, serviceType);
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    // Passes the sent EMMessage itself on success rather than a flag.
                    callback.onSuccess(message);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailed(i, s);
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * Sends text inside the TYPE_TEXT envelope with no category; the callback is optional, and the
     * returned item is decoded from the outgoing message.
     */
    public MessageItem sendTextMessage(String content, String userHxAccount, final ICallback<Boolean> callback) {
        TextInfo textInfo = new TextInfo();
        textInfo.setText(content);
        final EMMessage emMessage = createEmMessage(MessageType.TYPE_TEXT, -1, userHxAccount, textInfo);

        if (null != callback) {
            emMessage.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(true);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailed(i, s);
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }

        EMClient.getInstance().chatManager().sendMessage(emMessage);
        return emMessageToMessageItem(emMessage);
    }

    /**
     * The envelope type is chosen by isCarRepairAppointment, and on decode that type is what
     * restores the appointment kind.
     */
    public MessageItem sendAppointmentMessage(AppointmentInfo appointmentInfo, String userHxAccount, final ICallback<Boolean> callback) {
        EMMessage emMessage;
        if (appointmentInfo.isCarRepairAppointment()) {
            emMessage = createEmMessage(MessageType.TYPE_CAR_REPAIR, -1, userHxAccount, appointmentInfo);
        } else {
            emMessage = createEmMessage(MessageType.TYPE_SECOND_CAR, -1, userHxAccount, appointmentInfo);
        }
        if (null != callback) {
            emMessage.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(true);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailed(i, s);
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        return emMessageToMessageItem(emMessage);
    }

    /**
     * The receiver's display status for this message comes from its local uncompleted list, not
     * from the sender's payload.
     */
    public MessageItem sendAssistantMessage(AppointmentInfo appointmentInfo, String userHxAccount, final ICallback<Boolean> callback) {
        EMMessage emMessage = createEmMessage(MessageType.TYPE_ASSISTANT, -1, userHxAccount, appointmentInfo);
        if (null != callback) {
            emMessage.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(true);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailed(i, s);
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        return emMessageToMessageItem(emMessage);
    }

    /**
     * Builds the location from the map fix's address, latitude and longitude plus the given URL;
     * unlike the other overload, a successful send passes the EMMessage to the callback.
     */
    public MessageItem sendLocationMessage(AMapLocation mapLocation, String url, String userHxAccount, final ICallback<EMMessage> callback) {
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.setAddress(mapLocation.getAddress());
        locationInfo.setLat(mapLocation.getLatitude());
        locationInfo.setLon(mapLocation.getLongitude());
        locationInfo.setUrl(url);
        final EMMessage emMessage = createEmMessage(MessageType.TYPE_LOCATION, -1, userHxAccount, locationInfo);
        if (null != callback) {
            emMessage.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(emMessage);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailed(i, s);
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        return emMessageToMessageItem(emMessage);
    }

    /**
     * Sends a LocationInfo the caller has already filled, reporting success as true.
     */
    public MessageItem sendLocationMessage(LocationInfo locationInfo, String userHxAccount, final ICallback<Boolean> callback) {
        final EMMessage emMessage = createEmMessage(MessageType.TYPE_LOCATION, -1, userHxAccount, locationInfo);
        if (null != callback) {
            emMessage.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(true);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailed(i, s);
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        return emMessageToMessageItem(emMessage);
    }

    /**
     * The info records both hxAccounts, the initiator's name and the creation time; the message
     * itself goes to userHxAccount.
     */
    public MessageItem sendShareLocationMessage(String workerName, long createDate, String userHxAccount, String workerHxAccount, final ICallback<Boolean> callback) {
        ShareLocationInfo shareLocationInfo = new ShareLocationInfo();
        shareLocationInfo.setInitiatorName(workerName);
        shareLocationInfo.setCreateDate(createDate);
        shareLocationInfo.setUserHxAccount(userHxAccount);
        shareLocationInfo.setWorkerHxAccount(workerHxAccount);


        EMMessage emMessage = createEmMessage(MessageType.TYPE_SHARE_LOCATION, -1, userHxAccount, shareLocationInfo);
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        return emMessageToMessageItem(emMessage);
    }

    /**
     * Passes a null notifyTo, so checkMessageInvalid keeps the notice visible to every worker.
     */
    public MessageItem sendPublicNotifyMessage(String notify, String userHxAccount, ICallback<Boolean> callback) {
        return sendNotifyMessage(notify, null, userHxAccount, callback);
    }

    public MessageItem sendNotifyMessage(String notify, String notifyTo, String userHxAccount, final ICallback<Boolean> callback) {
        NotifyInfo notifyInfo = new NotifyInfo(notify);
        notifyInfo.setNotifyTo(notifyTo);
        // Notices carry the COMMUNAL category, which setupMessageCategory uses on decode in place
        // of SEND or RECEIVE.
        final EMMessage emMessage = createEmMessage(MessageType.TYPE_NOTIFY, MessageCategory.COMMUNAL, userHxAccount, notifyInfo);
        if (null != callback) {
            emMessage.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(true);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onFailed(i, s);
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        return emMessageToMessageItem(emMessage);
    }

    ////////////////////////////////////////////////////////指令//////////////////////////////////////////////////////////////////////

    @NonNull
    private EMMessage createCommandMessage(String commandAction, String userHxAccount, ICommand command) {
        // Builds a CMD message: the action sits in the body, the command's JSON in the CMD_CONTENT
        // attribute, and the service type and current worker's name in further attributes, all
        // read back by emMessageToCommandItem.
        int serviceType = UserManager.getInstance().getCurrentWorker().getServiceType();
        String content = command.toJson();
        String senderName = UserManager.getInstance().getCurrentWorker().getName();
        EMMessage cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmdMessage.setTo(userHxAccount);
        cmdMessage.setAttribute(ServiceType.KEY, serviceType);
        cmdMessage.setAttribute(Attribution.SENDER_NAME, senderName);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody(commandAction);
        cmdMessage.addBody(cmdBody);
        cmdMessage.setAttribute(Attribution.CMD_CONTENT, content);
        return cmdMessage;
    }

    /**
     * setupCommandAction may already mark the item invalid, so setupInvalidCommand must run after
     * it, because it keeps that mark when adding its own check.
     */
    public CommandItem emMessageToCommandItem(EMMessage emMessage) {
        CommandItem commandItem = new CommandItem();
        commandItem.setId(emMessage.getMsgId());
        commandItem.setCreateDate(emMessage.getMsgTime());
        commandItem.setSenderHxAccount(emMessage.getFrom());
        commandItem.setTargetHxAccount(emMessage.getTo());
        setupSenderName(emMessage, commandItem);
        setupServiceType(emMessage, commandItem);
        setupCommandAction(emMessage, commandItem);
        setupInvalidCommand(commandItem);
        return commandItem;
    }

    private void setupSenderName(EMMessage emMessage, CommandItem commandItem) {
        // A missing name yields the null default instead of an exception.
        String senderName = emMessage.getStringAttribute(Attribution.SENDER_NAME, null);
        commandItem.setSenderName(senderName);
    }


    /**
     * Same fallback as the MessageItem version: a missing attribute gives service type 0.
     */
    private void setupServiceType(EMMessage emMessage, CommandItem messageItem) {
        try {
            int serviceType = emMessage.getIntAttribute(ServiceType.KEY);
            messageItem.setServiceType(serviceType);
        } catch (HyphenateException e) {
            e.printStackTrace();
            messageItem.setServiceType(0);
        }
    }

    /**
     * The action selects the payload class; an unknown action, or a missing CMD_CONTENT attribute,
     * which makes the SDK throw, leaves the item marked invalid with no command.
     */
    private void setupCommandAction(EMMessage emMessage, CommandItem commandItem) {
        EMCmdMessageBody body = (EMCmdMessageBody) emMessage.getBody();
        String action = body.action();
        commandItem.setCommandAction(action);
        try {
            String content = emMessage.getStringAttribute(Attribution.CMD_CONTENT);
            if (CommandAction.ACTION_COMMON_SHARE_LOCATION.equals(action)) {
                ICommand command = GsonHelper.fromJson(content, CommonShareLocationCMD.class);
                commandItem.setCommand(command);
            } else if (CommandAction.ACTION_APPOINTMENT_SHARE_LOCATION.equals(action)) {
                ICommand command = GsonHelper.fromJson(content, AppointmentShareLocationCMD.class);
                commandItem.setCommand(command);
            } else {
                commandItem.setInvalidCommand(true);
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
            commandItem.setInvalidCommand(true);
        }
    }

    /**
     * A command is valid only when it targets the current worker's account and was not already
     * marked invalid. If that account is null, only the earlier mark counts.
     */
    private void setupInvalidCommand(CommandItem commandItem) {
        String userHxAccount = UserManager.getInstance().getCurrentWorker().getHxAccount();
        String targetHxAccount = commandItem.getTargetHxAccount();
        boolean isInvalidCommand;
        // With current account "w1", a target of "w2" is invalid and a target of "w1" stays valid
        // unless it was already marked.
        if (userHxAccount != null) {
            isInvalidCommand = !userHxAccount.equals(targetHxAccount);
        } else {
            isInvalidCommand = false;
        }
        commandItem.setInvalidCommand(commandItem.isInvalidCommand() || isInvalidCommand);
    }


    /**
     * Sends the worker's position, header image and order number to the user, then uploads the
     * decoded copy of the outgoing command through MsgUploader.
     */
    public void sendAppointmentShareLocationCommand(double lon, double lat, String orderNumber, String userHxAccount) {
        Worker currentWorker = UserManager.getInstance().getCurrentWorker();
        AppointmentShareLocationCMD command = new AppointmentShareLocationCMD();
        command.setLon(lon);
        command.setLat(lat);
        command.setImageUrl(currentWorker.getWorkerHeader());
        command.setOrderNumber(orderNumber);
        command.setHxAccount(userHxAccount);
        EMMessage emMessage = createCommandMessage(CommandAction.ACTION_APPOINTMENT_SHARE_LOCATION, userHxAccount, command);
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        MsgUploader.uploadCommand(emMessageToCommandItem(emMessage));
    }

    /**
     * Carries only the order number and the finished flag, with no position, and is not uploaded.
     */
    public void sendAppointmentFinishCommand(String orderNumber, String userHxAccount) {
        AppointmentShareLocationCMD command = new AppointmentShareLocationCMD();
        command.setOrderNumber(orderNumber);
        command.setIsFinished(true);
        EMMessage emMessage = createCommandMessage(CommandAction.ACTION_APPOINTMENT_SHARE_LOCATION, userHxAccount, command);
        EMClient.getInstance().chatManager().sendMessage(emMessage);
    }

    /**
     * Ends a common share with zero coordinates, zero time, no image and the sharing flag off.
     */
    public void sendCommonShareLocationFinishCommand(String userHxAccount) {
        sendCommonShareLocationCommand(0, 0, 0, null, false, userHxAccount);
    }

    /**
     * Unlike the appointment command, this one has no order number, and the image URL comes from
     * the caller.
     */
    public void sendCommonShareLocationCommand(double lon, double lat, long createDate, String imageUrl, boolean isSharingLocation, String userHxAccount) {
        CommonShareLocationCMD command = new CommonShareLocationCMD();
        command.setLon(lon);
        command.setLat(lat);
        command.setCreateDate(createDate);
        command.setImageUrl(imageUrl);
        command.setSharingLocation(isSharingLocation);
        EMMessage emMessage = createCommandMessage(CommandAction.ACTION_COMMON_SHARE_LOCATION, userHxAccount, command);
        EMClient.getInstance().chatManager().sendMessage(emMessage);
    }


}
