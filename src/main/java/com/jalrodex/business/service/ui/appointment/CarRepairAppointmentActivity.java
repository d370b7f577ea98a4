/*
 * Screen for booking a car-repair appointment for a user found by the account in the launching
 * intent. It shows the user's name, gender, plate and car type, and lets the worker pick a year, a
 * day from the upcoming window that falls in that year, and a half-day slot. The three spinners
 * depend on each other. Picking a year rebuilds the day list and its parallel list of timestamps.
 * Picking a day swaps the half-day list for an afternoon-only one when today's morning has passed.
 * On send, the condition text is checked for emoji, and an AppointmentInfo is filled from the
 * user, the current worker's shop and the chosen slot, then submitted and returned as the activity
 * result.
 */
package com.jalrodex.business.service.ui.appointment;

import android.app.Activity;
import android.content.Intent;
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
import com.jalrodex.business.service.utils.CharacterTool;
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

@ContentView(R.layout.activity_car_repair_appoinment)
public class CarRepairAppointmentActivity extends ToolbarActivity {
	@ViewById(R.id.tv_user_name)
	private TextView tvUserName;
	@ViewById(R.id.tv_car_number)
	private TextView carNumber;
	@ViewById(R.id.tv_car_type)
	private TextView carType;
	
	@ViewById(R.id.sp_year)
	private Spinner yearSelection;
	@ViewById(R.id.sp_date)
	private Spinner dateSelection;
	@ViewById(R.id.sp_half_day)
	private Spinner halfDaySelection;
	
	@ViewById(R.id.et_car_condition)
	private EditText carCondition;
	/**
	 * Index-aligned with the day spinner's entries. Each value is now plus whole days, so it keeps
	 * the current time of day rather than midnight.
	 */
	private List<Long> dateSelectionList = new ArrayList<>();
	private User conversationUser;
	/**
	 * Replaced on every day selection. fetchAppointmentMessage uses its count to tell whether the
	 * afternoon-only list is showing.
	 */
	private ArrayAdapter<String> halfDayAdapter;

	@Override
	protected void setupToolbar() {
		toolbar.setTitle(R.string.title_car_repair_appointment);
	}

	@Override
	protected void fetchData() {
		String hxAccount = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
		// The spinners are built before the lookup, so they work even if the lookup fails.
		setupSpinnerAdapter();
		showProgressDialog(R.string.progress_is_loading_user_info);
		UserManager.getInstance().findUserInfoByHXAccountInServer(hxAccount, new ICallback<User>() {
			@Override
			public void onSuccess(User user) {
				// A null user is replaced by an empty User, so after any success conversationUser
				// is non-null and the views get placeholders.
				if (user == null) {
					user = new User();
				}
				conversationUser = user;	
				String name = ServiceUtils.ellipsis(checkEmpty(user.getName()), 5);
				name = name + " " + (user.isMan() ? getString(R.string.sex_man) : getString(R.string.sex_women));
				tvUserName.setText(name);
				// Unlike the plate, the car type gets no placeholder and may show as blank.
				carType.setText(user.getCarType());
				carNumber.setText(checkEmpty(user.getPlateNumber()));
				dismissProgressDialog();
			}

			@Override
			public void onFailed(int errorCode, String msg) {
				ServiceUtils.showToast(R.string.toast_fetch_userinfo_failed);
				dismissProgressDialog();
			}
		});
	}

	private void setupSpinnerAdapter() {
		// The year spinner must come first, because setupDateAdapter reads its selected item.
		setupYearAdapter();
		setupDateAdapter();
		setupHalfDayAdapter();
	}

	private void setupHalfDayAdapter() {
		String[] halfDayArray = getResources().getStringArray(R.array.half_day);
		halfDayAdapter = new ArrayAdapter<>(this,
				R.layout.adapter_actionbar_spinner,
				halfDayArray);
		halfDayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		halfDaySelection.setAdapter(halfDayAdapter);
	}

