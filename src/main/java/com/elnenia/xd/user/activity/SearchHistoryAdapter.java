/*
 * Adapts a list of past search keywords to rows that each show one keyword. Row views are recycled
 * through a ViewHolder kept in a keyed view tag.
 */
package com.elnenia.xd.user.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnenia.xd.user.R;

import java.util.ArrayList;

/**
 * 搜索记录的适配器类
 * 
 */
public class SearchHistoryAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public SearchHistoryAdapter(Context context, ArrayList<String> historyList) {

        // Resource ids of 0 are passed because getView inflates its own layout and never uses the
        // ArrayAdapter default view.
        super(context, 0, 0, historyList);
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.search_history_item,
                    null);

            holder.mSearchText = (TextView) convertView
                    .findViewById(R.id.keyword);
            // The holder is stored under a resource-id key, which leaves that view's other tag
            // slots free.
            convertView.setTag(R.id.search_history_list, holder);
        } else {

            holder = (ViewHolder) convertView.getTag(R.id.search_history_list);
        }
        // The current keyword is written on every bind because a recycled row may have shown a
        // different item before.
        convertView.setTag(R.id.keyword, getItem(position));
        fillItem(getItem(position), holder);
        return convertView;
    }

    private void fillItem(String key, ViewHolder holder) {

        // A null keyword leaves the recycled text unchanged instead of clearing it.
        if (holder == null || key == null) {

            return;
        }
        holder.mSearchText.setText(key);
    }

    static final class ViewHolder {
        public TextView mSearchText;
    }
}
