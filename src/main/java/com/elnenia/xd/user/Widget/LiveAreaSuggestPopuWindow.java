/*
 * Shows a drop-down list of LiveAreaInfo suggestions under an anchor view and reports the tapped
 * one to a listener. show copies the given items into mDatas, which the inner adapter reads, and
 * refreshes the list; calling it while the window is already open only replaces the items. A row
 * tap closes the window before calling the listener, which receives the item stored on that row.
 */
package com.elnenia.xd.user.Widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.LiveAreaInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveAreaSuggestPopuWindow {
    
	private PopupWindow mWin;
    private ListView mListView;
    private LiveAreaAdapter  mAdapter;
    private Context mContext;
    private List<LiveAreaInfo> mDatas;
    

    public interface OnSelectListener {
        public void onSelect(LiveAreaInfo _info);
    }

    
    
    
    private OnSelectListener mListener;

    public LiveAreaSuggestPopuWindow(Context ctx, int windowWidth) {
        mContext = ctx;
        mDatas = new ArrayList<LiveAreaInfo>();
        View view = View.inflate(mContext, R.layout.live_area_suggest_layout, null);
        mWin = new PopupWindow(view, windowWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
        
        mWin.setOutsideTouchable(true);
        // Not focusable, so focus and key input stay with the window behind the popup.
        mWin.setFocusable(false);
        mWin.setClippingEnabled(true);
        mWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mWin.setBackgroundDrawable(new BitmapDrawable());

        mListView = (ListView) view.findViewById(R.id.list_view);
        mAdapter = new LiveAreaAdapter();
        mListView.setAdapter(mAdapter);

    }

    
    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    /**
     * datas must not be null; its elements are copied, so later changes to the caller's list show
     * up only after the next show call.
     */
    public void show(View anchor, List<LiveAreaInfo> datas) {

        if (!mWin.isShowing()) {
            mWin.showAsDropDown(anchor);
        }
        mDatas.clear();
        mDatas.addAll(datas);
        mAdapter.notifyDataSetChanged();
        
    }

    public void dismiss() {
        if (mWin.isShowing()) {
            mWin.dismiss();
        }
    }

    
    
    class LiveAreaAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null instead of throwing.
			if(mDatas.size()>0 && position<mDatas.size())
				return mDatas.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 ViewBinder holder = null;
			 // A new row gets its ViewBinder in the default tag and one click listener; recycled
			 // rows reuse both.
			 if(convertView==null){
				 convertView = View.inflate(mContext, R.layout.live_area_suggest_item, null);
				 holder = new ViewBinder();
				 holder.name = (TextView)convertView.findViewById(R.id.name);
				 convertView.setTag(holder);
				 
				 convertView.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    mWin.dismiss();
		                    if (mListener != null) {
		                        // The listener reads the item from the keyed tag, which is
		                        // refreshed on every bind below, so a recycled row reports the
		                        // item it currently shows, not the one it was first built for.
		                        mListener.onSelect((LiveAreaInfo) v.getTag(R.id.name));
		                    }
		                }
		            });
				 
			 }else{
				 holder = (ViewBinder) convertView.getTag();
			 }
			 
			 LiveAreaInfo info = mDatas.get(position);
			 
			 holder.name.setText(info.live_area_name);
			 
			 convertView.setTag(R.id.name, info);
			return convertView;
		}
		
		 class ViewBinder {
			 public  TextView name;
		 }
    	
		 
		 
    }
    
}
