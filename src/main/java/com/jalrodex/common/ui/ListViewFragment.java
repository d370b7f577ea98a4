/*
 * Fragment counterpart of ListViewActivity. onCreateView builds a bare ListView whose ArrayAdapter
 * wraps dataList, and subclasses render rows through the abstract getView. updateDataList and
 * addDataList change that shared list on the activity's UI thread and then notify the adapter.
 * Both therefore need the fragment attached and onCreateView already run.
 */
package com.jalrodex.common.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewFragment<T> extends BaseFragment {
    private ListView listView;
    private List<T> dataList = new ArrayList<>();
    private ListAdapter listAdapter;

    public ListViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new ListView and adapter are made on each onCreateView, but both wrap the same
        // dataList, so items survive a rebuilt view.
        listView = new ListView(getContext());
        listAdapter = new ListAdapter(getContext(), dataList);
        listView.setAdapter(listAdapter);
        return listView;
    }

    protected void updateDataList(final List<T> list) {
        // getActivity() must be non-null here, so calling this while the fragment is detached
        // throws.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the adapter also empties dataList, because the adapter holds that same
                // list.
                listAdapter.clear();
                dataList.clear();
                dataList.addAll(list);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    protected void addDataList(final List<T> addList) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataList.addAll(addList);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    class ListAdapter extends ArrayAdapter<T> {

        public ListAdapter(Context context, List<T> objects) {
            super(context, -1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T item = getItem(position);
            return ListViewFragment.this.getView(position, convertView, parent, item);
        }

    }

    public abstract <T> View getView(int position, View convertView, ViewGroup parent, T item);

    public ListView getListView() {
        return listView;
    }
}
