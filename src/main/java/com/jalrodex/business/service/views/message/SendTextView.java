/*
 * Shows the text of a sent text message in one TextView, which is looked up once at construction.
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

@ContentView(R.layout.view_message_send_text)
public class SendTextView extends BaseLayout implements IMessageView {

    TextView sendText;
    private TextInfo textInfo;

    public SendTextView(Context context) {
        super(context);
        sendText = (TextView) findViewById(R.id.send_text_message);
    }

    /**
     * Null or empty text is ignored and the previous text stays. setMessageInfo, by contrast, sets
     * the text unconditionally.
     */
    public void setMessageText(String messageText) {
        if (!TextUtils.isEmpty(messageText)) {
            sendText.setText(messageText);
        }
    }

    @Override
    public void setMessageInfo(IMessageInfo messageInfo) {
        if (messageInfo != null) {
            textInfo = (TextInfo) messageInfo;
            sendText.setText(textInfo.getText());
        }
    }
}
