/*
 * Shows a notification line in the chat. setMessageInfo either writes the notice text into the
 * TextView or hides the parent container when the notice targets someone else. The TextView is
 * looked up once in the constructor, after the base layout has set up the content.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.NotifyInfo;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;

@ContentView(R.layout.view_message_notify)
public class NotifyView extends BaseLayout implements IMessageView{
    private final TextView notifyView;
    private NotifyInfo notifyInfo;

    public NotifyView(Context context) {
        super(context);
        notifyView = findViewById(R.id.tv_notify);
    }

    @Override
    public void setMessageInfo(IMessageInfo info) {
        if(null == info)return;
        // The cast requires a NotifyInfo; any other IMessageInfo throws ClassCastException.
        notifyInfo = (NotifyInfo)info;
        String notifyTo = notifyInfo.getNotifyTo();
        // An empty notifyTo always shows the text. A non-empty one shows it only when it equals
        // the current worker's hx account; otherwise the parent is hidden instead.
        if(!TextUtils.isEmpty(notifyTo) && !UserManager.getInstance().getCurrentWorker().getHxAccount().equals(notifyTo)){
            ViewGroup parent = (ViewGroup)getParent();
            // Before the view is attached there is no parent, so nothing is hidden and no text is
            // set.
            if(parent!=null)
                parent.setVisibility(GONE);
        }else{
            notifyView.setText(notifyInfo.getNotifyContent());
        }
    }
}
