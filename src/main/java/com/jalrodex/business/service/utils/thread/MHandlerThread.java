/*
 * Each instance owns one background HandlerThread, started in the constructor. The worker Handler
 * is created lazily on first use. A single static Handler on the main looper is shared by all
 * instances. The post methods reject a null Runnable and otherwise queue it.
 */
package com.jalrodex.business.service.utils.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.socks.library.KLog;

public class MHandlerThread {

    private HandlerThread workThread;

    private Handler workThreadHandler;

    private static Handler mainThreadHandler;

    public MHandlerThread() {
        init(null);
    }

    public MHandlerThread(String name) {
        init(name);
    }

    /**
     * A null or empty name falls back to "JalroDex Thread". The thread starts here, so its looper
     * already exists or is being prepared when a Handler asks for it.
     */
    private void init(String name) {
        workThreadHandler = null;

        workThread = new HandlerThread(TextUtils.isEmpty(name) ? "JalroDex Thread" : name);
        workThread.start();
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper.
     */
    public Looper getLooper() {
        return workThread.getLooper();
    }


    public Handler getWorkerHandler() {
        if (workThreadHandler == null) {
            workThreadHandler = new Handler(getLooper());
        }
        return workThreadHandler;
    }

    /**
     * 提交要在workerhandler包括的线程中运行的任务
     */
    public boolean postToWorker(Runnable runnable) {
        // Returns false and posts nothing for a null runnable. True means the runnable was queued,
        // not that it has run.
        if (runnable == null) {
            return false;
        }
        KLog.d("postToWorker : post a runnable to workThread ");

        getWorkerHandler().post(runnable);
        return true;
    }

    /**
     * The delay is in milliseconds, as Handler.postDelayed expects.
     */
    public boolean postToWorkerDelayed(Runnable runnable, long delayed) {
        if (runnable == null) {
            return false;
        }
        KLog.d("postToWorkerDelayed : post a runnable to workThread, delayed " + delayed);

        getWorkerHandler().postDelayed(runnable, delayed);

        return true;
    }

    /**
     * Created on first use and then reused by every instance.
     */
    private static Handler getMainHandler() {
        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return mainThreadHandler;
    }

    public static boolean postToMainThread(Runnable run) {
        if (run == null) {
            return false;
        }
        KLog.d("postToMainThread : post a runnable to mainThread ");

        getMainHandler().post(run);

        return true;
    }

    public static boolean postToMainThreadDelayed(Runnable run, long delayed) {
        if (run == null) {
            return false;
        }
        KLog.d("postToMainThreadDelayed : post a runnable to mainThread, delayed " + delayed);

        getMainHandler().postDelayed(run, delayed);
        return true;
    }

    public static boolean isMainThread() {
        // Compares thread ids, so the result is true only on the thread that owns the main looper.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }
}
