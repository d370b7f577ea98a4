/*
 * Binds each AppointmentInfo to a row of item_appointment. getView recycles rows through a
 * ViewHolder, and setupData fills one of two layouts: an assistant layout with a finish button, or
 * a repair/second-car layout showing store, car and mileage. Tapping a phone row opens a confirm
 * dialog that starts a call. The finish button opens a confirm dialog and sends a server status
 * update, after which the item is marked complete locally and the list is redrawn. Because rows
 * are recycled, each visibility and listener that setupData may change has to be set again on
 * every bind.
 */
package com.jalrodex.business.service.ui.appointment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;

import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;

class AppointmentListAdapter extends ArrayAdapter<AppointmentInfo>
{
    public AppointmentListAdapter(Context context, List<AppointmentInfo> objects)
    {
        // The -1 layout resource is never inflated, because getView builds its rows itself; the
        // list passed in stays the adapter's backing list, shared with the caller.
        super(context, -1, objects);
    }

    @Override
    @NonNull public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // A null convertView means a fresh row, so it is inflated and given a ViewHolder as its
        // tag; otherwise the tag from the earlier inflation is reused.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_appointment,
                    null);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field below is bound again from this item, because a recycled row still holds the
        // previous item's text, visibilities and click listeners.
        final AppointmentInfo item = getItem(position);
        setupData(item, viewHolder);
        return convertView;
    }



    private void setupData(@NonNull final AppointmentInfo item, @NonNull final ViewHolder viewHolder)
    {
        // These three checks are separate ifs, so an item that matches more than one takes the
        // last matching title, and the assistant title wins over the other two.
        if (item.isSecondCarMessage())
        {
            viewHolder.title.setText(R.string.title_second_car_appointment);
            viewHolder.memo.setVisibility(View.GONE);
            viewHolder.distanceLayout.setVisibility(View.VISIBLE);
        }

        if (item.isRepairCarMessage())
        {
            viewHolder.title.setText(R.string.title_car_repair_appointment);
            viewHolder.memo.setVisibility(View.VISIBLE);
            viewHolder.distanceLayout.setVisibility(View.GONE);
        }

        if (item.isAssistantAppointment())
        {
            viewHolder.title.setText(R.string.title_car_assistant);
        }

        // A null or empty name first becomes the content_none text; the result then goes through
        // ServiceUtils.ellipsis with 5, and the sex label is appended after a space.
        String name = ServiceUtils.ellipsis(checkContentNone(item.getUserName()), 5);

        // Any gender value other than SEX_MAN gets the sex_women label.
        String sex = getUserSex(item.getGender() == AppointmentInfo.SEX_MAN);

        name += " " + sex;

        viewHolder.orderCreateDate.setText(formatCreateDate(item.getCreateDate()));

        viewHolder.orderNumber.setText(item.getOrderNo());

        viewHolder.userName.setText(name);

        // The assistant phone row starts hidden on every bind and is shown below only for
        // assistant items that have a phone number.
        viewHolder.phoneLayout.setVisibility(View.GONE);
        viewHolder.appointmentDate.setText(formatAppointmentDate(item.getAppointmentTime(), item.isAm()));

        // After this branch exactly one of the assistant and appointment layouts is visible.
        if (item.isAssistantAppointment())
        {
            if (!TextUtils.isEmpty(item.getUserPhone()))
            {
                viewHolder.phoneLayout.setVisibility(View.VISIBLE);
                viewHolder.phone.setText(item.getUserPhone());
                // The listener is replaced on each bind, so it dials the phone of the item bound
                // in this call.
                viewHolder.call.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showDialDialog(item.getUserPhone());
                    }
                });
            }

            viewHolder.assistantLayout.setVisibility(View.VISIBLE);
            viewHolder.appointmentLayout.setVisibility(View.GONE);

            viewHolder.assistantWorkerName.setText(item.getWorkerName());

            // Assistant rows fall back to the unknow text for missing values, while appointment
            // rows below fall back to content_none.
            viewHolder.userCarType.setText(checkUnKnow(item.getCarType()));

            viewHolder.carNumber.setText(checkUnKnow(item.getCarNumber()));

            String workerCarNumber = item.getWorkerCarNumber();

            // An empty worker car number also shows the unknow text, as checkUnKnow does.
            if (workerCarNumber.isEmpty())
            {
                workerCarNumber = getContext().getResources().getString(R.string.unknow);
            }
            viewHolder.assistantCarNumber.setText(workerCarNumber);

            viewHolder.assistantReason.setText(item.getMemo());

            // A completed appointment hides the whole finish area; any other status shows it with
            // the button enabled.
            if (item.getStatus().equals(Constants.AppointmentStatus.COMPLETE))
            {
                viewHolder.assistantFinishRlt.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.assistantFinishRlt.setVisibility(View.VISIBLE);
                // Enabled state, text and listener are set again because the recycled row may have
                // come from another item.
                viewHolder.assistantFinishBtn.setEnabled(true);
                viewHolder.assistantFinishBtn.setText(R.string.finish_assistant);
                viewHolder.assistantFinishBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Once the server confirms, the rows are bound again from the item.
                        showAssistantCompleteDialog(item);
                    }
                });
            }
        }
        else
        {
            viewHolder.assistantLayout.setVisibility(View.GONE);
            viewHolder.appointmentLayout.setVisibility(View.VISIBLE);

            viewHolder.fourStoreAddress.setText(item.getAddress());

            viewHolder.fourStoreName.setText(item.getFoursName());

            viewHolder.carNumberRepair.setText(checkContentNone(item.getCarNumber()));

            viewHolder.carType.setText(checkContentNone(item.getCarType()));

            // The mileage is cast to int, which drops the fraction: 12.9 km shows as "12KM".
            viewHolder.driveDistance.setText((int) item.getKm() + "KM");

            viewHolder.memo.setText(checkContentNone(item.getMemo()));

            // Reset for recycled rows so a previous item's phone isn't shown
            viewHolder.phoneLayoutRep.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(item.getUserPhone()))
            {
                viewHolder.phoneLayoutRep.setVisibility(View.VISIBLE);
                viewHolder.phoneRep.setText(item.getUserPhone());
                viewHolder.callRep.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showDialDialog(item.getUserPhone());
                    }
                });
            }
        }
    }

    /**
     * Only the positive button starts the completion request; cancel just closes the dialog.
     */
    private void showAssistantCompleteDialog(final AppointmentInfo appointmentInfo)
    {
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.common_dialog_theme)
                .setTitle(R.string.title_tips)
                .setMessage(R.string.sure_finished_order)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        markAppointmentCompleted(appointmentInfo);
                    }
                }).setNegativeButton(R.string.cancel, null).create();

        dialog.show();
    }

    /**
     * Sends the appointment id as a String, together with the COMPLETE status, through
     * UserManager. On success it sends the finish command for the order number to the account from
     * getUserHxAccount through MessageManager. It then sets the item's status to COMPLETE, so the
     * next bind hides the finish area. On failure only a toast is shown and the status is left
     * unchanged, so the button stays.
     */
    private void markAppointmentCompleted(final AppointmentInfo appointmentInfo)
    {
        UserManager.getInstance().updateAppointmentStatus("" + appointmentInfo.getId(), Constants.AppointmentStatus.COMPLETE, new ICallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result)
            {
                MessageManager.getInstance().sendAppointmentFinishCommand(appointmentInfo.getOrderNo(),
                        appointmentInfo.getUserHxAccount());
                // The row may show another item by now, so the rows are bound again from the items.
                appointmentInfo.setStatus(Constants.AppointmentStatus.COMPLETE);
                notifyDataSetChanged();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage)
            {
                ServiceUtils.showToast(R.string.toast_complete_order_failed);
            }
        });
    }

    /**
     * Returns the unknow string for null or empty text; otherwise returns the text unchanged.
     */
    private String checkUnKnow(String text)
    {
        if (TextUtils.isEmpty(text))
        {
            text = getContext().getString(R.string.unknow);
            return text;
        }
        else
        {
            return text;
        }
    }

    /**
     * Works like checkUnKnow but with the content_none string; it is used for the user name and
     * the repair and second-car fields.
     */
    private String checkContentNone(String text)
    {
        if (TextUtils.isEmpty(text))
        {
            text = getContext().getString(R.string.content_none);
            return text;
        }
        else
        {
            return text;
        }
    }

    private String getUserSex(boolean man)
    {
        return man ? getContext().getString(R.string.sex_man) : getContext().getString(R.string.sex_women);
    }

    private String formatMemo(String memo)
    {
        if (memo.isEmpty())
        {
            memo = getContext().getString(R.string.content_none);
        }

        return memo;
    }

    /**
     * createDate is taken as epoch milliseconds and formatted in the default time zone with year,
     * month and day only, so the time of day is dropped.
     */
    private String formatCreateDate(long createDate)
    {
        return DateFormatUtils.format(createDate, "yyyy-MM-dd");
    }

    /**
     * Produces the date, then a space, then the am or pm label chosen by the flag, for example the
     * date followed by " " and the am string.
     */
    private String formatAppointmentDate(long appointmentDate, boolean am)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DateFormatUtils.format(appointmentDate, "yyyy-MM-dd")).append(" ");
        if (am)
        {
            stringBuilder.append(getContext().getResources().getString(R.string.am));
        }
        else
        {
            stringBuilder.append(getContext().getResources().getString(R.string.pm));
        }

        return stringBuilder.toString();
    }

    /**
     * ACTION_CALL places the call directly, without the system dialer asking first, and needs the
     * CALL_PHONE permission; this dialog serves as the confirmation in front of it.
     */
    private void showDialDialog(final String phone)
    {
        AlertDialog dialDialog = new AlertDialog.Builder(getContext(), R.style.common_dialog_theme).setTitle(
                R.string.sure_dial)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Uri data = Uri.parse("tel:" + phone);
                        intent.setData(data);
                        getContext().startActivity(intent);

                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create();

        dialDialog.show();
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated, so binding does not
     * search the view tree on every getView.
     */
    static class ViewHolder
    {
        TextView title;
        TextView orderCreateDate;
        TextView orderNumber;
        TextView userName;
        TextView phone;
        ImageView call;
        LinearLayout phoneLayout;
        TextView phoneRep;
        ImageView callRep;
        LinearLayout phoneLayoutRep;
        TextView appointmentDate;
        TextView carType;
        TextView carNumberRepair;
        ViewGroup distanceLayout;
        TextView driveDistance;
        TextView fourStoreName;
        TextView fourStoreAddress;
        TextView memo;
        ViewGroup memoLayout;
        TextView userCarType;
        TextView carNumber;
        ViewGroup appointmentLayout;
        ViewGroup assistantLayout;
        TextView assistantCarNumber;
        TextView assistantWorkerName;
        TextView assistantReason;
        Button assistantFinishBtn;
        RelativeLayout assistantFinishRlt;

        /**
         * Each lookup runs once per inflated row, and ids from both the assistant and appointment
         * layouts are resolved because one row contains both.
         */
        public ViewHolder(View view)
        {
            title = (TextView) view.findViewById(R.id.tv_title);

            orderCreateDate = (TextView) view.findViewById(R.id.tv_date);

            orderNumber = (TextView) view.findViewById(R.id.tv_order_number);

            userName = (TextView) view.findViewById(R.id.tv_user_name);

            phone = (TextView) view.findViewById(R.id.tv_user_phone);

            call = (ImageView) view.findViewById(R.id.btn_call);

            phoneLayout = (LinearLayout) view.findViewById(R.id.ll_contact_layout);

            phoneRep = (TextView) view.findViewById(R.id.tv_user_phone_Rep);

            callRep = (ImageView) view.findViewById(R.id.btn_call_Rep);

            phoneLayoutRep = (LinearLayout) view.findViewById(R.id.ll_contact_layout_Rep);

            appointmentDate = (TextView) view.findViewById(R.id.tv_appointment_date);

            carType = (TextView) view.findViewById(R.id.tv_car_type);

            carNumberRepair = (TextView) view.findViewById(R.id.tv_car_number);

            distanceLayout = (ViewGroup) view.findViewById(R.id.layout_distance);

            driveDistance = (TextView) view.findViewById(R.id.tv_drive_km);

            fourStoreName = (TextView) view.findViewById(R.id.tv_four_store_name);

            fourStoreAddress = (TextView) view.findViewById(R.id.tv_address);

            memo = (TextView) view.findViewById(R.id.tv_car_condition);

            memoLayout = (ViewGroup) view.findViewById(R.id.layout_memo);

            userCarType = (TextView) view.findViewById(R.id.tv_user_car_type);

            carNumber = (TextView) view.findViewById(R.id.tv_user_car_number);

            appointmentLayout = (ViewGroup) view.findViewById(R.id.layout_appointment);

            assistantLayout = (ViewGroup) view.findViewById(R.id.layout_assistant);

            assistantCarNumber = (TextView) view.findViewById(R.id.tv_assistant_car_number);

            assistantWorkerName = (TextView) view.findViewById(R.id.tv_assistant_worker_name);

            assistantReason = (TextView) view.findViewById(R.id.tv_assistant_reason);

            assistantFinishBtn = (Button) view.findViewById(R.id.finish_assistant_btn);

            assistantFinishRlt = (RelativeLayout) view.findViewById(R.id.finish_assistant_rlt);

        }
    }
}
