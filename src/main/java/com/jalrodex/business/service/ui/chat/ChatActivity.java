/*
 * Shows one conversation between the current worker and a user identified by an IM account. It
 * keeps a single messageList that backs the adapter: history loads into it, sent and received
 * messages are appended to it, and older pages are prepended to it. Sent messages (text, voice,
 * appointment, assistant, location, share notices) each go through MessageManager, then
 * MsgUploader, then addSendMessageToList. Live location sharing is coordinated with
 * ShareLocationManager, a bound SendCommandService and String events on EventBus. Received voice
 * messages play as a chain: playList skips forward to the next unread received voice, playVoice
 * plays it, and the completion callback calls playList again, with ChatAnim.position marking the
 * playing row.
 */
package com.jalrodex.business.service.ui.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.logics.listeners.WrapperEMMessageListener;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.MsgUploader;
import com.jalrodex.business.service.managers.ShareLocationManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.managers.VoicePlayListener;
import com.jalrodex.business.service.models.ChatAnim;
import com.jalrodex.business.service.models.message.MessageItem;
import com.jalrodex.business.service.models.message.command.CommandItem;
import com.jalrodex.business.service.models.message.command.commandInfo.CommonShareLocationCMD;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.models.message.messageInfo.LocationInfo;
import com.jalrodex.business.service.models.message.messageInfo.VoiceInfo;
import com.jalrodex.business.service.service.SendCommandService;
import com.jalrodex.business.service.ui.ShareLocationActivity;
import com.jalrodex.business.service.ui.UserInfoActivity;
import com.jalrodex.business.service.ui.appointment.AssistantActivity;
import com.jalrodex.business.service.ui.appointment.CarRepairAppointmentActivity;
import com.jalrodex.business.service.ui.common.PopupWindowCreator;
import com.jalrodex.business.service.utils.HWBadgeUtil;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.business.service.views.header.JalroDexRefreshDrawable;
import com.jalrodex.business.service.views.header.JalroDexRefreshHeader;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.BaseActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.utils.Utils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is itself the ServiceConnection passed to bindService, so the binder arrives in
 * onServiceConnected. The operation bar reports its server, location, quick-reply and
 * press-to-talk events through the OnOperationClickListener methods.
 */
@ContentView(R.layout.activity_chat)
public class ChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ChatOperationView.OnOperationClickListener, ServiceConnection {

    @ViewById(R.id.toolbar)
    private Toolbar toolbar;
    @ViewById(R.id.tv_mid_title)
    private TextView tvTitle;

    /**
     * The bar stays hidden until a location share is active; changeShareLocationState sets its
     * colour and text, and tapping it rejoins the share.
     */
    @ViewById(R.id.layout_notify_container)
    private RelativeLayout notifyBar;
    @ViewById(R.id.tv_sharing_location)
    private TextView notifyText;

    //chat message list
    @ViewById(R.id.lv_message_list)
    private ListView messageListView;
    @ViewById(R.id.chat_operation_view)
    private ChatOperationView chatOperationView;
    @ViewById(R.id.view_voice_recorder_view)
    private VoiceRecorderView voiceRecorderView;

    //data
    private String userHxAccount;
    /**
     * Shown in the centred title; when it is empty the generic chat title is used instead.
     */
    private String userName;
    /**
     * The same list instance is handed to the adapter, so every change is made here and followed
     * by notifyDataSetChanged. Indices into it serve as row positions for scrolling and for
     * ChatAnim.position.
     */
    private List<MessageItem> messageList = new ArrayList<>();
    private MessageListAdapter mMessageListAdapter;
    private PopupWindowCreator popupWindowCreator = new PopupWindowCreator();
    /**
     * Replaced on every playVoice after the previous player is released; null until the first
     * playback.
     */
    private VoicePlayListener voicePlayer;

    private PtrFrameLayout mPtrFrame;

    /**
     * Lets onResume load the conversation only once; later resumes rely on the message listener
     * for new items.
     */
    private boolean firstIn = true;
    /**
     * Stays null until the service connects, and always null when the SDK was not initialised, so
     * each use checks for null.
     */
    private SendCommandService.SendCommandServer server;
    /**
     * Gates the auto-scroll in shouldSetSelection; playList sets it back to true when a playback
     * chain runs past the last item.
     */
    private boolean setSelectionWhenAutoPlaying = true;
    /**
     * True between onStop and the next onStart; while it is true, incoming voice messages are
     * appended but not auto-played.
     */
    private boolean isOnStop = false;

