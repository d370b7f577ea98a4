/*
 * Runtime field annotation giving the id of the view, in the fragment's root, that is injected
 * into the field.
 */
package com.jalrodex.common.ui.annotation.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewById {
    int value();
}
