/*
 * Lets the user pick between a car-repair appointment and a second-car appointment, passing this
 * screen's launch extras on unchanged to whichever screen is chosen. Both screens are started for
 * a result with request code 20. This activity closes as soon as either one returns, and hands the
 * returned data back as its own result only on success.
 */
package com.jalrodex.business.service.ui.appointment;

import android.content.Intent;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ui.SecondCarAppointmentActivity;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;

@ContentView(R.layout.layout_appointment)
public class AppointmentActivity extends ToolbarActivity
{
    @Override
    protected void setupToolbar()
    {
        toolbar.setTitle(R.string.title_appointment);
    }

    @OnClick(R.id.btn_car_repair)
    private void onCarRepairClick()
    {
        Intent intent = new Intent(this, CarRepairAppointmentActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivityForResult(intent, 20);
    }

    @OnClick(R.id.btn_buy_car_appointment)
    private void onSecondCarAppointmentClick()
    {
        Intent intent = new Intent(this, SecondCarAppointmentActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, so any returning screen closes this one; only RESULT_OK with
        // non-null data is relayed, and every other return finishes without setting a result.
        if (resultCode == RESULT_OK && data != null)
        {
            setResult(RESULT_OK, data);
            finish();
        }
        else
        {
            finish();
        }
    }
}
