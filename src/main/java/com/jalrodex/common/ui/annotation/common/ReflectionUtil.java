package com.jalrodex.common.ui.annotation.common;

import com.jalrodex.common.ui.annotation.common.exception.LighterReflectionException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for the annotation handlers. Annotated members are usually private, so both
 * helpers make them accessible first.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    public static void setValue(Field field, Object target, Object value) throws LighterReflectionException {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException | SecurityException e) {
            throw new LighterReflectionException("Cannot set field " + field.getName(), e);
        }
    }

    /**
     * Calls method on target. Reflection failures and exceptions thrown by the method come back as
     * unchecked exceptions.
     */
    public static Object invoke(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot invoke method " + method.getName(), e);
        }
    }
}
