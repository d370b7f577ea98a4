/*
 * Renders the status line of a received call. setMessageInfo maps the CallInfo state to text: the
 * formatted call duration for an answered call, or a fixed string for a cancelled or rejected
 * call. The three constructors all defer to BaseLayout, so the view can be built in code or from
 * XML with attributes.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.CallInfo;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

@ContentView(R.layout.view_message_receive_call)
public class ReceiveCallView extends BaseLayout implements IMessageView {
    @ViewById(R.id.tv_call_info)
    private TextView callInfoText;

    private CallInfo callInfo;

    public ReceiveCallView(Context context) {
        super(context);
    }

    public ReceiveCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReceiveCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMessageInfo(IMessageInfo info) {
        if (null == info) return;
        // The cast requires a CallInfo; a null info returns earlier and leaves the old text.
        callInfo = (CallInfo) info;
        // 通话时长
        if (callInfo.getCallState() == CallInfo.STATE_ANSWERED) {
            // The duration string from getCallTimeString is inserted into the format_call_time
            // resource template.
            String callTime = getResources().getString(R.string.format_call_time, callInfo.getCallTimeString());
            callInfoText.setText(callTime);
        } else if (callInfo.getCallState() == CallInfo.STATE_CANCELED) { // 通话取消
            callInfoText.setText(R.string.call_cancel);
        } else if (callInfo.getCallState() == CallInfo.STATE_REJECTED) { // 对方挂断
            // Any other state leaves the text untouched, so a reused view keeps what it showed for
            // its previous message.
            callInfoText.setText(R.string.call_rejected);
        }
    }

}
