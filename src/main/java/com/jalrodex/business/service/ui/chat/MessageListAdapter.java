/*
 * Renders chat messages as list rows, picking for each item one of three sections (communal, sent,
 * received) and, inside it, one content view chosen by message type. getView recycles a row
 * through its MessageHolder, and setupItemData then sets the timestamp header, shows the section
 * for the item's category and fills that section's content view. Avatars load asynchronously
 * through Glide: the received-side bitmap is cached in the adapter and reused by every row, while
 * the sender's worker is looked up once. Voice clicks are forwarded to the single listener set
 * through setOnVoiceClickListener, and assistant rows can open dialogs that dial, start navigation
 * or mark an appointment complete on the server.
 */
package com.jalrodex.business.service.ui.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.MessageItem;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.models.message.messageInfo.VoiceInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.views.message.NotifyView;
import com.jalrodex.business.service.views.message.ReceiveCallView;
import com.jalrodex.business.service.views.message.ReceiveCardView;
import com.jalrodex.business.service.views.message.ReceiveImageView;
import com.jalrodex.business.service.views.message.ReceiveLocationView;
import com.jalrodex.business.service.views.message.ReceiveShareLocationView;
import com.jalrodex.business.service.views.message.ReceiveTextView;
import com.jalrodex.business.service.views.message.ReceiveVoiceView;
import com.jalrodex.business.service.views.message.SendAppointmentView;
import com.jalrodex.business.service.views.message.SendAssistantView;
import com.jalrodex.business.service.views.message.SendLocationView;
import com.jalrodex.business.service.views.message.SendShareLocationView;
import com.jalrodex.business.service.views.message.SendTextView;
import com.jalrodex.business.service.views.message.SendVoiceView;
import com.jalrodex.business.service.views.message.VoiceView;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * An ArrayAdapter whose rows all come from one layout, view_message_item; the row is reshaped per
 * item rather than by using separate view types, so any recycled row can show any message.
 */
class MessageListAdapter extends ArrayAdapter<MessageItem> {
    /**
     * Account of the chat partner, passed to UserManager.findUserByHXAccount to find whose avatar
     * the received rows show; set only by the constructor.
     */
    private String hxAccount;
    /**
     * Filled by the user lookup callback in setupReceiveHeadView and read only there, to build the
     * small avatar path.
     */
    private User currentChatUser;
    /**
     * Avatar of the chat partner, shared by every received row. It stays null until the first
     * Glide load succeeds; after that, setupReceiveHeadView uses it directly and starts no more
     * lookups.
     */
    private Bitmap currentChatUserHead;
    /**
     * The signed-in worker whose avatar sent rows show, fetched lazily on the first sent row and
     * kept for the adapter's lifetime.
     */
    private Worker currentChatWorker;
    /**
     * Optional receiver of voice-row clicks; while it is null, those clicks do nothing.
     */
    private OnVoiceClickListener onVoiceClickListener;

    public MessageListAdapter(Context context, List<MessageItem> objects, String hxAccount) {
        // The resource id -1 is never inflated, because getView is overridden and builds rows
        // itself from view_message_item.
        super(context, -1, objects);
        this.hxAccount = hxAccount;
    }

