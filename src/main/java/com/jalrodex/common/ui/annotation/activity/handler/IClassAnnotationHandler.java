/*
 * Handler for one annotation type found on an activity's class.
 */
package com.jalrodex.common.ui.annotation.activity.handler;

import android.app.Activity;

import java.lang.annotation.Annotation;

public interface IClassAnnotationHandler {

    public void handle(Activity activity, Annotation classAnnotation);
}
