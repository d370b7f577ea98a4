/*
 * Vertical LinearLayout that builds a rows-by-columns grid of equal-weight cells and fills them
 * with added views in order. setGrid rebuilds the grid and discards views added before, so it must
 * come before addItemView; until it is called there are no cells and additions are ignored. Cells
 * are indexed row by row, so with 3 columns the cell at row 1, column 2 has index 5, the same
 * position the click listener receives.
 */
package com.jalrodex.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class GridPage extends LinearLayout {

    /**
     * Cells in row-major order; contentViewList holds one entry per filled cell, so its size is
     * the index of the next free cell.
     */
    private List<ViewGroup> itemViewList = new ArrayList<>();
    private List<View> contentViewList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    private int columns = 1;
    private int rows = 1;

    public GridPage(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public GridPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public GridPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setGrid(int columns, int rows){
        this.columns = columns;
        this.rows = rows;

        notifyGridChanged();
    }

    public void addItemView(View view){
        // Once every cell is filled, further views are dropped silently; a 2x2 grid accepts four.
        if(contentViewList.size() < itemViewList.size()){
            itemViewList.get(contentViewList.size()).addView(view);
            contentViewList.add(view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void notifyGridChanged(){
        // Zero or negative dimensions leave the current grid in place, though the fields keep the
        // new values.
        if(columns>0 && rows>0) {
            itemViewList.clear();
            contentViewList.clear();
            removeAllViews();

            for (int i = 0; i < rows; i++) {
                View view = createRowItem();
                addView(view);
            }

            for (int i = 0; i < itemViewList.size(); i++) {
                // Each listener captures its own index and reads onItemClickListener at click
                // time, so the listener may be set before or after setGrid; it receives the cell,
                // not the added content view.
                final int index = i;
                itemViewList.get(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(itemViewList.get(index), index);
                        }
                    }
                });
            }
        }
    }

    private View createRowItem(){
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // MATCH_PARENT with weight 1 in the vertical parent gives every row an equal share of the
        // height.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        linearLayout.setLayoutParams(layoutParams);
        for(int i=0; i<columns; i++){
            ViewGroup itemView = createItemView();
            linearLayout.addView(itemView);
            itemViewList.add(itemView);
        }
        return linearLayout;
    }

    private ViewGroup createItemView(){
        FrameLayout frameLayout = new FrameLayout(getContext());
        // The same weight in each horizontal row splits its width equally among the columns.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        frameLayout.setLayoutParams(layoutParams);
        return frameLayout;
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
}
