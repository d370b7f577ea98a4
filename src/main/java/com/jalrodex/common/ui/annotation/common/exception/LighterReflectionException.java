/*
 * Checked exception that ReflectionUtil.setValue declares; both field handlers catch it, print it
 * and go on.
 */
package com.jalrodex.common.ui.annotation.common.exception;

public class LighterReflectionException extends Exception {

    private static final long serialVersionUID = -2195818285577841800L;

    public LighterReflectionException() {
        super();
    }

    public LighterReflectionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
