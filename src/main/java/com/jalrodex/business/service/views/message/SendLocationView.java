/*
 * Binds a location message to a card with a title, the address text and a map screenshot, and
 * opens MapActivity for it when the card is tapped. The screenshot URL comes from a cache shared
 * by the class and keyed by "lat,lon". On a miss it comes from UserManager, and the card shows the
 * progress bar and a placeholder until the image loads or fails. Each asynchronous step first
 * checks that the view is still bound to the message it started for, because a recycled view may
 * have been rebound.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.LocationInfo;
import com.jalrodex.business.service.ui.common.MapActivity;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import java.util.HashMap;
import java.util.Map;

@ContentView(R.layout.view_message_send_location)
public class SendLocationView extends BaseLayout implements IMessageView {

    @ViewById(R.id.ll_location)
    private TextView locationInfoText;

    @ViewById(R.id.ll_location_title)
    private TextView locationInfoTitle;

    @ViewById(R.id.iv_location_screen_shot)
    private ImageView locationScreenShot;

    /**
     * Visible only from a cache-miss fetch until its image loads or fails. The cached path leaves
     * it hidden.
     */
    @ViewById(R.id.pb_progress)
    ProgressBar progressBar;

    /**
     * The message currently bound. Callbacks compare it by identity with the message captured when
     * they were created.
     */
    private LocationInfo locationInfo;
    /**
     * This cache is separate from the one in SendAssistantView but uses the same "lat,lon" key
     * format.
     */
    private static Map<String, String> urlCache;

    public SendLocationView(Context context) {
        super(context);
    }

    public SendLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMessageInfo(final IMessageInfo messageInfo) {
        // Hidden first, so a rebind removes a spinner left by an earlier message's unfinished
        // fetch. The callbacks for that earlier message then skip their updates.
        progressBar.setVisibility(GONE);
        // The cache is created even for a null message, since this runs before the null check.
        if (urlCache == null) {
            synchronized (getClass()) {
                if (urlCache == null) {
                    urlCache = new HashMap<>();
                }
            }
        }
        if (messageInfo != null) {
            locationInfo = (LocationInfo) messageInfo;
            String address = locationInfo.getAddress();
            locationInfoText.setText(address);
            String addressTitle = locationInfo.getPoi();
            // A missing title, or one identical to the address, becomes the generic location_title
            // so the same text is not shown twice. For example, poi "Main St 5" with address "Main
            // St 5" shows location_title above the address.
            if(TextUtils.isEmpty(addressTitle) || addressTitle.equals(address)) {
                addressTitle = getContext().getString(R.string.location_title);
            }
            locationInfoTitle.setText(addressTitle);
            final String key = "" + locationInfo.getLat() + "," + locationInfo.getLon();
            String url = urlCache.get(key);
            if (TextUtils.isEmpty(url)) {
                progressBar.setVisibility(VISIBLE);
                locationScreenShot.setImageResource(R.drawable.bg_location_view);
                UserManager.getInstance().fetchMapScreenShot(locationInfo.getLon(), locationInfo.getLat(), new ICallback<String>() {
                    @Override
                    public void onSuccess(String targetUrl) {
                        if (!TextUtils.isEmpty(targetUrl)) {
                            // A view rebound meanwhile to another message loads nothing.
                            if (!ServiceAppLike.isDestroyed(getContext()) && messageInfo == locationInfo) {
                                Glide.with(getContext()).load(targetUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // Checked again here because the bitmap arrives after the
                                        // load starts, and the view may have been rebound in
                                        // between.
                                        if (messageInfo != locationInfo) return;
                                        progressBar.setVisibility(GONE);
                                        locationScreenShot.setImageBitmap(resource);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        if (messageInfo != locationInfo) return;
                                        progressBar.setVisibility(GONE);
                                    }
                                });
                            }
                            // Stored whether or not the image was shown, so the next bind for
                            // these coordinates skips the fetch.
                            urlCache.put(key, targetUrl);
                        }
                    }

                    @Override
                    public void onFailed(int failedCode, String errorDesc) {
                        // A failure leaves the placeholder and only hides the spinner, and only if
                        // the view is still bound to this message.
                        if (messageInfo == locationInfo) progressBar.setVisibility(GONE);
                    }
                });
            } else {
                // On a cache hit the current image is kept until the bitmap arrives. A destroyed
                // activity loads nothing.
                if (!ServiceAppLike.isDestroyed(getContext())) {
                    Glide.with(getContext()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (messageInfo != locationInfo) return;
                            progressBar.setVisibility(GONE);
                            locationScreenShot.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            if (messageInfo != locationInfo) return;
                            progressBar.setVisibility(GONE);
                        }
                    });
                }
            }
        }
    }

    public void setLocationInfoText(LocationInfo locationInfo) {

    }

    /**
     * A tap anywhere on the card opens the map for the location bound last.
     */
    @OnClick(R.id.ll_send_location_view)
    public void onSendLocationClick() {
        MapActivity.launch(getContext(), locationInfo);
    }
}
