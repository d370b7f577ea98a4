/*
 * A ScrollView that lets its first child be dragged past the top or bottom edge and springs it
 * back on release, and that can smoothly scroll to the bottom. Moves are intercepted once they
 * travel 5 px vertically from the down point; onTouchEvent then passes each event to
 * selfTouchEvent before normal scrolling. At an edge the first move saves the child's bounds in
 * rect, later moves shift the child by half the finger's travel, and ACTION_UP animates it back
 * and empties rect. scrollToBottom starts a Scroller that computeScroll follows until a touch or
 * the scroller's end clears canScroll.
 */
package com.jalrodex.business.service.base;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * 自定义ScrollView，重写了onTouchEvent和onInterceptTouchEvent方法，到达顶部或底部时可拖动内部View并回弹
 * <p>
 * 实现原理：
 * 1.继承ScrollView，取第一个子View作为ScrollView的内部View
 * 2.重写 onTouchEvent 和 onInterceptTouchEvent两个方法
 * 3.用一个Rect 属性,记录初始内部View的 四个位置：左，上，右，下
 * 3.利用Scroller，重写 computeScroll() 实现滚动
 * 4.利用动画，实现平移的效果，TranslateAnimation实现平移的动画，便于设置Duration
 *
 */
public class BaseScrollView extends ScrollView {
    /**
     * 滑动距离及坐标
     */
    private float preY;
    /**
     * Y of the previous event seen by selfTouchEvent, updated on each move so every step uses only
     * the distance since the last event.
     */
    private float initY;
    private Scroller scroller = new Scroller(getContext());
    private static final long BACK_DURATION = 200;//回弹动画时长
    /**
     * Set only in onFinishInflate, so a view built in code and filled with addView keeps this null
     * and never does the edge drag.
     */
    private View innerView;
    /**
     * Child's bounds before the drag; empty means no edge drag is in progress, which needInitRect
     * and needPlayAnim both test.
     */
    private Rect rect = new Rect();
    /**
     * Gates computeScroll. It is set only by scrollToBottom and cleared by any touch or when the
     * scroller finishes, so touching the view stops the smooth scroll.
     */
    private boolean canScroll = false;


    public BaseScrollView(Context context) {
        super(context);
        initView();
    }