	private void setupDateAdapter() {
		String selectedYearStr = (String) yearSelection.getSelectedItem();
		int selectedYear = Integer.valueOf(selectedYearStr);
		long nowMillis = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		List<String> dateList = new ArrayList<>();
		// Cleared together with building a fresh dateList, so the positions of the two lists stay
		// matched.
		dateSelectionList.clear();
		for (int i = 0; i < Constants.Config.MAX_APPOINTMENT_DAY; i++) {
			// The L on 1000 makes the final multiplication long. For example, i = 2 gives now +
			// 172,800,000 ms.
			long timestamp = nowMillis + i * 24 * 3600 * 1000L;
			calendar.setTime(new Date(timestamp));
			int year = calendar.get(Calendar.YEAR);
			// Only days in the selected year are kept. For example, starting on Dec 30 with two
			// years listed, the first year keeps Dec 30 and 31, and the second keeps Jan 1 onward.
			if (year == selectedYear) {
				dateSelectionList.add(timestamp);
				dateList.add(DateFormatUtils.format(calendar, getString(R.string.format_date)));
			}
		}
		
		ArrayAdapter<String> dateSpinnerAdapter = new ArrayAdapter<>(this,
				R.layout.adapter_actionbar_spinner,
				dateList);
		dateSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateSelection.setAdapter(dateSpinnerAdapter);
		dateSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The clock is read at each selection, so the afternoon rule follows the time of
				// that pick.
				long now = System.currentTimeMillis();
				
				// For today, the first listed day of the first year, after the morning has passed,
				// only afternoon slots are offered. Otherwise the full half-day list is restored.
				if (position == 0 && yearSelection.getSelectedItemPosition() == 0 && !Utils.isAm(now)) {
					//今天已过上午，只能选择下午时间段
					String[] halfDayPmArray = getResources().getStringArray(R.array.half_day_pm);
					// Setting a new adapter discards the previous half-day choice.
					halfDayAdapter = new ArrayAdapter<>(CarRepairAppointmentActivity.this,
							R.layout.adapter_actionbar_spinner,
							halfDayPmArray);
					halfDaySelection.setAdapter(halfDayAdapter);
				} else {
					String[] halfDayArray = getResources().getStringArray(R.array.half_day);
					halfDayAdapter = new ArrayAdapter<>(CarRepairAppointmentActivity.this,
							R.layout.adapter_actionbar_spinner,
							halfDayArray);
					halfDaySelection.setAdapter(halfDayAdapter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setupYearAdapter() {
		long baseTimestamp = System.currentTimeMillis();
		// The window is today plus 29 days. A second year is listed only when that window crosses
		// a new year; for example, from Dec 20 it reaches Jan 18.
		long endTimestamp = baseTimestamp + 29 * 24 * 3600 * 1000L;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(baseTimestamp));
		int baseYear = calendar.get(Calendar.YEAR);
		calendar.setTime(new Date(endTimestamp));
		int endYear = calendar.get(Calendar.YEAR);
		
		List<String> yearList = new ArrayList<>();
		yearList.add(baseYear + "");
		if (baseYear != endYear) {
			yearList.add(endYear + "");
		}
		
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this,
				R.layout.adapter_actionbar_spinner,
				yearList);
		yearAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Changing the year rebuilds the day list through setupDateAdapter.
		yearSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setupDateAdapter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		yearSelection.setAdapter(yearAdapter);
	}
	
	@OnClick(R.id.btn_send)
	private void onSendClick() {
		AppointmentInfo info = fetchAppointmentMessage();
		if (info != null) {//info是空表示包含非法字符
			showProgressDialog(R.string.is_submit_appointment);
			UserManager.getInstance().submitAppointment(info, new ICallback<AppointmentInfo>() {
				@Override
				public void onSuccess(AppointmentInfo appointment) {
					dismissProgressDialog();
					backToScreen(appointment);
				}
				
				@Override
				public void onFailed(int errorCode, String msg) {
					dismissProgressDialog();
					ServiceUtils.showToast(R.string.toast_submit_appointment_failed);
				}
			});
		}
	}

	private void backToScreen(AppointmentInfo appointment) {
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, appointment);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	private AppointmentInfo fetchAppointmentMessage() {
		AppointmentInfo info = AppointmentInfo.createCarRepairAppointment();
		String carState = getTextViewContent(carCondition);
		// Emoji in the condition show a toast naming the car-state field and make this method
		// return null, so nothing is submitted.
		if (CharacterTool.containsEmoji(carState)) {
			ServiceUtils.showToast(getString(R.string.format_illegal_character, getString(R.string.text_car_state)));
			info = null;
		} else {
			info.setMemo(carState);
			// Stores the position in half_day. The afternoon-only list holds just its PM entry.
			info.setAmorpm(halfDayAdapter.getCount() == 1 ? AppointmentInfo.PM : halfDaySelection.getSelectedItemPosition());
			if (conversationUser != null) {
				info.setUserName(conversationUser.getName());
				// Gender is written only for men; otherwise whatever default
				// createCarRepairAppointment leaves is kept.
				if(conversationUser.isMan()){
					info.setGender(AppointmentInfo.SEX_MAN);
				}
				info.setUserHxAccount(conversationUser.getHxAccountService());;
				info.setUserid(conversationUser.getId());
			}
			info.setCarNumber(getTextViewContent(carNumber));
			info.setCarType(getTextViewContent(carType));
			info.setType(Constants.AppointmentType.CAR_REPAIR);
			Worker worker = UserManager.getInstance().getCurrentWorker();
			// Without a current worker, the shop, address, coordinates, creation time and worker
			// identity are all left unset.
			if (worker != null) {
				info.setFoursName(worker.getFoursName());
				info.setAddress(worker.getFoursAddress());
				info.setLat(worker.getLat());
				info.setLon(worker.getLon());
				info.setCreateDate(System.currentTimeMillis());
				//设置服务人员的信息
				info.setWorkerHXAccount(worker.getHxAccount());
				info.setWorkerid(worker.getId());
				info.setWorkerName(worker.getName());
			}
			// The day's timestamp is looked up by spinner position in the parallel list, while the
			// half-day goes separately in amorpm.
			info.setAppointmentTime(dateSelectionList.get(dateSelection.getSelectedItemPosition()));
		}
		return info;
	}

	private String getTextViewContent(TextView tv) {
		// Null or empty text gives ""; other text is trimmed.
		return TextUtils.isEmpty(tv.getText()) ?  "" : tv.getText().toString().trim();
	}
	
	private String checkEmpty(String name) {
		// Null or empty input gives the localized unknown placeholder.
		return TextUtils.isEmpty(name) ? getString(R.string.unknow) : name;
	}
}
