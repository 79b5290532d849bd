/*
 * Drives a store's goods page: a category list on the left and a grouped goods list on the right,
 * inside a pull-to-refresh layout. setRecommendInfo fills both lists from one RecommendInfo. After
 * that, scrolling the goods list moves the category highlight, and tapping a category jumps the
 * goods list; isGoodsOnScroll mutes the scroll callback caused by each jump. Pull-to-refresh is
 * enabled only while the lists sit at their top, tracked in two flags that the iScroller callbacks
 * read. refreshShoppingCart and refresh push the store and per-category order limits into the
 * shared cartsManager, then redraw both adapters.
 */
package com.elnenia.xd.user.activity;

import android.content.Intent;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.dialog.NoticeDialog;
import com.elnenia.xd.user.activity.view.IScroller;
import com.elnenia.xd.user.model.GoodClass;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.RecommendInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.SimpleGoodClass;
import com.elnenia.xd.user.ui.ExpandableListViewHeader;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.product.AddCartAnim;
import com.zhimadj.utils.ITask;
import com.zhimadj.utils.ToastBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShopGoods {

	private MainController mMainController;
	private View view;


	private MainActivity mainActivity;
	private SwipeRefreshLayout mDataLayout;
	private ExpandableListViewHeader goodsListView;
	private ExpandableListView classListView;
	private GoodsClassAdapter classAdapter;
	private SimpleGoodClassAdapter goodsAdapter;
	
	/**
	 * Currently highlighted category group and child, where -1 means none and a child of -1 means
	 * the group has no children. The goods scroll listener compares against these so the category
	 * list only moves when the visible section changes.
	 */
	private int selectClassGroupIndex = -1;
	private int selectClassChildIndex = -1;
	private RecommendInfo recommendInfo = null;
	/**
	 * True while the goods list (and, on the next line, the category list) shows row 0 flush at
	 * the top. Scroll listeners and jumps update these flags, and iScroller reads them to switch
	 * pull-to-refresh on or off.
	 */
	private boolean isTopGoodsListView = true;
	private boolean isTopClassListView = true;
	private ShopInfo shopInfo;
	
	private View mTopNoticeLayout;
	private TextView mTopNoticeContext;

	/**
	 * Cleared before each programmatic jump of the goods list. The next goods onScroll then skips
	 * syncing and sets it back to true, so the jump cannot override the category the user just
	 * picked.
	 */
	private boolean isGoodsOnScroll = true;


	/**
	 * The root view must already contain every id looked up in initView, because all child views
	 * are built here at once.
	 */
	public ShopGoods(MainActivity _mainActivity, MainController _mMainController, View _view){
		mainActivity = _mainActivity;
		mMainController = _mMainController;
		view = _view;
		initView();
		
	}

	/**
	 * Installs empty adapters so both lists work before data arrives, and wires the pull gesture
	 * to a reload through the controller.
	 */
	protected void initView() {
		mDataLayout = (SwipeRefreshLayout) view.findViewById(R.id.data_swipe_refresh_layout);
		// The goods list only needs itself at the top. The category list needs both lists at the
		// top, so a pull on the left cannot refresh while the goods are scrolled down.
		iScroller = new IScroller() {
			@Override
			public void scrollerDown() {
				if(isTopGoodsListView){
					mDataLayout.setEnabled(true);
				} else {
					mDataLayout.setEnabled(false);
				}
			}
			
			@Override
			public void scrollerDownLeft() {
				if(isTopClassListView && isTopGoodsListView){
					mDataLayout.setEnabled(true);
				} else {
					mDataLayout.setEnabled(false);
				}
			}
		};
		classListView = (ExpandableListView) view.findViewById(R.id.category_list);
		goodsListView = (ExpandableListViewHeader) view.findViewById(R.id.goods_list);
		goodsListView.setHeaderView(View.inflate(mainActivity, R.layout.good_info_group, null));
		initSearchView();
		mTopNoticeLayout = view.findViewById(R.id.top_notice_layout);
		mTopNoticeContext = (TextView) view.findViewById(R.id.top_notice_content);
		
		classAdapter = new GoodsClassAdapter(mainActivity, mainActivity.myApp.cartsManager, new ArrayList<GoodClass>());
		classListView.setAdapter(classAdapter);
		
		goodsAdapter = new SimpleGoodClassAdapter(mainActivity, mainActivity.myApp.cartsManager, goodsListView, new ArrayList<>());
		goodsListView.setAdapter(goodsAdapter);
		
		// Must run after both adapters exist, since it registers the add/lose listener on
		// goodsAdapter.
		addListener();

		mDataLayout.setColorSchemeColors(0xff33c298);
		// Stays hidden until setRecommendInfo() supplies data.
		mDataLayout.setVisibility(View.INVISIBLE);
		mDataLayout.setSize(SwipeRefreshLayout.LARGE);
		// A pull asks the controller to reload; setRefreshing lets the caller stop the spinner
		// afterwards.
		mDataLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mMainController.getRecommendInfoRefresh();

			}
		});
	}

	public void setRefreshing(boolean value) {
		mDataLayout.setRefreshing(value);
	}
	
	/**
	 * Rebuilds both lists from new data. refresh, refreshShoppingCart and the selection methods do
	 * nothing until this has run, because they check recommendInfo for null. store must be
	 * non-null, since its notice is read at once.
	 */
	public void setRecommendInfo(RecommendInfo _recommendInfo){
		recommendInfo = _recommendInfo;
		shopInfo = recommendInfo.store;
		mDataLayout.setVisibility(View.VISIBLE);
		
		// An empty or null notice hides the notice bar entirely.
		if(TextUtils.isEmpty( shopInfo.store_notice)){
			mTopNoticeLayout.setVisibility(View.GONE);
		} else {
			mTopNoticeLayout.setVisibility(View.VISIBLE);
			mTopNoticeContext.setText(shopInfo.store_notice);
		}

		//Left class list
		selectClassGroupIndex = -1;
		selectClassChildIndex = -1;
		classAdapter = new GoodsClassAdapter(mainActivity, mainActivity.myApp.cartsManager, recommendInfo.goods_list);
		classListView.setAdapter(classAdapter);

		if(recommendInfo.goods_list.size()>0){
			if(recommendInfo.goods_list.get(0).children!=null && recommendInfo.goods_list.get(0).children.size()>0){
				classAdapter.setSelectPosition(0, 0);
				classListView.setSelectedChild(0, 0, true);
				selectClassGroupIndex = 0;
				selectClassChildIndex = 0;
				classListView.expandGroup(selectClassGroupIndex);
			} else {
				classAdapter.setSelectPosition(0, -1);
				classListView.setSelectedGroup(0);
				selectClassGroupIndex = 0;
				selectClassChildIndex = -1;
			}
		} 


		//Right goods list
		goodsAdapter = new SimpleGoodClassAdapter(mainActivity, mainActivity.myApp.cartsManager, goodsListView, recommendInfo.all_goods_list);
		goodsListView.setAdapter(goodsAdapter);
		for(int i = 0 ; i<recommendInfo.all_goods_list.size(); i++){
			goodsListView.expandGroup(i);
		}

		// Listeners are registered again so the new goodsAdapter also gets its add/lose listener.
		addListener();
		
		refreshShoppingCart();
	}
	

	/**
	 * Maps every category and subcategory stc_id to its order_goods_limit. For example, group A
	 * (limit 3) with child B (limit 1) gives {A:3, B:1}, and a repeated id keeps the last value
	 * seen. The store, its id and this map are saved in cartsManager before the adapters redraw,
	 * so the counts shown match this store.
	 */
	public void refreshShoppingCart() {
		if(recommendInfo!=null){
			Map<String, Integer> stcLimit = new HashMap<String, Integer>();
			for(GoodClass goodClass : recommendInfo.goods_list){
				stcLimit.put(goodClass.stc_id, goodClass.order_goods_limit);
				if(goodClass.children!=null && goodClass.children.size()>0){
					for(GoodClass subGoodClass : goodClass.children){
						stcLimit.put(subGoodClass.stc_id, subGoodClass.order_goods_limit);
					}
				}
			}
			mainActivity.myApp.cartsManager.setCurrentStoreId(shopInfo.store_id);
			mainActivity.myApp.cartsManager.setCurrentStore(shopInfo);
			mainActivity.myApp.cartsManager.setCurrentStcLimit(stcLimit);
			mainActivity.myApp.cartsManager.save();
			mainActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
			goodsAdapter.notifyDataSetChanged();
			classAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Repeats the cart setup of refreshShoppingCart without the broadcast. It then applies any
	 * category selection left pending on mainActivity, first by id, then by name.
	 */
	public void refresh() {
		if(recommendInfo!=null){
			Map<String, Integer> stcLimit = new HashMap<String, Integer>();
			for(GoodClass goodClass : recommendInfo.goods_list){
				stcLimit.put(goodClass.stc_id, goodClass.order_goods_limit);
				if(goodClass.children!=null && goodClass.children.size()>0){
					for(GoodClass subGoodClass : goodClass.children){
						stcLimit.put(subGoodClass.stc_id, subGoodClass.order_goods_limit);
					}
				}
			}
			mainActivity.myApp.cartsManager.setCurrentStoreId(shopInfo.store_id);
			mainActivity.myApp.cartsManager.setCurrentStore(shopInfo);
			mainActivity.myApp.cartsManager.setCurrentStcLimit(stcLimit);
			mainActivity.myApp.cartsManager.save();
			goodsAdapter.notifyDataSetChanged();
			classAdapter.notifyDataSetChanged();
			// A pending value is cleared once the call returns true. That happens whenever the
			// value is non-empty and data is loaded, matched or not, so each pending value is
			// applied at most once.
			if(setSelectStcId(mainActivity.sort_fragment_stc_id)){
				mainActivity.sort_fragment_stc_id = "";
			}
			if(setSelectStcName(mainActivity.sort_fragment_stc_name)){
				mainActivity.sort_fragment_stc_name = "";
			}
		}
	}
	

	/**
	 * Tapping the header opens the search screen limited to this store. Taps before data arrives
	 * are ignored because shopInfo is still null.
	 */
	private void initSearchView() {
		view.findViewById(R.id.head_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shopInfo!=null){
					Intent intent = new Intent(v.getContext(), GoodsSearchActivity.class);
					intent.putExtra("in_store", true);
					intent.putExtra("shop_info", shopInfo);
					mainActivity.startActivity(intent);
				}
			}
		});
		
	}



	/**
	 * Called from initView and again from setRecommendInfo, so each listener here is registered
	 * twice over the view's life.
	 */
	private void addListener() {
		classListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				iScroller.scrollerDownLeft();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The list counts as at the top only when row 0 is the first visible row and its
				// top edge is exactly 0; a partly scrolled row 0 does not count.
				if(firstVisibleItem == 0){
					View firstVisibleItemView = classListView.getChildAt(0);
					if (firstVisibleItemView != null && firstVisibleItemView.getTop() == 0) {
						isTopClassListView = true;
					} else {
						isTopClassListView = false;
					}
				} else {
					isTopClassListView = false;
				}
			}
		});
		classListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// A collapsed, not-yet-selected group with children gets its first child
				// highlighted, and the goods list jumps to that child's section. A group without
				// children jumps to its own section on every tap.
				GoodClass goodClass = recommendInfo.goods_list.get(groupPosition);
				if(goodClass.children!=null && goodClass.children.size()!=0){
					if(!classListView.isGroupExpanded(groupPosition) && selectClassGroupIndex!=groupPosition){
						//Select the first child of a newly expanded group
						isGoodsOnScroll = false;
						selectClassGroupIndex = groupPosition;
						selectClassChildIndex = 0;
						classAdapter.setSelectPosition(groupPosition, 0);
						goodsListView.setSelectedGroup(goodClass.children.get(0).goodsGroupIndex);
						// Group 0 is treated as the top of the goods list and re-enables
						// pull-to-refresh; any other group disables it.
						if(groupPosition==0){
							isTopGoodsListView = true;
							mDataLayout.setEnabled(true);
						}else{
							isTopGoodsListView = false;
							mDataLayout.setEnabled(false);
						}
					}
				}else{
					isGoodsOnScroll = false;
					selectClassGroupIndex = groupPosition;
					selectClassChildIndex = -1;
					classAdapter.setSelectPosition(groupPosition, 0);
					goodsListView.setSelectedGroup(goodClass.goodsGroupIndex);
					if(groupPosition==0){
						isTopGoodsListView = true;
						mDataLayout.setEnabled(true);
					}else{
						isTopGoodsListView = false;
						mDataLayout.setEnabled(false);
					}
				}
				// Returning false lets ExpandableListView perform its default expand or collapse
				// of the tapped group.
				return false;
			}

		});
		classListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Every child click selects that child and jumps the goods list to its section;
				// returning true marks the click handled.
				isGoodsOnScroll = false;
				selectClassGroupIndex = groupPosition;
				selectClassChildIndex = childPosition;
				classAdapter.setSelectPosition(groupPosition, childPosition);
				GoodClass goodChildClass = recommendInfo.goods_list.get(groupPosition).children.get(childPosition);
				goodsListView.setSelectedGroup(goodChildClass.goodsGroupIndex);
				// Only the first child of group 0 counts as the top of the goods list.
				if(groupPosition==0 && childPosition==0){
					isTopGoodsListView = true;
					mDataLayout.setEnabled(true);
				}else{
					isTopGoodsListView = false;
					mDataLayout.setEnabled(false);
				}
				return true;
			}

		});
		goodsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;  //Consume the click so goods groups are never collapsed
			}
		});
		goodsListView.setOnScrollListener2(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				iScroller.scrollerDown();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(isGoodsOnScroll){
					// The flat first-visible row is converted to a packed position.
					// getPackedPositionGroup gives -1 when the row maps to no group, and that case
					// is skipped.
					long pos = goodsListView.getExpandableListPosition(firstVisibleItem);
					int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
					if(groupPosition >= 0) {
						// Each goods group records the category group and child it belongs to,
						// plus its row in the category list. Example: the selection is (0,0) and
						// the first visible goods group carries group 2, child 1. The listener
						// expands category group 2 if needed, highlights (2,1) and smooth-scrolls
						// the category list to that goods group's indexClassListView.
						SimpleGoodClass simpleGood = goodsAdapter.getData().get(groupPosition);
						if(simpleGood.listview_group_index != selectClassGroupIndex || simpleGood.listview_child_index != selectClassChildIndex){
							selectClassGroupIndex = simpleGood.listview_group_index;
							selectClassChildIndex = simpleGood.listview_child_index;
							if(!classListView.isGroupExpanded(selectClassGroupIndex)){
								classListView.expandGroup(selectClassGroupIndex);
							}
							// A goods group whose category has no children carries child -1, and
							// it is highlighted through child position 0.
							if(selectClassChildIndex >= 0){
								classAdapter.setSelectPosition(selectClassGroupIndex, selectClassChildIndex);
								classListView.smoothScrollToPosition(simpleGood.indexClassListView);
							} else {
								classAdapter.setSelectPosition(selectClassGroupIndex, 0);
								classListView.smoothScrollToPosition(simpleGood.indexClassListView);
							}
						}
					}

				} else {
					// This callback followed a programmatic jump, so syncing is skipped once and
					// resumes on the next callback.
					isGoodsOnScroll = true;
				}

				if(firstVisibleItem == 0){
					View firstVisibleItemView = goodsListView.getChildAt(0);
					if (firstVisibleItemView != null && firstVisibleItemView.getTop() == 0) {
						isTopGoodsListView = true;
					} else {
						isTopGoodsListView = false;
					}
				} else {
					isTopGoodsListView = false;
				}
			}
		});

		mTopNoticeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the store notice text in a dialog.
				NoticeDialog noticeDialog = new NoticeDialog(mainActivity);
				noticeDialog.show(shopInfo.store_notice);
			}
		});

		// Both cart buttons redraw the goods and category adapters so their counts stay current,
		// then broadcast the cart change.
		goodsAdapter.setOnAddOrLoseClickListener(new SimpleGoodClassAdapter.OnAddOrLoseClickListener() {
			
			@Override
			public void onLoseClick(View add, GoodInfo gi) {
				goodsAdapter.notifyDataSetChanged();
				classAdapter.notifyDataSetChanged();
                mainActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
            }
			
			@Override
			public void onAddClick(View v, GoodInfo gi) {
				// A dot animates from the tapped view's window location to the cart icon's
				// location, but only on API 11 or later. Without a cart icon a toast is shown
				// instead. In both cases the redraw and broadcast below still run.
				if(mainActivity.getCartImageView() != null ) {
                    //获取商品距离屏幕左边和顶边的距离
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ImageView animView = new ImageView(mainActivity.getApplicationContext());
                        animView.setImageResource(R.drawable.shoppage_icon_shopcart_dot);
                        int[] goods_location = new int[2];
                        v.getLocationInWindow(goods_location);
                        //获取购物车距离屏幕左边和顶边的距离
                        int[] cart_location = new int[2];
                        mainActivity.getCartImageView().getLocationInWindow(cart_location);
                        
                        new AddCartAnim(mainActivity).setAnim(animView, goods_location, cart_location);
                    }
                    
                } else {
                    ToastBox.showBottom(mainActivity, "cartImageView = null");
                }
				goodsAdapter.notifyDataSetChanged();
				classAdapter.notifyDataSetChanged();
                mainActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
            }
		});
	}
	
	
	/**
	 * Finds the first top-level category whose stc_id matches, because only top-level ids are
	 * searched. It collapses every other group, selects the match (its first child if it has
	 * children, else the group with child -1) and jumps the goods list to that section. Returns
	 * true whenever stc_id is non-empty and data is loaded, even with no match; otherwise it
	 * returns false.
	 */
	public boolean setSelectStcId(String stc_id){
		if(!TextUtils.isEmpty(stc_id) && recommendInfo!=null){
			for(int i = 0; i < recommendInfo.goods_list.size(); i++){
				if(stc_id.equals(recommendInfo.goods_list.get(i).stc_id)){
					if(recommendInfo.goods_list.get(i).children!=null && recommendInfo.goods_list.get(i).children.size()>0){
						// Set before the jump so the scroll it causes does not move the selection.
						isGoodsOnScroll = false;
						for(int j = 0; j < recommendInfo.goods_list.size(); j++){
							if(j != i){
								if(classListView.isGroupExpanded(j)){
									classListView.collapseGroup(j);
								}
							}
						}
						selectClassGroupIndex = i;
						selectClassChildIndex = 0;
						classAdapter.setSelectPosition(i, 0);
						classListView.setSelectedChild(i, 0, true);
						classListView.expandGroup(selectClassGroupIndex);
						goodsListView.setSelectedGroup(recommendInfo.goods_list.get(i).children.get(0).goodsGroupIndex);
						// Selecting group 0 treats the goods list as at its top and re-enables
						// pull-to-refresh; any other group disables it.
						if(selectClassGroupIndex == 0){
							isTopGoodsListView = true;
							mDataLayout.setEnabled(true);
						}else{
							isTopGoodsListView = false;
							mDataLayout.setEnabled(false);
						}
					} else {
						isGoodsOnScroll = false;
						for(int j = 0; j < recommendInfo.goods_list.size(); j++){
							if(j != i){
								if(classListView.isGroupExpanded(j)){
									classListView.collapseGroup(j);
								}
							}
						}
						selectClassGroupIndex = i;
						selectClassChildIndex = -1;
						classAdapter.setSelectPosition(i, -1);
						classListView.setSelectedGroup(i);
						goodsListView.setSelectedGroup(recommendInfo.goods_list.get(i).goodsGroupIndex);
						if(selectClassGroupIndex == 0){
							isTopGoodsListView = true;
							mDataLayout.setEnabled(true);
						}else{
							isTopGoodsListView = false;
							mDataLayout.setEnabled(false);
						}
					}
					break;
				}
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Works like setSelectStcId but matches stc_name. Here the group is expanded before its first
	 * child is selected.
	 */
	public boolean setSelectStcName(String stc_name){
		if(!TextUtils.isEmpty(stc_name) && recommendInfo!=null){
			for(int i = 0; i < recommendInfo.goods_list.size(); i++){
				if(stc_name.equals(recommendInfo.goods_list.get(i).stc_name)){
					if(recommendInfo.goods_list.get(i).children!=null && recommendInfo.goods_list.get(i).children.size()>0){
						isGoodsOnScroll = false;
						for(int j = 0; j < recommendInfo.goods_list.size(); j++){
							if(j != i){
								if(classListView.isGroupExpanded(j)){
									classListView.collapseGroup(j);
								}
							}
						}
						selectClassGroupIndex = i;
						selectClassChildIndex = 0;
						classAdapter.setSelectPosition(i, 0);
						classListView.expandGroup(selectClassGroupIndex);
						classListView.setSelectedChild(selectClassGroupIndex, 0, true);
						goodsListView.setSelectedGroup(recommendInfo.goods_list.get(i).children.get(0).goodsGroupIndex);
						if(selectClassGroupIndex == 0){
							isTopGoodsListView = true;
							mDataLayout.setEnabled(true);
						}else{
							isTopGoodsListView = false;
							mDataLayout.setEnabled(false);
						}
					} else {
						isGoodsOnScroll = false;
						for(int j = 0; j < recommendInfo.goods_list.size(); j++){
							if(j != i){
								if(classListView.isGroupExpanded(j)){
									classListView.collapseGroup(j);
								}
							}
						}
						selectClassGroupIndex = i;
						selectClassChildIndex = -1;
						classAdapter.setSelectPosition(i, -1);
						classListView.setSelectedGroup(i);
						goodsListView.setSelectedGroup(recommendInfo.goods_list.get(i).goodsGroupIndex);
						if(selectClassGroupIndex == 0){
							isTopGoodsListView = true;
							mDataLayout.setEnabled(true);
						}else{
							isTopGoodsListView = false;
							mDataLayout.setEnabled(false);
						}
					}
					break;
				}
			}
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Field initialisers run before the constructor body, so initView replaces this null. The
	 * scroll-state listeners call it to switch pull-to-refresh on or off.
	 */
	private IScroller iScroller = null;
	/**
	 * execute() redraws both adapters and broadcasts a cart change; the String variant does
	 * nothing.
	 */
	private ITask itask = new ITask() {
		
		@Override
		public void execute() {
			goodsAdapter.notifyDataSetChanged();
			classAdapter.notifyDataSetChanged();
            mainActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
		}
		
		@Override
		public void execute(String value) {
			
		}
	};

}
