/*
 * Handler for one annotation type on a declared field, given the activity owning it.
 */
package com.jalrodex.common.ui.annotation.activity.handler;

import android.app.Activity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public interface IFieldAnnotationHandler {

    public void handle(Activity activity, Field field, Annotation fieldAnnotation);
}
