/*
 * Binds conversation rows. Each row shows the last message text, the date, an unread badge and a
 * divider; the user name and head image are fetched asynchronously from UserManager by the
 * conversation's account, and the head is then loaded with Glide. Rows are recycled through a
 * ViewHolder kept in the view's tag. A recycled holder can be rebound before earlier callbacks
 * arrive, so the holder records the account it currently shows. Every callback except
 * onLoadStarted checks that account through shows before touching the views.
 */
package com.jalrodex.business.service.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.ConversationItem;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;

import java.util.List;

class ConversationListAdapter extends ArrayAdapter<ConversationItem> {
    public ConversationListAdapter(Context context, List<ConversationItem> objects) {
        // Resource id -1 is passed because getView inflates item_message_list itself and never
        // uses ArrayAdapter's own layout.
        super(context, -1, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates the row and caches its child views only when no recycled view is offered;
        // otherwise it reuses the holder stored in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.item_message_list, null);
            viewHolder.head = (ImageView) convertView.findViewById(R.id.iv_head);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
            viewHolder.lastMessageContent = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.redDot = (TextView) convertView.findViewById(R.id.iv_reddot);
            viewHolder.divider = convertView.findViewById(R.id.v_divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ConversationItem item = getItem(position);
        setupItemData(viewHolder, item);
        return convertView;
    }

    private void setupItemData(final ViewHolder viewHolder, final ConversationItem item) {
        // A recycled row may still get the results for the item it showed before: they are dropped.
        viewHolder.hxAccount = item.getHxAccountName();
        UserManager.getInstance().findUserByHXAccount(item.getHxAccountName(), new ICallback<User>() {
            @Override
            public void onSuccess(User result) {
                // Stored on the item before the row check, so the name is kept even when this row
                // has moved on to another conversation.
                item.setUserName(result.getName());
                if (!shows(viewHolder, item)) {
                    return;
                }
                String path;
                // Asks for the small-image variant of the picture path; see getImagePathByType for
                // how the URL is rewritten.
                path = ServiceUtils.getImagePathByType(result.getPicPath(), Constants.ImageType.SMALL_IMG);
                // Glide is started only while ServiceAppLike reports the adapter's context as not
                // destroyed.
                if (!ServiceAppLike.isDestroyed(getContext())) {
                    Glide.with(getContext()).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (shows(viewHolder, item)) {
                                viewHolder.head.setImageBitmap(resource);
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            if (shows(viewHolder, item)) {
                                Bitmap bitmap = BitmapFactory.decodeResource(viewHolder.head.getResources(), R.mipmap.icon_default_head);
                                viewHolder.head.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            // Shows the default head while the bitmap is loading.
                            Bitmap bitmap = BitmapFactory.decodeResource(viewHolder.head.getResources(), R.mipmap.icon_default_head);
                            viewHolder.head.setImageBitmap(bitmap);
                        }
                    });
                }
                viewHolder.userName.setText(result.getName());
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // The row must not keep the name and head of the user it showed before.
                if (shows(viewHolder, item)) {
                    viewHolder.head.setImageBitmap(BitmapFactory.decodeResource(viewHolder.head.getResources(), R.mipmap.icon_default_head));
                    viewHolder.userName.setText(R.string.unknow);
                }
            }
        });
        // These fields come from the item itself, so they are set synchronously on every bind,
        // before any lookup answers.
        viewHolder.lastMessageContent.setText(item.getLastMessageContent());
        viewHolder.date.setText(item.getLastMessageDate());
        if (item.isMessageUnread()) {
            int unreadCount = item.getUnreadCount();
            // The badge caps counts above 99: a count of 150 shows "99+", and a count of 99 shows
            // "99".
            String unreadText = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
            viewHolder.redDot.setText(unreadText);
            viewHolder.redDot.setVisibility(View.VISIBLE);
        } else {
            viewHolder.redDot.setVisibility(View.GONE);
        }
        // The last item hides its divider with INVISIBLE, which keeps its space in the layout,
        // unlike the GONE used for the badge.
        viewHolder.divider.setVisibility(item.isLastItem() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * True when the holder still shows this item's account; the item's account name must not be
     * null, or this throws a NullPointerException.
     */
    private static boolean shows(ViewHolder viewHolder, ConversationItem item) {
        return item.getHxAccountName().equals(viewHolder.hxAccount);
    }

    /**
     * Holds the cached child views of one row, plus hxAccount, the account the row was last bound
     * to.
     */
    static class ViewHolder {
        String hxAccount;
        ImageView head;
        TextView userName;
        TextView lastMessageContent;
        TextView date;
        TextView redDot;
        View divider;

        public ViewHolder() {
        }
    }
}