    @Override
    public
    @NonNull
    View getView(final int position, View convertView, ViewGroup parent) {
        // Standard holder pattern: the holder is built once per inflated row and stored as its
        // tag, so a recycled convertView skips the findViewById calls.
        MessageHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_message_item, null);
            holder = new MessageHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }
        // Every field of a recycled row is reset or refilled here, so no state from the previous
        // item must survive this call.
        setupItemData(holder, position);

        return convertView;
    }

    /**
     * Binds one item: the date header, then section visibility, then the section's content. The
     * order matters, because messageCategorySwitch hides the date header again for communal items
     * after setupMessageDate may have shown it.
     */
    private void setupItemData(MessageHolder holder, int position) {
        MessageItem item = getItem(position);
        setupMessageDate(holder, position);
        int messageCategory = item.getMessageCategory();
        messageCategorySwitch(holder, messageCategory);
        // A category outside the three cases leaves all three sections hidden, so only the date
        // header (if shown) appears for that row.
        switch (messageCategory) {
            case Constants.MessageCategory.COMMUNAL:
                handleCommunalMessage(holder, item);
                break;
            case Constants.MessageCategory.SEND:
                handleSendMessage(position, holder, item);
                break;
            case Constants.MessageCategory.RECEIVE:
                handleReceiveMessage(position, holder, item);
                break;
        }
    }

    /**
     * Fills the communal section, which holds centred system notices with no avatar.
     */
    private void handleCommunalMessage(MessageHolder holder, MessageItem item) {
        // Children from earlier bindings of this recycled row are hidden first; the getter below
        // makes just the needed one visible again.
        hideChildView(holder.communalLayout);
        switch (item.getMessageType()) {
            // Only notify messages have a communal view. Other types leave the communal section empty.
            case Constants.MessageType.TYPE_NOTIFY:
                NotifyView notifyView = holder.getNotifyView();
                notifyView.setMessageInfo(item.getMessageInfo());
                break;
        }
    }

    /**
     * Fills the sent-message section: the worker avatar, then one content view chosen by message
     * type. Types that are not handled fall back to a text view with the unknown-message string.
     */
    private void handleSendMessage(final int position, MessageHolder holder, final MessageItem item) {
        setupSendHeadView(holder.sendHead);
        // Hiding every child first keeps exactly one content view visible, since a recycled row
        // may hold views added for other message types.
        hideChildView(holder.sendContentLayout);
        switch (item.getMessageType()) {
            case Constants.MessageType.TYPE_TEXT:
                SendTextView sendTextView = holder.getSendTextView();
                sendTextView.setMessageInfo(item.getMessageInfo());
                break;
            // Repair and second-car appointments share one SendAppointmentView.
            case Constants.MessageType.TYPE_CAR_REPAIR:
                SendAppointmentView repairAppointView = holder.getSendAppointmentView();
                repairAppointView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_SECOND_CAR:
                SendAppointmentView secondAppointmentView = holder.getSendAppointmentView();
                secondAppointmentView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_LOCATION:
                SendLocationView locationView = holder.getSendLocationView();
                locationView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_SHARE_LOCATION:
                SendShareLocationView sendShareLocationView = holder.getSendShareLocationView();
                sendShareLocationView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_ASSISTANT:
                // The assistant view's listener is replaced on each bind, so a recycled row never
                // reacts with the appointment of an item it showed earlier.
                final SendAssistantView sendAssistantView = holder.getSendAssistantView();
                sendAssistantView.setMessageInfo(item.getMessageInfo());
                sendAssistantView.setOnAssistantClickListener(new SendAssistantView.OnAssistantClickListener() {
                    @Override
                    public void onCompleteAssistant(AppointmentInfo appointmentInfo) {
                        showAssistantCompleteDialog(sendAssistantView, appointmentInfo);
                    }

                    @Override
                    public void onMapClick(AppointmentInfo appointmentInfo) {
                        startNavi(appointmentInfo);
                    }

                    @Override
                    public void onCallClick(AppointmentInfo appointmentInfo) {
                        // The dial confirmation appears only when there is a non-empty phone
                        // number; otherwise the call tap is silently ignored.
                        if (appointmentInfo != null && !TextUtils.isEmpty(appointmentInfo.getUserPhone())) {
                            showDialDialog(appointmentInfo);
                        }
                    }

                    private void showDialDialog(final AppointmentInfo appointmentInfo) {
                        new AlertDialog.Builder(getContext(), R.style.common_dialog_theme)
                                .setTitle(R.string.sure_dial)
                                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_CALL places the call straight away instead of
                                        // opening the dialer, and it runs only after the user
                                        // confirms the dialog.
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        Uri data = Uri.parse("tel:" + appointmentInfo.getUserPhone());
                                        intent.setData(data);
                                        getContext().startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create()
                                .show();
                    }
                });
                break;
            case Constants.MessageType.TYPE_VOICE:
                final SendVoiceView sendVoiceView = holder.getSendVoiceView();
                sendVoiceView.setMessageInfo(item.getMessageInfo());
                // The row position is passed so the voice view can decide whether this row's
                // playback animation should be running.
                sendVoiceView.playAnim(position);
                // The listener reads the adapter field at click time, so a listener set after
                // binding still receives clicks; the item forwarded is the one bound here, not the
                // VoiceInfo argument.
                sendVoiceView.setOnVoiceClickListener(new VoiceView.OnVoiceClickListener() {
                    @Override
                    public void onVoiceViewClick(View view, VoiceInfo voiceInfo) {
                        if (onVoiceClickListener != null) {
                            onVoiceClickListener.onVoiceClick(item);
                        }
                    }
                });
                break;
            // Fallback for sent types with no dedicated view: the text view shows the
            // unknown-message string instead of the message content.
            default:
                SendTextView sendUnKnow = holder.getSendTextView();
                sendUnKnow.setMessageText(getContext().getString(R.string.unknow_message));
                break;
        }
    }

    /**
     * Mirror of handleSendMessage for received messages, using the partner's avatar and the
     * Receive* content views; it has no assistant or appointment types but adds call, card and
     * image types.
     */
    private void handleReceiveMessage(int position, MessageHolder holder, final MessageItem item) {
        setupReceiveHeadView(holder.receiveHead);
        hideChildView(holder.receiveContentLayout);
        switch (item.getMessageType()) {
            case Constants.MessageType.TYPE_TEXT:
                ReceiveTextView receiveTextView = holder.getReceiveTextView();
                receiveTextView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_LOCATION:
                ReceiveLocationView receiveLocationView = holder.getReceiveLocationView();
                receiveLocationView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_VOICE:
                final ReceiveVoiceView receiveVoiceView = holder.getReceiveVoiceView();
                receiveVoiceView.setMessageInfo(item.getMessageInfo());
                //根据播放状态显示播放动效
                receiveVoiceView.playAnim(position);
                receiveVoiceView.setOnVoiceClickListener(new VoiceView.OnVoiceClickListener() {
                    @Override
                    public void onVoiceViewClick(View view, VoiceInfo voiceInfo) {
                        if (onVoiceClickListener != null) {
                            onVoiceClickListener.onVoiceClick(item);
                        }
                    }
                });
                break;
            case Constants.MessageType.TYPE_SHARE_LOCATION:
                ReceiveShareLocationView receiveShareLocationView = holder.getReceiveShareLocationView();
                receiveShareLocationView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_CALL_INFO:
                ReceiveCallView receiveCallView = holder.getReceiveCallView();
                receiveCallView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_CARD:
                ReceiveCardView receiveCardView = holder.getReceiveCardView();
                receiveCardView.setMessageInfo(item.getMessageInfo());
                break;
            case Constants.MessageType.TYPE_IMAGE:
                ReceiveImageView receiveImageView = holder.getReceiveImageView();
                receiveImageView.setMessageInfo(item.getMessageInfo());
                break;
            // Received types with no dedicated view show the unknown-message string in the text
            // view.
            default:
                ReceiveTextView receiveUnKnow = holder.getReceiveTextView();
                receiveUnKnow.setMessageText(getContext().getString(R.string.unknow_message));
                break;
        }
    }


    /**
     * Shows a time header only when the item is the first one or more than five minutes (300000
     * ms) from the item before it. For example, items at 10:00:00 and 10:04:59 share one header,
     * while a third at 10:10:00 gets its own.
     */
    private void setupMessageDate(MessageHolder holder, int position) {

        // Math.abs makes the check work whichever of the two neighbouring items is newer.
        if (position > 0 &&
                Math.abs(getItem(position).getCreateDate() - getItem(position - 1).getCreateDate()) <= 300000) {
            holder.messageDate.setVisibility(View.GONE);
        } else {
            holder.messageDate.setVisibility(View.VISIBLE);
            MessageItem item = getItem(position);
            // Today's messages show only the time, such as "14:07"; older ones get the
            // Utils.formatDate text, a space, then the time.
            boolean isToday = DateUtils.isToday(item.getCreateDate());
            String dateFormat = "";
            if (!isToday) {
                dateFormat = Utils.formatDate(getContext(), item.getCreateDate());
                dateFormat = dateFormat + " ";//如果不是今天在把日期拼接到消息的最前面
            }
            dateFormat = dateFormat + DateFormatUtils.format(item.getCreateDate(), "HH:mm");
            holder.messageDate.setText(dateFormat);
        }
    }

    /**
     * Passes the appointment's coordinates to Utils.startAutoNavi as strings; a false result shows
     * a toast asking the user to install the navigation app.
     */
    private void startNavi(AppointmentInfo appointmentInfo) {
        boolean success = Utils.startAutoNavi(getContext(), getContext().getPackageName(),
                "" + appointmentInfo.getLat(), "" + appointmentInfo.getLon());
        if (!success) {
            //尚未安装高德地图
            ServiceUtils.showToast(R.string.toast_install_auto_navi);
        }
    }

    /**
     * Asks for confirmation before completing an order; only the positive button does anything,
     * and cancel simply closes the dialog.
     */
    private void showAssistantCompleteDialog(final SendAssistantView sendAssistantView, final AppointmentInfo appointmentInfo) {
        new AlertDialog.Builder(getContext(), R.style.common_dialog_theme)
                .setTitle(R.string.title_tips)
                .setMessage(R.string.sure_finished_order)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markAppointmentCompleted(sendAssistantView, appointmentInfo);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }


    /**
     * Marks the appointment complete on the server first; the local steps run only when that
     * request succeeds.
     */
    private void markAppointmentCompleted(final SendAssistantView sendAssistantView, final AppointmentInfo
            appointmentInfo) {
        // The numeric id is turned into a string by concatenation because updateAppointmentStatus
        // takes the id as text.
        UserManager.getInstance().updateAppointmentStatus("" + appointmentInfo.getId(),
                Constants.AppointmentStatus.COMPLETE, new ICallback<Boolean>() {
                    // On success the user is notified, the local AppointmentInfo is updated so a
                    // rebind shows the finished state, the order leaves MessageManager's list of
                    // uncompleted appointments, and the button is disabled to prevent a second
                    // completion.
                    @Override
                    public void onSuccess(Boolean result) {
                        //通知用户订单完成
                        MessageManager.getInstance().sendAppointmentFinishCommand(
                                appointmentInfo.getOrderNo(), appointmentInfo.getUserHxAccount());
                        //将订单状态置为完工
                        appointmentInfo.setStatus(Constants.AppointmentStatus.COMPLETE);
                        //将订单移除消息管理器的订单缓存
                        MessageManager.getInstance().removeUnCompleteAppointment(appointmentInfo.getOrderNo());
                        //将消息item的按钮置为不可点击
                        sendAssistantView.disableOperationButton();
                    }

                    // On failure nothing local changes: the status stays the same and the button
                    // stays enabled, so the user can try again.
                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        ServiceUtils.showToast(R.string.toast_complete_order_failed);
                    }
                });
    }

    /**
     * Sets the partner's avatar on a received row. Without a cached bitmap it looks up the user by
     * hxAccount and loads the small image through Glide; each row bound before the cache fills
     * starts its own lookup.
     */
    private void setupReceiveHeadView(final ImageView receiveHead) {
        if (currentChatUserHead != null) {
            receiveHead.setImageBitmap(currentChatUserHead);
        } else {
            // The lookup is asynchronous, so the ImageView captured here may be showing another
            // received row by the time the result arrives; every received row shows the same
            // partner, so the image stays correct.
            UserManager.getInstance().findUserByHXAccount(hxAccount, new ICallback<User>() {
                @Override
                public void onSuccess(User result) {
                    currentChatUser = result;
                    if (currentChatUser != null) {
                        String path = ServiceUtils.getImagePathByType(
                                currentChatUser.getPicPath(), Constants.ImageType.SMALL_IMG);
                        // Skips the load once ServiceAppLike.isDestroyed reports the context
                        // destroyed, because Glide refuses to start a load for a destroyed
                        // activity.
                        if (!ServiceAppLike.isDestroyed(getContext())) {
                            Glide.with(getContext())
                                    .load(path)
                                    .asBitmap()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .dontAnimate()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource,
                                                                    GlideAnimation<? super Bitmap> glideAnimation) {
                                            // Storing the bitmap lets later rows set it
                                            // synchronously and skip both the lookup and the Glide
                                            // request.
                                            receiveHead.setImageBitmap(resource);
                                            currentChatUserHead = resource;
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            // The default image is shown but not cached, so the
                                            // next received row bound tries the lookup and load
                                            // again.
                                            Bitmap loadFailedBm = BitmapFactory.decodeResource(getContext().getResources(),
                                                    R.mipmap.icon_default_image);
                                            receiveHead.setImageBitmap(loadFailedBm);
                                        }

                                        @Override
                                        public void onLoadStarted(Drawable placeholder) {
                                            // Shows the default image while loading, so a recycled
                                            // row does not keep showing a stale avatar.
                                            Bitmap loadingBm = BitmapFactory.decodeResource(getContext().getResources(),
                                                    R.mipmap.icon_default_image);
                                            receiveHead.setImageBitmap(loadingBm);
                                        }
                                    });
                        }

                    }
                }

                // A failed lookup leaves the head view unchanged and caches nothing, so the next
                // bind retries.
                @Override
                public void onFailed(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Loads the worker's avatar into a sent row. Unlike the received side, no bitmap is kept in
     * the adapter; each bind starts a new Glide request that relies on Glide's caches, with
     * DiskCacheStrategy.ALL.
     */
    private void setupSendHeadView(final ImageView sendHead) {
        // The worker is read from UserManager only once; later binds reuse the same object even if
        // the current worker changes.
        if (currentChatWorker == null) {
            currentChatWorker = UserManager.getInstance().getCurrentWorker();
        }
        if (!ServiceAppLike.isDestroyed(getContext())) {
            Glide.with(getContext()).load(currentChatWorker.getWorkerHeader())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<?
                                super Bitmap> glideAnimation) {
                            sendHead.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Bitmap loadFailedBm = BitmapFactory.decodeResource(getContext().getResources(),
                                    R.mipmap.icon_default_image);
                            sendHead.setImageBitmap(loadFailedBm);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            Bitmap loadingBm = BitmapFactory.decodeResource(getContext().getResources(),
                                    R.mipmap.icon_default_image);
                            sendHead.setImageBitmap(loadingBm);
                        }
                    });
        }
    }

    /**
     * Hides all three sections, then shows only the one for the given category; an unknown
     * category leaves all of them hidden.
     */
    private void messageCategorySwitch(MessageHolder holder, int category) {
        holder.communalLayout.setVisibility(View.GONE);
        holder.receiveLayout.setVisibility(View.GONE);
        holder.sendLayout.setVisibility(View.GONE);
        switch (category) {
            case Constants.MessageCategory.COMMUNAL:
                // Communal notices never show a date header, which overrides whatever
                // setupMessageDate just decided.
                holder.messageDate.setVisibility(View.GONE);
                holder.communalLayout.setVisibility(View.VISIBLE);
                break;
            case Constants.MessageCategory.RECEIVE:
                holder.receiveLayout.setVisibility(View.VISIBLE);
                break;
            case Constants.MessageCategory.SEND:
                holder.sendLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides every direct child but keeps them attached, so the holder's cached views can be shown
     * again later without being created anew; a null group is ignored.
     */
    private void hideChildView(ViewGroup viewGroup) {
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                viewGroup.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds one row's fixed layout references plus content views created on demand. Each content
     * view is made at most once per row and stays attached to its section, so a recycled row
     * builds up the views for every type it has shown.
     */
    static class MessageHolder {
        /**
         * Context of the inflated row, used to build content views in the getters.
         */
        Context context;
        View rootView;
        TextView messageDate;

        ViewGroup communalLayout;

        ViewGroup sendLayout;
        ImageView sendHead;
        ViewGroup sendContentLayout;

        ViewGroup receiveLayout;
        ImageView receiveHead;
        ViewGroup receiveContentLayout;


        /**
         * Each of these is null until its getter first runs for this row.
         */
        private NotifyView notifyView;

        private SendTextView sendTextView;
        private SendAppointmentView sendAppointmentView;
        private SendLocationView sendLocationView;
        private SendAssistantView sendAssistantView;
        private SendShareLocationView sendShareLocationView;
        private SendVoiceView sendVoiceView;

        private ReceiveTextView receiveTextView;
        private ReceiveCardView receiveCardView;
        private ReceiveCallView receiveCallView;
        private ReceiveLocationView receiveLocationView;
        private ReceiveVoiceView receiveVoiceView;
        private ReceiveImageView receiveImageView;
        private ReceiveShareLocationView receiveShareLocationView;

        /**
         * Only the fixed parts of view_message_item are looked up here; content views are added
         * later by the getters.
         */
        public MessageHolder(View view) {
            context = view.getContext();
            this.rootView = view;
            messageDate = (TextView) view.findViewById(R.id.tv_date);
            communalLayout = (ViewGroup) rootView.findViewById(R.id.communal_layout);
            sendLayout = (ViewGroup) rootView.findViewById(R.id.send_layout);
            sendHead = (ImageView) rootView.findViewById(R.id.iv_send_head);
            sendContentLayout = (ViewGroup) rootView.findViewById(R.id.send_content_layout);
            receiveLayout = (ViewGroup) rootView.findViewById(R.id.receive_layout);
            receiveHead = (ImageView) rootView.findViewById(R.id.iv_receive_head);
            receiveContentLayout = (ViewGroup) rootView.findViewById(R.id.receive_content_layout);
        }


        /**
         * Each getter follows the same rule: create and attach the view on first use, then make it
         * visible and return it. Callers hide the section's children first, so after binding
         * exactly one content view is visible.
         */
        NotifyView getNotifyView() {
            if (notifyView == null) {
                notifyView = new NotifyView(context);
                communalLayout.addView(notifyView);
            }
            notifyView.setVisibility(View.VISIBLE);
            return notifyView;
        }

        SendTextView getSendTextView() {
            if (sendTextView == null) {
                sendTextView = new SendTextView(context);
                sendContentLayout.addView(sendTextView);
            }
            sendTextView.setVisibility(View.VISIBLE);
            return sendTextView;
        }

        SendAppointmentView getSendAppointmentView() {
            if (sendAppointmentView == null) {
                sendAppointmentView = new SendAppointmentView(context);
                sendContentLayout.addView(sendAppointmentView);
            }
            sendAppointmentView.setVisibility(View.VISIBLE);
            return sendAppointmentView;
        }

        SendLocationView getSendLocationView() {
            if (sendLocationView == null) {
                sendLocationView = new SendLocationView(context);
                sendContentLayout.addView(sendLocationView);
            }
            sendLocationView.setVisibility(View.VISIBLE);
            return sendLocationView;
        }

        SendAssistantView getSendAssistantView() {
            if (sendAssistantView == null) {
                sendAssistantView = new SendAssistantView(context);
                sendContentLayout.addView(sendAssistantView);
            }
            sendAssistantView.setVisibility(View.VISIBLE);
            return sendAssistantView;
        }

        SendShareLocationView getSendShareLocationView() {
            if (sendShareLocationView == null) {
                sendShareLocationView = new SendShareLocationView(context);
                sendContentLayout.addView(sendShareLocationView);
            }
            sendShareLocationView.setVisibility(View.VISIBLE);
            return sendShareLocationView;
        }

        SendVoiceView getSendVoiceView() {
            if (sendVoiceView == null) {
                sendVoiceView = new SendVoiceView(context);
                sendContentLayout.addView(sendVoiceView);
            }
            sendVoiceView.setVisibility(View.VISIBLE);
            return sendVoiceView;
        }

        /**
         * The receive-side getters follow the same rule, adding their views to
         * receiveContentLayout.
         */
        ReceiveCallView getReceiveCallView() {
            if (receiveCallView == null) {
                receiveCallView = new ReceiveCallView(context);
                receiveContentLayout.addView(receiveCallView);
            }
            receiveCallView.setVisibility(View.VISIBLE);
            return receiveCallView;
        }

        ReceiveVoiceView getReceiveVoiceView() {
            if (receiveVoiceView == null) {
                receiveVoiceView = new ReceiveVoiceView(context);
                receiveContentLayout.addView(receiveVoiceView);
            }
            receiveVoiceView.setVisibility(View.VISIBLE);
            return receiveVoiceView;
        }

        ReceiveTextView getReceiveTextView() {
            if (receiveTextView == null) {
                receiveTextView = new ReceiveTextView(context);
                receiveContentLayout.addView(receiveTextView);
            }
            receiveTextView.setVisibility(View.VISIBLE);
            return receiveTextView;
        }

        ReceiveCardView getReceiveCardView() {
            if (receiveCardView == null) {
                receiveCardView = new ReceiveCardView(context);
                receiveContentLayout.addView(receiveCardView);
            }
            receiveCardView.setVisibility(View.VISIBLE);
            return receiveCardView;
        }

        ReceiveLocationView getReceiveLocationView() {
            if (receiveLocationView == null) {
                receiveLocationView = new ReceiveLocationView(context);
                receiveContentLayout.addView(receiveLocationView);
            }
            receiveLocationView.setVisibility(View.VISIBLE);
            return receiveLocationView;
        }

        ReceiveImageView getReceiveImageView() {
            if (receiveImageView == null) {
                receiveImageView = new ReceiveImageView(context);
                receiveContentLayout.addView(receiveImageView);
            }
            receiveImageView.setVisibility(View.VISIBLE);
            return receiveImageView;
        }

        ReceiveShareLocationView getReceiveShareLocationView() {
            if (receiveShareLocationView == null) {
                receiveShareLocationView = new ReceiveShareLocationView(context);
                receiveContentLayout.addView(receiveShareLocationView);
            }
            receiveShareLocationView.setVisibility(View.VISIBLE);
            return receiveShareLocationView;
        }
    }
    /**
     * Replaces any earlier listener; because rows read the field when clicked, the new one applies
     * to rows already on screen.
     */
    public void setOnVoiceClickListener(OnVoiceClickListener onVoiceClickListener){
        this.onVoiceClickListener = onVoiceClickListener;
    }

    /**
     * Callback for taps on sent or received voice messages; it receives the whole MessageItem
     * bound to the tapped row.
     */
    public interface OnVoiceClickListener{
        void onVoiceClick(MessageItem messageItem);
    }
}
