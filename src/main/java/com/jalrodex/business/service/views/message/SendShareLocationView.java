/*
 * Shows a sent location-sharing message with the initiator's name. On a tap it asks the chat
 * screen, through EventBus, to start sharing, but only if that share is still running and this
 * message is the one it belongs to.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.ShareLocationManager;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.ShareLocationInfo;
import com.jalrodex.business.service.ui.chat.ChatActivity;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;

import org.greenrobot.eventbus.EventBus;

@ContentView(R.layout.view_message_send_share_location)
public class SendShareLocationView extends BaseLayout implements IMessageView {

    private TextView tvShareMsg;
    private ShareLocationInfo shareLocationInfo;

    /**
     * Only a Context constructor exists. The text view is looked up right after super returns and
     * kept for setMessageInfo.
     */
    public SendShareLocationView(Context context) {
        super(context);

        initView();
    }

    private void initView(){
        tvShareMsg = (TextView) findViewById(R.id.tv_message);
    }

    @Override
    public void setMessageInfo(IMessageInfo messageInfo) {
        if (messageInfo != null) {
            shareLocationInfo = (ShareLocationInfo) messageInfo;
            // The initiator's name is inserted into the format_sharing_location string.
            tvShareMsg.setText(ServiceUtils.getString(R.string.format_sharing_location, shareLocationInfo.getInitiatorName()));
        }
    }

    @OnClick(R.id.ll_content)
    void onViewClick(){
        // Both checks must pass: the user's account must be sharing, and the message's createDate
        // must identify the target message. Otherwise the tap does nothing.
        if(ShareLocationManager.getInstance().isSharingLocation(shareLocationInfo.getUserHxAccount()) && ShareLocationManager.getInstance().isTargetMsg(shareLocationInfo.getCreateDate())) {
            EventBus.getDefault().post(ChatActivity.START_SHARE_LOCATION);
        }
    }
}
