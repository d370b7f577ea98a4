/*
 * Shows a received text message. The constructor finds the TextView, and its text is set either
 * from a TextInfo by setMessageInfo or from a raw string by setMessageText.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.TextInfo;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;

@ContentView(R.layout.view_message_receive_text)
public class ReceiveTextView extends BaseLayout implements IMessageView {

    private TextInfo textInfo;

    TextView receiveText;

    public ReceiveTextView(Context context) {
        super(context);
        receiveText = findViewById(R.id.receive_text_message);
    }

    public void setMessageText(String messageText) {
        // A null or empty string is ignored and the previous text stays; setMessageInfo has no
        // such check.
        if (TextUtils.isEmpty(messageText)) return;
        receiveText.setText(messageText);
    }

    @Override
    public void setMessageInfo(IMessageInfo info) {
        if(null == info)return;
        // The cast requires a TextInfo; any other message type throws ClassCastException.
        textInfo = (TextInfo)info;
        receiveText.setText(textInfo.getText());
    }
}
