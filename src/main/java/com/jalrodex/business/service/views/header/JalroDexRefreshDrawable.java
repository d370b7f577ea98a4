/*
 * Draws an animated dot indicator in one of two styles: three dots in a row, or eight dots on a
 * ring. The outer drawable picks one painter subclass at construction and forwards drawing,
 * percent, colour and reset calls to it. The painter reports every change back through a
 * Drawable.Callback, so the outer drawable invalidates itself. While running, an endlessly
 * repeating 1500 ms Animation on the parent view acts as a clock: each frame turns its 0-to-1
 * fraction plus a count of completed repeats into a growing time value. The painter turns that
 * value into a size for each dot using a parabola of the dot's own phase-shifted time. stop clears
 * the animation, restores full-size dots and zeroes the repeat count, so the next start counts
 * time from zero.
 */
package com.jalrodex.business.service.views.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class JalroDexRefreshDrawable extends Drawable implements Animatable {
    private static final int DEFAULT_HEADER_HEIGHT = 40;
    private static final int DEFAULT_HEADER_WIDTH = 100;
    /**
     * One repeat of the clock lasts this long, so one unit of the time value given to setAnimation
     * equals 1.5 s; the row style's 0.6 period is therefore 900 ms.
     */
    private static final int ANIMATION_DURATION = 1500;
    public static final int TYPE_LINE = 1;
    public static final int TYPE_CYCLE = 2;

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Fraction seen on the previous frame; a later frame with a smaller fraction means the
     * animation wrapped round. Both counters are zeroed by initData.
     */
    private float animationPreTime = 0.0F;
    private float restartTimes = 0.0F;

    private Animation mLoadingAnimation;
    private final View mParent;

    private final JalroDexDa mJalroDexDa;
    private float mWidth = DEFAULT_HEADER_WIDTH;
    private float mHeight = DEFAULT_HEADER_HEIGHT;

    /**
     * Painters hold this callback instead of the drawable itself, so their invalidateSelf and
     * scheduling calls land on this drawable's own methods; the Drawable argument is ignored.
     */
    private final Drawable.Callback mCallback = new Drawable.Callback() {
        public void invalidateDrawable(Drawable d) {
            invalidateSelf();
        }

        public void scheduleDrawable(Drawable d, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        public void unscheduleDrawable(Drawable d, Runnable what) {
            unscheduleSelf(what);
        }
    };

    /**
     * Any type other than TYPE_LINE gives the cycle style. initData must run after mJalroDexDa is
     * assigned, because it calls into it.
     */
    public JalroDexRefreshDrawable(Context context, View parent, int type) {
        mParent = parent;
        if (type == TYPE_LINE) {
            mJalroDexDa = new JalroDexDaLine(mCallback);
        } else {
            mJalroDexDa = new JalroDexDaCycle(mCallback);
        }
        initData();
        // getIntrinsicWidth and getIntrinsicHeight convert dp with PtrLocalDisplay, so this init
        // call has to happen before they are used.
        PtrLocalDisplay.init(context);
        setupAnimation();
    }

    @Override
    public void start() {
        // The reset makes the animation replay from fraction 0. Because start does not zero
        // restartTimes, a second start without stop reads the drop back to 0 as one more repeat.
        mLoadingAnimation.reset();
        mParent.startAnimation(mLoadingAnimation);
    }

    @Override
    public void stop() {
        // Detaches the clock from the parent, puts every dot back to full size, then zeroes the
        // counters and sends the idle time of -1.
        mParent.clearAnimation();
        mJalroDexDa.reset();
        initData();
    }

    @Override
    public boolean isRunning() {
        // The repeat count is infinite, so once started this stays true until the animation is
        // cancelled or cleared.
        return mLoadingAnimation.hasStarted() && !mLoadingAnimation.hasEnded();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // All geometry comes from the current bounds; the intrinsic size only suggests what those
        // bounds should be.
        mJalroDexDa.draw(canvas, bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        // The dots cover only part of the bounds, so the rest shows through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // mHeight and mWidth are in dp; the defaults give 40 by 100 dp before conversion.
        return PtrLocalDisplay.dp2px(mHeight);
    }

    @Override
    public int getIntrinsicWidth() {
        return PtrLocalDisplay.dp2px(mWidth);
    }

    public void setPercent(float percent) {
        mJalroDexDa.setPercent(percent);
    }

    public void setDotColor(int dotColor) {
        mJalroDexDa.setDotColor(dotColor);
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void reset() {
        // Unlike stop, this only restores dot sizes: the clock keeps running, the counters stay as
        // they are, and no redraw is requested.
        mJalroDexDa.reset();
    }

    private void initData() {
        // Negative time is the idle signal: the row painter resets its dots to full size, and the
        // ring painter ignores the call.
        restartTimes = 0.0F;
        animationPreTime = 0.0F;
        mJalroDexDa.setAnimation(-1.0F);
    }

    private void setupAnimation() {
        Animation loadingAnimation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation transformation) {
                // Runs on every frame. The row painter gets its widest spread (0.8). The ring
                // painter treats 1.0 as a time and runs its own setAnimation(1.0) before the call
                // below.
                mJalroDexDa.setPercent(1.0F);
                // With a linear interpolator the fraction climbs from 0 to 1 every 1500 ms. For
                // example, frames at 0.95 and then 0.03 count one restart, so this frame sends
                // 1.03 and the time never steps backwards.
                if(interpolatedTime < animationPreTime) {
                    restartTimes++;
                }
                animationPreTime = interpolatedTime;
                float realTime = restartTimes;
                realTime += interpolatedTime;
                mJalroDexDa.setAnimation(realTime);
            }
        };
        // Linear timing with endless RESTART repeats gives a steady sawtooth fraction.
        // applyTransformation never changes the Transformation, so the parent view is not visibly
        // altered; the animation serves only as a frame clock.
        loadingAnimation.setInterpolator(LINEAR_INTERPOLATOR);
        loadingAnimation.setDuration(ANIMATION_DURATION);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setRepeatMode(Animation.RESTART);
        mLoadingAnimation = loadingAnimation;
    }

    /**
     * Base painter holding the shared paint, colour and percent. Subclasses decide dot geometry in
     * draw and dot sizes in setAnimation.
     */
    private static abstract class JalroDexDa {
        private static final int DEFAULT_DOT_COLOR = Color.GRAY;
        private final Drawable.Callback mCallback;
        protected float mPercent;
        protected int mDotColor = DEFAULT_DOT_COLOR;
        protected Paint mCirclePaint = new Paint();

        abstract public void draw(Canvas canvas, Rect bounds);

        abstract public void reset();

        abstract public void setAnimation(float animationTime);

        public JalroDexDa(Drawable.Callback callback) {
            mCallback = callback;
            // Field initializers run before this body, so the paint starts with the grey default
            // colour.
            initPaint();
        }

        public void setPercent(float percent) {
            mPercent = percent;
            invalidateSelf();
        }

        public void setDotColor(int dotColor) {
            mDotColor = dotColor;
            mCirclePaint.setColor(dotColor);
        }

        protected void initPaint() {
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setDither(true);
            mCirclePaint.setColor(mDotColor);
        }

        protected void invalidateSelf() {
            // Passing null is harmless because mCallback ignores its Drawable argument and
            // invalidates the outer drawable.
            mCallback.invalidateDrawable(null);
        }
    }

    private static class JalroDexDaLine extends JalroDexDa {
        /**
         * This field hides the base mPercent; the row painter's setPercent and draw use only this
         * one, starting fully spread.
         */
        private float mPercent = 1.0F;
        private float mCircleTrim1 = 1.0F;
        private float mCircleTrim2 = 1.0F;
        private float mCircleTrim3 = 1.0F;

        public JalroDexDaLine(Drawable.Callback callback) {
            super(callback);
        }

        @Override
        public void draw(Canvas canvas, Rect bounds) {
            // width/4 is integer division. For a 400 px width this gives 100 * 0.15 = 15 px per
            // dot at trim 1, shrinking to 7.5 px at the trim minimum of 0.5.
            float radius1 = bounds.width()/4 * 0.15F * mCircleTrim1;
            float radius2 = bounds.width()/4 * 0.15F * mCircleTrim2;
            float radius3 = bounds.width()/4 * 0.15F * mCircleTrim3;

            float centerX = bounds.exactCenterX();
            // This is also integer arithmetic (width * 1 / 4). With width 400 the outer limits sit
            // 100 px either side of centre.
            float leftBoundX = centerX - bounds.width() * 1/4;
            float rightBoundX = centerX + bounds.width() * 1/4;

            // The middle dot stays fixed while the outer two move outward in proportion to
            // mPercent; at 0.8 and width 400 they sit 80 px from centre.
            float circleX1 = centerX - ((centerX - leftBoundX) * mPercent);
            float circleX2 = centerX;
            float circleX3 = centerX + ((rightBoundX - centerX) * mPercent);

            canvas.drawCircle(circleX1, bounds.exactCenterY(), radius1, mCirclePaint);
            canvas.drawCircle(circleX2, bounds.exactCenterY(), radius2, mCirclePaint);
            canvas.drawCircle(circleX3, bounds.exactCenterY(), radius3, mCirclePaint);
        }

        public void setPercent(float percent) {
            // Scaling by 0.8 keeps the outer dots inside the quarter-width limits even at percent
            // 1.
            mPercent = percent * 0.8F;
            invalidateSelf();
        }
        @Override
        public void setAnimation(float cycleTime) {
            // Negative time is idle: all three dots go back to full size. Any time of 0 or more
            // drives the pulse.
            if(cycleTime < 0.0F) {
                updateCircleTrim1(1.0F);
                updateCircleTrim2(1.0F);
                updateCircleTrim3(1.0F);
            } else {
                float period = 0.6F;
                float phase1 = cycleTime % period;
                // This parabola gives 1.0 at phase 0 and its minimum of 0.5 at phase 0.5. Here the
                // phase runs from 0 to just under 0.6, so each dot shrinks and then snaps back to
                // full size.
                float circleTrim1 = 2.0F * phase1 * phase1 - 2.0F * phase1 + 1.0F;
                updateCircleTrim1(circleTrim1);

                // Dots 2 and 3 start 0.2 and 0.4 units later, which makes the pulse run left to
                // right. Until then they keep their last size. For example, time 0.5 gives phases
                // 0.5, 0.3 and 0.1, so trims 0.5, 0.58 and 0.82.
                if(cycleTime > 0.20F) {
                    float phase2 = (cycleTime- 0.20F) % period;
                    float circleTrim2 = 2.0F * phase2 * phase2 - 2.0F * phase2 + 1.0F;
                    updateCircleTrim2(circleTrim2);
                }
                if(cycleTime > 0.40F) {
                    float phase3 = (cycleTime- 0.40F) % period;
                    float circleTrim3 = 2.0F * phase3 * phase3 - 2.0F * phase3 + 1.0F;
                    updateCircleTrim3(circleTrim3);
                }
            }
        }

        @Override
        public void reset() {
            // No invalidation here; the outer stop follows up with setAnimation(-1), which does
            // redraw.
            mCircleTrim1 = 1.0F;
            mCircleTrim2 = 1.0F;
            mCircleTrim3 = 1.0F;
        }

        @Override
        public void setDotColor(int dotColor) {
            mDotColor = dotColor;
            mCirclePaint.setColor(dotColor);
        }

        /**
         * Each of the three setters invalidates, so one animation frame can request up to three
         * redraws.
         */
        private void updateCircleTrim1(float circleTrim) {
            mCircleTrim1 = circleTrim;
            invalidateSelf();
        }

        private void updateCircleTrim2(float circleTrim) {
            mCircleTrim2 = circleTrim;
            invalidateSelf();
        }
        private void updateCircleTrim3(float circleTrim) {
            mCircleTrim3 = circleTrim;
            invalidateSelf();
        }
    }

    private static class JalroDexDaCycle extends JalroDexDa {
        /**
         * Scales the ring radius to place the four diagonal dots at 45 degrees.
         */
        public static final float SIN45 = 0.707107F;
        /**
         * Largest halved time accepted unshifted. Neither reset nor the idle call clears it, so it
         * carries over between runs.
         */
        private float perInterpolatedTime;
        private float mCircleTrim1 = 1.0F;
        private float mCircleTrim2 = 1.0F;
        private float mCircleTrim3 = 1.0F;
        private float mCircleTrim4 = 1.0F;
        private float mCircleTrim5 = 1.0F;
        private float mCircleTrim6 = 1.0F;
        private float mCircleTrim7 = 1.0F;
        private float mCircleTrim8 = 1.0F;

        public JalroDexDaCycle(Drawable.Callback callback) {
            super(callback);
        }

        @Override
        public void draw(Canvas canvas, Rect bounds) {
            // Dot size follows height, and the ring radius follows exactCenterY, an absolute
            // coordinate. For bounds at top 0 with height 100: dot radius 8, ring radius 0.66 * 50
            // - 8 = 25.
            float dotRadius = 0.08F * bounds.height();
            float radius = 0.66F * bounds.exactCenterY() - dotRadius;
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();

            float radiusSin45 = SIN45 * radius;

            float dotRadius1 = dotRadius * mCircleTrim1;
            float dotRadius2 = dotRadius * mCircleTrim2;
            float dotRadius3 = dotRadius * mCircleTrim3;
            float dotRadius4 = dotRadius * mCircleTrim4;
            float dotRadius5 = dotRadius * mCircleTrim5;
            float dotRadius6 = dotRadius * mCircleTrim6;
            float dotRadius7 = dotRadius * mCircleTrim7;
            float dotRadius8 = dotRadius * mCircleTrim8;

            // Dot 1 sits at the top and the rest follow clockwise in 45-degree steps, since canvas
            // y grows downward.
            float centerX1 = centerX + 0;
            float centerX2 = centerX + radiusSin45;
            float centerX3 = centerX + radius;
            float centerX4 = centerX + radiusSin45;
            float centerX5 = centerX + 0;
            float centerX6 = centerX - radiusSin45;
            float centerX7 = centerX - radius;
            float centerX8 = centerX - radiusSin45;

            float centerY1 = centerY - radius;
            float centerY2 = centerY - radiusSin45;
            float centerY3 = centerY - 0;
            float centerY4 = centerY + radiusSin45;
            float centerY5 = centerY + radius;
            float centerY6 = centerY + radiusSin45;
            float centerY7 = centerY - 0;
            float centerY8 = centerY - radiusSin45;

            canvas.drawCircle(centerX1, centerY1, dotRadius1, mCirclePaint);
            canvas.drawCircle(centerX2, centerY2, dotRadius2, mCirclePaint);
            canvas.drawCircle(centerX3, centerY3, dotRadius3, mCirclePaint);
            canvas.drawCircle(centerX4, centerY4, dotRadius4, mCirclePaint);
            canvas.drawCircle(centerX5, centerY5, dotRadius5, mCirclePaint);
            canvas.drawCircle(centerX6, centerY6, dotRadius6, mCirclePaint);
            canvas.drawCircle(centerX7, centerY7, dotRadius7, mCirclePaint);
            canvas.drawCircle(centerX8, centerY8, dotRadius8, mCirclePaint);
        }

        public void setPercent(float percent) {
            // The ring painter uses the percent directly as its animation time, so changing it
            // steps the ring pulse rather than moving dots.
            mPercent = percent;
            setAnimation(mPercent);
        }

        @Override
        public void reset() {
            mCircleTrim1 = 1.0F;
            mCircleTrim2 = 1.0F;
            mCircleTrim3 = 1.0F;
            mCircleTrim4 = 1.0F;
            mCircleTrim5 = 1.0F;
            mCircleTrim6 = 1.0F;
            mCircleTrim7 = 1.0F;
            mCircleTrim8 = 1.0F;
        }

        @Override
        public void setAnimation(float interpolatedTime) {
            // Halving means one 1500 ms repeat advances 0.5 units, so the 0.8 period lasts 2400
            // ms.
            float reallInterpolatedTime = interpolatedTime / 2;
            if(reallInterpolatedTime < 0.0F) {
                // negative time means idle: leave the dots as they are
            } else {
                // Times below perInterpolatedTime are shifted up by it; larger ones become the new
                // perInterpolatedTime. For example, with perInterpolatedTime at 0.5, an input of
                // 0.4 halves to 0.2 and is used as 0.7, while an input of 1.4 gives 0.7 and raises
                // perInterpolatedTime to 0.7.
                if(reallInterpolatedTime < perInterpolatedTime) {
                    reallInterpolatedTime += perInterpolatedTime;
                } else {
                    perInterpolatedTime = reallInterpolatedTime;
                }
                float period = 0.8F;
                // Dot 1 has no offset; each later dot lags by 0.1, an eighth of the period, so the
                // shrink travels clockwise round the ring.
                float phase1 = reallInterpolatedTime % period;
                mCircleTrim1 = 2.0F * phase1 * phase1 - 2.0F * phase1 + 1.0F;

                float time2 = reallInterpolatedTime;
                // Before a dot's offset is reached, the time is moved forward one period so the
                // subtraction below stays non-negative.
                if(reallInterpolatedTime < 0.10F) {
                    time2 += 0.80F;
                }
                float phase2 = (time2 - 0.10F) % period;
                mCircleTrim2 = 2.0F * phase2 * phase2 - 2.0F * phase2 + 1.0F;

                float time3 = reallInterpolatedTime;
                if(reallInterpolatedTime < 0.20F) {
                    time3 += 0.80F;
                }
                float phase3 = (time3 - 0.20F) % period;
                mCircleTrim3 = 2.0F * phase3 * phase3 - 2.0F * phase3 + 1.0F;

                float time4 = reallInterpolatedTime;
                if(reallInterpolatedTime < 0.30F) {
                    time4 += 0.80F;
                }
                float phase4 = (time4 - 0.30F) % period;
                mCircleTrim4 = 2.0F * phase4 * phase4 - 2.0F * phase4 + 1.0F;

                float time5 = reallInterpolatedTime;
                if(reallInterpolatedTime < 0.40F) {
                    time5 += 0.80F;
                }
                float phase5 = (time5 - 0.40F) % period;
                mCircleTrim5 = 2.0F * phase5 * phase5 - 2.0F * phase5 + 1.0F;

                float time6 = reallInterpolatedTime;
                if(reallInterpolatedTime < 0.50F) {
                    time6 += 0.80F;
                }
                float phase6 = (time6 - 0.50F) % period;
                mCircleTrim6 = 2.0F * phase6 * phase6 - 2.0F * phase6 + 1.0F;

                float time7 = reallInterpolatedTime;
                if(reallInterpolatedTime < 0.60F) {
                    time7 += 0.80F;
                }
                float phase7 = (time7 - 0.60F) % period;
                mCircleTrim7 = 2.0F * phase7 * phase7 - 2.0F * phase7 + 1.0F;

                float time8 = reallInterpolatedTime;
                if(reallInterpolatedTime < 0.70F) {
                    time8 += 0.80F;
                }
                float phase8 = (time8 - 0.70F) % period;
                mCircleTrim8 = 2.0F * phase8 * phase8 - 2.0F * phase8 + 1.0F;
                // Invalidates once, after all eight sizes are updated.
                invalidateSelf();
            }
        }

        @Override
        public void setDotColor(int dotColor) {
            mDotColor = dotColor;
            mCirclePaint.setColor(dotColor);
        }
    }
}
