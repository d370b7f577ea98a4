/*
 * Screen where the current worker sends a user an assistant-type appointment. It fills the
 * worker's own name, phone and car number from the current Worker, then loads the user named by
 * the account in the launching intent and shows that user's name, gender, plate and car type. On
 * send, it builds an AppointmentInfo from the displayed texts, the chosen reason and the loaded
 * user, and submits it. On success it registers the appointment as uncompleted and returns it as
 * the activity result. The field assistantUser links the lookup callback to the builder; until the
 * lookup succeeds, the user fields of the appointment stay unset.
 */
package com.jalrodex.business.service.ui.appointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.MessageManager;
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

@ContentView(R.layout.acitivity_assistant)
public class AssistantActivity extends ToolbarActivity {
	@ViewById(R.id.et_assistant_name)
	private TextView assistantName;
	@ViewById(R.id.et_contact_info)
	private TextView contactInfo;
	@ViewById(R.id.et_assistant_car)
	private TextView assistantCar;
	@ViewById(R.id.tv_user_name)
	private TextView tvUserName;
	
	@ViewById(R.id.et_car_number)
	private TextView carNumber;
	@ViewById(R.id.et_car_type)
	private TextView carType;
	@ViewById(R.id.sp_assistant_reason)
	private Spinner assistantReasonSpinner;
	private User assistantUser;
	private boolean isSending = false;// 是否在发送的过程中
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupAssistantReason();
	}

	private void setupAssistantReason() {
		// Each reason string from this resource array is sent as it is, as the appointment memo.
		String[] assistantReasonArray = getResources().getStringArray(R.array.assistant_reason);
		ArrayAdapter<String> assistantReasonAdapter = new ArrayAdapter<>(this,
				R.layout.adapter_actionbar_spinner,
				assistantReasonArray);
		assistantReasonAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		assistantReasonSpinner.setAdapter(assistantReasonAdapter);
	}

	@Override
	protected void setupToolbar() {
		toolbar.setTitle(R.string.title_assistant);
	}

	@Override
	protected void fetchData() {
		String hxAccount = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
		showProgressDialog(R.string.progress_is_loading_user_info);
		
		Worker self = UserManager.getInstance().getCurrentWorker();
		assistantName.setText(self.getName());
		contactInfo.setText(self.getPhone());
		String assistantCarNumber = self.getCarNumber();
		// An empty car number is shown as a placeholder text, and that placeholder is what
		// createAssistantInfo later sends as the worker's car number, because it reads the
		// TextView.
		if (assistantCarNumber.isEmpty()) {
			assistantCarNumber = getString(R.string.unset);
		}
		assistantCar.setText(assistantCarNumber);
		
		// The lookup is asynchronous, and both branches dismiss the progress dialog. On failure
		// assistantUser stays null, so a later send carries no user identity, gender, phone or
		// coordinates.
		UserManager.getInstance().findUserInfoByHXAccountInServer(hxAccount, new ICallback<User>() {
			@Override
			public void onSuccess(User result) {
				assistantUser = result;
				// Empty names become the unknown placeholder, are shortened by
				// ServiceUtils.ellipsis with a limit of 5, and get the gender label appended after
				// a space.
				String username = ServiceUtils.ellipsis(checkEmpty(result.getName()), 5);
				username = username + " " + (result.isMan() ? getString(R.string.sex_man) : getString(R.string.sex_women));
				tvUserName.setText(username);
				// Placeholders shown here also become the appointment's car number, since the
				// builder reads the view text.
				carNumber.setText(checkEmpty(result.getPlateNumber()));
				carType.setText(checkEmpty(result.getCarType()));
				dismissProgressDialog();
			}

			@Override
			public void onFailed(int errorCode, String msg) {
				ServiceUtils.showToast(R.string.toast_fetch_userinfo_failed);
				dismissProgressDialog();
			}
		});
	}

	@OnClick(R.id.btn_send)
	private void onSendClick() {
		// The flag is set before submitting and cleared in both callbacks, so taps while a request
		// is pending are ignored.
		if (!isSending) {
			isSending = true;
			showProgressDialog(R.string.is_submit_appointment);
			AppointmentInfo info = createAssistantInfo();
			UserManager.getInstance().submitAppointment(info, new ICallback<AppointmentInfo>() {
				@Override
				public void onSuccess(AppointmentInfo result) {
					dismissProgressDialog();
					// The appointment is recorded with MessageManager before the screen closes
					// with it as its result.
					MessageManager.getInstance().addUnCompleteAppointment(result);
					backToScreen(result);
					isSending = false;
				}

				@Override
				public void onFailed(int errorCode, String msg) {
					dismissProgressDialog();
					ServiceUtils.showToast(R.string.toast_submit_appointment_failed);
					isSending = false;
				}
			});
		}
	}

	/**
	 * A null result dismisses the dialog but leaves the screen open, with no result set.
	 */
	private void backToScreen(AppointmentInfo appointment) {
		if (appointment != null) {
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT, appointment);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@NonNull
	private AppointmentInfo createAssistantInfo() {
		// Values come from the visible TextViews rather than the models, so placeholder texts are
		// sent as shown.
		AppointmentInfo info = AppointmentInfo.createAssistantAppointment();
		info.setCreateDate(System.currentTimeMillis());
		info.setCarNumber(getTextViewContent(carNumber));
		info.setMemo((String) assistantReasonSpinner.getSelectedItem());
		info.setWorkerName(getTextViewContent(assistantName));
		info.setWorkerPhone(getTextViewContent(contactInfo));;
		info.setWorkerCarNumber(getTextViewContent(assistantCar));
		//工程师信息
		Worker self = UserManager.getInstance().getCurrentWorker();
		if (self != null) {
			info.setWorkerHXAccount(self.getHxAccount());
			info.setWorkerid(self.getId());
		}
		if (assistantUser != null) {
			info.setUserName(assistantUser.getName());
			info.setGender(assistantUser.getGender());
			info.setUserid(assistantUser.getId());
			info.setUserHxAccount(assistantUser.getHxAccountService());
			info.setUserPhone(assistantUser.getPhone());
			// User coordinates are strings. A null or non-numeric value throws, and the exception
			// is only logged. If lon parses but lat fails, lon is already set and lat is not.
			try {
				info.setLon(Double.parseDouble(assistantUser.getLon()));
				info.setLat(Double.parseDouble(assistantUser.getLat()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}
	
	private String getTextViewContent(TextView tv) {
		// Null or empty text gives ""; other text is returned untrimmed.
		return TextUtils.isEmpty(tv.getText()) ? "" : tv.getText().toString();
	}
	
	private String checkEmpty(String name) {
		// Null or empty input gives the localized unknown placeholder.
		return TextUtils.isEmpty(name) ? getString(R.string.unknow) : name;
	}
}
