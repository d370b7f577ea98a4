/*
 * Applies one field annotation, given the fragment, its root view and the reflected field.
 */
package com.jalrodex.common.ui.annotation.fragment.handler;

import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public interface IFieldAnnotationHandler {
    void handle(Fragment fragment, View v, Field field, Annotation annotation);
}
