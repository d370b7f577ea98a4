/*
 * Activity that shows a list of T in a ListView it builds itself; subclasses render each row
 * through the abstract getView. The adapter wraps dataList directly. updateListData and
 * addListData change that list on the UI thread and then notify the adapter. getDataList exposes
 * the same list, so direct edits need a call to notifyListChanged afterwards.
 */
package com.jalrodex.common.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewActivity<T> extends BaseActivity {
    private ListView listView;
    private List<T> dataList = new ArrayList<>();
    private DataListAdapter dataListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called first so BaseActivity has found contentLayout before setContentView adds the list
        // into it.
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        // ArrayAdapter keeps the list it is given, so the adapter and dataList share one backing
        // list.
        dataListAdapter = new DataListAdapter(this, dataList);
        listView.setAdapter(dataListAdapter);
    }

    public ListView getListView() {
        return listView;
    }

    protected void updateListData(final List<T> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the adapter already empties dataList, since it is the same list; the
                // next clear then finds nothing left.
                dataListAdapter.clear();
                dataList.clear();
                // The list passed in must not be null, because addAll throws on null; its items
                // are copied, not referenced.
                dataList.addAll(list);
                dataListAdapter.notifyDataSetChanged();
            }
        });
    }

    protected void addListData(final List<T> addList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataList.addAll(addList);
                dataListAdapter.notifyDataSetChanged();
            }
        });
    }


    protected abstract View getView(int position, View convertView, ViewGroup parent, T item);

    class DataListAdapter extends ArrayAdapter<T> {
        public DataListAdapter(Context context, List objects) {
            // The -1 resource is never inflated, because getView is overridden and hands every row
            // to the subclass.
            super(context, -1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T item = getItem(position);
            return ListViewActivity.this.getView(position, convertView, parent, item);
        }
    }

    protected T getItem(int position) {
        // Positions out of range return null instead of throwing; for example, with 3 items
        // getItem(3) and getItem(-1) both return null.
        return position >= 0 && position < dataList.size() ? dataList.get(position) : null;
    }


    protected void notifyListChanged() {
        dataListAdapter.notifyDataSetChanged();
    }
    
    protected List<T> getDataList() {
        return dataList;
    }

    
}
