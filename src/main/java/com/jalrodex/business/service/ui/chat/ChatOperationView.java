/*
 * Chat input bar that switches between a press-to-talk area and the default function row through
 * the send-voice checkbox. It forwards taps and touches to one OnOperationClickListener. The
 * annotated views must already be filled when init runs, because init uses sendVoiceChecked and
 * pressedToTalkLayout right away. Each callback checks for a missing listener first, so the bar
 * does nothing until setOperationClickListener is called.
 */
package com.jalrodex.business.service.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.jalrodex.business.service.R;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

@ContentView(R.layout.view_chat_operation)
public class ChatOperationView extends BaseLayout implements CompoundButton.OnCheckedChangeListener {

    @ViewById(R.id.cb_send_voice)
    private CheckBox sendVoiceChecked;

    @ViewById(R.id.layout_pressed_to_talk)
    private View pressedToTalkLayout;
    @ViewById(R.id.layout_default_function)
    private View defaultFunction;

    private OnOperationClickListener onOperationClickListener;

    public ChatOperationView(Context context) {
        super(context);
        init();
    }

    public ChatOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatOperationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        // Adds a full-width divider 1 px high in the divider colour, appended after the inflated
        // content.
        View view = new View(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(getResources().getColor(R.color.common_divider));
        addView(view);
        sendVoiceChecked.setOnCheckedChangeListener(this);
        pressedToTalkLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no listener this returns false, so the touch is not consumed.
                return onOperationClickListener != null && onOperationClickListener.onPressedToTalkTouch(v, event);
            }
        });
    }

    @OnClick(R.id.ll_appointment)
    void onAppointmentClick() {
        if (onOperationClickListener != null) {
            // Hands the tapped row's own view to the listener.
            onOperationClickListener.onServerClick(getViewById(R.id.ll_appointment));
        }
    }

    @OnClick(R.id.rl_location)
    void onLocationClick() {
        if (onOperationClickListener != null) {
            onOperationClickListener.onSendLocationClick(getViewById(R.id.rl_location));
        }
    }

    @OnClick(R.id.ll_quick_answer)
    void onMoreClick() {
        if (onOperationClickListener != null) {
            // Forwards the ll_quick_answer tap to onQuickReplyClick.
            onOperationClickListener.onQuickReplyClick(getViewById(R.id.ll_quick_answer));
        }
    }

    public void setOperationClickListener(OnOperationClickListener onOperationClickListener) {
        this.onOperationClickListener = onOperationClickListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only one of the two areas is visible at a time: checked shows press-to-talk and
        // unchecked shows the default functions.
        if (isChecked) {
            pressedToTalkLayout.setVisibility(VISIBLE);
            defaultFunction.setVisibility(GONE);
        } else {
            pressedToTalkLayout.setVisibility(GONE);
            defaultFunction.setVisibility(VISIBLE);
        }
    }

    /**
     * Package-private, so implementers must sit in this package; onPressedToTalkTouch's return
     * value decides whether the touch is consumed.
     */
    interface OnOperationClickListener {

        boolean onPressedToTalkTouch(View v, MotionEvent event);

        void onServerClick(View v);

        void onSendLocationClick(View v);

        void onQuickReplyClick(View v);
    }

}
