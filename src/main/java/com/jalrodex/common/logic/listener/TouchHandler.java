/*
 * Sorts a finished touch gesture into a swipe in one of four directions. ACTION_DOWN records the
 * start point. ACTION_UP or ACTION_CANCEL measures the distance moved and calls one abstract move
 * method when either axis reaches minDistance, then returns true to consume the event.
 */
package com.jalrodex.common.logic.listener;

import android.view.MotionEvent;
import android.view.View;

public abstract class TouchHandler implements View.OnTouchListener {
    /**
     * Defaults to 15 pixels unless the int constructor sets it; it is compared with whole-pixel
     * distances truncated from floats.
     */
    private int minDistance = 15;
    private float startX;
    private float startY;


    public TouchHandler() {
    }

    public TouchHandler(int minDistance) {
        this.minDistance = minDistance;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float endX = event.getX();
                float endY = event.getY();
                int moveX = (int) Math.abs(endX - startX);
                int moveY = (int) Math.abs(endY - startY);
                if (moveX >= minDistance || moveY >= minDistance) {
                    // The larger axis decides the direction, and a tie goes to the vertical pair.
                    // Example: start (0,0), end (-30,10) gives moveX 30 and moveY 10; since 30 >
                    // 10 and startX > endX, moveLeft fires.
                    if (moveX > moveY) {
                        if (startX > endX) {
                            moveLeft();
                        } else {
                            moveRight();
                        }
                    } else {
                        if (startY > endY) {
                            moveUp();
                        } else {
                            moveDown();
                        }
                    }
                    return true;
                }
        }
        // DOWN, MOVE and short gestures return false; after a false DOWN, UP and CANCEL reach this
        // listener only if the view itself consumes DOWN.
        return false;
    }


    protected abstract void moveDown();


    protected abstract void moveUp();

    protected abstract void moveLeft();


    protected abstract void moveRight();
}
