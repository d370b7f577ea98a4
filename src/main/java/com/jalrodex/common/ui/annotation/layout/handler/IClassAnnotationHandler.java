/*
 * Handler run for each class annotation of its registered type, receiving the annotation instance.
 */
package com.jalrodex.common.ui.annotation.layout.handler;

import android.view.ViewGroup;

import java.lang.annotation.Annotation;

public interface IClassAnnotationHandler {

    void handle(ViewGroup parent, Annotation annotation);
}
