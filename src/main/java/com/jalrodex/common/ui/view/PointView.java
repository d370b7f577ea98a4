/*
 * Horizontal, centered RadioGroup of radio buttons used as indicator points. setCount rebuilds the
 * points, and setCurrentItem checks one of them, which makes the group uncheck the one checked
 * before.
 */
package com.jalrodex.common.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 指示View
 */
public class PointView extends RadioGroup {

    private List<RadioButton> itemList = new ArrayList<>();
    // 0 is no resource: points made before setPointDrawable have no drawable.
    private int pointResId = 0;

    public PointView(Context context) {
        super(context);
        initView();
    }

    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count){
        // Both the list and the child views are cleared, so setCount replaces the points rather
        // than adding to them; a count of zero or less leaves none.
        itemList.clear();
        removeAllViews();

        if(count>0) {
            for (int i = 0; i < count; i++) {
                RadioButton radioButton = createItem();
                itemList.add(radioButton);
            }
        }
    }

    private RadioButton createItem(){
        RadioButton radioButton = new RadioButton(getContext());
        radioButton.setBackgroundColor(Color.TRANSPARENT);
        // Uses the drawable id current at creation; setPointDrawable does not update existing
        // points, so call it before setCount.
        radioButton.setButtonDrawable(pointResId);
        // Not clickable, so only setCurrentItem changes which point is checked.
        radioButton.setClickable(false);
        radioButton.setGravity(Gravity.CENTER);
        addView(radioButton);
        return radioButton;
    }

    public void setCurrentItem(int index){
        // Out-of-range indexes, including any index given before setCount, are ignored.
        if(index>=0 && index<itemList.size()){
            itemList.get(index).setChecked(true);
        }
    }

    public void setPointDrawable(int resId){
        this.pointResId = resId;
    }
}
