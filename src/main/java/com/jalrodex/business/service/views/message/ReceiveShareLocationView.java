/*
 * Shows the sharing-location notice for a received share-location message. setMessageInfo fills in
 * the text with the initiator's name. A click on the background posts
 * ChatActivity.START_SHARE_LOCATION on the default EventBus, but only when ShareLocationManager
 * reports that the sender's account is sharing and this message's creation date matches its target
 * message.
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
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

@ContentView(R.layout.view_message_receive_share_location)
public class ReceiveShareLocationView extends BaseLayout implements Serializable,IMessageView{

    @ViewById(R.id.tv_message)
    private TextView tvMessage;
    private ShareLocationInfo shareLocationInfo;

    public ReceiveShareLocationView(Context context) {
        super(context);
    }

    @Override
    public void setMessageInfo(IMessageInfo info) {
        if(null == info)return;
        // The cast requires a ShareLocationInfo; the stored instance is what the click handler
        // checks later.
        shareLocationInfo = (ShareLocationInfo)info;
        // The initiator name fills the format_sharing_location template through
        // ServiceUtils.getString.
        tvMessage.setText(ServiceUtils.getString(R.string.format_sharing_location,shareLocationInfo.getInitiatorName()));
    }


    @OnClick(R.id.bg_layout)
    void onViewClick(){
        // Both checks must pass, otherwise the click does nothing. The posted object is the
        // ChatActivity constant itself, which subscribers receive as the event.
        if(ShareLocationManager.getInstance().isSharingLocation(shareLocationInfo.getUserHxAccount())
                && ShareLocationManager.getInstance().isTargetMsg(shareLocationInfo.getCreateDate())){
            // 此为检查是否为当前正在接收的位置共享消息
            EventBus.getDefault().post(ChatActivity.START_SHARE_LOCATION);
        }
    }
}
