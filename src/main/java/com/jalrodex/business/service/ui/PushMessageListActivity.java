/*
 * Lists push messages in a ListView through an inner ArrayAdapter subclass. The adapter is built
 * over the activity's own pushMessageList, so the rows reflect whatever that list holds. Each row
 * is an item_push_message view whose two text fields are cached in a ViewHolder kept as the view's
 * tag.
 */
package com.jalrodex.business.service.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.PushMessage;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_push_message_list)
public class PushMessageListActivity extends ToolbarActivity {
    @ViewById(R.id.lv_push_message_list)
    private ListView pushMessageListView;

    private PushMessageListAdapter pushMessageListAdapter;
    private List<PushMessage> pushMessageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ArrayAdapter works on pushMessageList itself, so changes made to that list appear once
        // the adapter is notified.
        pushMessageListAdapter = new PushMessageListAdapter(this, pushMessageList);
        pushMessageListView.setAdapter(pushMessageListAdapter);
    }

    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_push_message);
    }

    @Override
    protected void fetchData() {

    }

    class PushMessageListAdapter extends ArrayAdapter<PushMessage>{

        public PushMessageListAdapter(Context context, List<PushMessage> objects) {
            // getView inflates its own layout, so the -1 resource id given here is not what rows
            // are built from.
            super(context, -1, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            // A null convertView means there is no row to recycle, so a new row is inflated and
            // given a ViewHolder as its tag. A recycled row reuses its holder and skips the
            // findViewById lookups.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_push_message, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            setupData(viewHolder, getItem(position));
            return view;
        }

        private void setupData(ViewHolder viewHolder, PushMessage item) {
            // A null item leaves the row's text views unchanged.
            if (item != null) {
                viewHolder.content.setText(item.getContent());
                viewHolder.date.setText(item.getMessageDate());
            }
        }

        class ViewHolder {
            TextView content;
            TextView date;
            public ViewHolder(View view) {
                content = (TextView) view.findViewById(R.id.tv_content);
                date = (TextView) view.findViewById(R.id.tv_date);
            }
        }
    }
}
