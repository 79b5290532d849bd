/*
 * Shows search results as rows of an area name over a "region,city" line, inflating each row once
 * and reusing it through a SearchViewHolder stored in the row's tag. mLiveAreaInfos is public, so
 * callers change it and then call notifyDataSetChanged.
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

public class LocationResultAdapter extends BaseAdapter {
	
	public ArrayList<LiveAreaInfo> mLiveAreaInfos;
	
	private final Context mContext;
	private final LayoutInflater mInflater;
	
	public LocationResultAdapter(Context context) {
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
	public Object getItem(int position) {
		return mLiveAreaInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchViewHolder viewHolder;
        // Only a new row is inflated and given a holder; a recycled one gets its holder back from
        // the tag.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.search_location_item, null);
        	viewHolder = new SearchViewHolder(convertView);
        	convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchViewHolder) convertView.getTag();
        }
        
        // The cast holds because getItem returns entries of mLiveAreaInfos.
        LiveAreaInfo item = (LiveAreaInfo) getItem(position);
        viewHolder.bindView(item);
        
		return convertView;
	}
	
	public class SearchViewHolder {
		private final TextView tvLocationName;
		private final TextView tvLocationRoad;
		
		public SearchViewHolder(View view) {
			tvLocationName = (TextView) view.findViewById(R.id.location_name);
			tvLocationRoad = (TextView) view.findViewById(R.id.location_road);
		}
		
		public void bindView(LiveAreaInfo item) {
			tvLocationName.setText(item.live_area_name);
			// Joined with a bare comma, so region "Haidian" and city "Beijing" show
			// "Haidian,Beijing"; a null part shows as "null".
			tvLocationRoad.setText(item.region_name+","+item.city_name);
		}
	}
}
