/*
 * Displays a received contact card. The constructor looks up the name and phone TextViews once,
 * and setMessageInfo copies the CardInfo user name and phone into them.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.CardInfo;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;

@ContentView(R.layout.view_message_receive_card)
public class ReceiveCardView extends BaseLayout implements IMessageView {

    private TextView tvUserPhone;
    private TextView tvUserName;

    public ReceiveCardView(Context context) {
        super(context);
        // Runs after the base constructor; setMessageInfo dereferences both fields without null
        // checks, so the lookups must succeed here.
        initView();
    }

    private CardInfo cardInfo;

    private void initView() {
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserPhone = findViewById(R.id.tv_user_phone);
    }

    @Override
    public void setMessageInfo(IMessageInfo info) {
        if (null == info)
            return;
        // A null info returns before this and leaves the previous texts; a non-CardInfo throws
        // ClassCastException.
        cardInfo = (CardInfo) info;
        tvUserName.setText(cardInfo.getUserName());
        tvUserPhone.setText(cardInfo.getUserPhone());
    }
}
