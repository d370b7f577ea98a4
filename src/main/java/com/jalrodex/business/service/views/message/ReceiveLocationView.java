/*
 * Displays a received location message: the address, a title and a map screenshot. The screenshot
 * URL comes from UserManager.fetchMapScreenShot and is then loaded with Glide. Fetched URLs live
 * in a static map shared by all instances and keyed by "lat,lon", so a later bind of the same
 * coordinates skips the fetch. Views get rebound, so every asynchronous callback compares the
 * captured info with the current locationInfo and drops results meant for an earlier message. A
 * click on the screenshot background opens MapActivity for the bound location.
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

@ContentView(R.layout.view_message_receive_location)
public class ReceiveLocationView extends BaseLayout implements IMessageView {
    @ViewById(R.id.ll_location)
    private TextView locationInfoText;

    @ViewById(R.id.ll_location_title)
    private TextView locationInfoTitle;

    @ViewById(R.id.iv_location_screen_shot)
    private ImageView locationScreenShot;

    @ViewById(R.id.pb_progress)
    ProgressBar progressBar;

    private LocationInfo locationInfo;
    /**
     * Shared by all instances, created on first bind and never cleared in this class.
     */
    private static Map<String, String> urlCache;

    public ReceiveLocationView(Context context) {
        super(context);
    }

    public ReceiveLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReceiveLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMessageInfo(final IMessageInfo info) {
        // Hidden first so a rebound view drops a spinner left from its previous message; it is
        // shown again below only when a fetch starts.
        progressBar.setVisibility(GONE);

        if (null == urlCache) {
            // Double-checked lazy creation under a lock on the class object.
            synchronized (getClass()) {
                if (null == urlCache)
                    urlCache = new HashMap<>();
            }
        }

        // Checked after the cache setup, so a null info still hides the spinner but leaves the
        // texts and image as they were.
        if (null == info)
            return;
        locationInfo = (LocationInfo) info;
        String address = locationInfo.getAddress();
        locationInfoText.setText(address);
        String addressTitle = locationInfo.getPoi();
        // Falls back to the generic location_title when the POI is empty or repeats the address.
        // For example, a POI equal to the address shows location_title over the address.
        if (TextUtils.isEmpty(addressTitle) || addressTitle.equals(address))
            addressTitle = getContext().getString(R.string.location_title);
        locationInfoTitle.setText(addressTitle);

        // The key is latitude and longitude joined by a comma. For example, lat 31.2 and lon 121.5
        // give "31.2,121.5".
        final String key = "" + locationInfo.getLat() + "," + locationInfo.getLon();
        final String url = urlCache.get(key);
        if(TextUtils.isEmpty(url)){
            // On a cache miss, the placeholder background and spinner show while the URL is
            // fetched. fetchMapScreenShot takes longitude first, then latitude.
            progressBar.setVisibility(VISIBLE);
            locationScreenShot.setImageResource(R.drawable.bg_location_view);
            UserManager.getInstance().fetchMapScreenShot(locationInfo.getLon(), locationInfo.getLat(), new ICallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // An empty result is not cached, so the next bind of this location fetches
                    // again. A view rebound meanwhile to another message loads nothing.
                    if(!TextUtils.isEmpty(result)){
                        if (!ServiceAppLike.isDestroyed(getContext()) && info == locationInfo){
                            Glide.with(getContext())
                                    .load(result)
                                    .asBitmap()
                                    .dontAnimate()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            if (info != locationInfo) return;
                                            progressBar.setVisibility(GONE);
                                            locationScreenShot.setImageBitmap(resource);
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            if (info != locationInfo) return;
                                            progressBar.setVisibility(GONE);
                                        }
                                    });
                        }
                        // Cached even if the view has since been rebound, so the next bind of
                        // these coordinates takes the cached branch.
                        urlCache.put(key, result);
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // A failed fetch keeps the placeholder and caches nothing, so the next bind
                    // retries.
                    if (info == locationInfo) progressBar.setVisibility(GONE);
                }
            });

        }else{
            // On a cache hit the placeholder is not set, so the previous bitmap stays until Glide
            // delivers the new one.
            if (ServiceAppLike.isDestroyed(getContext())) return;
            Glide.with(getContext()).load(url).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // Glide delivers asynchronously, so the view may hold another message by now.
                    if (info != locationInfo) return;
                    progressBar.setVisibility(GONE);
                    locationScreenShot.setImageBitmap(resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    if (info != locationInfo) return;
                    progressBar.setVisibility(GONE);
                }
            });
        }
    }

    public void setLocationInfoText(LocationInfo locationInfoText) {
    }

    @OnClick(R.id.bg_location_screen_shot)
    public void onSendLocationClick() {
        // Passes whatever locationInfo is bound at click time, which is null if no message has
        // been bound yet.
        MapActivity.launch(getContext(), locationInfo);
    }
}
