/*
 * Declares a single no-argument teardown callback, onDestroy.
 */
package com.jalrodex.common.logic.base;

public interface IRecycle {
    void onDestroy();
}
