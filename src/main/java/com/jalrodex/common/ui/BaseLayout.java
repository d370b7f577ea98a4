/*
 * View group over AnnotationLayout that adds typed view lookup and toast helpers. Every
 * constructor ends with setupColorIfNeed, which paints a random background only while
 * openColorDebug is true.
 */
package com.jalrodex.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.jalrodex.common.ui.annotation.layout.AnnotationLayout;

import java.util.Random;

public class BaseLayout extends AnnotationLayout {

    /**
     * Hard-coded to false, so no background is painted unless this value is changed.
     */
    private boolean openColorDebug = false;

    public BaseLayout(Context context) {
        super(context);
        setupColorIfNeed();
    }

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupColorIfNeed();
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupColorIfNeed();
    }

    private void setupColorIfNeed(){
        if(openColorDebug){
            Random random = new Random();
            // nextInt(255) returns 0 to 254, so no channel ever reaches full 255.
            int color = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
            setBackgroundColor(color);
        }
    }

    public <T extends View> T getViewById(int id){
        return (T) findViewById(id);
    }

    public void showToast(int id) {
        // Resolves the text now, on the calling thread, and then uses the String overload's empty
        // check and posting.
        String toast = getContext().getString(id);
        showToast(toast);
    }


    public void showToast(final String toast) {
        if (!TextUtils.isEmpty(toast)) {
            // Posting through the view's own queue runs the toast on the UI thread, even when the
            // caller is on another thread.
            post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
