/*
 * Shows the user's appointment history in a pull-to-refresh list. onCreate binds an adapter over
 * appointmentInfoList and configures the refresh frame. Each pull calls fetchData, which asks
 * UserManager for the history asynchronously and, on success, replaces the list contents before
 * redrawing. The refresh header is closed on both success and failure, so a refresh that was
 * started always ends.
 */
package com.jalrodex.business.service.ui.appointment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.views.header.JalroDexRefreshDrawable;
import com.jalrodex.business.service.views.header.JalroDexRefreshHeader;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_appointment_list)
public class AppointmentListActivity extends ToolbarActivity
{
    @ViewById(R.id.lv_appointment_list) private ListView appointmentListView;

    private AppointmentListAdapter appointmentListAdapter;
    /**
     * This same list instance is handed to the adapter, so the adapter shows whatever fetchData
     * writes into it.
     */
    private List<AppointmentInfo> appointmentInfoList = new ArrayList<>();
    @ViewById(R.id.material_style_ptr_frame) private PtrFrameLayout mPtrFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before initPTR and any fetch, because the fetchData callbacks dereference the
        // adapter.
        appointmentListAdapter = new AppointmentListAdapter(this, appointmentInfoList);
        appointmentListView.setAdapter(appointmentListAdapter);
        initPTR();
    }

    private void fixScrollConflict()
    {
        appointmentListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (appointmentListView == null || appointmentListView.getChildCount() <= 0)
                {
                    return;
                }
                boolean firstItemVisible = appointmentListView.getFirstVisiblePosition() == 0;
                boolean topOfFirstItemVisible = appointmentListView.getChildAt(0).getTop() == 0;
            }
        });
    }

    @Override
    protected void setupToolbar()
    {
        toolbar.setTitle(R.string.appointment_history_list);
    }

    @Override
    protected void fetchData()
    {
        UserManager.getInstance().getAppointmentHistoryList(new ICallback<List<AppointmentInfo>>()
        {
            @Override
            public void onSuccess(List<AppointmentInfo> result)
            {
                // ArrayAdapter.clear empties the list the adapter was built on, which is
                // appointmentInfoList itself, so the addAll below replaces the old rows instead of
                // appending to them.
                appointmentListAdapter.clear();
                appointmentInfoList.addAll(result);
                appointmentListAdapter.notifyDataSetChanged();
                // Closes the refresh header; without this call the frame stays in the refreshing
                // state.
                mPtrFrame.refreshComplete();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage)
            {
                // The previous rows stay on screen because the list is left untouched on failure.
                ServiceUtils.showToast(R.string.toast_fetch_appointment_list_failed);
                mPtrFrame.refreshComplete();
            }
        });
    }

    private void initPTR()
    {
        // Looks the frame up again even though the field is also annotated with ViewById; the
        // header below is wired to whatever this returns.
        mPtrFrame = getViewById(R.id.material_style_ptr_frame);

        // The padding is 15dp above and 10dp below the header.
        final JalroDexRefreshHeader header = new JalroDexRefreshHeader(this, JalroDexRefreshDrawable.TYPE_LINE);
        PtrFrameLayout.LayoutParams params = new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(params);
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrame);

        mPtrFrame.setLoadingMinTime(Constants.Ptr.LOADING_MIN_TIME);
        mPtrFrame.setDurationToCloseHeader(Constants.Ptr.DURATION_TO_CLOSE_HEADER);
        mPtrFrame.setHeaderView(header);
        // The header is both the header view and a UI handler, so it receives pull and refresh
        // events and can draw progress.
        mPtrFrame.addPtrUIHandler(header);
        // With false, the refresh starts when the user releases past the threshold, not as soon as
        // the pull reaches it.
        mPtrFrame.setPullToRefresh(false);
        // Keeps the header visible for the whole refresh instead of sliding it back while data
        // loads.
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setPtrHandler(new PtrHandler()
        {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
            {
                // A refresh is allowed only when the list cannot scroll further up, so pulling in
                // the middle of the list scrolls it instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                // Reuses fetchData, so a pull gets the same success and failure handling as any
                // other fetch.
                fetchData();
            }
        });
    }
}
