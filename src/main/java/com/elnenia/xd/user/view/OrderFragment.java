/*
 * Shows the signed-in user's orders in a pull-to-refresh list with paging, an empty/error/login
 * page and a short-lived tip banner. Requests go out through OrderController, and replies come
 * back as messages to mHandler. The handler updates mOrderList (the list the adapter reads),
 * curPage and hasNextPage. Pull-down resets to page 1, and pull-up asks for curPage while
 * hasNextPage holds. On resume or when shown, refreshData either starts a visible refresh (empty
 * list) or sends a silent page-1 request whose reply is merged into the existing list.
 */
package com.elnenia.xd.user.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.ErrorLayout;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.OrderDetailActivity;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;
import com.elnenia.xd.user.model.Order;
import com.elnenia.xd.user.model.OrderList;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends UMengFragment {
    private static final String TAG = "OrderFragment";

    /**
     * Used only to check whether a user is logged in before loading.
     */
    private ProfileManager mProfileManager;

    private OrderController mOrderController;

    /**
     * Set when page 1 is requested while orders are already shown, so the reply is merged into the
     * list instead of appended. Cleared by the reply.
     */
    private boolean isSilenceUpdate;

    private View mRootView;
    private View mDataLayout;
    private ErrorLayout mErrorLayout;
    private int mErrorState;
    
    private LinearLayout comment_hint_layout;
    private TextView comment_hint_content;
    /**
     * The tip banner appears at most once per fragment instance: the first reply with a non-empty
     * order_tip clears this flag for good.
     */
    private boolean isOrderCommentHint = true;

    private PullToRefreshListView mOrderListView;
    private OrderListAdapter mOrderAdapter;

    /**
     * The next page to request, counted from 1; it advances only when a reply reports a further
     * page.
     */
    private int curPage           = 1;
    private boolean hasNextPage   = true;
    
    /**
     * The same list instance is given to the adapter in init, so it is changed in place and
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private List<Order> mOrderList = new ArrayList<Order>();
    
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
	 * controller replies are handled there in queue order.
	 */
	private Handler mHandler = new Handler(){   
    	public void handleMessage(Message msg){
    		switch(msg.what){
            case OrderController.MSG_GET_ORDER_LIST_SUC:
                mOrderListView.onRefreshComplete();
                // The reply is expected as an array holding the OrderList at index 0 and a Boolean
                // "has next page" at index 1; any other shape throws ClassCastException here or
                // below.
                Object[] objs = (Object[]) msg.obj;
                OrderList order_list = (OrderList) objs[0];
                // The flag is copied and cleared first so that the next, non-silent reply is not
                // treated as silent.
                boolean silent = isSilenceUpdate;
                isSilenceUpdate = false;
                
                if (isOrderCommentHint) {
                    if (TextUtils.isEmpty(order_list.order_tip)) {
                        comment_hint_layout.setVisibility(View.GONE);
                    } else {
                        isOrderCommentHint = false;
                        comment_hint_layout.setVisibility(View.VISIBLE);
                        comment_hint_content.setText(order_list.order_tip);
                        // Hides the banner after 5000 ms through a new Handler on this thread.
                        new Handler().postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                comment_hint_layout.setVisibility(View.GONE);
                            }
                        }, 5000);
                    }
                } else {
                    comment_hint_layout.setVisibility(View.GONE);
                }
                
                if (order_list.list.size() > 0){
                    mErrorLayout.setVisibility(View.GONE);
                    mDataLayout.setVisibility(View.VISIBLE);
                    
                    // A page-1 reply empties the list first, so the silent merge below only runs
                    // when later pages are loaded (curPage above 1); otherwise the page-1 data
                    // simply replaces the list.
                    if (curPage == 1) {
                        mOrderList.clear();
                    } 
                    
                    // silent update: replace known orders in place, prepend new ones
                    if(mOrderList.size() > 0 && silent){
                        List<Order> newList = new ArrayList<Order>();
                        for(Order order_child : order_list.list){
                            // Matching relies on Order.equals, so which orders count as already
                            // shown depends on that method.
                            int index = mOrderList.indexOf(order_child);
                            if(index != -1){
                                mOrderList.set(index, order_child);
                            }else{
                                newList.add(order_child);
                            }
                        }
                        if(newList.size() > 0){
                            // Unknown orders go to the top, keeping their order from the reply.
                            mOrderList.addAll(0, newList);
                        }
                    } else {
                        mOrderList.addAll(order_list.list);
                    } 
                 
                    mOrderAdapter.notifyDataSetChanged();
                    
                } else {
                	// An empty later page leaves the shown list as it is; only an empty first page
                	// switches to the empty-orders page.
                	if (curPage == 1) {
                        mErrorLayout.setVisibility(View.VISIBLE);
                        mDataLayout.setVisibility(View.GONE);
	                   	
	                	mErrorLayout.setErrorImg(R.drawable.emptypage_icon_order);
	                	mErrorLayout.setErrorMsg("您还没有订单");
	                	mErrorLayout.setFixActionTitle("去逛逛");
	                   
	                	mErrorLayout.setFixActionLisener(new View.OnClickListener() {
	                			@Override
	                			public void onClick(View v) {
	                			Intent intent = new Intent(mActivity,
	                						MainActivity.class);
	                				// Asks MainActivity to open at its first page and tells it the
	                				// request came from here.
	                				intent.putExtra("PAGE_START_INDEX", 0);
	    	                			 intent.putExtra(MainActivity.INTENT_FROM, MainActivity.INTENT_FROM_ORDER_DETAIL);
	    	                			startActivity(intent);
	                			};
                		});
                	}
                }
                
                // Example: page 1 returns true, so curPage becomes 2 and the next pull-up requests
                // page 2. A silent page-1 reply merged into later pages leaves the paging as it is.
                if (!silent || curPage == 1) {
                    // A missing or null Boolean at index 1 throws NullPointerException while
                    // unboxing.
                    hasNextPage = (Boolean)objs[1];
                    if(hasNextPage == true){
                        curPage += 1;
                    }
                }
                break;
            case OrderController.MSG_GET_ORDER_LIST_FAIL:
                // Cleared on failure too, so a failed silent request doesn't make the next normal
                // reply merge.
                isSilenceUpdate = false;
                mOrderListView.onRefreshComplete();
                // Whether handleFilter already dealt with the failure decides below whether the
                // server's own message is shown.
                boolean filtered = handleFilter(msg.obj);
                // Failures on later pages keep the loaded orders and only toast.
                if (curPage == 1) {
                    mErrorLayout.setVisibility(View.VISIBLE);
                    mDataLayout.setVisibility(View.GONE);
                    
                    mErrorLayout.setErrorImg(R.drawable.emptypage_icon_wifi);
                    mErrorLayout.setErrorMsg("未获取到数据，请重试");
                    mErrorLayout.setFixActionTitle("重新加载");
                    
                    mErrorLayout.setFixActionLisener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {    
                            // Retry empties the list and returns paging to page 1 before starting
                            // a fresh visible refresh.
                            reset();
                            mErrorLayout.setVisibility(View.GONE);
                            mDataLayout.setVisibility(View.VISIBLE);
                            loadData(true);
                        }
                    });
                }
                // Only server codes below 2000 show the server's message, unless handleFilter has
                // shown it (900). Other server codes show no toast, and non-server failures show a
                // generic one.
                if (msg.obj instanceof ServerException) {
                    ServerException e = (ServerException)msg.obj;
                    if (e.getCode() < 2000 && !filtered) {
                        showToast(e.getMsg());
                    }
                } else {
                    showToast("加载失败");
                }
                break;

    		default:
    			break;
    		}
    	}
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            // Inflated and initialised once per fragment instance; later calls reuse the same view
            // and skip init.
            mRootView = mActivity.getLayoutInflater().inflate(R.layout.fragment_order, null);
            init(mRootView);
        }
        
        // A view can have only one parent, so the cached root is detached from its previous
        // container. The container's other children stay.
        ViewGroup p = (ViewGroup)mRootView.getParent();

        if (p != null) {
        	p.removeView(mRootView);
        }
        return mRootView;
    }
    
    private void init(View v){
        mProfileManager = (ProfileManager)ProfileManagerFactory.createInterface(mActivity);

        mDataLayout = v.findViewById(R.id.data_layout);
        mErrorLayout = (ErrorLayout) v.findViewById(R.id.refresh_error_layout);
        
        comment_hint_layout = (LinearLayout) v.findViewById(R.id.comment_hint_layout);
        comment_hint_content = (TextView) v.findViewById(R.id.comment_hint_content);
        mOrderListView = (PullToRefreshListView) v.findViewById(R.id.order_list);
        mOrderAdapter = new OrderListAdapter(mActivity, mOrderList);
        mOrderListView.setAdapter(mOrderAdapter);
        
        // Kept across init calls so replies keep going to this fragment's mHandler.
        if(mOrderController == null){
            mOrderController = new OrderController(mActivity, mHandler);
        }

        setListener();
    }
    
    private void noLoginUi(){
        mDataLayout.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.VISIBLE);
        
        mErrorLayout.setErrorImg(R.drawable.emptypage_icon_login);
        mErrorLayout.setErrorMsg("登录后再来查看订单吧");
        mErrorLayout.setFixActionTitle("登录/注册");
        
        mErrorLayout.setFixActionLisener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {	
            	Intent intent = new Intent(mActivity, LoginActivity.class);
    			
    			ResultReceiver receiver = new ResultReceiver(null) {
    				@Override
    				protected void onReceiveResult(int resultCode, Bundle resultData) {

    				}
    			};

    			intent.putExtra("result_receiver", receiver);
    			intent.putExtra("title", "为方便查看订单，请验证手机");
    			startActivity(intent);
            }
        });
    }
    private void setListener(){
        // Replaced by the listener of the empty, error or login page as soon as one of them is
        // shown.
        mErrorLayout.setFixActionLisener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {    
                mOrderController.getOrderList(curPage);
            }
        });
        mOrderListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting curPage before the request makes the reply take the page-1 path, which
                // clears the list.
                curPage = 1;
                mOrderController.getOrderList(curPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after page 2 returned false, hasNextPage stays false until a reply says
                // otherwise, so pull-up only shows the last-page toast.
                if (hasNextPage) {
                    mOrderController.getOrderList(curPage);
                } else {
                    // Posted to the list's queue so the pull-up indicator is stopped after this
                    // callback returns, not during it.
                    mOrderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mOrderListView.onRefreshComplete();
                            showToast("已经是最后一页");
                        }
                    });
                }
            }

        });
        
        mOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row carries its Order as a view tag; a row with no such tag opens nothing.
                Order order = (Order) view.getTag(R.id.order_item);
                if (order != null) {
                    Intent intent = new Intent(mActivity, OrderDetailActivity.class);
                    intent.putExtra("order_sn", order.order_sn);
                    startActivity(intent);
                }
            }
        });
    }
    
    /**
     * true only puts the list into its refreshing state (animated when empty, not animated
     * otherwise) and sends no request here; false requests page 1 directly and marks its reply as
     * silent.
     */
    private void loadData(boolean isContinue){
        if (!mProfileManager.isLogIn()) {
            noLoginUi();
        } else { 
            mDataLayout.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.INVISIBLE);
            // with data already shown, refresh silently in the background
            if(isContinue){

                // Skipped while a refresh is already running, so a second refresh isn't started on
                // top of it.
                if (!mOrderListView.isRefreshing()) {    
                    if(mOrderList.size() <= 0){
                        mOrderListView.setRefreshing();
                    }else{
                        mOrderListView.setRefreshing(false);
                    }
                }
            }else{
                mOrderController.getOrderList(1);
                // Set after the call, which works when the reply arrives as a queued message on
                // this handler's thread and is therefore handled after this line.
                isSilenceUpdate = true;
            }
        }
    }
    
    private void refreshData() {
    	// Sent on every resume and every time the fragment is shown, before the checks below.
    	mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
    	// A null root view means onCreateView hasn't run yet, and the views used by loadData don't
    	// exist.
    	if (mRootView != null && !mOrderListView.isRefreshing()) {
			// An empty list gets a visible refresh; a filled list gets a silent page-1 request
			// merged into what is shown.
			if (mOrderList.size() <= 0) {
				loadData(true);
			} else {
				loadData(false);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshData();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshData();
		}
	}
	
    @Override
    protected void onUserLogin() {
        // Clears the old account's orders and paging; the next refreshData loads the new account's
        // list.
        reset();
    }
    
    @Override
    protected void onUserLogout() {
        // After reset, the login page replaces the now-empty list.
        reset();
        noLoginUi();
    }
    
    private void showToast(String message){
        // Null or empty messages, such as a server exception without text, produce no toast.
        if(!TextUtils.isEmpty(message))
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Puts the list, adapter and paging back to their state before the first load.
     */
    private void reset(){
        this.mOrderList.clear();
        mOrderAdapter.notifyDataSetChanged();
        curPage = 1;
        mOrderListView.updateCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }
}
