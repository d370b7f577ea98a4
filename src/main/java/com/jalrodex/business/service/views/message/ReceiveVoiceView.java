package com.jalrodex.business.service.views.message;

import android.content.Context;

/**
 * A received voice message; VoiceView's default layout is the receive layout.
 */
public class ReceiveVoiceView extends VoiceView {

    public ReceiveVoiceView(Context context) {
        super(context);
    }
}
