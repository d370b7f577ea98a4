/*
 * Lets a worker book a second-car appointment for the user of a conversation, then returns the
 * saved appointment to the caller. fetchData builds three linked spinners (year, then day, then
 * half-day) and loads the user named by the intent extra, whose name, sex, car type and plate
 * number fill the labels. Choosing a year rebuilds the day list, and choosing a day rebuilds the
 * half-day list. The day spinner's position indexes dateSelectionList, and the half-day adapter's
 * size decides AM or PM. The send button checks the distance, assembles an AppointmentInfo from
 * the screen, the loaded user and the current worker, and submits it.
 */
package com.jalrodex.business.service.ui;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;

@ContentView(R.layout.activity_second_car_appointment)
public class SecondCarAppointmentActivity extends ToolbarActivity {
    @ViewById(R.id.tv_car_user_name)
    private TextView userName;
    @ViewById(R.id.tv_user_sex)
    private TextView userSex;
    @ViewById(R.id.tv_car_type)
    private TextView carType;
    @ViewById(R.id.tv_car_number)
    private TextView carNumber;
    @ViewById(R.id.sp_year)
    private Spinner yearSelection;
    @ViewById(R.id.sp_date)
    private Spinner dateSelection;
    @ViewById(R.id.sp_half_day)
    private Spinner halfDaySelection;
    /**
     * Replaced each time a day is selected, so it always holds the list now shown in
     * halfDaySelection. fetchAppointmentMessage reads its count.
     */
    private ArrayAdapter<String> halfDayAdapter;
    @ViewById(R.id.et_drive_km)
    private EditText carDriveDistance;
    /**
     * Stays null if the lookup fails. A null lookup result becomes an empty User instead.
     */
    private User conversationUser;
    /**
     * Holds one timestamp per entry of the day spinner, in the same order, so a spinner position
     * reads the matching instant. setupDateAdapter clears and refills it each time it runs.
     */
    private List<Long> dateSelectionList = new ArrayList<>();


    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_second_car_appointment);
    }

    @Override
    protected void fetchData() {
        // The extra is the account passed to findUserByHXAccount.
        final String userName = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
        // The spinners are built before the user lookup starts, so the dates can be chosen while
        // it runs.
        setupSpinnerAdapter();
        showProgressDialog(R.string.progress_is_loading_user_info);
        UserManager.getInstance().findUserByHXAccount(userName, new ICallback<User>() {
            @Override
            public void onSuccess(User result) {
                // A missing user still fills the labels, from an empty User's getters.
                if (result == null) {
                    result = new User();
                }
                conversationUser = result;
                SecondCarAppointmentActivity.this.userName.setText(result.getName());
                carType.setText(result.getCarType());
                carNumber.setText(result.getPlateNumber());
                if (result.isMan()) {
                    userSex.setText(R.string.sex_man);
                } else {
                    userSex.setText(R.string.sex_women);
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // The labels keep their layout text and conversationUser stays null.
                ServiceUtils.showToast(R.string.toast_fetch_userinfo_failed);
                dismissProgressDialog();
            }
        });
    }

    /**
     * The year adapter must be set first: setupDateAdapter reads the selected year.
     */
    private void setupSpinnerAdapter() {
        setupYearAdapter();
        setupDateAdapter();
        setupHalfDayAdapter();
    }

    private void setupHalfDayAdapter() {
        String[] resData = getResources().getStringArray(R.array.half_day);
        halfDayAdapter = new ArrayAdapter<>(this, R.layout.adapter_actionbar_spinner, resData);
        halfDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        halfDaySelection.setAdapter(halfDayAdapter);
    }

    /**
     * Lists the next MAX_APPOINTMENT_DAY days, starting now, that fall in the chosen year. For
     * example, on 30 December with next year chosen, offsets 0 and 1 are skipped and offset 2, 1
     * January, is the first entry. Each stored timestamp keeps the current time of day.
     */
    private void setupDateAdapter() {
        String yearValue = (String) yearSelection.getSelectedItem();
        // The year spinner holds only digit strings, built in setupYearAdapter, so this parse does
        // not fail.
        int selectYear = Integer.valueOf(yearValue);
        long startDate = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        List<String> dateData = new ArrayList<>();
        dateSelectionList.clear();
        for (int i = 0; i < Constants.Config.MAX_APPOINTMENT_DAY; i++) {
            // The day count is multiplied as an int. Only the final 1000L makes the product a
            // long.
            long dateStamp = startDate + i * 24 * 3600 * 1000l;
            calendar.setTime(new Date(dateStamp));
            int year = calendar.get(Calendar.YEAR);
            if (year == selectYear) {
                dateSelectionList.add(dateStamp);
                dateData.add(DateFormatUtils.format(calendar, getString(R.string.format_date)));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.adapter_actionbar_spinner, dateData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSelection.setAdapter(adapter);
        dateSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When today, the first date of the first year, is chosen and the current time is
                // not AM, the half-day options switch to half_day_pm. Replacing the adapter resets
                // the half-day selection.
                if (position == 0 && yearSelection.getSelectedItemPosition() == 0 && !Utils.isAm(System.currentTimeMillis())) {
                    String[] halfDatePm = getResources().getStringArray(R.array.half_day_pm);
                    halfDayAdapter = new ArrayAdapter<>(SecondCarAppointmentActivity.this, R.layout.adapter_actionbar_spinner, halfDatePm);
                    halfDaySelection.setAdapter(halfDayAdapter);
                } else {
                    String[] halfDate = getResources().getStringArray(R.array.half_day);
                    halfDayAdapter = new ArrayAdapter<>(SecondCarAppointmentActivity.this, R.layout.adapter_actionbar_spinner, halfDate);
                    halfDaySelection.setAdapter(halfDayAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Offers the current year, plus the next year when the date 29 days from now falls in it. For
     * example, on 20 December the end date is 18 January, so two years are listed. Otherwise only
     * one is listed.
     */
    private void setupYearAdapter() {
        long startDate = System.currentTimeMillis();
        // 29 * 3600 * 24 = 2,505,600 fits an int, and multiplying by 1000L gives 29 days in
        // milliseconds.
        long endDate = startDate + 29 * 3600 * 24 * 1000l;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(startDate));
        int minYear = calendar.get(Calendar.YEAR);
        calendar.setTime(new Date(endDate));
        int maxYear = calendar.get(Calendar.YEAR);
        List<String> yearData = new ArrayList<>();
        yearData.add("" + minYear);
        if (minYear != maxYear) {
            yearData.add("" + maxYear);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.adapter_actionbar_spinner, yearData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Rebuilds the day list for the newly chosen year each time a year is selected.
        yearSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setupDateAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        yearSelection.setAdapter(adapter);
    }

    @OnClick(R.id.tv_appointment_send)
    private void onSendClick() {
        // The distance is sent as an int: a field that holds none is refused before the request.
        if (!getTextViewContent(carDriveDistance).matches("\\d{1,9}")) {
            ServiceUtils.showToast(R.string.toast_input_drive_km);
            return;
        }
        // The request is built and sent only after the distance has passed the check.
        showProgressDialog(R.string.is_submit_appointment);
        final AppointmentInfo secondCarAppointmentInfo = fetchAppointmentMessage();
        UserManager.getInstance().submitAppointment(secondCarAppointmentInfo, new ICallback<AppointmentInfo>() {

            @Override
            public void onSuccess(AppointmentInfo result) {
                // A null result leaves the screen open after the dialog closes, since backToScreen
                // ignores it.
                dismissProgressDialog();
                backToScreen(result);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                dismissProgressDialog();
                ServiceUtils.showToast(R.string.toast_submit_appointment_failed);
            }
        });
    }


    /**
     * Hands the saved appointment back under EXTRA_RESULT with RESULT_OK, then closes. The work is
     * posted with runOnUiThread so it runs on the UI thread.
     */
    private void backToScreen(final AppointmentInfo appointmentInfo) {
        if (appointmentInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT, appointmentInfo);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    @NonNull
    private AppointmentInfo fetchAppointmentMessage() {
        AppointmentInfo secondCarAppointmentInfo = new AppointmentInfo();
        secondCarAppointmentInfo.setUserName(getTextViewContent(userName));
        // 0 for the first entry of the full half-day list and 1 for any other, including the
        // afternoon-only list's single entry.
        if (halfDaySelection.getSelectedItemPosition() == 0 && halfDayAdapter.getCount() > 1) {
            secondCarAppointmentInfo.setAmorpm(AppointmentInfo.AM);
        } else {
            secondCarAppointmentInfo.setAmorpm(AppointmentInfo.PM);
        }
        // Gender is set only for a male user. Otherwise it keeps AppointmentInfo's default.
        if (conversationUser != null && conversationUser.isMan()) {
            secondCarAppointmentInfo.setGender(AppointmentInfo.SEX_MAN);
        }
        secondCarAppointmentInfo.setCarNumber(getTextViewContent(carNumber));
        secondCarAppointmentInfo.setType(Constants.AppointmentType.SECOND_CAR);
        secondCarAppointmentInfo.setCarType(getTextViewContent(carType));
        // Uses the worker's name, address, id, account and position, so a current worker must
        // exist.
        Worker currentWorker = UserManager.getInstance().getCurrentWorker();
        secondCarAppointmentInfo.setFoursName(currentWorker.getFoursName());
        secondCarAppointmentInfo.setAddress(currentWorker.getFoursAddress());
        // the user lookup may have failed, leaving no user
        if (conversationUser != null) {
            secondCarAppointmentInfo.setUserid(conversationUser.getId());
            secondCarAppointmentInfo.setUserHxAccount(conversationUser.getHxAccountService());
        }
        secondCarAppointmentInfo.setWorkerid(currentWorker.getId());
        secondCarAppointmentInfo.setWorkerHXAccount(currentWorker.getHxAccount());
        secondCarAppointmentInfo.setWorkerName(currentWorker.getName());
        secondCarAppointmentInfo.setLat(currentWorker.getLat());
        secondCarAppointmentInfo.setLon(currentWorker.getLon());
        // onSendClick has checked that the distance field holds an integer.
        secondCarAppointmentInfo.setKm(Integer.valueOf(getTextViewContent(carDriveDistance)));
        secondCarAppointmentInfo.setCreateDate(System.currentTimeMillis());
        // The day spinner's position is used as an index into dateSelectionList, whose order
        // matches the day entries.
        secondCarAppointmentInfo.setAppointmentTime(dateSelectionList.get(dateSelection.getSelectedItemPosition()));
        return secondCarAppointmentInfo;
    }

    /**
     * Returns "" when the view's text is null or empty, so callers never get null.
     */
    private String getTextViewContent(TextView textView) {
        return TextUtils.isEmpty(textView.getText()) ? "" : textView.getText().toString();
    }
}
