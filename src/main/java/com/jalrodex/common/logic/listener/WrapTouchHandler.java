/*
 * Gives TouchHandler empty direction callbacks, so swipes are detected and consumed but trigger
 * nothing.
 */
package com.jalrodex.common.logic.listener;

public class WrapTouchHandler extends  TouchHandler{
    @Override
    protected void moveDown() {
        
    }

    @Override
    protected void moveUp() {

    }

    @Override
    protected void moveLeft() {

    }

    @Override
    protected void moveRight() {

    }
}
