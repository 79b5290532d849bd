/*
 * Lets the user pick a delivery area, either from a list under a header that triggers locating the
 * device or from search results for typed text. On open it shows stored history, restores the
 * stored city, and at once clicks the header so IndexController starts locating. Location replies
 * arrive on mHandler; search and city-list replies come through ManagerCallback and are posted to
 * handler. A chosen area is saved through MainController. It then either opens MainActivity, when
 * the screen was started with STARTING_APP, or is written to KvStorage and sent through the
 * optional ResultReceiver before the screen closes. onCreateView must read STARTING_APP before
 * initView, which branches on it.
 */
package com.elnenia.xd.user.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.exception.LocationFailException;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.kvstorage.KvStorage;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.SearchManager;
import com.elnenia.xd.user.logic.SearchManagerFactory;
import com.elnenia.xd.user.model.CityInfo;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.NearAreas;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.LocationHistoryAdapter;
import com.elnenia.xd.user.view.LocationResultAdapter;
import com.elnenia.xd.user.view.MainController;

import java.util.ArrayList;
import java.util.List;

/**
 * Each text edit reaches doSearch through the TextWatcher methods, and the activity's own onClick
 * only handles the city_choose button wired in initCityLayoutView.
 */
public class LocationSearchActivity extends BasicActivity implements TextWatcher, OnClickListener{

	private static final String Tag = "LocationSearchActivity";
	private View mRootLayout;
	private TextView mLocationText;
	private EditText mEditText;
	private ListView mResultListView;
	private ListView mHistoryListView;
	private LocationResultAdapter mResultAdapter;
	private LocationHistoryAdapter mHistoryAdapter;
	private View mHistoryHeader;
	private View mNoResultView;
	/**
	 * Stays null when the intent carries no result_receiver extra, in which case finishing sends
	 * nothing back.
	 */
	private ResultReceiver mResultReceiver;
	private SearchManager mSearchManager;
	private View footerLayout;
	private IndexController mIndexController;
	private RelativeLayout locationClickLayout;
	private MainController mMainController;
	private TextView location_near_area;
	
	
	private CitysAdapter mCityAdapter;
	private ListView mCityListView;
	private View mCityLayoutView;
	private TextView mCityText;
	
	private ImageView search_icon;
	
	/**
	 * Null until a city is restored from storage, picked in the city list or returned by a
	 * successful location; while null, searches send an empty city id.
	 */
	private CityInfo mCurrentCity;
	private KvStorage mKvStorage;
	/**
	 * Created with the activity on the main thread, so runnables posted from ManagerCallback
	 * replies run where views may be changed.
	 */
	private Handler handler = new Handler();
	/**
	 * True when this screen is the app's entry point: the back button is hidden, a picked area
	 * opens MainActivity, and back needs a double press.
	 */
	private boolean isStartingApp = false;
	@Override
	public View onCreateView() {
		isStartingApp = getIntent().getBooleanExtra(
				"STARTING_APP", false);
		mRootLayout = getLayoutInflater().inflate(R.layout.activity_location_search, null);
		initView();
		return mRootLayout;
	}
	
	@Override
	public void onDestroy() {
		// Stops the location work that the header click starts in initView before the activity is
		// torn down.
		mIndexController.stopLocation();
		super.onDestroy();
	}
	
