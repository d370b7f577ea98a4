/*
 * Runtime method annotation giving the id of the view whose long clicks call the annotated
 * fragment method.
 */
package com.jalrodex.common.ui.annotation.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnLongClick {
    int value();
}
