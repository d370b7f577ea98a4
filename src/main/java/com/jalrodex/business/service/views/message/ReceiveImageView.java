/*
 * Shows a received picture. setMessageInfo casts the message to ImageInfo and has Glide load its
 * picture path into the ImageView, which was found once in the constructor.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.ImageInfo;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;

@ContentView(R.layout.view_message_receive_image)
public class ReceiveImageView extends BaseLayout implements IMessageView {

    private ImageInfo imageInfo;

    private ImageView ivPicture;

    public ReceiveImageView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        ivPicture = findViewById(R.id.iv_picture);
    }

    @Override
    public void setMessageInfo(IMessageInfo info) {
        if (null == info)
            return;
        imageInfo = (ImageInfo) info;
        // Skips loading when the context is reported destroyed, since Glide.with refuses a
        // destroyed activity.
        if (ServiceAppLike.isDestroyed(getContext())) return;
        // dontAnimate stops the crossfade Glide would otherwise play when the image arrives.
        Glide.with(getContext())
                .load(imageInfo.getPicPath()).dontAnimate()
                .into(ivPicture);
    }
}
