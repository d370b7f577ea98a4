/*
 * Shows a remote user's profile, fetched from the server by the chat account given in the launch
 * extra. A progress dialog shows while the request runs. On success the title, name, sex, car
 * details, avatar and phone are filled in; on failure a toast is shown and the views keep their
 * layout defaults.
 */
package com.jalrodex.business.service.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

@ContentView(R.layout.activity_user_info)
public class UserInfoActivity extends ToolbarActivity {
    @ViewById(R.id.iv_head)
    private ImageView userHead;

    @ViewById(R.id.tv_user_name)
    private TextView userName;

    @ViewById(R.id.cb_sex)
    private CheckBox userSex;

    @ViewById(R.id.tv_car_type)
    private TextView carType;

    @ViewById(R.id.tv_car_number)
    private TextView carNumber;

    @ViewById(R.id.tv_contact)
    private TextView userContact;

    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_user_detail);
    }

    @Override
    protected void fetchData() {
        showProgressDialog(R.string.progress_is_loading_user_info);
        // The account is null if the extra is missing, and it is passed to the lookup as it is.
        String userHXId = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
        UserManager.getInstance().findUserInfoByHXAccountInServer(userHXId, new ICallback<User>() {
            @Override
            public void onSuccess(User result) {
                dismissProgressDialog();
                updateUserInfo(result);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                dismissProgressDialog();
                ServiceUtils.showToast(R.string.fetch_user_info_failed);
            }
        });
    }

    private void updateUserInfo(User user) {
        // A null user leaves every view unchanged, and the progress dialog has already been
        // dismissed by then.
        if (user != null) {
            toolbar.setTitle(user.getName());

            userName.setText(getString(R.string.format_car_user, checkEmpty(user.getName())));
            // The sex box becomes visible only once data has arrived, and it is checked for a male
            // user.
            userSex.setVisibility(View.VISIBLE);
            userSex.setChecked(user.isMan());
            carType.setText(checkEmpty(user.getCarType()));
            carNumber.setText(checkEmpty(user.getPlateNumber()));
            // The small variant of the picture is loaded, with the default head shown as
            // placeholder and on error.
            String picPath = ServiceUtils.getImagePathByType(user.getPicPath(), Constants.ImageType.SMALL_IMG);

            // Glide is not started for an activity that has already been destroyed.
            if (!ServiceAppLike.isDestroyed(this)){
                Glide.with(this).load(picPath)
                        .dontAnimate()
                        .centerCrop()
                        .placeholder(R.mipmap.icon_default_head)
                        .error(R.mipmap.icon_default_head)
                        .into(userHead);
            }
            // The phone is set without checkEmpty, so an empty value shows as blank rather than as
            // the unknown text.
            userContact.setText(user.getPhone());
        }
    }

    /**
     * Maps null or empty text to the unknown-value string; a user with no plate number, for
     * example, shows that text in the plate field.
     */
    private String checkEmpty(String original) {
        return TextUtils.isEmpty(original) ? getString(R.string.unknow) : original;
    }
}
