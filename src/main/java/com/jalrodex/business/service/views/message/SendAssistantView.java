/*
 * Binds an appointment message to a card that shows the customer, car, address, reason, assigned
 * worker and a map screenshot, and routes taps on the map, the call icon and the operation button
 * to a listener. setMessageInfo fills every text and sets the button from the completion state. It
 * then looks for a screenshot URL in three places: the message's own picture URL, then a cache
 * shared by the class and keyed by coordinates, and last a fetch through UserManager whose result
 * is cached. An asynchronous result is applied only while the view still shows the same message.
 * Taps are ignored until a listener is set.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

@ContentView(R.layout.view_message_send_assistant)
public class SendAssistantView extends BaseLayout implements IMessageView {

    @ViewById(R.id.tv_create_date)
    private TextView createDate;
    @ViewById(R.id.tv_user_name)
    private TextView userName;
    @ViewById(R.id.tv_car_type)
    private TextView userCarType;
    @ViewById(R.id.tv_car_number)
    private TextView carNumber;
    @ViewById(R.id.tv_address)
    private TextView address;
    @ViewById(R.id.tv_assistant_reason)
    private TextView assistantReason;
    @ViewById(R.id.tv_assistant_car)
    private TextView assistantCar;
    @ViewById(R.id.tv_user_phone)
    private TextView phone;
    @ViewById(R.id.tv_assistant_name)
    private TextView assistantName;
    @ViewById(R.id.iv_map_screenshot)
    private ImageView mapScreenShot;
    @ViewById(R.id.btn_assistant_operation)
    private Button assistantOperationButton;
    @ViewById(R.id.ll_contact_layout)
    private LinearLayout phoneLayout;
    @ViewById(R.id.iv_call_icon)
    private ImageView callIcon;

    /**
     * Receives the three card actions. It stays null until setOnAssistantClickListener is called,
     * and until then each click handler does nothing.
     */
    private OnAssistantClickListener onAssistantClickListener;
    /**
     * The appointment currently bound. Click handlers read it at tap time, and the fetch callback
     * compares it by identity with the message the fetch was started for.
     */
    private AppointmentInfo appointmentInfo;
    /**
     * Shared by every instance and created on first bind. It maps a "lat,lon" key to a screenshot
     * URL, so rebinding a recycled view for the same spot skips the fetch.
     */
    private static Map<String, String> urlCache;

    public SendAssistantView(Context context) {
        super(context);
    }

    public SendAssistantView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendAssistantView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMessageInfo(final IMessageInfo messageInfo) {
        if (messageInfo != null) {
            // The map is created under a lock on the runtime class. The second null check stops a
            // thread that waited on the lock from replacing a map another thread has just made.
            if (urlCache == null) {
                synchronized (getClass()) {
                    if (urlCache == null) {
                        urlCache = new HashMap<>();
                    }
                }
            }
            // A message of any other type fails this cast with ClassCastException.
            appointmentInfo = (AppointmentInfo) messageInfo;

            // The name goes through ServiceUtils.ellipsis with a limit of 5, then gets a space and
            // the sex label. Any gender value other than SEX_MAN gets the women label.
            String name = ServiceUtils.ellipsis(formatStringContent(appointmentInfo.getUserName()), 5);
            name = name + " " + getUserSex(appointmentInfo.getGender() == AppointmentInfo.SEX_MAN);
            createDate.setText(formatCreateDate(appointmentInfo.getCreateDate()));
            userName.setText(name);
            userCarType.setText(formatStringContent(appointmentInfo.getBrand()));
            phone.setText(formatStringContent(appointmentInfo.getUserPhone()));
            carNumber.setText(formatStringContent(appointmentInfo.getCarNumber()));
            address.setText(formatStringContent(appointmentInfo.getAddress()));
            assistantReason.setText(formatStringContent(appointmentInfo.getMemo()));
            assistantCar.setText(formatStringContent(appointmentInfo.getWorkerCarNumber()));
            assistantName.setText(formatStringContent(appointmentInfo.getWorkerName()));
            // A completed appointment gets a disabled button reading is_finished; otherwise the
            // button is enabled and reads finish_assistant. Both branches are needed because the
            // view may be rebound from one state to the other.
            if (appointmentInfo.isCompleted()) {
                disableOperationButton();
            } else {
                enableOperationButton();
            }
            // The two numbers are joined by a comma. For example, lat 31.2 and lon 121.5 give the
            // key "31.2,121.5".
            final String key = "" + appointmentInfo.getLat() + "," + appointmentInfo.getLon();
            String picUrl = appointmentInfo.getPicUrl();
            // A picture URL carried by the message overwrites the cached entry for its
            // coordinates, so the lookup just below returns it.
            if (!TextUtils.isEmpty(picUrl)) {
                urlCache.put(key, picUrl);
            }
            String url = urlCache.get(key);
            if (TextUtils.isEmpty(url)) {
                // The placeholder replaces the previous appointment's map, and a load of it still
                // running is cancelled.
                Glide.clear(mapScreenShot);
                mapScreenShot.setImageResource(R.drawable.bg_location_view);
                // The fetch takes longitude before latitude, the reverse of the key order.
                UserManager.getInstance().fetchMapScreenShot(appointmentInfo.getLon(), appointmentInfo.getLat(), new ICallback<String>() {
                    @Override
                    public void onSuccess(String targetUrl) {
                        if (!TextUtils.isEmpty(targetUrl)) {
                            // Glide.with rejects a destroyed activity, and a view rebound meanwhile
                            // shows another appointment, so the load is skipped. The URL is still
                            // cached for later binds.
                            if (!ServiceAppLike.isDestroyed(getContext()) && messageInfo == appointmentInfo) {
                                Glide.with(getContext()).load(targetUrl).dontAnimate().into(mapScreenShot);
                            }
                            urlCache.put(key, targetUrl);
                        }
                    }

                    @Override
                    public void onFailed(int failedCode, String errorDesc) {
                        // On failure the error is only logged, and the placeholder stays.
                        KLog.d("failed==>" + errorDesc);
                    }
                });
            } else {
                // A cached URL is loaded at once, without a placeholder, unless the activity is
                // destroyed.
                if (!ServiceAppLike.isDestroyed(getContext())) {
                    Glide.with(getContext()).load(url).dontAnimate().into(mapScreenShot);
                }
            }
            // Listeners are set again on each bind. They read the appointmentInfo field when
            // tapped, so they act on whatever appointment is bound at that moment. A map tap on a
            // completed appointment is ignored.
            mapScreenShot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAssistantClickListener != null && !appointmentInfo.isCompleted()) {
                        onAssistantClickListener.onMapClick(appointmentInfo);
                    }
                }
            });
            // There is no completion check here. A completed appointment's button is disabled, so
            // it does not receive clicks.
            assistantOperationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAssistantClickListener != null) {
                        onAssistantClickListener.onCompleteAssistant(appointmentInfo);
                    }
                }
            });
            callIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAssistantClickListener != null) {
                        onAssistantClickListener.onCallClick(appointmentInfo);
                    }
                }
            });
        }
    }

    /**
     * true selects sex_man and false selects sex_women.
     */
    private String getUserSex(boolean gender) {
        return gender ? getResources().getString(R.string.sex_man) : getResources().getString(R.string.sex_women);
    }

    /**
     * Treats createDate as epoch milliseconds and formats it with the pattern from
     * format_date_month_and_day, using the default time zone and locale.
     */
    private String formatCreateDate(long createDate) {
        return DateFormatUtils.format(createDate, getResources().getString(R.string.format_date_month_and_day));
    }

    /**
     * Null or empty text becomes the content_none string, so every field shows something.
     */
    private String formatStringContent(final String address) {
        return TextUtils.isEmpty(address) ? getContext().getString(R.string.content_none) : address;
    }

    public void setOnAssistantClickListener(OnAssistantClickListener onAssistantClickListener) {
        this.onAssistantClickListener = onAssistantClickListener;
    }

    /**
     * This is public, unlike enableOperationButton, so outside code can switch the card to the
     * finished state without a rebind.
     */
    public void disableOperationButton() {
        assistantOperationButton.setEnabled(false);
        assistantOperationButton.setText(R.string.is_finished);
    }

    private void enableOperationButton() {
        assistantOperationButton.setEnabled(true);
        assistantOperationButton.setText(R.string.finish_assistant);
    }

    /**
     * Each callback receives the appointment that is bound at tap time.
     */
    public interface OnAssistantClickListener {

        void onCompleteAssistant(AppointmentInfo appointmentInfo);

        void onMapClick(AppointmentInfo appointmentInfo);

        void onCallClick(AppointmentInfo appointmentInfo);
    }
}
