/*
 * Enum singleton that, on first use, starts one shared background HandlerThread and captures the
 * application Context from ServiceUtils. Its static getters return both.
 */
package com.jalrodex.business.service.utils.thread;

import android.content.Context;

import com.jalrodex.business.service.utils.ServiceUtils;

public enum CoreManager {

    INSTANCE;

    private final MHandlerThread mWorkThread;


    private final Context context;

    private CoreManager() {
        mWorkThread = new MHandlerThread();
        context = ServiceUtils.getApp();
    }

    public static MHandlerThread getWorkThread() {
        return INSTANCE.mWorkThread;
    }


    public static Context getContext() {
        return INSTANCE.context;
    }

}
