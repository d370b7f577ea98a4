/*
 * Handler called for each field annotation of its registered type, with the field and the
 * ViewGroup that owns it.
 */
package com.jalrodex.common.ui.annotation.layout.handler;

import android.view.ViewGroup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public interface IFieldAnnotationHandler {

    void handle(ViewGroup parent, Field field, Annotation annotation);
}
