/*
 * Shows the signed-in worker's profile and lets them log out. onCreate binds the views in initView
 * before initToolbar styles the toolbar, because initToolbar uses the toolbar field that initView
 * sets. fetchData later fills the views from UserManager's current worker. Glide supplies the head
 * image, and every bitmap it yields, whether the default or the loaded one, is shown directly and
 * also passed to blurHeadAnShow. That method shares the blurSource field with its worker threads,
 * so only the newest bitmap's blur reaches the background view. Logout goes through a confirmation
 * dialog and then UserManager.logout, and on success clears the badge and notifications and closes
 * the screen.
 */
package com.jalrodex.business.service.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.utils.NotificationUtil;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.shortcutbadger.ShortcutBadger;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.PackActivity;
import com.jalrodex.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PersonInfoActivity extends PackActivity {
    private Toolbar toolbar;
    private TextView name, contact, company;
    private CheckBox workSex;
    private RatingBar gradeRatingBar;
    private ImageView head, headBlur;
    private Bitmap blurSource;
    private TextView jobTextView, workExperience;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info_activity);
        initView();
        // initToolbar throws if the toolbar's layout params are not RelativeLayout params or if
        // there is no support action bar. The exception is printed, and the screen still opens
        // with its other views.
        try {
            initToolbar();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initToolbar() throws Exception {
        setSupportActionBar(toolbar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        // The toolbar is pushed down by the status bar height so that it sits below the status
        // bar.
        layoutParams.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation arrow only closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        name = getViewById(R.id.tv_user_name);
        head = getViewById(R.id.iv_head);
        contact = getViewById(R.id.tv_contact);
        company = getViewById(R.id.tv_company);
        toolbar = getViewById(R.id.toolbar);
        jobTextView = getViewById(R.id.tv_job);
        headBlur = getViewById(R.id.iv_head_blur);
        workExperience = getViewById(R.id.tv_experience);
        workSex = getViewById(R.id.cb_sex);
        gradeRatingBar = getViewById(R.id.rb_work_grade);
        // The exit button keeps no field. Its listener only opens the confirmation dialog through
        // onExitClick.
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClick();
            }
        });
    }

    private void onExitClick() {
        showExitDialog();
    }
    private void showExitDialog(){
        // Confirming runs sureExit. The cancel button has a null listener, so it only dismisses
        // the dialog.
        new AlertDialog.Builder(this,R.style.common_dialog_theme).setTitle(R.string.title_tips)
                .setMessage(R.string.message_sure_exit)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sureExit();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void sureExit() {
        // The progress dialog stays up until logout reports back, and it is dismissed on both
        // outcomes.
        showProgressDialog(R.string.is_exiting);
        UserManager.getInstance().logout(new ICallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                dismissProgressDialog();
                // After a successful logout, the launcher badge count is set to 0 and
                // notifications are reset before the screen closes. On failure the user stays here
                // and sees a toast.
                ShortcutBadger.applyCount(PersonInfoActivity.this,0);
                NotificationUtil.resetNotification();
                finish();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                dismissProgressDialog();
                ServiceUtils.showToast(R.string.toast_logout_failed);
            }
        });
    }

    @Override
    protected void fetchData() {
        // Without a current worker, the views keep their layout defaults and only a toast appears.
        Worker currentWorker = UserManager.getInstance().getCurrentWorker();
        if (currentWorker == null){
            ServiceUtils.showToast(R.string.toast_fetch_userinfo_failed);
            return;
        }
        toolbar.setTitle(R.string.title_person_info);
        workSex.setChecked(currentWorker.isMan());
        name.setText(currentWorker.getName());
        contact.setText(currentWorker.getPhone());
        company.setText(currentWorker.getFoursName());
        // The rating is total points divided by count; for example, 20 points over 5 ratings gives
        // 4. A count of 0 would divide by zero, so the rating is set to 0 instead.
        if (currentWorker.getCount()!=0) {
            gradeRatingBar.setRating((float) (currentWorker.getTotalPoint() / currentWorker.getCount()));
        } else {
            gradeRatingBar.setRating(0);
        }
        jobTextView.setText(getJobs(currentWorker));

        workExperience.setText(currentWorker.getWorkExperience());
        // Glide is asked to load only while ServiceAppLike.isDestroyed reports the activity as
        // alive, so no load is bound to a destroyed activity.
        if (!ServiceAppLike.isDestroyed(PersonInfoActivity.this)) {
            Glide.with(PersonInfoActivity.this).load(currentWorker.getWorkerHeader()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    head.setImageBitmap(resource);
                    blurHeadAnShow(resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // A failed load falls back to the bundled default head, which is blurred the
                    // same way a loaded one is.
                    Bitmap bitmap = BitmapFactory.decodeResource(head.getResources(), R.mipmap.icon_default_head);
                    head.setImageBitmap(bitmap);
                    blurHeadAnShow(bitmap);
                }

                // As soon as loading starts, the default head and its blur are shown. A later
                // onResourceReady or onLoadFailed replaces both, and blurSource stops this first
                // blur from overwriting the newer one if it finishes later.
                @Override
                public void onLoadStarted(Drawable placeholder) {
                    Bitmap bitmap = BitmapFactory.decodeResource(head.getResources(), R.mipmap.icon_default_head);
                    head.setImageBitmap(bitmap);
                    blurHeadAnShow(bitmap);
                }
            });
        }
    }

    /**
     * Blurring runs on a new thread to keep it off the main thread, and only the finished bitmap
     * is posted back, if no later call has come meanwhile. A null bitmap is ignored. Every call
     * starts its own thread.
     */
    private void blurHeadAnShow(final Bitmap resource) {
        if (resource == null)
            return;
        // blurSource is written here and read back in the posted Runnable, both on the main
        // thread, so each call makes its own bitmap the one whose blur is accepted.
        blurSource = resource;
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = Utils.doBlur(resource, 20, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && resource == blurSource) {
                            headBlur.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    // Each service type bit maps to one entry of array_jobs
    private String getJobs(Worker currentWorker) {
        // The unknow string is returned when the worker is null or when none of the five checked
        // bits is set.
        String job = getString(R.string.unknow);
        if (currentWorker != null) {
            String[] jobArray = getResources().getStringArray(R.array.array_jobs);
            int serviceType = currentWorker.getServiceType();
            List<String> jobs = new ArrayList<>();
            // Entries are appended in the order the bits are checked. A worker with the CAR_REPAIR
            // and SERVICE_ADVISER bits gets jobArray[1] + "、" + jobArray[4]. array_jobs needs at
            // least five entries for these indexes.
            if ((serviceType & Constants.ServiceType.SECOND_CAR) != 0) {
                jobs.add(jobArray[0]);
            }
            if ((serviceType & Constants.ServiceType.CAR_REPAIR) != 0) {
                jobs.add(jobArray[1]);
            }
            if ((serviceType & Constants.ServiceType.CAR_ASSISTANT) != 0) {
                jobs.add(jobArray[2]);
            }
            if ((serviceType & Constants.ServiceType.SERVICE_EXPERT) != 0) {
                jobs.add(jobArray[3]);
            }
            if ((serviceType & Constants.ServiceType.SERVICE_ADVISER) != 0) {
                jobs.add(jobArray[4]);
            }
            if (!jobs.isEmpty()){
                job= "";
                // Every entry except the last is followed by the 、 separator, so a single job
                // yields just its name with no trailing mark.
                for (int i = 0; i < jobs.size(); i++) {
                    if (i != jobs.size() - 1) {
                        job = job + jobs.get(i) + "、";
                    } else {
                        job = job + jobs.get(i);
                    }
                }
            }
        }
        return job;
    }

}
