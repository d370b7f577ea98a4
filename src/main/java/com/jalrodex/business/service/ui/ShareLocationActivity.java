/*
 * Shows a live map on which the current worker and one chat contact, given by the launch extra,
 * see each other's positions. The worker's own fixes come once from LocationFragment and then from
 * an AMapLocationClient polling every 15 seconds. Each fix moves the worker's avatar marker and
 * recentres the camera. The contact's positions arrive as chat command messages, which are
 * filtered by sender and drive a second avatar marker that is moved or removed as sharing changes.
 * Markers are built asynchronously: Glide loads the avatar, the head layout is rendered into a
 * bitmap icon, and only then is the marker added. Map view lifecycle calls are forwarded, and the
 * location client and message listener are released in onDestroy.
 */
package com.jalrodex.business.service.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.logics.listeners.WrapperEMMessageListener;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.message.command.CommandItem;
import com.jalrodex.business.service.models.message.command.commandInfo.CommonShareLocationCMD;
import com.jalrodex.business.service.ui.chat.ChatActivity;
import com.jalrodex.business.service.ui.common.LocationFragment;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.FragmentById;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

@ContentView(R.layout.activity_share_location)
public class ShareLocationActivity extends ToolbarActivity implements AMapLocationListener {

    @ViewById(R.id.map_View)
    private MapView mapView;
    private AMap aMap;
    @ViewById(R.id.btn_quit_share_location)
    Button btnQuit;
    private AMapLocationClient aMapLocationClient;
    /**
     * Chat account of the other party, read from the launch extra; command messages from any other
     * sender are ignored.
     */
    private String userHxAccount;
    /**
     * Both markers stay null until their avatar icon has loaded, and createMarker checks the two
     * fields together before adding a marker.
     */
    private Marker ownMarker;
    private Marker userMarker;
    /**
     * Last sharing state reported by the other party; it is read when a pending user marker
     * finishes loading, so that marker can be dropped if sharing stopped in the meantime.
     */
    private boolean userSharing;
    /**
     * Polling interval in milliseconds for the location client: 15000 gives roughly one fix every
     * 15 seconds.
     */
    private final static long GPS_UPDATE_INTERVAL = 15000;

    @FragmentById(R.id.fragment_location)
    protected LocationFragment locationFragment;

