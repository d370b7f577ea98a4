/*
 * Marker with no values: the annotated fragment method is posted to the activity's UI thread once,
 * during view creation.
 */
package com.jalrodex.common.ui.annotation.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunOnUIThread {
}
