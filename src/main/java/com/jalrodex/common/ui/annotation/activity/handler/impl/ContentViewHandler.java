/*
 * Sets the activity's layout from the resource id held in a ContentView class annotation.
 */
package com.jalrodex.common.ui.annotation.activity.handler.impl;

import android.app.Activity;

import com.jalrodex.common.ui.annotation.activity.handler.IClassAnnotationHandler;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;

import java.lang.annotation.Annotation;

public class ContentViewHandler implements IClassAnnotationHandler {

    @Override
    public void handle(Activity activity, Annotation classAnnotation) {
        // The cast relies on this handler being registered only under ContentView.class, and any
        // other annotation here would throw ClassCastException.
        ContentView contentView = (ContentView) classAnnotation;
        int id = contentView.value();
        activity.setContentView(id);
    }

}
