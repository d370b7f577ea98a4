package com.jalrodex.business.service.ui.call;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalrodex.business.service.R;

public class FloatCallWindow {
    /** The window on screen, replaced by the next one created. */
    private static View shownView;

    /**
     * 创建浮动窗口
     */
    public void createCallWindow(final Context app) {

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        final WindowManager windowManager = (WindowManager) app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // 设置LayoutParams相关参数
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统提示类型,重要
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window never takes focus, so key input keeps going to the window behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; // 设置悬浮框的宽度
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (shownView != null) {
            windowManager.removeView(shownView);
        }
        final View view = View.inflate(app.getApplicationContext(), R.layout.view_float_call_window, null);
        windowManager.addView(view, layoutParams); // 创建显示此浮窗
        shownView = view;

        // 浮动窗口按钮
        final View container = view.findViewById(R.id.ll_float_window);

        view.findViewById(R.id.ll_float_window).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Centres the window on the finger, and the extra 40 moves it up by an estimated
                // bar height. With right gravity x counts from the right edge of the screen.
                layoutParams.x = v.getResources().getDisplayMetrics().widthPixels - (int) event.getRawX() - container.getWidth() / 2;
                layoutParams.y = (int) event.getRawY() - container.getHeight() / 2 - 40;// 减去状态栏高度和标题栏高度(调整到手指中心)
                windowManager.updateViewLayout(view, layoutParams);
                // Returns false so the container's own touch handling, and with it the click
                // listener, still sees the events.
                return false;
            }
        });

        // Setting a click listener makes the container clickable. It then consumes ACTION_DOWN and
        // keeps receiving the MOVE events that drag the window.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
