/*
 * Activity base that runs the shared annotation processor over itself during onCreate and clears
 * the ViewCache in onDestroy.
 */
package com.jalrodex.common.ui.annotation.activity;

import android.os.Bundle;

import com.jalrodex.common.ui.PackActivity;
import com.jalrodex.common.ui.annotation.activity.core.ILighterProcessor;
import com.jalrodex.common.ui.annotation.common.ViewCache;

public class AnnotationActivity extends PackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Processing starts only after super.onCreate has returned.
        processAnnotations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ViewCache is reached through static calls rather than this instance, and views the
        // handlers stored there are dropped once this activity is destroyed.
        ViewCache.clear();
    }

    protected void processAnnotations() {
        ILighterProcessor processor = Lighter.getAnnotationProcessor();
        processor.process(this);
    }
}
