/*
 * Shows a voice message with its content text, its length and an unread dot, and reports taps on
 * the voice area to a listener. The view inflates its own layout in every constructor, and
 * getLayoutId can be overridden to use a different layout with the same ids. playAnim drives the
 * play button's frame animation from the position held in ChatAnim, so only the view whose
 * position matches animates.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.ChatAnim;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.VoiceInfo;
import com.jalrodex.common.ui.BaseLayout;

public class VoiceView extends BaseLayout implements IMessageView {
    private ImageView unReadPoint;
    private ImageButton playButton;
    private TextView voiceContent;
    private TextView voiceLength;
    private OnVoiceClickListener onVoiceClickListener;
    private VoiceInfo voiceInfo;

    public VoiceView(Context context) {
        super(context);
        initView();
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Runs during construction, so an overriding getLayoutId executes before a subclass's own
     * fields are initialised and must not depend on them.
     */
    private void initView() {
        inflate(getContext(), getLayoutId(), this);
        voiceContent = getViewById(R.id.tv_voice_content);
        unReadPoint = getViewById(R.id.iv_unread_point);
        playButton = getViewById(R.id.btn_play_voice);
        voiceLength = getViewById(R.id.tv_voice_length);
        findViewById(R.id.layout_voice).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set or a message is bound are dropped. The voice area
                // itself is passed as the view.
                if (onVoiceClickListener != null && voiceInfo != null) {
                    onVoiceClickListener.onVoiceViewClick(findViewById(R.id.layout_voice), voiceInfo);
                }
            }
        });
    }

    /**
     * The play button's drawable must be an AnimationDrawable. It is reset to frame 0, then
     * started only when position is non-negative and equals ChatAnim's position. With ChatAnim at
     * 3, playAnim(3) starts the animation, while playAnim(2) or playAnim(-1) stops it.
     */
    public void playAnim(int position) {
        AnimationDrawable animationDrawable = (AnimationDrawable) getPlayButton().getDrawable();
        animationDrawable.selectDrawable(0);
        if (position >= 0 && position == ChatAnim.getInstance().position) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
        }
    }

    public ImageButton getPlayButton() {
        return playButton;
    }

    protected int getLayoutId() {
        return R.layout.view_receive_voice;
    }

    @Override
    public void setMessageInfo(IMessageInfo messageInfo) {
        if (messageInfo != null) {
            voiceInfo = (VoiceInfo) messageInfo;
            // Empty content clears the field, so a reused view does not keep the previous
            // message's text.
            if (TextUtils.isEmpty(voiceInfo.getVoiceContent())) {
                voiceContent.setText("");
            } else {
                voiceContent.setText(voiceInfo.getVoiceContent());
            }
            // The length is turned into a string and put into format_voice_length. For a length of
            // 7 the argument is "7".
            String length = getResources().getString(R.string.format_voice_length, "" + voiceInfo.getLength());
            voiceLength.setText(length);

            // The dot shows until the underlying message is marked as listened.
            if (!voiceInfo.getEmMessage().isListened()) {
                unReadPoint.setVisibility(VISIBLE);
            } else {
                unReadPoint.setVisibility(GONE);
            }
        }
    }

    public void setOnVoiceClickListener(OnVoiceClickListener onVoiceClickListener) {
        this.onVoiceClickListener = onVoiceClickListener;
    }

    public interface OnVoiceClickListener {
        void onVoiceViewClick(View view, VoiceInfo voiceInfo);
    }
}
