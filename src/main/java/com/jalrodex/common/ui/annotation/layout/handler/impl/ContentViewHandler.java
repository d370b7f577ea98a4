/*
 * Inflates the layout resource given by a class-level ContentView annotation into the ViewGroup.
 */
package com.jalrodex.common.ui.annotation.layout.handler.impl;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.layout.handler.IClassAnnotationHandler;

import java.lang.annotation.Annotation;

public class ContentViewHandler implements IClassAnnotationHandler {
    @Override
    public void handle(ViewGroup parent, Annotation annotation) {
        ContentView contentView = (ContentView) annotation;
        int viewId = contentView.value();

        // attachToRoot true adds the inflated views as children of parent, so later findViewById
        // calls in the field and method handlers can reach them.
        LayoutInflater.from(parent.getContext()).inflate(viewId, parent, true);
    }
}
