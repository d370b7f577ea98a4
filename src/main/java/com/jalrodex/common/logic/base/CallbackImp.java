/*
 * No-op ICallback, so subclasses override only the outcomes they care about.
 */
package com.jalrodex.common.logic.base;

public class CallbackImp<T> implements ICallback<T>{
    /**
     * 失败
     */
    public void onFailed(int errorCode, String errorMessage){
    }

    /**
     * 成功
     * @param result
     */
    @Override
    public void onSuccess(T result) {
    }

}