    public BaseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public BaseScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BaseScrollView(Context context,
                          AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * 根据 XML 生成视图工作完成，该函数在生成视图的最后调用，
     * 在所有视图中的孩子被加载.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0)
            innerView = getChildAt(0);
    }

    /**
     * 每次事件分发时停止 scrollToBottom 发起的滚动
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        canScroll = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 有内部View时先处理拖动回弹，再交给 scrollview 的ontouch事件
     *
     * @param ev，当前的事件  event
     *
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (innerView == null) {
            return super.onTouchEvent(ev);
        } else {
            // The child may have moved here, and the event still goes to ScrollView below, so
            // normal scrolling continues alongside.
            selfTouchEvent(ev);
        }
        return super.onTouchEvent(ev);

    }

    /**
     * onInterceptTouchEvent 会在 ontouchevent 之前执行
     * 这个函数等于是判断当前的触摸事件是否有效
     * 如果这次滑动在上下方向滑动的距离大于等于 5 就认为是滑动
     * 否则就认为是点击
     * 如果认为是滑动，就返回true，继续执行 ontouchevent,其他事件交给super去执行
     *
     * @param ev 当前的事件
     *
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        //判断是否有效的滑动事件
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // preY changes only on DOWN, so the threshold measures total travel: down at 100,
                // a move to 97 (3 px) is not intercepted, a move to 95 (5 px) is.
                preY = ev.getY();
                // ScrollView records the pointer here; it scrolls only by that pointer once the
                // move is intercepted.
                super.onInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float nowY = ev.getY();
                // The int cast truncates, so 4.9 px of travel counts as 4 and is not intercepted.
                int deltaY = (int) (preY - nowY);
                if (Math.abs(deltaY) >= 5) {
                    //有滑动不需要父类拦截点击事件
                    intercepted = true;
                }
                break;
            default:
                // UP, CANCEL and other actions fall to ScrollView's own interception logic.
                intercepted = super.onInterceptTouchEvent(ev);
                break;
        }
        return intercepted;
    }

    //继续执行 Scroller 发起的滚动

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset runs first on every frame and advances the Scroller even when
        // canScroll is false; only the scrollTo is skipped, so an interrupted scroll stops where
        // it was.
        if (scroller.computeScrollOffset() && canScroll) {
            scrollTo(0, scroller.getCurrY());
            // Schedules another frame, which calls computeScroll again until the Scroller
            // finishes.
            invalidate();
        } else {
            canScroll = false;
        }
    }

    /**
     * 处理内部View的拖动：在顶部或底部时按拖动距离的一半移动内部View，抬起时回弹
     *
     * @param ev，当前的事件
     */
    public void selfTouchEvent(MotionEvent ev) {
        float curY;
        int dy;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (needPlayAnim()) {
                    playAnim();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // This local preY shadows the field used for interception; here it is the previous
                // move's Y.
                float preY = initY;
                curY = ev.getY();
                float y = preY - curY;
                // Half the finger's travel: a 40 px upward move gives y = 40 and dy = 20, and the
                // child's top and bottom both move up 20 px.
                dy = (int) (y / 2);
                initY = curY;
                // Nothing moves away from the edges, and the first edge move only records rect, so
                // the child starts shifting on the second move.
                if (needRelayout()) {
                    if (needInitRect()) {
                        rect.set(innerView.getLeft(), innerView.getTop(),
                                innerView.getRight(), innerView.getBottom());
                    } else {
                        int dis_y = innerView.getTop() - dy;
                        int dis_bottom = innerView.getBottom() - dy;
                        innerView.layout(innerView.getLeft(), dis_y, innerView.getRight(), dis_bottom);
                    }
                }
                break;
        }
    }

    /**
     * 回弹事件
     * 回弹的移动使用TranslateAnimation实现平移的动画，便于设置Duration
     */
    private void playAnim() {
        // Animates from the dragged top to the saved top over BACK_DURATION ms, then lays the
        // child back at its saved bounds at once and empties rect so the next edge drag records
        // fresh bounds.
        TranslateAnimation ta = new TranslateAnimation(0, 0, innerView.getTop(), rect.top);
        ta.setDuration(BACK_DURATION);
        innerView.startAnimation(ta);
        innerView.layout(rect.left, rect.top, rect.right, rect.bottom);
        rect.setEmpty();
    }

    /**
     * 根据 rect 是否为空来判断是否有上下拉的操作
     *
     * @return
     */
    private boolean needPlayAnim() {
        return !rect.isEmpty();
    }


    /**
     * 初始化视图
     */
    private void initView() {
        // OVER_SCROLL_NEVER turns off the platform edge effect, so only this drag shows.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * 判断是否需要移动内部View
     * 只有滑到顶部或滑到底部时才需要
     */
    private boolean needRelayout() {
        // Maximum scroll is the child's height minus this view's: 1500 - 800 = 700, so edges are
        // scrollY 0 and 700. A child shorter than the view gives a negative offset, and only
        // scrollY 0 matches.
        int offset = innerView.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        return scrollY == 0 || scrollY == offset;
    }

    /**
     * 判断是否需要重置坐标值
     *
     * @return
     */
    private boolean needInitRect() {
        return rect.isEmpty();
    }

    /**
     * 平滑滚动到底部，时长按剩余距离比例计算，最长1500ms
     */
    public void scrollToBottom() {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Set before startScroll so the next computeScroll applies the Scroller's positions.
            canScroll = true;
            int scrollY = getScrollY();
            int cHeight = child.getMeasuredHeight();
            int pHeight = getMeasuredHeight();
            int dis_y = cHeight - scrollY - pHeight;
            int time = 1500;
            // Duration scales with the distance left: child 2000, view 800, scrollY 300 give range
            // 1200, per = 1 - 300/1200 = 0.75, so 1125 ms to cover dis_y = 900.
            float per = 1 - (scrollY / (float) (cHeight - pHeight));
            time = (int) (time * per);
            scroller.startScroll(0, scrollY, 0, dis_y, time);
            invalidate();
        }
    }

}
