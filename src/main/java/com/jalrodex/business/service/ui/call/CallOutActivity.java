package com.jalrodex.business.service.ui.call;

import com.jalrodex.business.service.R;
import com.jalrodex.common.ui.BaseActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;

/**
 * 去电页面
 */
@ContentView(R.layout.activity_call_out)
public class CallOutActivity extends BaseActivity {
}
