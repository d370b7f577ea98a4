/*
 * Unit of work run by Runner: execute returns a result or may throw anything.
 */
package com.jalrodex.common.logic.callback;

public abstract class Executor<T> {
    public abstract T execute() throws Throwable;
}
