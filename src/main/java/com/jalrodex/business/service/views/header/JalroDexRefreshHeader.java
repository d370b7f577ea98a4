package com.jalrodex.business.service.views.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header drawing a JalroDexRefreshDrawable: the dots follow the pull while it is
 * being prepared and pulse while the refresh runs.
 */
public class JalroDexRefreshHeader extends View implements PtrUIHandler {

    private final JalroDexRefreshDrawable mDrawable;
    private PtrFrameLayout mPtrFrameLayout;

    /**
     * type is JalroDexRefreshDrawable.TYPE_LINE (1) or TYPE_CYCLE (2).
     */
    public JalroDexRefreshHeader(Context context, int type) {
        super(context);
        mDrawable = new JalroDexRefreshDrawable(context, this, type);
        mDrawable.setCallback(this);
    }

    public void setPtrFrameLayout(PtrFrameLayout layout) {
        mPtrFrameLayout = layout;
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        if (dr == mDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    /**
     * The height is the drawable's intrinsic height plus the vertical padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }

    /**
     * Draws the drawable centred horizontally, below the top padding.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.translate((getWidth() - mDrawable.getIntrinsicWidth()) / 2f, getPaddingTop());
        mDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        mDrawable.stop();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mDrawable.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mDrawable.stop();
    }

    /**
     * While the header is pulled (not yet refreshing) the dots follow the pull, capped at 1.
     */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        if (status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            mDrawable.setPercent(Math.min(1f, ptrIndicator.getCurrentPercent()));
            invalidate();
        }
    }
}