	/**
	 * Handles both location outcomes from IndexController; either way the header is made clickable
	 * again, which ends the lock set in its click listener.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IndexController.MSG_GET_LIVEAREA_SUCC:
				NearAreas near_areas = (NearAreas) msg.obj;
				mLocationText.setText("定位完成，请选择您的收货地址");
				locationClickLayout.setClickable(true);
				// The nearby areas replace whatever the history list showed, so stored history is
				// no longer on screen after a successful location.
				mHistoryAdapter.mLiveAreaInfos = near_areas.list;
				mHistoryAdapter.notifyDataSetChanged();
				// The located city is adopted and saved only when both its id and name are
				// non-empty; otherwise the previous mCurrentCity stays.
				if(!TextUtils.isEmpty(near_areas.city_info.city_id) && !TextUtils.isEmpty(near_areas.city_info.city_name)){
					mCurrentCity = near_areas.city_info;
					mSearchManager.saveCityInfo(LocationSearchActivity.this, mCurrentCity);
					mCityText.setText(mCurrentCity.city_name);
				}
				if (mHistoryAdapter.mLiveAreaInfos.size() == 0) {
					mLocationText.setText("亲，您所在地区可能未覆盖示例商城");
				}else{
					location_near_area.setVisibility(View.VISIBLE);
				}
				break;
			case IndexController.MSG_GET_LIVEAREA_FAIL:
				locationClickLayout.setClickable(true);
				// Messages are shown only when handleFilter does not take the error.
				if (!handleFilter(msg.obj)) {
					if (msg.obj instanceof ServerException) {// 服务器错误
						ServerException e = (ServerException) (msg.obj);
						// Server errors with code 2000 or above change no text, so the header
						// keeps the in-progress message it was given on click.
						if (e.getCode() < 2000) {
							showToast(e.getMsg());
							mLocationText.setText("定位失败，错误码：002");
						}
					} else if (msg.obj instanceof LocationFailException) { // 定位失败
						mLocationText.setText("定位失败，错误码：001");
					} else { // 网络错误
						
						mLocationText.setText("定位失败，请检查您的网络连接");
					}
				}
				break;
			}

		}
	};
	
	private void initView() {
		if(isStartingApp){
			mBasicBackLayout.setVisibility(View.GONE);
		}
		setBasicTitle("选择地址");
		mBasicTitleLine.setVisibility(View.GONE);
		// The receiver is optional; callers that expect the chosen area back pass it under
		// result_receiver.
		Object object = getIntent().getParcelableExtra("result_receiver");
		
		mKvStorage = (KvStorage) KvFactory.createInterface(getApplicationContext());
		
		if (object != null) {
			mResultReceiver = (ResultReceiver) object;
		}
		mSearchManager = (SearchManager) SearchManagerFactory
				.createInterFace(this);
		mIndexController = new IndexController(getApplicationContext(),
				mHandler);
		mMainController = new MainController(getApplicationContext(), mHandler);
		mEditText = (EditText) mRootLayout.findViewById(R.id.edit_text);
		mEditText.addTextChangedListener(this);
		mEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no city chosen, tapping the box only shows a prompt; typed text still
				// triggers a search with an empty city id.
				if(mCurrentCity == null){
					new AlertDialog.Builder(LocationSearchActivity.this)
				    .setTitle("请选择城市")
				    .setMessage("亲，请先选好城市，再搜索地址")
				    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	Utils.hideInputMethod(LocationSearchActivity.this);
				        }
				     })
				     .show();
				}
			}
		});
		
		search_icon = (ImageView) mRootLayout.findViewById(R.id.search_icon);
		search_icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		mResultListView = (ListView) mRootLayout.findViewById(R.id.search_result_list);
		mHistoryListView = (ListView) mRootLayout.findViewById(R.id.history_list);
		mHistoryHeader = getLayoutInflater().inflate(R.layout.search_location_list_header, null);
		mLocationText = (TextView) mHistoryHeader.findViewById(R.id.location_text);
		mLocationText.setText("定位当前地址");
		location_near_area = (TextView) mHistoryHeader.findViewById(R.id.location_near_area);
		location_near_area.setVisibility(View.GONE);
		
		locationClickLayout = (RelativeLayout) mHistoryHeader.findViewById(R.id.location_click);
		locationClickLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//重新定位，刷新附近商圈和城市
				mLocationText.setText("定位中...");
				location_near_area.setVisibility(View.GONE);
				// The header stays unclickable until mHandler receives MSG_GET_LIVEAREA_SUCC or
				// MSG_GET_LIVEAREA_FAIL, so a second request cannot start while one is running.
				locationClickLayout.setClickable(false);
				mIndexController.getLocation();
			}
		});
		
		footerLayout = getLayoutInflater().inflate(R.layout.search_location_list_footer, null);
		footerLayout.findViewById(R.id.location_join).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//加盟开店
				Intent intent = new Intent(LocationSearchActivity.this,
						ZmdjWebViewActivity.class);
				intent.putExtra("DATA_URL",
						"http://ad.shop.example/store_phone.php?utm_source=xdappmine");
				intent.putExtra("DATA_TITLE", "加盟开店");
				startActivity(intent);
			}
		});
		// Footer and header are added before setAdapter is called on this list, which older
		// ListView versions require.
		mHistoryListView.addFooterView(footerLayout);
		
		mRootLayout.findViewById(R.id.shadow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideCityLayoutView();
			}
		});
		mHistoryListView.addHeaderView(mHistoryHeader);
		mHistoryAdapter = new LocationHistoryAdapter(this);
		// Stored history is shown until a location reply replaces it.
		List<LiveAreaInfo> history = mSearchManager.getLocationHistory(this);
		if (history != null) {
			mHistoryAdapter.mLiveAreaInfos = history;
		}
		mHistoryListView.setAdapter(mHistoryAdapter);
		mResultAdapter = new LocationResultAdapter(this);
		mResultListView.setAdapter(mResultAdapter);
		// The results list has no header, so positions map straight to adapter items.
		mResultListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LiveAreaInfo liveAreaInfo = (LiveAreaInfo) mResultAdapter
						.getItem(position);
				// The area is saved through MainController on both paths, before either opening
				// MainActivity or finishing.
				mMainController.saveLiveInfo(liveAreaInfo);
				if(isStartingApp){
					gotoMainPage(liveAreaInfo);
				}else{
					onResultItemClicked(liveAreaInfo);
				}
			}
		});
		mHistoryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header view
				if (position > 0 && mHistoryAdapter.getCount() > 0 && mHistoryAdapter.getCount() >= position) {
					LiveAreaInfo liveAreaInfo = mHistoryAdapter
							.getItem(position-1);
					mMainController.saveLiveInfo(liveAreaInfo);
					if(isStartingApp){
						gotoMainPage(liveAreaInfo);
					}else{
						finish(liveAreaInfo);
					}
				}
			}
		});
		
		mNoResultView = mRootLayout.findViewById(R.id.search_empty_result);
		initCityLayoutView();
		showDataLayout();
		// Starts locating as soon as the screen is built, as if the header had been tapped.
		locationClickLayout.performClick();
	}
	
	private void onResultItemClicked(LiveAreaInfo liveAreaInfo) {
		boolean needSaveToHistory = true;
		// Results already in history, matched by live_area_id, are not added twice. New ones are
		// appended and the whole list is saved again. The stored history is used, since the list
		// on screen holds the nearby areas once located.
		List<LiveAreaInfo> history = mSearchManager.getLocationHistory(this);
		if (history == null) {
			history = new ArrayList<LiveAreaInfo>();
		}
		for (int i = 0; i < history.size(); i++) {
			LiveAreaInfo infoInHistory = history.get(i);
			if (infoInHistory.live_area_id.equals(liveAreaInfo.live_area_id)) {
				needSaveToHistory = false;
				break;
			} 
		}
		if (needSaveToHistory) {
			history.add(liveAreaInfo);
			boolean iresult = mSearchManager.setLocationHistory(this, history);
			Log.d(Tag, "save to  history " + iresult );
		}
		// Finishes with the chosen area whether or not it was new to history.
		finish(liveAreaInfo);
	}
	
	/**
	 * Stores the area under six keys, commits them, sends it back through the receiver if one was
	 * given, then closes. When the cart holds items, these steps wait for a dialog that cannot be
	 * cancelled and has only a confirm button, so the user must accept the cart notice first.
	 */
	private void finish(LiveAreaInfo liveAreaInfo) {
		
		if(myApp.cartsManager.getTotalCount() > 0 ){
			new AlertDialog.Builder(LocationSearchActivity.this)
		    .setCancelable(false)
		    .setTitle("购物车将刷新")
		    .setMessage("客倌，修改地址后，将会重置您的购物车哦～")
		    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	if (liveAreaInfo != null) {
		    			mKvStorage.putString("live_area_id_key", liveAreaInfo.live_area_id);
		    			mKvStorage.putString("live_area_name_key", liveAreaInfo.live_area_name);
		    			mKvStorage.putString("region_id_key", liveAreaInfo.region_id);
		    			mKvStorage.putString("region_name_key", liveAreaInfo.region_name);
		    			mKvStorage.putString("live_area_city_key", liveAreaInfo.city_name);
		    			mKvStorage.putString("accurate_key", liveAreaInfo.accurate);
		    			
		    			// The six puts are written out only by this commit.
		    			mKvStorage.commit();
		    		}
		    		if (mResultReceiver != null) {
		    			Bundle bundle = new Bundle();
		    			bundle.putSerializable("liveareainfo", liveAreaInfo);
		    			// The area is sent as a Serializable under liveareainfo with RESULT_OK.
		    			mResultReceiver.send(Activity.RESULT_OK, bundle);
		    		}
		    		finish();
		        }
		     })
		     .show();
		}else{
			if (liveAreaInfo != null) {
				mKvStorage.putString("live_area_id_key", liveAreaInfo.live_area_id);
				mKvStorage.putString("live_area_name_key", liveAreaInfo.live_area_name);
				mKvStorage.putString("region_id_key", liveAreaInfo.region_id);
				mKvStorage.putString("region_name_key", liveAreaInfo.region_name);
				mKvStorage.putString("live_area_city_key", liveAreaInfo.city_name);
				mKvStorage.putString("accurate_key", liveAreaInfo.accurate);
				mKvStorage.commit();
			}
			if (mResultReceiver != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("liveareainfo", liveAreaInfo);
				mResultReceiver.send(Activity.RESULT_OK, bundle);
			}
			finish();
		}
	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.city_choose:
				cityChoose();
			break;
		default:
			break;
		}
	}
	@Override
	public void onReload() {
		doSearch();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		//getLiveAreaList
		doSearch();
		// Switches between history and results according to the new text.
		refreshUI();
	}

	private void doSearch() {
		showDataLayout();
		final String strSearch = mEditText.getText().toString().trim();
		// Blank or all-space text sends no request, so the results adapter keeps its previous
		// contents.
		if (strSearch.length() > 0) {
			mSearchManager.getLiveAreaList(new ManagerCallback() {
				@Override
				public void onSucc(final Object data) {
					// Callbacks are posted to a Handler created with the activity, so the adapter
					// and views are touched on the UI thread. A reply for text no longer in the box
					// is dropped.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!strSearch.equals(mEditText.getText().toString().trim())) {
								return;
							}
							// The reply data is expected to be an ArrayList of LiveAreaInfo.
							onSearchedFromWeb((ArrayList<LiveAreaInfo>)data);
							refreshUI();
							// The empty-result view appears only when the reply holds no areas and
							// the results list is the one showing.
							mNoResultView.setVisibility(mResultAdapter.getCount() == 0 && mResultListView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
						}
					});
				}

				@Override
				public void onFail(final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mNoResultView.setVisibility(mResultAdapter.getCount() == 0 && mResultListView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
							if( !handleFilter(e)){
								Toast.makeText(LocationSearchActivity.this, "网络连接不可用,请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}, strSearch, mCurrentCity!=null?mCurrentCity.city_id:"");
		}
	}
	
	/**
	 * Uses the untrimmed text, unlike doSearch. Example: typing only spaces shows the results list
	 * with its old contents, although doSearch sends no request for that text.
	 */
	private void refreshUI() {
		boolean showHistoryList = TextUtils.isEmpty(mEditText.getText().toString());
		mHistoryListView.setVisibility(showHistoryList ? View.VISIBLE : View.GONE);
		mResultListView.setVisibility(showHistoryList ? View.GONE : View.VISIBLE);
		if(mResultListView.getVisibility() == View.GONE){
			mNoResultView.setVisibility(View.GONE);
		}

	}

	private void onSearchedFromWeb(ArrayList<LiveAreaInfo> searchedLiveAreaInfos) {
		// The adapter's list is emptied and refilled in place rather than replaced.
		mResultAdapter.mLiveAreaInfos.clear();
		mResultAdapter.mLiveAreaInfos.addAll(searchedLiveAreaInfos);
		mResultAdapter.notifyDataSetChanged();
	}
	
	//选择城市
	private void initCityLayoutView(){
		mRootLayout.findViewById(R.id.city_choose).setOnClickListener(this);
		mCityLayoutView = mRootLayout.findViewById(R.id.city_layout);
		mCityListView = (ListView) mRootLayout.findViewById(R.id.city_list);
		mCityText = (TextView) mRootLayout.findViewById(R.id.city_txt);
		
		mCityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mCityAdapter.getItem(position);
				// Picking a city saves it, shows its name and closes the city panel through the
				// same toggle.
				mCurrentCity = mCityAdapter.getItem(position);
				mSearchManager.saveCityInfo(LocationSearchActivity.this, mCurrentCity);
				mCityText.setText(mCurrentCity.city_name);
				// 显示搜索框
				showOrHideCityLayoutView();
			}
		});

		// The stored city is shown at start; a later successful location can replace it.
		mCurrentCity = mSearchManager.getCityInfo(this);
		if (mCurrentCity != null) {
			mCityText.setText(mCurrentCity.city_name);
		}
	}
	
	/**
	 * 显示城市隐藏 
	 */
	private void showOrHideCityLayoutView(){
		// Toggles the panel; the shadow click, a city pick and each city button press after the
		// first all go through here.
		mCityLayoutView.setVisibility(mCityLayoutView.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
	}
	
	/**
	 * 选择城市
	 */
	private void cityChoose(){
		// 软键盘
		Utils.hideInputMethod(this);
		// 获取城市数据
		if(mCityAdapter != null){
			showOrHideCityLayoutView();
		}else{
			
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.show();
			mSearchManager.getCityList(new ManagerCallback() {
				
				@Override
				public void onSucc(final Object data) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							ArrayList<CityInfo> mCityInfos = (ArrayList<CityInfo>)data;
							mCityAdapter = new CitysAdapter(LocationSearchActivity.this, mCityInfos);
							mCityListView.setAdapter(mCityAdapter);
							showOrHideCityLayoutView();
						}
					});
				}
				
				@Override
				public void onFail(final Exception e) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if( !handleFilter(e)){
								Toast.makeText(LocationSearchActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}
					});
				}
			});
		}
	}
	
	private long firstBackTime = 0;
	@Override
	public void onBackPressed() {
		if(isStartingApp){
			// Exit needs two presses within 2000 ms. Example: a press at time t shows the toast; a
			// second press at t+1500 exits, while one at t+2500 shows the toast again and restarts
			// the window. With firstBackTime starting at 0, the first press always shows the
			// toast.
			if(System.currentTimeMillis() - firstBackTime > 2000){
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstBackTime = System.currentTimeMillis();
			}else{
				finish(false);
				overridePendingTransition(0, R.anim.out_to_bottom);
			}
		}else{
			finish(true);
		}
	}
	
	
	/**
	 * Passes 0 as the layout resource because getView inflates the city item layout itself.
	 */
	class CitysAdapter extends ArrayAdapter<CityInfo> {

		public CitysAdapter(Context context, List<CityInfo> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and given a holder; recycled rows reuse the holder stored
			// in their tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.search_location_city_item, null);
				CityViewHolder cityViewHolder = new CityViewHolder(convertView);
				convertView.setTag(cityViewHolder);
			}
			CityViewHolder cityViewHolder = (CityViewHolder) convertView.getTag();
			cityViewHolder.bindView(getItem(position));
			return convertView;
		}

		class CityViewHolder {
			private final TextView tvCity;

			public CityViewHolder(View view) {
				tvCity = (TextView) view.findViewById(R.id.city_name);
			}

			public void bindView(CityInfo item) {
				tvCity.setText(item.city_name);
			}
		}
	}
	
	/**
	 * Used only when isStartingApp is true. The area goes to MainActivity as an extra with the
	 * INTENT_FROM_INDEX marker, and neither KvStorage nor the ResultReceiver is written on this
	 * path.
	 */
	private void gotoMainPage(LiveAreaInfo liveAreaInfo){
		Intent intent = new Intent(LocationSearchActivity.this,MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("liveareainfo", liveAreaInfo);
		intent.putExtra(MainActivity.INTENT_FROM,MainActivity.INTENT_FROM_INDEX);
		startActivity(intent); 
		finish();
	}
}
