/*
 * Dialog with a fixed style and layout whose text view shows a progress message, settable as text
 * or as a string resource id.
 */
package com.jalrodex.common.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalrodex.common.R;

public class CustomProgressDialog extends Dialog {

    private TextView progressMessage;

    public CustomProgressDialog(Context context) {
        super(context,R.style.custom_dialog);
        setContentView(R.layout.view_progress_dialog);
        progressMessage = (TextView) findViewById(R.id.tv_message);
    }

    public void setMessage(String message){
        progressMessage.setText(message);
    }

    /**
     * Resolves the resource id through the dialog's context, then delegates to the String
     * overload.
     */
    public void setMessage(int message){
        setMessage(getContext().getString(message));
    }
}
