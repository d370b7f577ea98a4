/*
 * Handler for one annotation type on a declared method, given the activity it belongs to.
 */
package com.jalrodex.common.ui.annotation.activity.handler;

import android.app.Activity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public interface IMethodAnnotationHandler {

    public void handle(Activity activity, Method method, Annotation annotation);
}
