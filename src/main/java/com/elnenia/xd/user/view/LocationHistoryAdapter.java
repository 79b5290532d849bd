/*
 * Lists LiveAreaInfo entries, each row showing the area name and its distance, with rows inflated
 * once and reused through a view holder kept in the row's tag. Callers fill mLiveAreaInfos
 * directly, so they must call notifyDataSetChanged themselves.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.LiveAreaInfo;

import java.util.ArrayList;
import java.util.List;

public class LocationHistoryAdapter extends BaseAdapter {
	
	/**
	 * Public and mutable; getCount and getItem read it on each call.
	 */
	public List<LiveAreaInfo> mLiveAreaInfos;
	
	private final Context mContext;
	private final LayoutInflater mInflater;

	public LocationHistoryAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mLiveAreaInfos = new ArrayList<LiveAreaInfo>();
	}
	
	@Override
	public int getCount() {
		return mLiveAreaInfos.size();
	}

	@Override
	public LiveAreaInfo getItem(int position) {
		return mLiveAreaInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryViewHolder viewHolder;
        // A recycled row already holds its HistoryViewHolder as a tag, so findViewById runs only
        // once per inflated row.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.search_location_history_item, null);
        	viewHolder = new HistoryViewHolder(convertView);
        	convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }
        
        LiveAreaInfo item = getItem(position);
        viewHolder.bindView(item);
        
		return convertView;
	}

	public class HistoryViewHolder {
		private final TextView tvHistory;
		private final TextView tvDistance;
		
		public HistoryViewHolder(View view) {
			tvHistory = (TextView) view.findViewById(R.id.location_name);
			tvDistance = (TextView) view.findViewById(R.id.location_distance);
		}
		
		/**
		 * Both text views are set on every bind, so a reused row keeps no text from its earlier
		 * item.
		 */
		public void bindView(LiveAreaInfo item) {
			tvHistory.setText(item.live_area_name);
			tvDistance.setText(item.distance);
		}
	}
}
