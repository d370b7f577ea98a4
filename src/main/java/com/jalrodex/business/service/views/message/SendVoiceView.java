package com.jalrodex.business.service.views.message;

import android.content.Context;

import com.jalrodex.business.service.R;

/**
 * A sent voice message: VoiceView with the send layout, which holds the same ids.
 */
public class SendVoiceView extends VoiceView {

    public SendVoiceView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_send_voice;
    }
}
