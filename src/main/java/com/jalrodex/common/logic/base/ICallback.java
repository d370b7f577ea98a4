/*
 * Two-outcome callback: a typed result, or an error code with a message.
 */
package com.jalrodex.common.logic.base;

public interface ICallback<T> {
    /**
     * 成功
     */
   void onSuccess(T result);

    /**
     * 失败
     */
   void onFailed(int errorCode, String errorMessage);
}
