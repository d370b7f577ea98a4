/*
 * Runtime class annotation giving the layout resource that ContentViewHandler inflates as the
 * fragment's root view.
 */
package com.jalrodex.common.ui.annotation.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {
    int value();
}
