/*
 * Renders a submitted appointment card, either a car-repair or a second-car appointment, from an
 * AppointmentInfo. setMessageInfo sets the title, and which of the mileage and car-condition rows
 * show, by appointment kind. It then fills the common fields: creation date, plate number, owner
 * name with gender, appointment day with morning or afternoon, car type, and store name and
 * address. The private helpers format the timestamps with DateFormatUtils and put the content_none
 * string in place of empty values.
 */
package com.jalrodex.business.service.views.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 提交预约信息视图
 */
@ContentView(R.layout.view_message_send_appointment)
public class SendAppointmentView extends BaseLayout implements IMessageView{

    @ViewById(R.id.tv_title)
    private TextView title;                                     //标题

    @ViewById(R.id.tv_create_date)
    private TextView createDate;                                //消息的接受时间

    @ViewById(R.id.tv_car_condition)
    private TextView carMemo;                                   //汽车状态

    @ViewById(R.id.tv_car_number)
    protected TextView carNumber;                               //车牌号码/车架号

    @ViewById(R.id.tv_name)
    private TextView userName;                                  //车主名字 [性别]

    @ViewById(R.id.tv_appointment_date)
    private TextView appointmentDate;                           //预计日期 上午/下午

    @ViewById(R.id.tv_car_type)
    private TextView carType;                                   //汽车名称

    @ViewById(R.id.tv_four_store_name)
    private TextView fourStoreName;                             //4s店的名称

    @ViewById(R.id.tv_address)
    private TextView fourStoreAddress;                          //4s店的地址

    @ViewById(R.id.layout_memo)
    private LinearLayout llCarMemo;                             //车况布局

    @ViewById(R.id.tv_drive_km)
    private TextView driveKM;                                   //行驶km数

    @ViewById(R.id.layout_distance)
    private LinearLayout distanceLayout;                        //行驶km的布局


    private AppointmentInfo appointmentInfo;

    public SendAppointmentView(Context context) {
        super(context);
    }

    public SendAppointmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendAppointmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setMessageInfo(IMessageInfo info) {
        if(null == info)return;
        appointmentInfo = (AppointmentInfo)info;
        // The two kinds are checked independently. If neither holds, the title, mileage and memo
        // rows keep what a previous bind left. If both held, the second block would win because it
        // runs last.
        if(appointmentInfo.isCarRepairAppointment()){
            title.setText(R.string.title_car_repair_appointment);
            driveKM.setText(R.string.message_unknow);
            // The mileage text is set to unknown even though its row is hidden for repairs.
            distanceLayout.setVisibility(GONE);
            llCarMemo.setVisibility(VISIBLE);
            carMemo.setText(checkContentNone(appointmentInfo.getMemo()));
        }
        if(appointmentInfo.isSecondCarAppointment()){
            title.setText(R.string.title_second_car_appointment);
            // The (int) cast drops any fraction before the unit is appended; for example, a km of
            // 1500.9 shows as "1500KM".
            driveKM.setText((int)appointmentInfo.getKm() + "KM");
            distanceLayout.setVisibility(VISIBLE);
            llCarMemo.setVisibility(GONE);
        }
        createDate.setText(formatCreateDate(appointmentInfo.getCreateDate()));
        carNumber.setText(checkContentNone(appointmentInfo.getCarNumber()));
        String name = checkContentNone(appointmentInfo.getUserName());
        // The content_none placeholder also passes through ellipsis with the limit 5, and the
        // gender is appended after a space.
        name = ServiceUtils.ellipsis(name,5);
        // Any gender other than SEX_MAN shows the sex_women string.
        name = name +" "+ getUserSex(appointmentInfo.getGender() == AppointmentInfo.SEX_MAN);
        userName.setText(name);
        appointmentDate.setText(formatAppointmentDate(appointmentInfo.getAppointmentTime(),appointmentInfo.isAm()));
        // Car type, store name and address skip checkContentNone, so empty values show as blank.
        carType.setText(appointmentInfo.getCarType());
        fourStoreName.setText(appointmentInfo.getFoursName());
        fourStoreAddress.setText(appointmentInfo.getAddress());
    }


    /**
     * 格式化预约时间
     * @param appointmentDate 时间戳
     * @param isAM 是否上午
     */
    private String formatAppointmentDate(long appointmentDate,boolean isAM){
        StringBuilder stringBuilder = new StringBuilder();
        // The pattern gives a four-digit year, month and day separated by dots, followed by a
        // space and the am or pm string. DateFormatUtils uses the device's default time zone and
        // locale.
        stringBuilder.append(DateFormatUtils.format(appointmentDate,"yyyy.MM.dd")).append(" ");
        if(isAM)
            stringBuilder.append(getResources().getString(R.string.am));
        else
            stringBuilder.append(getResources().getString(R.string.pm));
        return stringBuilder.toString();
    }


    /**
     * 格式化时间
     */
    private String formatCreateDate(long createDate) {
        // The pattern comes from a string resource, so it can differ per locale.
        return DateFormatUtils.format(createDate,getResources().getString(R.string.format_date_month_and_day));
    }

    /**
     * 检查文本框是否为空
     */
    private String checkContentNone(String str) {
        // Both null and empty strings are replaced by content_none.
        return TextUtils.isEmpty(str) ? getContext().getString(R.string.content_none) : str;
    }

    /**
     * 获取用户的性别
     */
    private String getUserSex(boolean man) {
        // false selects sex_women; there is no third value.
        return man ? getContext().getString(R.string.sex_man) : getContext().getString(R.string.sex_women);
    }
}
