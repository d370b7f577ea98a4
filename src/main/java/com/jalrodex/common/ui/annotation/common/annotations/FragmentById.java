/*
 * Runtime field annotation giving the id that FragmentByIdHandler looks up in the fragment's
 * FragmentManager.
 */
package com.jalrodex.common.ui.annotation.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FragmentById {
    int value();
}
