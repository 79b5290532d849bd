/*
 * Shows the user's shopping cart. The goods held in the cart manager are sent to the server
 * through CartController, and the reply that arrives on mHandler rebuilds both the list adapter
 * and the local cart from the server's counts and selection. A PageState value decides, through
 * updateDataLayout, whether the list, the empty or login prompt, or the progress dialog is shown.
 * Lifecycle callbacks, login and logout, the clear button and refresh() all end in loadData, which
 * does not send while a request is pending but marks that the pending reply must be followed by a
 * fresh request.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.ErrorLayout;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.cart.CartsManager;
import com.elnenia.xd.user.activity.cart.LocalGoods;
import com.elnenia.xd.user.activity.cart.ShoppingParam;
import com.elnenia.xd.user.model.CartInfo;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShoppingCartFragment extends UMengFragment implements IShoppingCart{
	private static final String TAG = "ShoppingCartFragment";
	
	
	/**
	 * LOADING marks a request in flight and is the state loadData checks before sending again;
	 * DATA, EMPTY and LOGOUT each pick the layout that updateDataLayout shows.
	 */
	public enum PageState {LOADING,EMPTY,LOGOUT,DATA}
	private PageState mCurState;
	
	private boolean isShowBack = false;
	private ListView mListView;
	private View mDataLayout;
	  private View mRootView;
	private ErrorLayout mErrorLayout;
	private LinearLayout mBasicBackLayout;
	private View mDelBtn;
	private ShoppingCartFragmentAdapter mAdapter;
	private StringBuffer mStringBuf;
	private CartsManager cartsManager;
	private CartController mCartController;
	private List<CartInfo> cartInfos;
	// Set when the cart changes while a reply is pending: that reply would undo the change, so it
	// is dropped and the cart asked for again.
	private boolean mReloadAfterReply;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 // The adapter built in init receives this same cartsManager, so init must run after
		 // onAttach has set it.
		 cartsManager = myApp.cartsManager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated only once and then reused, so init runs a single time and the
		// adapter, controllers and list survive a recreated view.
		if (mRootView == null) {
			  mRootView = mActivity.getLayoutInflater().inflate(R.layout.fragment_shopping_cart,
		                    null);
			  init(mRootView);
		}
		else{
			// 缓存的mRootView需要判断是否已经被加过parent，
	        // 如果有parent需要从parent删除，要不然会发生这个mRootView已经有parent的错误。
	        ViewGroup parent = (ViewGroup) mRootView.getParent();
	        if (parent != null) {
	            parent.removeView(mRootView);
	        }
		}
		// The back layout, which finishes the host activity, is shown only when the IS_SHOW_BACK
		// argument is true; it defaults to false when there are no arguments.
		Bundle bundle= getArguments();
		if (bundle!=null){
			isShowBack = bundle.getBoolean("IS_SHOW_BACK", false);
		}
		if (isShowBack){
			mBasicBackLayout.setVisibility(View.VISIBLE);
			mBasicBackLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mActivity.finish();
				}
			});		
		}
		else{
			mBasicBackLayout.setVisibility(View.GONE);
		}	
		 return mRootView;
	}
	 private CartDialogProgress progressDialog;

	    /**
	     * The dialog is dismissed and the field cleared only while it is showing.
	     */
	    private void cancelProgressDialog() {
	        if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	            progressDialog = null;
	        }
	    }

	    /**
	     * Any earlier dialog is closed first so that at most one is on screen; it cannot be
	     * cancelled, so it stays until a reply or a state change closes it.
	     */
	    private void showProgressDialog(Context context) {
	        cancelProgressDialog();
	        if (context != null) {
	            progressDialog = new CartDialogProgress(context, R.style.cart_dialog);
	            progressDialog.setCancelable(false);
	            progressDialog.show();
	        }
	    }
	  
	
   private void init (View v){
	   _profileController = new ProfileController(mActivity.getApplicationContext(),new Handler());
	   // CartController posts its results to mHandler, which is where the reply handling below
	   // lives.
	   mCartController = new CartController(mActivity.getApplicationContext(),mHandler);
	   mStringBuf = new StringBuffer();
	   cartInfos = new ArrayList<CartInfo>();
	   mBasicBackLayout = (LinearLayout) v.findViewById(R.id.basic_back_layout);
	   mDataLayout = v.findViewById(R.id.data_layout);
	   mErrorLayout = (ErrorLayout) v.findViewById(R.id.error_layout);
	   mErrorLayout.setErrorImg(R.drawable.cart_empty);
	   mDelBtn = v.findViewById(R.id.delete_btn);
	   mDelBtn.setVisibility(View.INVISIBLE);
	   
	   mListView = (ListView) v.findViewById(R.id.shopping_cart_list);
	   // A transparent header 10 pixels high leaves a gap above the first row; it is added before
	   // setAdapter, which older ListView versions require.
	   View headerView=new View(mActivity);
       headerView.setBackgroundColor(getResources().getColor(R.color.transparent));
       android.widget.AbsListView.LayoutParams lp=new AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, 10);
       headerView.setLayoutParams(lp);	       
       mListView.addHeaderView(headerView);
       // The adapter shares the cartInfos list and gets this fragment as its IShoppingCart, so it
       // can call refresh() back.
       mAdapter = new ShoppingCartFragmentAdapter(mActivity,_profileController,cartsManager,cartInfos,this);
       mListView.setAdapter(mAdapter);
	   setListener();
   }
	
   private void updateDataLayout() {
       // LOADING only shows the dialog and leaves the layouts untouched, so the earlier content
       // stays visible beneath it.
       switch (mCurState) {
	       case EMPTY:
	    	   mErrorLayout.setErrorImg(R.drawable.cart_empty);
	    	   mErrorLayout.setErrorMsg("您的购物车还是空的哦～");
	    	   mErrorLayout.setFixActionTitle("去逛逛");
	    	   mErrorLayout.setFixActionLisener(new View.OnClickListener(){
		   			@Override
		   			public void onClick(View v) {
		   				// The empty-cart action opens MainActivity at page index 0.
		   				Intent intent= new Intent(mActivity.getApplicationContext(),MainActivity.class);
		   				intent.putExtra("PAGE_START_INDEX",0);
		   				intent.putExtra(MainActivity.INTENT_FROM,MainActivity.INTENT_FROM_ORDER_DETAIL);		   				
		   				startActivity(intent);
		   			}});
	    	   mErrorLayout.setVisibility(View.VISIBLE);
	    	   mDataLayout.setVisibility(View.GONE);               
	    	   cancelProgressDialog();
	    	   mDelBtn.setVisibility(View.INVISIBLE);
               break;
	       case LOGOUT:
	    	   mErrorLayout.setErrorMsg("登录后再来买买买");
	    	   mErrorLayout.setFixActionTitle("登录/注册");
	    	   mErrorLayout.setFixActionLisener(new View.OnClickListener(){
		   			@Override
		   			public void onClick(View v) {
	                      Intent intent = new Intent(mActivity, LoginActivity.class);
	                      // The login screen reports back through this receiver, and the cart is
	                      // reloaded only on RESULT_OK.
	                      ResultReceiver resultReceiver = new ResultReceiver(null) {
	                          @Override
	                          protected void onReceiveResult(int resultCode, Bundle resultData) {
	                              if (resultCode == Activity.RESULT_OK) {
	                                  loadData();
	                              }
	                          }
	                      };
	                      intent.putExtra("result_receiver", resultReceiver);
	                      intent.putExtra("title", "为方便查看购物车，请验证手机");
	                      startActivity(intent);
		   			}});
	    	   mErrorLayout.setVisibility(View.VISIBLE);
	    	   mDataLayout.setVisibility(View.GONE);	    		  
	    	   cancelProgressDialog();
	    	   mDelBtn.setVisibility(View.INVISIBLE);
               break;
	       case LOADING:
	    	   showProgressDialog(mActivity);
               break;
	       case DATA:
	    	   mErrorLayout.setVisibility(View.GONE);
	    	   mDataLayout.setVisibility(View.VISIBLE);
	    	   cancelProgressDialog();
	    	   mDelBtn.setVisibility(View.VISIBLE);
	    	   break;
	    	default:
	    	   break;
       }
   }
   private void setListener(){
	   mDelBtn.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			//删除商品
			/**
			 * cartsManager清空
			 */
			if (cartInfos.size()>0){
				 new AlertDialog.Builder(mActivity).setTitle("提示")
							.setMessage("是否要清空购物车？")
							.setPositiveButton("确定",new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cartsManager.clear();
									cartInfos.clear();
									loadData();
									mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
								}}).setNegativeButton("取消", null).show();
			}

		}});
   }
	/**
	 * MSG_GET_CART_GOODSINFO_SUCC carries the List of CartInfo in obj; MSG_GET_CART_GOODSINFO_FAIL
	 * shows the network error page.
	 */
	private Handler mHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        switch (msg.what) {		      
		            case CartController.MSG_GET_CART_GOODSINFO_SUCC:
		               cancelProgressDialog();
		               // A reply that arrived after the cart changed is thrown away; the state is
		               // set to DATA first so that loadData is not blocked by LOADING and sends a
		               // new request.
		               if (mReloadAfterReply) {
		            	   mReloadAfterReply = false;
		            	   mCurState = PageState.DATA;
		            	   loadData();
		            	   break;
		               }
		                if(msg.obj  != null) {
		                	// The server reply replaces the local cart: it is cleared and refilled
		                	// from every good of every promotion group of every shop, so goods the
		                	// server left out disappear locally.
		                	cartInfos = (List<CartInfo>) msg.obj;
		                	cartsManager.getCurrentCart().clear();
		                	if (cartInfos.size()>0){
		                		for (int i=0;i<cartInfos.size();i++){
			                		for (int j=0;j<cartInfos.get(i).promotion_group.size();j++){
			                			for (GoodInfo goodInfo: cartInfos.get(i).promotion_group.get(j).goods_list){
			                				LocalGoods localGoods = new LocalGoods();
					        				localGoods.count = goodInfo.goods_num;
					        				//更新此cartsManager，判断goodInfo的库存与商品状态是否为无法购买
					        				if (goodInfo.goods_storage ==0||goodInfo.goods_state ==100){
					        					goodInfo.selected = 0;
					        				}
					        				localGoods.checked = (goodInfo.selected==1?true:false);
					        				localGoods.stcId = goodInfo.stc_id;
					        				cartsManager.getCurrentCart().put(goodInfo.goods_id, localGoods);
			                			}
			                		}
			                	}				                	
		                		// The rebuilt cart is saved before the list is shown.
		                		cartsManager.save();
			                	
			                	mAdapter.resetDat(cartInfos);
			                	mCurState = PageState.DATA;
		                	}
		                	else{
		                		cartsManager.getCurrentCart().clear();
		                		mCurState = PageState.EMPTY;
		                	}
		                	// The cart-change broadcast goes out for both a filled and an empty
		                	// reply.
		                	mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
		                	updateDataLayout();
		                }
		                break;
		            // A failure shows the network error page with a refresh action; setting the
		            // state to DATA keeps the retry's loadData from being taken as a pending
		            // request.
		            case CartController.MSG_GET_CART_GOODSINFO_FAIL:
		            	cancelProgressDialog();
		            	mErrorLayout.setErrorImg(R.drawable.emptypage_icon_wifi);
		            	mErrorLayout.setErrorMsg(getString(R.string.error_page_message_wifi));
		            	mErrorLayout.setFixActionTitle("刷新");
		            	mErrorLayout.setFixActionLisener(new View.OnClickListener(){
				   			@Override
				   			public void onClick(View v) {
				   				loadData();
				   			}});
		            	mErrorLayout.setVisibility(View.VISIBLE);
			    	    mDataLayout.setVisibility(View.GONE);
			    	    mCurState = PageState.DATA;
		            	break;   
		            default:
		                break;
		        }
		    }
		};
	

	  
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtils.d("CART--->onHiddenChanged()");
		if (!hidden){
			refreshData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Inside MainActivity the cart reloads only while its tab, index 2, is current; in any
		// other host it always reloads.
		if (mActivity instanceof MainActivity){
			if (((MainActivity)mActivity).currentIndex == 2){
				LogUtils.d("CART--->onResume()");
				refreshData();
			}
		}else{
			LogUtils.d("CART--->onResume()");
			refreshData();
		}
	}

	@Override
	protected void onUserLogin() {							
		loadData();
	}

	@Override
	protected void onUserLogout() {	
		loadData();
	}
	private  void refreshData(){
		// Nothing happens before the view exists, because loadData works on views that init
		// creates.
		if (mRootView!=null){
			cartsManager.save();
			loadData();
		}					
	}
	
	private void loadData(){
		// For example, a call made while LOADING sets the flag and sends nothing, so the pending
		// reply is dropped and loadData runs again; a call made in any other state clears the
		// flag.
		mReloadAfterReply = mCurState == PageState.LOADING;
		Map<String,LocalGoods> cart = cartsManager.getCurrentCart();
		if (cart.size() >0){
			// A second request is not sent while one is pending; the pending reply asks again
			// instead. The dialog is still reshown below.
			if (mCurState!=PageState.LOADING){
        				// Each cart entry becomes a ShoppingParam holding the goods id, the count,
        				// and selected as 1 or 0; the list is then sent as JSON together with the
        				// store id.
        				List<ShoppingParam> params = new ArrayList<ShoppingParam>(); 
        				for (Map.Entry<String,LocalGoods> entry: cart.entrySet()){
        					ShoppingParam shoppingParam = new ShoppingParam();
        					shoppingParam.goods_id = entry.getKey();
        					LocalGoods localGoods = entry.getValue();
        					shoppingParam.goods_num = localGoods.count;
        					shoppingParam.selected = localGoods.checked?1:0;
        					params.add(shoppingParam);
        				}
        				// The store id stays an empty string when there is no current store.
        				String store_id = "";
        				ShopInfo shopInfo = cartsManager.getCurrentStore();
        				if (shopInfo!=null){
        					store_id = shopInfo.store_id;
        				}    
        		       	mCartController.getCartGoodsInfos(Jackson.toJson(params),store_id);
        		       	// LOADING is set only after the request is sent, and updateDataLayout
        		       	// below then shows the dialog.
        		       	mCurState = PageState.LOADING;
        	}
		}
		else{
			 mCurState  = PageState.EMPTY;
			 // The last good may have just been removed here, so the badge is told too.
			 mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
		}
		// When a request was already pending the state is still LOADING, so this shows the dialog
		// again.
		updateDataLayout();
    }

	@Override
	public void refresh() {
		loadData();
	}
}