    private static final int REQUEST_CODE_SEND_LOCATION = 1;
    /**
     * Public so the started screens and onActivityResult share the same codes; each code selects
     * which message type is built from the result.
     */
    public static final int REQUEST_CODE_APPOINTMENT = 19;
    public static final int REQUEST_CODE_ASSISTANT = 20;
    /**
     * A finished recording at or below this length is rejected with a toast, so with 0 only
     * non-positive lengths are refused.
     */
    private static final long MIN_TIME_ON_RECODER = 0L;
    /**
     * Delay in milliseconds before each posted smooth scroll, so the scroll runs after the adapter
     * change has been posted.
     */
    private static final long DELAY_TO_SMOOTH = 300L;

    /**
     * Used as EventBus payloads. Both subscriber methods receive every posted String and act only
     * when the payload equals their own constant.
     */
    public static final String START_SHARE_LOCATION = "start_share_location";
    public static final String QUIT_SHARE_LOCATION = "quit_share_location";
    /**
     * The order matters. initData must run before initView, because the adapter needs
     * userHxAccount and the title needs userName. The view work runs after super.onCreate, which
     * is where the annotated views are expected to be bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        bindService();
        initData();
        initView();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        // Cleared before super.onStart so auto-play is allowed again as soon as the activity is
        // visible.
        isOnStop = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        isOnStop = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HWBadgeUtil.updateBadge(this);

        // The history is loaded here, not in onCreate, and firstIn limits it to the first resume.
        if (firstIn) {
            firstIn = false;
            fetchData();
        }

        // Restores the notify bar when the user side is still sharing, for example after returning
        // from the share screen.
        if (ShareLocationManager.getInstance().isUserSharingLocation(userHxAccount)) {
            showOrHideNotifyBar(true);
            changeShareLocationState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the conversation read on leaving, before the badge update, so the badge count
        // reflects it. Releasing the player stops voice playback once the activity leaves the
        // foreground.
        MessageManager.getInstance().markAllMessageRead(userHxAccount);
        HWBadgeUtil.updateBadge(this);
        releaseVoicePlayer();
    }

    @Override
    public void onDestroy() {
        // Same SDK condition as the registration in initData, so the listener is removed only if
        // it was added.
        if(HXSDKHelper.getInstance().isSdkInited()){
            EMClient.getInstance().chatManager().removeMessageListener(receiveMessageCallback);
        }
        super.onDestroy();
        // If the worker is still sharing, quitShareLocation stops the share, notifies the user
        // with a finish command and may post an end notice.
        if (ShareLocationManager.getInstance().isWorkerSharingLocation()) {
            quitShareLocation(QUIT_SHARE_LOCATION);
        }

        // Bound in onCreate only when the SDK was initialised.
        if (HXSDKHelper.getInstance().isSdkInited()) {
            unbindService(this);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any binder of another type leaves server null, and the share-location paths then skip
     * server.sendLocation.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof SendCommandService.SendCommandServer)
            server = (SendCommandService.SendCommandServer) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Loads the whole conversation and replaces the list contents, then jumps to the last row.
     * Every outcome ends with refreshComplete, so the pull header never stays open. The success
     * update is posted to uiHandler, so the adapter and list are changed on the main thread.
     */
    @Override
    protected void fetchData() {
        MessageManager.getInstance().fetchConversationMessageList(userHxAccount, new ICallback<List<MessageItem>>() {
            @Override
            public void onSuccess(final List<MessageItem> result) {
                if (result == null) {
                    mPtrFrame.refreshComplete();
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessageListAdapter.clear();
                        messageList.addAll(result);
                        mMessageListAdapter.notifyDataSetChanged();
                        messageListView.setSelection(messageList.size() - 1);
                        mPtrFrame.refreshComplete();
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                mPtrFrame.refreshComplete();
            }
        });
    }

    /**
     * The swipe-refresh callback reloads the full conversation; the pull-down frame instead calls
     * loadMoreMessage.
     */
    @Override
    public void onRefresh() {
        fetchData();
    }

    /**
     * Both popup choices pass the user's account to the started screen. The chosen appointment
     * comes back in onActivityResult under the matching request code.
     */
    @Override
    public void onServerClick(View target) {
        popupWindowCreator.showServerPopupWindow(this, target, new PopupWindowCreator.OnServerClickListener() {
            @Override
            public void onAppointmentClick() {
                Intent intent = new Intent(ChatActivity.this, CarRepairAppointmentActivity.class);
                intent.putExtra(EXTRA_DEFAULT_DATA, userHxAccount);

                startActivityForResult(intent, REQUEST_CODE_APPOINTMENT);
            }

            @Override
            public void onAssistantClick() {
                Intent intent = new Intent(ChatActivity.this, AssistantActivity.class);
                intent.putExtra(EXTRA_DEFAULT_DATA, userHxAccount);
                startActivityForResult(intent, REQUEST_CODE_ASSISTANT);
            }
        });
    }

    /**
     * Both options need a network connection; without one they show a toast and do nothing.
     */
    @Override
    public void onSendLocationClick(View target) {
        popupWindowCreator.showSendLocationPopupWindow(this, target, new PopupWindowCreator.OnSendLocationListener() {
            @Override
            public void onSendLocationClick() {
                if (!Utils.isNetAvailable(ChatActivity.this)) {
                    ServiceUtils.showToast(R.string.network_unavailable);
                    return;
                }
                Intent intent = new Intent(ChatActivity.this, ChatSendLocationActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SEND_LOCATION);

            }

            // Opens the share screen, then either rejoins or starts a session.
            @Override
            public void onShareLocationClick() {

                if (!Utils.isNetAvailable(ChatActivity.this)) {
                    ServiceUtils.showToast(R.string.network_unavailable);
                    return;
                }

                if (!HXSDKHelper.getInstance().isSdkInited()) {
                    return;
                }

                ShareLocationActivity.launch(ChatActivity.this, userHxAccount);
                // For an existing session for this user, it rejoins with createDate -1 and sends
                // no new message. Otherwise it sends a share-location invitation, uploads it and
                // shows it, then starts the session with the same timestamp as the message.
                if (ShareLocationManager.getInstance().isSharingLocation(userHxAccount)) {
                    ShareLocationManager.getInstance().startShareLocation(userHxAccount, -1);
                } else {
                    long createDate = System.currentTimeMillis();
                    String workerName = UserManager.getInstance().getCurrentWorker().getName();
                    String workerHxAccount = UserManager.getInstance().getCurrentWorker().getHxAccount();
                    MessageItem messageItem = MessageManager.getInstance().sendShareLocationMessage(workerName, createDate, userHxAccount, workerHxAccount, null);
                    MsgUploader.uploadMessage(messageItem);
                    addSendMessageToList(messageItem);
                    ShareLocationManager.getInstance().startShareLocation(userHxAccount, createDate);
                }

                // The bar and its text are refreshed right away; server.sendLocation runs only
                // once the command service is bound.
                showOrHideNotifyBar(true);
                changeShareLocationState();
                if(server != null) {
                    server.sendLocation();
                }
            }
        });
    }

    /**
     * The reply is sent, uploaded and appended only when the SDK is initialised; otherwise the tap
     * has no effect.
     */
    @Override
    public void onQuickReplyClick(View target) {
        popupWindowCreator.showQuickReplyPopupWindow(ChatActivity.this, target, new PopupWindowCreator.OnQuickReplyListener() {
            @Override
            public void onReply(String content) {
                if(HXSDKHelper.getInstance().isSdkInited()) {
                    MessageItem messageItem = MessageManager.getInstance().sendTextMessage(content, userHxAccount, null);
                    MsgUploader.uploadMessage(messageItem);
                    addSendMessageToList(messageItem);
                }
            }
        });
    }

    /**
     * Back goes through onFinished, so it asks for confirmation while the worker is sharing
     * location.
     */
    @Override
    public void onBackPressed() {
        onFinished();
    }

    /**
     * Calls the EventBus handler directly with the start code, which rejoins the session and opens
     * the share screen.
     */
    @OnClick(R.id.layout_notify_container)
    void onNotifyBarClick() {
        jumpToShareLocation(START_SHARE_LOCATION);
    }

    /**
     * Stops any playing voice before recording, and returns the recorder view's result for this
     * touch event. On action up, a long enough recording shows a progress dialog that
     * onVoiceRecordComplete dismisses once the message is sent.
     */
    @Override
    public boolean onPressedToTalkTouch(View v, MotionEvent event) {
        releaseVoicePlayer();
        return voiceRecorderView.onPressToSpeakBtnTouch(v, event, new VoiceRecorderView.VoiceRecorderCallback() {
            @Override
            public void onVoiceRecordComplete(String voiceFilePath, String voiceContent, int voiceTimeLength) {
                dismissProgressDialog();
                if(HXSDKHelper.getInstance().isSdkInited()) {
                    MessageItem item = MessageManager.getInstance().sendVoiceMessage(userHxAccount, voiceContent, voiceFilePath, UserManager.getInstance().getServiceType(), voiceTimeLength, null);
                    MsgUploader.uploadMessage(item);
                    addSendMessageToList(item);
                }
            }

            @Override
            public void onVoiceEventActionUp(long currentVoiceLength) {
                if (currentVoiceLength <= MIN_TIME_ON_RECODER) {
                    ServiceUtils.showToast(R.string.the_recording_time_is_too_short);
                } else {

                    showProgressDialog(R.string.is_send_voice_message);
                }
            }
        });
    }


    /**
     * Acts only on RESULT_OK with a non-null data Intent while the SDK is initialised; the request
     * code then picks the message type.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null && HXSDKHelper.getInstance().isSdkInited()) {
                if(requestCode == REQUEST_CODE_APPOINTMENT) {  //发送预约信息
                    // Appointment results are sent at once, with no screenshot step.
                    final AppointmentInfo info = (AppointmentInfo)data.getSerializableExtra(EXTRA_RESULT);
                    MessageItem messageItem = MessageManager.getInstance().sendAppointmentMessage(info,userHxAccount,null);
                    MsgUploader.uploadMessage(messageItem);
                    addSendMessageToList(messageItem);

                } else if (requestCode == REQUEST_CODE_ASSISTANT) {
                    // An assistant message is sent whether or not the map screenshot succeeds.
                    // picUrl is set only when the fetch succeeds with a non-empty URL.
                    final AppointmentInfo info = (AppointmentInfo) data.getSerializableExtra(EXTRA_RESULT);
                    showProgressDialog(R.string.send_appointment_message);
                    UserManager.getInstance().fetchMapScreenShot(info.getLon(), info.getLat(), new ICallback<String>() {
                        @Override
                        public void onSuccess(final String result) {
                            if (!TextUtils.isEmpty(result)) {
                                info.setPicUrl(result);
                            }
                            dismissProgressDialog();

                            MessageItem messageItem = MessageManager.getInstance().sendAssistantMessage(info, userHxAccount, null);
                            MsgUploader.uploadMessage(messageItem);
                            addSendMessageToList(messageItem);
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMessage) {
                            dismissProgressDialog();

                            MessageItem messageItem = MessageManager.getInstance().sendAssistantMessage(info, userHxAccount, null);
                            MsgUploader.uploadMessage(messageItem);
                            addSendMessageToList(messageItem);
                        }
                    });
                } else if (requestCode == REQUEST_CODE_SEND_LOCATION) { // 位置
                    // Location results are handled differently. A successful fetch with an empty
                    // URL sends nothing and shows an error toast. A failed fetch still sends the
                    // location without a URL.
                    final LocationInfo extras = (LocationInfo) data.getExtras().getSerializable("locationinfo");
                    if (extras == null) {
                        ServiceUtils.showToast(R.string.toast_current_location_empty);
                    } else {
                        showProgressDialog(R.string.send_location_message);
                        UserManager.getInstance().fetchMapScreenShot(extras.getLon(), extras.getLat(), new ICallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                dismissProgressDialog();
                                if (!TextUtils.isEmpty(result)) {
                                    extras.setUrl(result);
                                    MessageItem messageItem = MessageManager.getInstance().sendLocationMessage(extras, userHxAccount, null);
                                    MsgUploader.uploadMessage(messageItem);
                                    addSendMessageToList(messageItem);
                                } else {
                                    ServiceUtils.showToast(R.string.send_location_message_error);
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                dismissProgressDialog();
                                MessageItem messageItem = MessageManager.getInstance().sendLocationMessage(extras, userHxAccount, null);
                                MsgUploader.uploadMessage(messageItem);
                                addSendMessageToList(messageItem);
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Every exit sets RESULT_OK, including the early finish in initData, so the caller always sees
     * an OK result.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Tapping the title opens the user's profile; it does nothing when no account was supplied.
     */
    @OnClick(R.id.tv_mid_title)
    void onUserClick() {
        if (!TextUtils.isEmpty(userHxAccount)) {
            Intent intent = new Intent(this, UserInfoActivity.class);
            intent.putExtra(EXTRA_DEFAULT_DATA, userHxAccount);
            startActivity(intent);
        }
    }

    /**
     * Rejoins an existing session (createDate -1), pings the service if it is bound and opens the
     * share screen. Unlike onShareLocationClick, it skips the network check and posts no message.
     */
    @Subscribe
    public void jumpToShareLocation(String code) {
        if (START_SHARE_LOCATION.equals(code)) {
            if(!HXSDKHelper.getInstance().isSdkInited()){
                return;
            }
            ShareLocationManager.getInstance().startShareLocation(userHxAccount, -1);
            if(server != null) {
                server.sendLocation();
            }
            ShareLocationActivity.launch(ChatActivity.this, userHxAccount);
        }
    }

    /**
     * Stops the worker's share and sends the finish command to the user. The bar is hidden and an
     * end notice is posted only when the user is not sharing either; otherwise the bar stays
     * visible for the user's share.
     */
    @Subscribe
    public void quitShareLocation(String code) {
        if (QUIT_SHARE_LOCATION.equals(code)) {
            ShareLocationManager.getInstance().stopShareLocation(userHxAccount);

            MessageManager.getInstance().sendCommonShareLocationFinishCommand(userHxAccount);

            if (!ShareLocationManager.getInstance().isUserSharingLocation(userHxAccount)) {
                showOrHideNotifyBar(false);
                MessageItem messageItem = MessageManager.getInstance().sendPublicNotifyMessage(getString(R.string.share_location_end), userHxAccount, null);
                MsgUploader.uploadMessage(messageItem);
                addSendMessageToList(messageItem);
            }
        }
    }

    /**
     * While the worker is sharing, leaving needs confirmation from the dialog. Otherwise the
     * activity finishes at once.
     */
    private void onFinished() {
        if (ShareLocationManager.getInstance().isWorkerSharingLocation()) {
            showQuitShareLocationDialog();
        } else {
            finish();
        }
    }

    /**
     * Without an account the activity finishes. Otherwise it stops any leftover share for this
     * user, so the activity starts with no share active for this user, then listens for SDK
     * messages. The listener is removed in onDestroy under the same SDK check.
     */
    private void initData() {
        userHxAccount = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
        userName = getIntent().getStringExtra(EXTRA_DATA2);
        if (TextUtils.isEmpty(userHxAccount)) {
            finish();
        } else {
            ShareLocationManager.getInstance().stopShareLocation(userHxAccount);
            if (HXSDKHelper.getInstance().isSdkInited()) {
                EMClient.getInstance().chatManager().addMessageListener(receiveMessageCallback);
            }
        }
    }

    /**
     * Binds only when the SDK is initialised, matching the condition for unbindService in
     * onDestroy.
     */
    private void bindService() {
        if (HXSDKHelper.getInstance().isSdkInited()) {
            Intent intent = new Intent(this, SendCommandService.class);
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Creates the adapter over the shared list and wires the voice-click handling, the operation
     * bar and the pull-to-refresh frame.
     */
    private void initView() {
        if (TextUtils.isEmpty(userName)) {
            tvTitle.setText(R.string.title_chat);
        } else {
            tvTitle.setText(userName);
        }
        mMessageListAdapter = new MessageListAdapter(this, messageList, userHxAccount);
        mMessageListAdapter.setOnVoiceClickListener(new MessageListAdapter.OnVoiceClickListener() {
            @Override
            public void onVoiceClick(final MessageItem chatItem) {
                if (isVoiceWorking()) {
                    VoiceInfo voiceInfo = (VoiceInfo) chatItem.getMessageInfo();
                    VoiceInfo playingVoiceInfo = voicePlayer.getVoiceInfo();
                    if (voiceInfo == playingVoiceInfo) {
                        releaseVoicePlayer();
                        return;
                    }
                }
                boolean isListUnread = false;
                if ((!chatItem.isSendMessage() && ((VoiceInfo) (chatItem.getMessageInfo())).getEmMessage().isUnread())) {
                    isListUnread = true;
                }
                if (isListUnread) {
                    playList(chatItem);
                } else {
                    playVoice(chatItem, messageList.indexOf(chatItem));
                }
            }
        });
        messageListView.setAdapter(mMessageListAdapter);
        chatOperationView.setOperationClickListener(this);
        initPTR();
    }

    /**
     * With setPullToRefresh(false), the refresh starts only when the user releases the pull.
     * checkCanDoRefresh allows it only when the list can be pulled down, that is when it sits at
     * its top. The refresh loads older messages, not the whole conversation.
     */
    private void initPTR(){
        mPtrFrame = getViewById(R.id.material_style_ptr_frame);

        final JalroDexRefreshHeader header = new JalroDexRefreshHeader(this, JalroDexRefreshDrawable.TYPE_CYCLE);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrame);

        mPtrFrame.setLoadingMinTime(Constants.Ptr.LOADING_MIN_TIME);
        mPtrFrame.setDurationToCloseHeader(Constants.Ptr.DURATION_TO_CLOSE_HEADER);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadMoreMessage();
            }
        });
    }

    /**
     * The toolbar title is left empty because tvTitle shows the name. The navigation icon exits
     * through onFinished, like the back key.
     */
    private void setupToolbar(){
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinished();
            }
        });
    }

    /**
     * With an empty list it falls back to a full fetch. Otherwise it asks for messages older than
     * the first item's id. The header closes at once, and the insertion waits for the header's
     * close duration.
     */
    private void loadMoreMessage() {
        if (messageList.isEmpty()) {
            fetchData();
        } else {
            String firstMsgId = messageList.get(0).getId();
            MessageManager.getInstance().loadMoreMessage(userHxAccount, firstMsgId, new ICallback<List<MessageItem>>() {
                @Override
                public void onSuccess(final List<MessageItem> messageItems) {
                    if (messageItems == null || messageItems.isEmpty()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPtrFrame.refreshComplete();
                                ServiceUtils.showToast(getString(R.string.no_more_message));
                            }
                        });
                    } else {
                        long duration = mPtrFrame.getDurationToCloseHeader();
                        mPtrFrame.getHeaderHeight();

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPtrFrame.refreshComplete();
                            }
                        });
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Worked example: 20 older items are inserted at indices 0 to 19.
                                // setSelection(20) keeps the previous first message in place, and
                                // the smooth scroll then reveals index 19, the newest of the
                                // loaded batch.
                                messageList.addAll(0, messageItems);
                                mMessageListAdapter.notifyDataSetChanged();
                                messageListView.setSelection(messageItems.size());
                                messageListView.smoothScrollToPosition(messageItems.size()-1);
                            }
                        }, duration);
                    }
                }

                // A failed request shows the same no-more-messages toast as an empty result.
                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPtrFrame.refreshComplete();
                            ServiceUtils.showToast(getString(R.string.no_more_message));
                        }
                    });
                }
            });
        }
    }

    /**
     * Only share-location commands from this conversation's user are handled. While the worker is
     * sharing they are ignored, so the worker's bar state is left unchanged. Otherwise the bar
     * follows the command's sharing flag.
     */
    private void handleCMDMessage(EMMessage emMessage) {
        if(emMessage != null && emMessage.getFrom().equals(userHxAccount)) {
            CommandItem commandItem = MessageManager.getInstance().emMessageToCommandItem(emMessage);
            if(commandItem != null && !commandItem.isInvalidCommand() && Constants.CommandAction.ACTION_COMMON_SHARE_LOCATION.equals(commandItem.getCommandAction())) {
                if(!ShareLocationManager.getInstance().isWorkerSharingLocation()) {
                    CommonShareLocationCMD command = (CommonShareLocationCMD) commandItem.getCommand();
                    showOrHideNotifyBar(command.isSharingLocation());
                    changeShareLocationState();
                }
            }
        }
    }

    /**
     * Sent messages always scroll the list to the bottom.
     */
    private void addSendMessageToList(MessageItem messageItem) {
        addSendMessageToList(messageItem, true);
    }

    /**
     * Does nothing for a null item, or before initView has built the adapter.
     */
    private void addSendMessageToList(MessageItem messageItem, boolean needMoveToBottom) {
        if (messageItem == null || mMessageListAdapter == null)
            return;
        messageList.add(messageItem);
        mMessageListAdapter.notifyDataSetChanged();
        if (needMoveToBottom) {
            messageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.smoothScrollToPosition(messageList.size() - 1);
                }
            }, DELAY_TO_SMOOTH);
        }
    }

    /**
     * Keeps only messages between this user and the current worker, in either direction; messages
     * from other conversations are skipped. Each kept message is appended and triggers its own
     * adapter refresh and delayed scroll to the bottom.
     */
    private void addReceiveMessageToList(List<EMMessage> list) {
        final String workerHxId = UserManager.getInstance().getCurrentWorker().getHxAccount();
        for (EMMessage message : list) {
            boolean needAdd = false;
            boolean isUserMsg = false;
            boolean isWorkerMsg = false;
            if (message.getFrom().equals(userHxAccount) && message.getTo().equals(workerHxId)) {
                isUserMsg = true;
            } else if (message.getFrom().equals(workerHxId) && message.getTo().equals(userHxAccount)) {
                isWorkerMsg = true;
            }

            if (isUserMsg || isWorkerMsg) {
                needAdd = true;
            }

            if (!needAdd) {
                continue;
            }

            MessageItem messageItem = MessageManager.getInstance().emMessageToMessageItem(message);
            messageList.add(messageItem);
            mMessageListAdapter.notifyDataSetChanged();

            int messageType = messageItem.getMessageType();
            // Only voice items trigger auto-play, and only while the activity is not stopped and
            // nothing else is playing. That way an incoming message never interrupts a voice.
            if (!isOnStop && Constants.MessageType.TYPE_VOICE == messageType && !isVoiceWorking()) {
                playList(messageItem);
            }

            // scroll to bottom
            messageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.smoothScrollToPosition(messageList.size() - 1);
                }
            }, DELAY_TO_SMOOTH);
        }
    }

    /**
     * The SDK listener added in initData; both callbacks move to the main thread before touching
     * the list or the views.
     */
    private WrapperEMMessageListener receiveMessageCallback = new WrapperEMMessageListener() {
        @Override
        public void onMessageReceived(final List<EMMessage> list) {
            if (!Utils.isListEmpty(list)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addReceiveMessageToList(list);
                    }
                });
            }
        }
        @Override
        public void onCmdMessageReceived(final List<EMMessage> list) {
            if (!Utils.isListEmpty(list)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (EMMessage emMessage : list) {
                            handleCMDMessage(emMessage);
                        }
                    }
                });
            }
        }
    };

    /**
     * Confirming only finishes the activity; the share itself is ended in onDestroy through
     * quitShareLocation. Cancel leaves the activity and the share as they are.
     */
    public void showQuitShareLocationDialog() {
        new AlertDialog.Builder(this, R.style.common_dialog_theme)
                .setTitle(R.string.title_tips)
                .setMessage(R.string.sure_end_location)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ChatActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel,null).create().show();
    }

    /**
     * Posted to uiHandler so it can be called from any thread; it also jumps the list to its last
     * row.
     */
    private void showOrHideNotifyBar(final boolean show) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                messageListView.setSelection(messageList.size() - 1);
                notifyBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The worker-specific colour and text win whenever the worker is sharing. Otherwise the bar
     * describes the user's share.
     */
    private void changeShareLocationState() {
        boolean workerSharing = ShareLocationManager.getInstance().isWorkerSharingLocation();
        if (workerSharing) {
            notifyBar.setBackgroundColor(getResources().getColor(R.color.bg_worker_share_location_bar));
            notifyText.setText(R.string.worker_sharing_location);
        } else {
            notifyBar.setBackgroundColor(getResources().getColor(R.color.bg_share_location_bar));
            notifyText.setText(R.string.sharing_location);
        }
    }

    /**
     * Walks forward recursively until it finds an unread received voice, plays it and stops;
     * onVoicePlayComplete later resumes the walk. Sent voices and read voices are skipped, and so
     * are non-voice items, since isSendVoiceMsg returns false through its catch and the instanceof
     * check then fails. Example: [A read voice, B text, C unread voice] gives playList(A), then B,
     * then playVoice(C, 2). Reaching the end (null) re-enables auto-scroll and clears the playing
     * state.
     */
    private void playList(MessageItem chatItem) {
        KLog.d(String.format("#playList chatItem=%s", "" + chatItem));
        if (chatItem == null) {
            setSelectionWhenAutoPlaying = true;
            clearPlayingState();
        } else {

            boolean playNextDirectly = true;
            // 是否是发送的语音
            if (!isSendVoiceMsg(chatItem)) {

                if (chatItem.getMessageInfo() instanceof VoiceInfo) {
                    VoiceInfo voiceInfo = (VoiceInfo) chatItem.getMessageInfo();
                    if (voiceInfo.getEmMessage().isUnread()) {

                        playNextDirectly = false;

                        voiceInfo.setEmMessage(voiceInfo.getEmMessage());
                        int position = messageList.indexOf(chatItem);
                        playVoice(chatItem, position);
                    }
                }
            }

            if (playNextDirectly) {
                final MessageItem nextItem = getNextChatItem(chatItem);
                playList(nextItem);
            }
        }
    }

    /**
     * True only when a player exists and reports that it is working.
     */
    private boolean isVoiceWorking() {
        return voicePlayer != null && voicePlayer.isWorking();
    }

    /**
     * Also clears the playing marker, so callers need no separate reset.
     */
    private void releaseVoicePlayer() {
        if (voicePlayer != null) {
            voicePlayer.release();
        }
        clearPlayingState();
    }

    /**
     * -1 means no row is playing; the download and stop callbacks compare their own index against
     * this value.
     */
    private void clearPlayingState() {
        ChatAnim.getInstance().position = -1;
        callAdapterNotify();
    }

    /**
     * Uses runOnUiThread because the player callbacks and the playback chain may call it from
     * another thread.
     */
    private void callAdapterNotify() {
        if (mMessageListAdapter != null) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mMessageListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Releases the previous player first, so at most one plays at a time, and marks the message as
     * listened before playback. The index captured here is compared with ChatAnim.position, so
     * callbacks from a player that is no longer current do nothing.
     */
    private void playVoice(final MessageItem chatItem, final int index) {
        KLog.d(String.format("#playVoice chatItem=%s, index=%d", "" + chatItem, index));
        releaseVoicePlayer();
        final VoiceInfo voiceInfo = (VoiceInfo) chatItem.getMessageInfo();
        if (voiceInfo != null) {

            voiceInfo.getEmMessage().setListened(true);

            voicePlayer = new VoicePlayListener(this, voiceInfo, new VoicePlayListener.ICompleteMediaListener() {
                private boolean justDownloaded = false;
                @Override
                public void onDownloadStart(VoiceInfo voiceInfo) {
                    KLog.d(String.format("#playVoice onDownloadStart"));
                    startPlayingState(chatItem, voiceInfo);
                    if (shouldSetSelection(index)) {
                        setSelection(index);
                    }
                }

                @Override
                public void onDownloadResult(VoiceInfo voiceInfo, boolean success) {
                    KLog.d(String.format("#playVoice onDownloadResult: success=%b", success));
                    // A successful download calls playVoice again for the same item and index,
                    // which releases this player and builds a new one. A failed download ends this
                    // item and continues the chain.
                    if (index == ChatAnim.getInstance().position) {
                        if (success) {
                            justDownloaded = true;
                            playVoice(chatItem, index);
                        } else {
                            onVoicePlayComplete(chatItem, false);
                        }
                    }
                }

                @Override
                public void onStart(VoiceInfo voiceInfo) {
                    KLog.d(String.format("#playVoice onStart"));
                    startPlayingState(chatItem, voiceInfo);
                    if (!justDownloaded && shouldSetSelection(index)) {
                        setSelection(index);
                    }
                }

                @Override
                public void onStop(VoiceInfo voiceInfo) {
                    KLog.d(String.format("#playVoice onStop"));
                    // Clears the marker only if this item is still the one marked as playing.
                    if (index == ChatAnim.getInstance().position) {
                        clearPlayingState();
                    }
                }

                @Override
                public void onComplete(VoiceInfo voiceInfo, boolean success) {
                    KLog.d(String.format("#playVoice onComplete: success=%b", success));
                    // Completion, whether successful or not, marks the item read and advances the
                    // chain.
                    onVoicePlayComplete(chatItem, success);
                }
            });
            voicePlayer.playVoice();
        }
    }

    /**
     * Any exception, such as a non-voice item or missing info, yields false.
     */
    private boolean isSendVoiceMsg(MessageItem chatItem) {
        boolean sendMsg = false;
        try {
            VoiceInfo vInfo = (VoiceInfo) chatItem.getMessageInfo();
            EMMessage message = vInfo.getEmMessage();
            if (message.direct() == EMMessage.Direct.SEND) {
                sendMsg = true;
            } else {
                sendMsg = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        KLog.d(String.format("isSendMsg=%b", sendMsg));

        return sendMsg;
    }

    /**
     * An item missing from the list gives curIndex -1 and so returns the first item. The last item
     * gives null, which ends playList.
     */
    private MessageItem getNextChatItem(MessageItem current) {
        MessageItem nextChatItem = null;
        int curIndex = messageList.indexOf(current);
        int nextIndex = curIndex + 1;
        if (nextIndex >= 0 && nextIndex < messageList.size()) {
            nextChatItem = messageList.get(nextIndex);
        }

        KLog.d(String.format("#getNextChatItem curIndex=%d, nextIndex=%d", curIndex, nextIndex));

        return nextChatItem;
    }

    /**
     * Marks the message read so playList will not pick it again, and records its row as playing
     * only when the item is still in the list.
     */
    private void startPlayingState(MessageItem chatItem, VoiceInfo voiceInfo) {
        if (voiceInfo == null) {
            voiceInfo = (VoiceInfo) chatItem.getMessageInfo();
        }
        voiceInfo.getEmMessage().setUnread(false);

        int index = messageList.indexOf(chatItem);
        if (index >= 0) {
            ChatAnim.getInstance().position = index;
        }
        callAdapterNotify();
    }

    /**
     * Example: with rows 10 to 20 visible, index 25 returns true and index 15 returns false.
     */
    private boolean shouldSetSelection(int index) {
        return setSelectionWhenAutoPlaying && (index < messageListView.getFirstVisiblePosition() || index > messageListView.getLastVisiblePosition());
    }

    /**
     * Delayed like the other scrolls, so it runs after the adapter refresh that callAdapterNotify
     * posts.
     */
    private void setSelection(final int pos) {
        if (messageListView != null) {
            messageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.smoothScrollToPosition(pos);
                }
            }, DELAY_TO_SMOOTH);
        }
    }

    /**
     * A failed item is still marked read, so the following playList moves past it instead of
     * retrying it.
     */
    private void onVoicePlayComplete(MessageItem item, boolean success) {
        if (!success) {
            onVoicePlayError();
        }
        try {
            VoiceInfo voiceInfo = (VoiceInfo) item.getMessageInfo();
            voiceInfo.getEmMessage().setUnread(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearPlayingState();

        final MessageItem nextItem = getNextChatItem(item);
        playList(nextItem);
    }

    /**
     * The toast tells a playback error apart from a lost connection by checking the network.
     */
    private void onVoicePlayError() {
        clearPlayingState();
        if (Utils.isNetAvailable(this)) {
            ServiceUtils.showToast(R.string.voice_play_error);
        } else {
            showToast(R.string.network_unavailable);
        }
    }
}
