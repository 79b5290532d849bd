/*
 * Shows the sort page: once its view exists it asks MainController for recommend info, showing a
 * loading layout until the reply reaches mHandler, and then hands the info to ShopGoods. The first
 * load starts in onActivityCreated only when the activity was opened from the index. onResume and
 * onHiddenChanged start it again whenever MainController reports a live area different from the
 * one last used. Failures show an error layout whose action retries, and refresh replies only
 * update ShopGoods and clear its refreshing flag.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.ErrorLayout;
import com.elnenia.xd.user.Widget.LoadingLayout;
import com.elnenia.xd.user.activity.ShopGoods;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.RecommendInfo;
import com.elnenia.xd.user.model.ShopInfo;

import java.util.ArrayList;

public class SortFragment extends UMengFragment {
	protected ViewGroup mRootViewGroup;
	private MainController mMainController;
	private IndexController mIndexController;
	private  ProfileController mProfileController;
	/**
	 * The area used for the last load, compared by live_area_id and region_id to decide whether
	 * the page must reload.
	 */
	private LiveAreaInfo areaInfo;

	private View mDataLayout;
	private LoadingLayout mLoadingLayout;
	private ErrorLayout mRefreshErrorLayout;

	/**
	 * Created in setupViews, so it stays null until the view exists; callers check for that.
	 */
	public ShopGoods shopGoods;
	  	

	
	/**
	 * MSG_GET_RECOMMEND_INFO_SUCC and _FAIL end the initial load started by refreshMainPage;
	 * the REFRESH pair ends a refresh and clears shopGoods's refreshing flag.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MainController.MSG_GET_RECOMMEND_INFO_SUCC:
	                mLoadingLayout.stopLoading();
	                mLoadingLayout.setVisibility(View.GONE);
	                mRefreshErrorLayout.setVisibility(View.GONE);
	                mDataLayout.setVisibility(View.VISIBLE);
	                // The stc id and name waiting on MainActivity are applied after the data is
	                // set, and each is cleared only when ShopGoods accepts it, so one it cannot
	                // select is tried again on the next load.
	                shopGoods.setRecommendInfo((RecommendInfo) msg.obj);
	                //跳转过来的要显示的分类
                    if (shopGoods.setSelectStcId(((MainActivity)mActivity).sort_fragment_stc_id)){
                    	((MainActivity)mActivity).sort_fragment_stc_id = "";
                    }
                    if (shopGoods.setSelectStcName(((MainActivity)mActivity).sort_fragment_stc_name)){
                    	((MainActivity)mActivity).sort_fragment_stc_name = "";
                    }
	                break;
				case MainController.MSG_GET_RECOMMEND_INFO_FAIL:
	                mLoadingLayout.stopLoading();
					mLoadingLayout.setVisibility(View.GONE);
					mRefreshErrorLayout.setVisibility(View.VISIBLE);
					mRefreshErrorLayout.setNetError(false);
					mDataLayout.setVisibility(View.GONE);	
					// When handleFilter does not take the error, a ServerException shows the
					// server's message, while any other error switches the layout to its network
					// form and shows a generic toast.
					if(!handleFilter(msg.obj)){
						if (msg.obj instanceof ServerException){
							ServerException exception = (ServerException) msg.obj;
							// Server code 10 sets the current store's store_state to "0".
							if (exception.getCode() == 10){
								ShopInfo shopInfo = myApp.cartsManager.getCurrentStore();
								if (shopInfo!=null){
									shopInfo.store_state = "0";
								}
							}
							showToast(exception.getMsg());										
						}
						else{
							mRefreshErrorLayout.setNetError(true);						
							showToast("加载失败");
						}
					}
	
	                break;


	            case MainController.MSG_GET_RECOMMEND_INFO_REFRESH_SUCC:
	            	shopGoods.setRefreshing(false);
	                showToast("刷新成功");
                    shopGoods.setRecommendInfo((RecommendInfo) msg.obj);
		
	                break;
	            case MainController.MSG_GET_RECOMMEND_INFO_REFRESH_FAIL:
	            	shopGoods.setRefreshing(false);
	                if(!handleFilter(msg.obj)){
						if (msg.obj instanceof ServerException){
							ServerException exception = (ServerException) msg.obj;
							if (exception.getCode() == 10){
								ShopInfo shopInfo = myApp.cartsManager.getCurrentStore();
								if (shopInfo!=null){
									shopInfo.store_state = "0";
								}
							}
							showToast(exception.getMsg());										
						}
						else{					
							showToast("加载失败");
						}
					
					}
	                break;
	            default:
	                break;
	        }
	    }
	};
	
	
  	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Each controller is created only once and reused across re-attaches, and all of them post
        // to mHandler.
        if (mMainController == null) {
            mMainController = new MainController(activity, mHandler);
        }
        if (mIndexController == null) {
            mIndexController = new IndexController(activity, mHandler);
        }	
        if (mProfileController == null) {
            mProfileController = new ProfileController(activity, mHandler);
        }	         
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// The same one-time inflation as the cart page: the cached root is detached from its old
    	// parent before it is returned.
    	if (mRootViewGroup ==null){
    		mRootViewGroup =  (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.fragment_sort,
                    null);
            setupViews();
    	}
        else{
        	// 缓存的mRootView需要判断是否已经被加过parent，
            // 如果有parent需要从parent删除，要不然会发生这个mRootView已经有parent的错误。
            ViewGroup parent = (ViewGroup) mRootViewGroup.getParent();
            if (parent != null) {
            	parent.removeView(mRootViewGroup);
            }
        }

        return mRootViewGroup;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent= mActivity.getIntent();
        // The area comes from the "liveareainfo" extra and is null when the intent lacks it.
        areaInfo= (LiveAreaInfo)intent.getSerializableExtra("liveareainfo");
       
        int from  = intent.getIntExtra(MainActivity.INTENT_FROM,MainActivity.INTENT_FROM_INDEX);

        
        // A missing extra counts as coming from the index; other entries wait for the area check
        // in onResume.
        if ( from == MainActivity.INTENT_FROM_INDEX){
        	refreshMainPage();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mRootViewGroup !=null){
        	if (shopGoods!=null){
	      	  shopGoods.refresh();
	        }
        	// For example, with saved area A and MainController now reporting an area B whose
        	// live_area_id differs, areaInfo becomes B and the page reloads; when both ids match,
        	// only shopGoods is refreshed.
        	LiveAreaInfo mAreaInfo = mMainController.getLiveInfo();
			if (mAreaInfo!=null && mAreaInfo.live_area_id!=null){
				if (areaInfo==null){
					areaInfo = mAreaInfo;
					refreshMainPage();
				}
				else if (!mAreaInfo.live_area_id.equals(areaInfo.live_area_id) || !mAreaInfo.region_id.equals(areaInfo.region_id)){
					areaInfo = mAreaInfo;
					refreshMainPage();
				}
			}
        }

    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden){
           // Showing the page sends the cart-change broadcast before any reload.
           mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
			if (mRootViewGroup !=null){
				
				if (shopGoods!=null){
		      	  shopGoods.refresh();
		        }
				LiveAreaInfo mAreaInfo = mMainController.getLiveInfo();
				if (mAreaInfo!=null && mAreaInfo.live_area_id!=null){
					if (areaInfo==null){
						areaInfo = mAreaInfo;
						refreshMainPage();
					}
					else if (!mAreaInfo.live_area_id.equals(areaInfo.live_area_id) || !mAreaInfo.region_id.equals(areaInfo.region_id)){
						areaInfo = mAreaInfo;
						refreshMainPage();
					}
				}
			}

		}
	}
    private void setupViews() {
    	if (mRootViewGroup !=null){
	  		mDataLayout = mRootViewGroup.findViewById(R.id.data_layout);
	  		mRefreshErrorLayout = (ErrorLayout)  mRootViewGroup.findViewById(R.id.refresh_error_layout);		
	        mRefreshErrorLayout.setErrorImg(R.drawable.emptypage_icon_wifi);
	        mRefreshErrorLayout.setErrorMsg("网络不给力");
	        mRefreshErrorLayout.setFixActionTitle("刷新");
	        
	        mRefreshErrorLayout.setFixActionLisener(new View.OnClickListener(){
		   			@Override
		   			public void onClick(View v) {
		   				refreshMainPage();
		   			}});
	        mLoadingLayout = (LoadingLayout)  mRootViewGroup.findViewById(R.id.main_loading_layout);		
	        
	        // ShopGoods is given the host cast to MainActivity, so this fragment requires that
	        // host, as the handler above does.
	        shopGoods = new ShopGoods((MainActivity)mActivity,mMainController,mRootViewGroup);
    	}
    }
    
    /**
     * This uses views from setupViews, so it can run only after onCreateView, which holds for
     * onActivityCreated and the later callbacks.
     */
    private void refreshMainPage(){
  	    // The page shows loading until the recommend info arrives or fails.
  	    mLoadingLayout.setVisibility(View.VISIBLE);
		mRefreshErrorLayout.setVisibility(View.GONE);	
		mDataLayout.setVisibility(View.GONE);
	    mMainController.getRecommendInfo();
	    mLoadingLayout.startLoading();
		
    }
    /**
     * Splits on single spaces, trims each part and skips empty ones, so "3  5" gives [3, 5]; a
     * part that is not a number throws NumberFormatException.
     */
    private ArrayList<Integer> parseIntArray(String str){
    	ArrayList<Integer> arrayList = new ArrayList<Integer>();
    	if (str!=null){
    		String[] intsStrArray = str.split(" ");
			for (String intStr:intsStrArray){
				String intValue = intStr.trim();
				if (intValue != null && intValue.length() != 0){
					arrayList.add(Integer.valueOf(intValue));
				}
			}
    	}
		return arrayList;	
    }


    private void showToast(String msg) {
        // Null or empty messages show no toast.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }
 
}