    /**
     * Puts the contact's chat account under EXTRA_DEFAULT_DATA; if this extra is missing, onCreate
     * shows a toast and finishes at once.
     */
    public static void launch(Context context, String hxAccount) {
        Intent intent = new Intent(context, ShareLocationActivity.class);
        intent.putExtra(EXTRA_DEFAULT_DATA, hxAccount);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getIntent().hasExtra(EXTRA_DEFAULT_DATA)) {
            ServiceUtils.showToast(getString(R.string.toast_info_error));
            finish();
        } else {
            userHxAccount = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
            // The map is taken before mapView.onCreate forwards the saved state, and location
            // setup comes after it because onLocationChanged draws on aMap.
            aMap = mapView.getMap();
            mapView.onCreate(savedInstanceState);
            initLocationListener();

            btnQuit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuitShareLocationDialog();
                }
            });

            // From here on, incoming command messages drive the other party's marker until
            // onDestroy removes the listener.
            EMClient.getInstance().chatManager().addMessageListener(receiveCommandCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The client is still null when onCreate finished early for a missing extra, so it is only
        // destroyed if it was created.
        if (aMapLocationClient != null) {
            aMapLocationClient.onDestroy();
        }
        EMClient.getInstance().chatManager().removeMessageListener(receiveCommandCallback);
    }

    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_share_location);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Error code 0 marks a valid fix; null or failed fixes leave both the marker and the
        // camera untouched.
        if (amapLocation != null && amapLocation.getErrorCode() == 0) {
            updateOwnLocation(amapLocation);
            doCameraUpdateToPosition(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
        }
    }

    private WrapperEMMessageListener receiveCommandCallback = new WrapperEMMessageListener() {
        @Override
        public void onCmdMessageReceived(final List<EMMessage> commandMessages) {
            if (commandMessages != null && !commandMessages.isEmpty()) {
                // The whole batch is handed to uiHandler, so marker and map changes run on its
                // thread in the order the messages arrived.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EMMessage commandEmMessage : commandMessages) {
                            processCommand(commandEmMessage);
                        }
                    }
                });
            }
        }
    };

    private void processCommand(EMMessage commandMessage) {
        // Only messages whose sender equals userHxAccount are acted on; all others are skipped
        // silently.
        if (commandMessage != null &&
                commandMessage.getFrom().equals(userHxAccount)) {
            CommandItem commandItem = MessageManager.getInstance().emMessageToCommandItem(commandMessage);

            if (commandItem != null) {
                // Every accepted command is cast to CommonShareLocationCMD, so a command of any
                // other type would throw ClassCastException here.
                CommonShareLocationCMD shareLocationCMD = (CommonShareLocationCMD) commandItem.getCommand();

                // The flag is stored before any marker work, so an avatar that is still loading
                // can see a later stop.
                userSharing = shareLocationCMD.isSharingLocation();
                if (!shareLocationCMD.isSharingLocation()) {
                    removeUserMarker();
                } else {
                    double lat = shareLocationCMD.getLat();
                    double lon = shareLocationCMD.getLon();
                    String userPic = shareLocationCMD.getImageUrl();
                    updateUserLocation(lat, lon, userPic);
                }
            }
        }
    }

    /**
     * Guarded by the client check so it runs only once. The fragment supplies a first fix right
     * away, then the client keeps polling on its own interval until onDestroy.
     */
    private void initLocationListener() {
        if (aMapLocationClient == null) {
            locationFragment.requestLocation(new LocationFragment.OnRequestLocationListener() {
                @Override
                public void onLocation(AMapLocation ownLocation) {
                    onLocationChanged(ownLocation);
                }
            });

            aMapLocationClient = new AMapLocationClient(this);
            aMapLocationClient.setLocationListener(this);
            AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
            aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            aMapLocationClientOption.setGpsFirst(true);
            aMapLocationClientOption.setInterval(GPS_UPDATE_INTERVAL);
            aMapLocationClientOption.setNeedAddress(false);
            aMapLocationClient.setLocationOption(aMapLocationClientOption);
            aMapLocationClient.startLocation();
        }
    }

    /**
     * The first fix creates the marker, which is only set once the avatar image has loaded. Later
     * fixes just move it. Fixes that arrive while the image loads (the fragment's and the
     * client's) may each create one; only the last made is kept.
     */
    private void updateOwnLocation(AMapLocation ownLocation) {
        if (ownLocation != null) {
            // The avatar path is read on every fix but is used only when the marker has to be
            // created.
            final String picPath = UserManager.getInstance().getCurrentWorker().getWorkerHeader();

            if (ownMarker == null) {
                createMarker(ownLocation.getLatitude(), ownLocation.getLongitude(), picPath, new ICallback<Marker>() {
                    @Override
                    public void onSuccess(Marker result) {
                        if (ownMarker != null) {
                            ownMarker.remove();
                            ownMarker.destroy();
                        }
                        ownMarker = result;
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {

                    }
                });
            } else {
                LatLng latLng = new LatLng(ownLocation.getLatitude(), ownLocation.getLongitude());
                ownMarker.setPosition(latLng);
            }
        }
    }

    private void updateUserLocation(final double lat, final double lon, final String imagePath) {
        // Example: the first sharing command at (30.1, 120.2) finds no marker and starts loading
        // the avatar. On success this method is called again with the same values, now takes the
        // else branch, and sets that position.
        if (userMarker == null) {
            createMarker(lat, lon, imagePath, new ICallback<Marker>() {
                @Override
                public void onSuccess(Marker result) {
                    userMarker = result;
                    // Sharing may have been turned off while the image loaded.
                    if (!userSharing) {
                        removeUserMarker();
                        return;
                    }
                    updateUserLocation(lat, lon, imagePath);
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {

                }
            });
        } else {
            // Later commands only move the existing marker; the image path is ignored once the
            // marker exists.
            LatLng latLng = new LatLng(lat, lon);
            userMarker.setPosition(latLng);
        }
    }

    /**
     * The marker is removed from the map, destroyed and the field set to null, so the next sharing
     * command builds a fresh marker.
     */
    private void removeUserMarker() {
        if (userMarker != null) {
            userMarker.remove();
            userMarker.destroy();
            userMarker = null;
        }
    }

    /**
     * Builds bounds from a single point, so the camera centres on the worker's own position; a
     * null point does nothing.
     */
    private void doCameraUpdateToPosition(LatLng ownLatLng) {
        LatLngBounds.Builder boundBuilder;

        if (ownLatLng != null) {
            boundBuilder = new LatLngBounds.Builder();
            boundBuilder.include(ownLatLng);
            doCameraUpdate(boundBuilder);
        }
    }

    private void doCameraUpdate(LatLngBounds.Builder boundBuilder) {

        if (boundBuilder != null) {
            // The 100 is the padding in pixels kept around the bounds when the camera fits them.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 100);
            aMap.animateCamera(cameraUpdate);

            // 如果到了最大层，就所最大减2.
            if (aMap.getCameraPosition() != null) {
                float zoomLevel = aMap.getCameraPosition().zoom;
                // A one-point bounds box has no extent, so the fitted zoom can reach the maximum;
                // for example, with a maximum of 19 the camera is set back to 17.
                if (zoomLevel >= aMap.getMaxZoomLevel()) {
                    aMap.animateCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel() - 2));
                }
            }
        }
    }

    private void createMarker(double lat, double lon, String picPath, final ICallback<Marker> callback) {
        final LatLng latLng = new LatLng(lat, lon);
        createMarkerOptions(latLng, picPath, new ICallback<MarkerOptions>() {
            @Override
            public void onSuccess(MarkerOptions result) {
                // A new marker is added only while at least one of the two fields is null; once
                // both markers exist, the options are dropped and the caller's callback is never
                // called.
                if (userMarker == null || ownMarker == null) {
                    callback.onSuccess(aMap.addMarker(result));
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {

            }
        });
    }

    private void createMarkerOptions(final LatLng latLng, String imagePath, final ICallback<MarkerOptions> callback) {
        final MarkerOptions markerOptions = new MarkerOptions();
        // Each marker inflates its own head view, so the bitmap captured by fromView shows only
        // this avatar.
        final View view = View.inflate(this, R.layout.view_location_share_head, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_user_head);

        // For an activity that is already destroyed no load starts and the callback never fires,
        // so no marker is created.
        if (!ServiceAppLike.isDestroyed(this)) {
            Glide.with(this).load(imagePath).asBitmap().dontAnimate().centerCrop().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imageView.setImageBitmap(resource);
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);

                    markerOptions.position(latLng).icon(bitmapDescriptor);
                    callback.onSuccess(markerOptions);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // A failed load still produces a marker, drawn with the default head image, so
                    // the position is shown either way.
                    Bitmap userHeadBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_default_head);
                    imageView.setImageBitmap(userHeadBitmap);
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);

                    markerOptions.position(latLng).icon(bitmapDescriptor);
                    callback.onSuccess(markerOptions);
                }
            });
        }
    }

    public void showQuitShareLocationDialog() {
        new AlertDialog.Builder(this, R.style.common_dialog_theme)
                .setTitle(R.string.title_tips)
                .setMessage(R.string.sure_quit_share_location)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // QUIT_SHARE_LOCATION is posted on the default EventBus before this screen
                        // closes; choosing cancel leaves sharing as it is.
                        EventBus.getDefault().post(ChatActivity.QUIT_SHARE_LOCATION);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
