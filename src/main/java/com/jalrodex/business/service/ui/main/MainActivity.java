/*
 * Runs the main screen: a pull-to-refresh list of chat conversations loaded through
 * MessageManager. The list is refreshed by incoming chat messages, by a successful return from
 * ChatActivity, by deletions and by a pull. onCreate first checks the launching intent for a
 * kick-off flag; if it is set, it logs the user out, shows a blocking dialog and skips all other
 * setup, and dismissing the dialog opens StartActivity. Otherwise it initialises the chat SDK if
 * needed, registers its listeners, builds the list, starts a background update check and starts
 * the background services, and onDestroy removes those listeners again. In a test environment,
 * long presses on three header views install, clean or describe a Tinker patch.
 */
package com.jalrodex.business.service.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.io.network.LogicCallback;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.MsgUploader;
import com.jalrodex.business.service.managers.TokenManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.managers.tinker.config.BaseBuildInfo;
import com.jalrodex.business.service.models.ApkVersionBean;
import com.jalrodex.business.service.models.ConversationItem;
import com.jalrodex.business.service.models.message.MessageItem;
import com.jalrodex.business.service.receiver.NetworkReceiver;
import com.jalrodex.business.service.service.NotificationService;
import com.jalrodex.business.service.service.SendCommandService;
import com.jalrodex.business.service.service.UpdateService;
import com.jalrodex.business.service.service.UpgradePatchService;
import com.jalrodex.business.service.ui.PersonInfoActivity;
import com.jalrodex.business.service.ui.SettingActivity;
import com.jalrodex.business.service.ui.StartActivity;
import com.jalrodex.business.service.ui.chat.ChatActivity;
import com.jalrodex.business.service.ui.dialog.UpdateAppDialog;
import com.jalrodex.business.service.utils.NotificationUtil;
import com.jalrodex.business.service.utils.PromptToneUtil;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.StringUtil;
import com.jalrodex.business.service.utils.UpdateUtils;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.business.service.utils.shortcutbadger.ShortcutBadger;
import com.jalrodex.business.service.utils.thread.CoreManager;
import com.jalrodex.business.service.views.header.JalroDexRefreshDrawable;
import com.jalrodex.business.service.views.header.JalroDexRefreshHeader;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.BaseActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClickForward;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.utils.GsonHelper;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for list taps and long presses, incoming chat messages and user
 * logout. All of these handlers share the one conversationItemList.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener, EMMessageListener, UserManager.OnUserListener, AdapterView.OnItemLongClickListener {

    /**
     * Extra key under which startUpdateService hands the update info to UpdateService.
     */
    private static final String APK_VERSION_BEAN = "ApkVersionBean";
    /**
     * Request code for ChatActivity; onActivityResult refreshes the list only for this code and
     * only with RESULT_OK.
     */
    private static final int REQUEST_CODE_CHAT = 17;
    @ViewById(R.id.lv_message_list)
    private ListView messageListView;
    @ViewById(R.id.tv_empty_view)
    private TextView emptyView;
    /**
     * The adapter is built in initView over the same list instance held in conversationItemList,
     * so refreshConversationItem edits that list in place and then notifies the adapter. Assigning
     * a new list to the field would leave the adapter showing the old one.
     */
    private ConversationListAdapter conversationListAdapter;
    private List<ConversationItem> conversationItemList = new ArrayList<>();
    @ViewById(R.id.material_style_ptr_frame)
    private PtrFrameLayout mPtrFrame;

    /**
     * Created only when the activity is launched with the offline extra; otherwise it stays null.
     */
    private NetworkListener networkListener;
    /**
     * Set by the first back press and reset one second later. A second press inside that window
     * performs the normal back action.
     */
    private boolean canFinish = false;
    /**
     * Last parsed update response, written both by the update-check callback and by showDialog.
     */
    private ApkVersionBean updateAppInfo;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * The offline flag makes onCreate register a network listener, which rechecks the login and
     * logs into chat again whenever connectivity changes.
     */
    public static void launchForOffline(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(Constants.EXTRA_OFFLINE, true);
        context.startActivity(intent);
    }

    /**
     * NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes any activities
     * above an existing instance. Depending on the launch mode, the kick flag then reaches either
     * onNewIntent or onCreate, and both of them check it.
     */
    public static void launchForKick(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Constants.EXTRA_KICK_OFF, true);
        context.startActivity(intent);
    }

    /**
     * An intent delivered to a running instance is checked only for the kick flag. A kick shows
     * the offline dialog on top of the existing list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleKick(intent);
    }

    @Override
    public void onBackPressed() {
        // Example: presses at 0 ms and 600 ms leave the screen, while presses at 0 ms and 1200 ms
        // show the toast twice, because the reset below has run in between.
        if (canFinish) {
            super.onBackPressed();
        } else {
            canFinish = true;
            ServiceUtils.showToast(getString(R.string.press_again_to_back));
            ServiceUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canFinish = false;
                }
            }, 1000);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A kick returns before anything else is set up, so there is no chat listener, adapter or
        // service start. The kick dialog's dismiss handler later finishes this activity.
        if (handleKick(getIntent())) {
            return;
        }
        handleOffline(getIntent());
        // Each later SDK-dependent step checks isSdkInited again by itself instead of relying on
        // this call.
        if (!HXSDKHelper.getInstance().isSdkInited()) {
            HXSDKHelper.getInstance().init(getApplication());
        }
        // The message listener is added before initView creates the adapter. This works because
        // onMessageReceived posts its work with runOnUiThread, and when it is called from another
        // thread that work runs only after onCreate has returned.
        updateEMMessageListener();
        initView();
        refreshConversationItem();
        updateApp();
        // Makes this activity receive onLogout; onDestroy clears the listener by passing null.
        UserManager.getInstance().setOnUserListener(this);
        startService();
    }

    private void handleOffline(Intent intent) {
        // The listener is added to NetworkReceiver's static list, so it lives until onDestroy
        // removes it.
        if (intent.getBooleanExtra(Constants.EXTRA_OFFLINE, false)) {
            networkListener = new NetworkListener();
            NetworkReceiver.addOnNetworkStateChangeListener(networkListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears pending notifications every time the list comes to the front, not only on first
        // start.
        NotificationUtil.resetNotification();
    }

    private void initView() {
        // The empty view replaces the list whenever the adapter has no rows, for example after
        // every conversation is hidden or deleted.
        conversationListAdapter = new ConversationListAdapter(this, conversationItemList);
        messageListView.setEmptyView(emptyView);
        messageListView.setOnItemClickListener(this);
        messageListView.setAdapter(conversationListAdapter);
        messageListView.setOnItemLongClickListener(this);
        initPTR();
        // The three long-press hooks act only in a test environment. Returning false otherwise
        // leaves the press unconsumed, so ordinary long-press handling still applies.
        findViewById(R.id.btn_setting).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ServiceUtils.isTestEnv()) {
                    checkIfNeedUpgradePatch();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btn_user).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ServiceUtils.isTestEnv()) {
                    cleanPatch();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.tv_title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ServiceUtils.isTestEnv()) {
                    showPatchInfo();
                    return true;
                }
                return false;
            }
        });
    }

    private void checkIfNeedUpgradePatch() {
        // Looks for a fixed file name at the root of external storage and passes that path to
        // Tinker as is. If the file is missing, only a toast is shown.
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "patch_signed_7zip.apk");
        if (file.exists()) {
            ServiceUtils.showToast(">只有测试妹纸看得到的弹框<\n\n正在安装补丁");
            TinkerInstaller.onReceiveUpgradePatch(getApplicationContext(), file.getAbsolutePath());
        } else {
            ServiceUtils.showToast(">只有测试妹纸看得到的弹框<\n\n没有找到补丁");
        }
    }

    private void cleanPatch() {
        ServiceUtils.showToast(">只有测试妹纸看得到的弹框<\n\n正在尝试清除补丁");
        Tinker.with(getApplicationContext()).cleanPatch();
    }

    private void showPatchInfo() {
        // With a loaded patch, the report reads values from the load result's package config;
        // without one, it shows the base version and the Tinker ID read from the manifest.
        StringBuilder sb = new StringBuilder();
        Tinker tinker = Tinker.with(getApplicationContext());
        if (tinker.isTinkerLoaded()) {
            sb.append(String.format("[补丁_已加载] \n"));
            sb.append(String.format("-------------- \n"));
            sb.append(String.format("[已安装补丁版本] %s \n", 0));
            sb.append(String.format("[补丁描述] %s \n", "base"));
            sb.append(String.format("[基础包版本] %s \n",BaseBuildInfo.BASE_VERSION));
            sb.append(String.format("[基础包ID] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("TINKER_ID")));
            sb.append(String.format("-------------- \n"));
            sb.append(String.format("[依赖基础包] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("packageVersion")));
            sb.append(String.format("[补丁版本] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("patchVersion")));
            sb.append(String.format("[补丁ID] %s \n", tinker.getTinkerLoadResultIfPresent().getPackageConfigByName("NEW_TINKER_ID")));
            sb.append(String.format("[占用空间] %d k", tinker.getTinkerRomSpace()));

        } else {
            sb.append(String.format("[补丁_未加载] \n"));
            sb.append(String.format("-------------- \n"));
            sb.append(String.format("[基础包版本] %s \n", BaseBuildInfo.BASE_VERSION));
            sb.append(String.format("[清单ID] %s", ShareTinkerInternals.getManifestTinkerID(getApplicationContext())));
        }

        // The dialog's whole content is this TextView. Its text size is 10 dp, while setPadding
        // takes raw pixels, so the padding of 16 is not scaled by screen density.
        TextView v = new TextView(this);
        v.setText(sb);
        v.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.setTextColor(Color.BLACK);
        v.setTypeface(Typeface.MONOSPACE);
        int padding = 16;
        v.setPadding(padding, padding, padding, padding);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(v);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Left empty; this screen loads its data through refreshConversationItem instead.
     */
    @Override
    protected void fetchData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The message listener is removed under the same isSdkInited condition that
        // updateEMMessageListener used to add it.
        if (HXSDKHelper.getInstance().isSdkInited()) {
            EMClient.getInstance().chatManager().removeMessageListener(this);
        }
        NetworkReceiver.removeOnNetworkStateChangeListener(networkListener);
        UserManager.getInstance().setOnUserListener(null);
    }

    /**
     * Called through UserManager when the user logs out; it replaces this screen with
     * StartActivity.
     */
    @Override
    public void onLogout() {
        toStartActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the shared list directly, which matches the rows because the adapter
        // holds the same list.
        ConversationItem conversationItem = conversationItemList.get(position);
        Intent intent = new Intent(this, ChatActivity.class);
        // ChatActivity receives the chat account under EXTRA_DEFAULT_DATA and the display name
        // under EXTRA_DATA2.
        intent.putExtra(EXTRA_DEFAULT_DATA, conversationItem.getHxAccountName());
        intent.putExtra(EXTRA_DATA2, conversationItem.getUserName());
        startActivityForResult(intent, REQUEST_CODE_CHAT);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Without an initialised SDK no dialog appears, yet true is still returned, so a long
        // press never also counts as a click.
        if (HXSDKHelper.getInstance().isSdkInited()) {
            // The pressed conversation is taken now: the list may be refreshed while the dialog is
            // open, and its rows then shift.
            final ConversationItem conversationItem = conversationItemList.get(position);
            new AlertDialog.Builder(this, R.style.common_dialog_theme).setTitle(R.string.title_tips)
                    .setMessage(R.string.message_delete_conversation)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The second argument true asks the SDK to delete the stored messages
                            // along with the conversation. The list is then reloaded instead of
                            // the row being removed locally.
                            EMClient.getInstance().chatManager().deleteConversation(conversationItem.getEmConversation().conversationId(), true);
                            refreshConversationItem();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or default result leaves the list as it is, even when returning from chat.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHAT) {
                refreshConversationItem();
            }
        }
    }

    @Override
    public void onMessageReceived(final List<EMMessage> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every message is converted and uploaded, invalid ones included. Invalid messages
                // are then marked read for their sender and removed from the received list through
                // the iterator, which avoids a ConcurrentModificationException. For example, a
                // batch of three with two invalid messages still plays the tone once, while a
                // batch of only invalid messages plays nothing and skips the refresh.
                for (Iterator<EMMessage> iterator = list.iterator(); iterator.hasNext(); ) {
                    EMMessage emMessage = iterator.next();
                    MessageItem messageItem = MessageManager.getInstance().emMessageToMessageItem(emMessage);
                    MsgUploader.uploadMessage(messageItem);
                    if (messageItem.isInvalidMessage()) {
                        MessageManager.getInstance().markMessageRead(messageItem.getSendHxAccount(), emMessage.getMsgId());
                        iterator.remove();
                    }
                }
                if (!list.isEmpty()) {
                    PromptToneUtil.playPromptTone();
                    refreshConversationItem();
                }
            }
        });
    }

    /**
     * Command, read, delivery and change events are ignored; only new messages affect this screen.
     */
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

    /**
     * The OnClickForward annotation names the button and the target activity; the method body is
     * empty.
     */
    @OnClickForward(value = R.id.btn_setting, target = SettingActivity.class)
    void onSettingClick() {

    }

    @OnClickForward(value = R.id.btn_user, target = PersonInfoActivity.class)
    void onUserInfoClick() {

    }

    private void initPTR() {
        // The header is built for this frame and attached to it before the frame's timing and
        // handler settings below.
        mPtrFrame = getViewById(R.id.material_style_ptr_frame);
        // header
        final JalroDexRefreshHeader header = new JalroDexRefreshHeader(this, JalroDexRefreshDrawable.TYPE_LINE);
        // 15 dp above and 10 dp below the header content, converted to pixels because setPadding
        // takes pixels.
        final int padding = PtrLocalDisplay.dp2px(15);
        final int smallPadding = PtrLocalDisplay.dp2px(10);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, padding, 0, smallPadding);
        header.setPtrFrameLayout(mPtrFrame);

        mPtrFrame.setLoadingMinTime(Constants.Ptr.LOADING_MIN_TIME);
        mPtrFrame.setDurationToCloseHeader(Constants.Ptr.DURATION_TO_CLOSE_HEADER);
        mPtrFrame.setHeaderView(header);
        // The header is both the visible view and a UI handler, so it follows the pull, refresh
        // and complete states.
        mPtrFrame.addPtrUIHandler(header);
        // With pull-to-refresh off, refresh starts on release rather than when the pull distance
        // is reached. Keeping the header open holds it visible until refreshComplete is called in
        // either fetch callback.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the library's default check finds the list
                // scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshConversationItem();
            }
        });
    }

    private void updateApp() {
        // The update request is started from a worker thread rather than from the UI thread.
        CoreManager.getWorkThread().postToWorker(new Runnable() {
            @Override
            public void run() {
                checkUpdate(getPackageName());
            }
        });
    }

    public void checkUpdate(String pkgName) {
        // Skipped when the package name is empty or when cancel_date_key holds today's date in
        // StringUtil's year-month-day format. For example, if the stored string equals today's
        // string, no request is sent until the date changes.
        if (!TextUtils.isEmpty(pkgName) && !ServiceUtils.getDefaultSharedPreferences(this).getString("cancel_date_key", "").equals(StringUtil.getDateByYMD())) {
            final int versionCode = UpdateUtils.getVersionCode(pkgName, this);
            String versionName = UpdateUtils.getVersionName(pkgName, this);
            // Sends car type, IMEI, package name, version name, the version code as a string and
            // the channel id; the 0 is passed through unchanged.
            TripLogicManager.getInstance().checkForUpdate(UpdateUtils.getCarType(), UpdateUtils.getIMEI(this),
                    pkgName, versionName, String.valueOf(versionCode),UpdateUtils.getChannelId(), 0, new LogicCallback() {
                        @Override
                        public void onSuccess(String content) {
                            dismissProgressDialog();
                            // A response that fails to parse gives null and is ignored. A dialog
                            // is shown only when data is present and isNeedUpdate is true.
                            updateAppInfo = GsonHelper.fromJson(content, ApkVersionBean.class);
                            if (updateAppInfo != null) {
                                if (updateAppInfo.getData() != null && updateAppInfo.getData().isIsNeedUpdate()) {
                                    showDialog(updateAppInfo);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            System.err.print("check for update :" + error);
                        }
                    });
        }
    }

    private void showDialog(ApkVersionBean updateAppInfo) {
        // A force update takes priority. Because the outer check already requires isNeedUpdate,
        // the ordinary dialog is shown whenever isForceUpdate is false.
        if (updateAppInfo != null) {
            this.updateAppInfo = updateAppInfo;
            if (updateAppInfo.getData().isIsNeedUpdate()) {
                if (updateAppInfo.getData().isIsForceUpdate()) {
                    showForceUpdateDialog(updateAppInfo);
                } else if (updateAppInfo.getData().isIsAddUpdate() || updateAppInfo.getData().isIsNeedUpdate()) {
                    showUpdateDialog(updateAppInfo);
                }
            }
        }
    }

    private void showUpdateDialog(final ApkVersionBean updateAppInfo) {
        if (updateAppInfo != null) {
            final UpdateAppDialog updateAppDialog = new UpdateAppDialog(this);
            updateAppDialog.setUpdateAppInfo(updateAppInfo);
            updateAppDialog.setOnUpdateDialogListener(new UpdateAppDialog.OnUpdateDialogListener() {
                @Override
                public void onUpdate(ApkVersionBean appInfo) {
                    updateAppDialog.dismiss();
                    // Uses the bean captured from the enclosing call, not the callback's argument.
                    // When checkIfNeedUpdata returns true, the download service starts; otherwise
                    // the file from getFile is installed if it exists, and nothing happens if it
                    // does not.
                    if (UpdateUtils.checkIfNeedUpdata(updateAppInfo)) {
                        startUpdateService(updateAppInfo);
                    } else {
                        File file = UpdateUtils.getFile(updateAppInfo);
                        if (file != null && file.exists()) {
                            UpdateUtils.installApk(file, MainActivity.this);
                        }
                    }
                }

                // The ordinary dialog does nothing for the force callback; showForceUpdateDialog
                // handles that case.
                @Override
                public void onForceUpdate(ApkVersionBean updateAppInfo) {

                }
            });
            updateAppDialog.show();
        }

    }

    private void startUpdateService(ApkVersionBean updateAppInfo) {
        if (updateAppInfo != null) {
            Intent intentDownLoad = new Intent(this, UpdateService.class);
            // Putting the bean into the intent as an extra compiles only because ApkVersionBean is
            // Serializable or Parcelable.
            intentDownLoad.putExtra(APK_VERSION_BEAN, updateAppInfo);
            startService(intentDownLoad);
        }
    }

    private void showForceUpdateDialog(ApkVersionBean updateAppInfo) {
        if (updateAppInfo != null) {
            final UpdateAppDialog updateAppDialog = new UpdateAppDialog(this);
            updateAppDialog.setUpdateAppInfo(updateAppInfo);
            // Only the force callback acts, and it does not dismiss the dialog before starting the
            // download.
            updateAppDialog.setOnUpdateDialogListener(new UpdateAppDialog.OnUpdateDialogListener() {
                @Override
                public void onUpdate(ApkVersionBean updateAppInfo) {

                }

                @Override
                public void onForceUpdate(ApkVersionBean updateAppInfo) {
                    startUpdateService(updateAppInfo);
                }

            });
            updateAppDialog.show();
        }
    }


    private boolean handleKick(Intent intent) {
        // Returns true for a kick so that onCreate stops early. Notifications are cleared before
        // the logout and the dialog.
        if (intent.getBooleanExtra(Constants.EXTRA_KICK_OFF, false)) {
            NotificationUtil.resetNotification();
            logoutAndShowKickoffDialog();
            return true;
        }
        return false;
    }

    private void updateEMMessageListener() {
        if (HXSDKHelper.getInstance().isSdkInited()) {
            // Conversations are loaded into the SDK's memory before the listener is added, so
            // later list fetches can see them.
            EMClient.getInstance().chatManager().loadAllConversations();
            EMClient.getInstance().chatManager().addMessageListener(this);
        }
    }

    private void refreshConversationItem() {
        // On success, the fetched items replace the list, hidden items are dropped, and the last
        // remaining item is flagged. For example, fetched [A, B hidden, C] becomes [A, C] with C
        // flagged as the last item.
        MessageManager.getInstance().fetchConversationList(this, new ICallback<List<ConversationItem>>() {
            @Override
            public void onSuccess(List<ConversationItem> conversationItems) {
                conversationListAdapter.clear();
                conversationItemList.clear();
                conversationItemList.addAll(conversationItems);
                for (Iterator<ConversationItem> iterator = conversationItemList.iterator(); iterator.hasNext(); ) {
                    ConversationItem conversationItem = iterator.next();
                    if (conversationItem.needHide()) {
                        iterator.remove();
                    }
                }

                if (!conversationItemList.isEmpty()) {
                    // The flag is set after hidden items are removed, so it lands on the row
                    // actually shown last.
                    conversationItemList.get(conversationItemList.size() - 1).setLastItem(true);
                }
                // refreshComplete runs on both success and failure, so a pulled header always
                // closes. Outside a pull it is called the same way.
                mPtrFrame.refreshComplete();
                conversationListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                mPtrFrame.refreshComplete();
                ServiceUtils.showToast(R.string.toast_fetch_message_data_failed);
            }
        });
    }

    private void logoutAndShowKickoffDialog() {
        // The user is logged out through kickExit before the dialog appears; the chat SDK logout
        // follows only when the dialog is dismissed.
        UserManager.getInstance().kickExit();
        showKickOfflineDialog();
    }

    private void showKickOfflineDialog() {
        // Not cancelable, so the dialog closes only through its button.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.common_dialog_theme)
                .setTitle(R.string.title_offline)
                .setMessage(R.string.another_device_login)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setCancelable(false).create();
        alertDialog.show();
        // The dismiss listener is attached after show. The chat logout result is ignored and any
        // exception it throws is printed, so StartActivity is opened and this screen finished in
        // every case.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    HXSDKHelper.getInstance().logout(new EMCallBack() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                        }

                        @Override
                        public void onError(int code, String message) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                toStartActivity();
            }
        });
    }

    private void startService() {
        // The three services start only with an initialised SDK; without one, none of them is
        // started.
        if (HXSDKHelper.getInstance().isSdkInited()) {
            Intent sendCommandIntent = new Intent(this, SendCommandService.class);
            startService(sendCommandIntent);
            Intent notificationIntent = new Intent(this, NotificationService.class);
            startService(notificationIntent);
            Intent upgradePatchIntent = new Intent(this, UpgradePatchService.class);
            startService(upgradePatchIntent);
        }
    }

    private void toStartActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Static so that the static NetworkListener can call it. It sums unread counts over all
     * conversations: for example, 2, 0 and 5 unread messages give a badge of 7. Any exception is
     * printed and leaves the badge unchanged.
     */
    private static void setupBadgerCount() {
        try {
            EMClient.getInstance().chatManager().loadAllConversations();
            Map<String, EMConversation> conversationMap = EMClient.getInstance().chatManager().getAllConversations();
            int unReadMsgCount = 0;
            for (EMConversation emConversation : conversationMap.values()) {
                unReadMsgCount += emConversation.getUnreadMsgCount();
            }
            ShortcutBadger.applyCount(ServiceAppLike.getInstance().getApplication(), unReadMsgCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A static nested class holds no reference to the activity, so it has no direct access to the
     * activity's fields or views.
     */
    private static class NetworkListener implements NetworkReceiver.OnNetworkStateChangeListener {

        @Override
        public void onNetworkStateChange(boolean available) {
            UserManager.getInstance().checkLoginState(new ICallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isLogin) {
                    if (isLogin) {
                        HXSDKHelper.getInstance().login(UserManager.getInstance().getCurrentWorker(), new ICallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean isLogin) {
                                HXSDKHelper.getInstance().setOnKickOfflineListener(ServiceAppLike.getInstance());
                                TokenManager.getInstance().updateToken();
                                setupBadgerCount();
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMsg) {

                            }
                        });
                    } else {
                        ServiceAppLike.getInstance().kickOffline();
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {

                }
            });
        }

    }
}
