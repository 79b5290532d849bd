/*
 * Goods search screen: before a search it shows hot words and de-duplicated search history fetched
 * through a SearchManager. A query from the edit box, a hot word or a history row goes through
 * doSearch, which records it, resets paging and calls loadData. loadData pages results into a
 * GoodsInfoAdapter, and a scroll listener asks for the next page once the last row is visible. A
 * TabStatus field shared by these methods gates requests, and switchStatus maps it and the current
 * page to the loading, empty, error and footer views. Cart add and remove taps refresh the count
 * badge and broadcast a cart-change intent.
 */
package com.elnenia.xd.user.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.SearchManager;
import com.elnenia.xd.user.logic.SearchManagerFactory;
import com.elnenia.xd.user.logic.SearchObjResult;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.FooterLoadingView;
import com.elnenia.xd.user.view.cart.CartActivity;
import com.elnenia.xd.user.view.product.AddCartAnim;
import com.zhimadj.utils.ToastBox;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class GoodsSearchActivity extends BasicActivity implements TextWatcher, OnClickListener, OnEditorActionListener {
	/**
	 * Null until the first reset or load; loadData sends a request only when this is idle, and the
	 * hot-word and history callbacks treat null like idle.
	 */
	private TabStatus status;
	private GoodsInfoAdapter mGoodsInfoAdapter;
	public TextView cartCount;
	public ImageView cartIcon;
	private EditText mEditText;
	private View mDeleteBtn;
	private ListView mGoodsList;
	private FooterLoadingView mFootLoadingView;
	/**
	 * Every SearchManager callback posts its work through this handler, so views are touched on
	 * the thread that created the activity.
	 */
	private Handler handler = new Handler();
	private SearchHistoryAdapter mSearchhistoryAdapter;
	private ListView mSearchHistoryListView;
	private ArrayList<String> mSearchHistoryList;
	private TextView mClearHistoryTextView;
	private FlowLayout mHotSearchFlowLayout;
	private ViewGroup mHotSearchLayout, mHistorySearchLayout;
	private SearchManager mSearchManager;

	private Handler mHandler = new Handler();
	/**
	 * Query of the current search; loadData snapshots it so that late replies for a previous word
	 * are dropped.
	 */
	private String searchWords = "";

	private boolean mInStore;

	private ShopInfo mCurShopInfo;
	private String mRegionId;
	private String mliveAreaId;
	/**
	 * Store id from the shop_info extra, sent with each goods request; it stays null when no shop
	 * was passed.
	 */
	private String mStoreId;

	/**
	 * 1-based page for the next request; it goes up only after a page that is not the last has
	 * arrived.
	 */
	private int mCurrentPage = 1;

	@Override
	protected int getInflateLayout() {
		return R.layout.activity_goods_search;
	}

	/**
	 * The badge is hidden at zero instead of showing 0; the count comes from the app-wide carts
	 * manager, so it includes adds made on other screens.
	 */
	private void updateCartCount() {
		int count = myApp.cartsManager.getTotalCount();
		if (count == 0) {
			cartCount.setVisibility(View.INVISIBLE);
		} else {
			cartCount.setVisibility(View.VISIBLE);
			cartCount.setText(Integer.toString(count));
		}
	}

	@Override
	protected void init() {
		mSearchManager = (SearchManager) SearchManagerFactory.createInterFace(this);
		Intent intent = getIntent();
		if (intent != null) {
			mInStore = intent.getBooleanExtra("in_store", false);
			mRegionId = intent.getStringExtra("region_id");

			mliveAreaId = intent.getStringExtra("live_area_id");

			// shop_info is optional; without it mStoreId stays null and only the region and
			// live-area ids scope the search.
			Object obj = intent.getSerializableExtra("shop_info");
			if (obj != null) {
				mCurShopInfo = (ShopInfo) obj;
				mStoreId = mCurShopInfo.store_id;
			}
		}
		// Views are built after the intent is read. The initial searches come after that because
		// their callbacks touch these views.
		initView();
		loadInitSearch();
	}

	@Override
	public View onCreateView() {
		return null;
	}

	@Override
	public void onReload() {
		// Re-runs the query in the edit box; doSearch resets paging, so this starts again from
		// page 1, and an empty box only shows the toast.
		doSearch(mEditText.getText().toString().trim());
	}

	private void fillHotSearchLayout(ArrayList<String> hotList) {
		// Each word gets its own inflated chip that carries the word as its tag, so the click
		// handler reads the word back from the view instead of capturing the list.
		for (final String item : hotList) {
			FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
					FlowLayout.LayoutParams.WRAP_CONTENT);
			View view = View.inflate(getApplicationContext(), R.layout.search_hot_item, null);
			TextView hotwordView = (TextView) view.findViewById(R.id.hotword);
			hotwordView.setTag(item);
			hotwordView.setText(item);
			hotwordView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String word = (String) v.getTag();
					doSearch(word);
				}
			});
			mHotSearchFlowLayout.addView(view, layoutParams);
		}
	}

	private void loadInitSearch() {
		mSearchManager.getHotSearch(new ManagerCallback() {
			@Override
			public void onSucc(final Object data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> result = (ArrayList<String>) data;
						// The hot-word block is shown only before any search (status null) or while
						// idle with no results, so a late response does not cover a search that has
						// started. The words are added either way.
						if ((status == null || status == TabStatus.idle) && (mGoodsInfoAdapter.getCount() == 0)) {
							mHotSearchLayout.setVisibility(View.VISIBLE);
						}
						fillHotSearchLayout(result);
					}
				});
			}

			@Override
			public void onFail(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						handleFilter(e);
						mHotSearchLayout.setVisibility(View.GONE);
					}
				});
			}
		});

		mSearchManager.getSearchHistory(new ManagerCallback() {
			@Override
			public void onSucc(final Object data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> result = (ArrayList<String>) data;
						// Shown only while no search has started, as the hot words are.
						if ((status == null || status == TabStatus.idle) && (mGoodsInfoAdapter.getCount() == 0)) {
							mHistorySearchLayout.setVisibility(View.VISIBLE);
						}
						// History is rebuilt from the reply and keeps the first occurrence of each
						// word in order; for example [a, b, a] is shown as [a, b].
						mSearchHistoryList.clear();
						for (String s : result) {
							if (!mSearchHistoryList.contains(s)) {
								mSearchHistoryList.add(s);
							}
						}
						mSearchhistoryAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onFail(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						handleFilter(e);
						mHistorySearchLayout.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	private void initView() {
		mSearchManager = (SearchManager) SearchManagerFactory.createInterFace(this);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cartIcon = (ImageView) findViewById(R.id.cart_icon);
		cartCount = (TextView) findViewById(R.id.cart_count);

		updateCartCount();
		cartIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CartActivity.class);
				startActivity(intent, false);
			}
		});

		mEditText = (EditText) findViewById(R.id.edit_text);
		mEditText.addTextChangedListener(this);
		mEditText.setOnEditorActionListener(this);
		findViewById(R.id.search).setOnClickListener(this);
		mDeleteBtn = findViewById(R.id.delete_icon);
		mDeleteBtn.setOnClickListener(this);
		mGoodsList = (ListView) findViewById(R.id.goods_list);

		// The footer is inflated without a parent and added to the list, so it scrolls after the
		// last result; its click retries only when the previous page load failed.
		mFootLoadingView = (FooterLoadingView) getLayoutInflater().inflate(R.layout.view_footer_loading, null);
		mFootLoadingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (status == TabStatus.error_retry) {
					doReload();
				}
			}
		});
		// 上拉
		mGoodsList.setOnScrollListener(mScrollListener);
		// The footer is added before setAdapter below; on older platforms ListView rejects
		// addFooterView after an adapter is set.
		mGoodsList.addFooterView(mFootLoadingView);

		mSearchHistoryListView = (ListView) findViewById(R.id.search_history_list);
		mSearchHistoryList = new ArrayList<String>();
		mSearchhistoryAdapter = new SearchHistoryAdapter(this, mSearchHistoryList);
		mSearchHistoryListView.setAdapter(mSearchhistoryAdapter);
		mSearchHistoryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The word is read from the row view's R.id.keyword tag, not from
				// mSearchHistoryList by position.
				String keyword = (String) view.getTag(R.id.keyword);
				doSearch(keyword);
			}
		});

		mHotSearchFlowLayout = (FlowLayout) findViewById(R.id.flow_layout);
		mHotSearchLayout = (ViewGroup) findViewById(R.id.hot_layout);
		mHistorySearchLayout = (ViewGroup) findViewById(R.id.history_layout);

		// The list starts empty; loadData writes goodInfoList directly and then calls initTotal
		// and notifyDataSetChanged.
		mGoodsInfoAdapter = new GoodsInfoAdapter(this, myApp.cartsManager, null, new ArrayList<GoodInfo>());
		mGoodsInfoAdapter.setOnAddOrLoseClickListener(new GoodsInfoAdapter.OnAddOrLoseClickListener() {
			@Override
			public void onLoseClick(View add, GoodInfo gi) {
				// Rows are redrawn so quantities match the cart, then the badge is updated, and
				// other screens are told through the cart-change broadcast.
				mGoodsInfoAdapter.notifyDataSetChanged();
				updateCartCount();
				sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
			}

			@Override
			public void onAddClick(View v, GoodInfo gi) {
				updateCartCount();
				if (cartCount != null) {
					// The fly-to-cart dot runs only on Honeycomb and up, from the tapped button's
					// window position to the cart count badge.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						// 动画掉落效果
						ImageView animView = new ImageView(getApplicationContext());
						animView.setImageResource(R.drawable.shoppage_icon_shopcart_dot);
						int[] startLocation = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
						v.getLocationInWindow(startLocation);// 这是获取购买按钮的在屏幕的X、Y坐标（这也是动画开始的坐标）
						int[] endLocation = new int[2];
						cartCount.getLocationInWindow(endLocation);
						new AddCartAnim(GoodsSearchActivity.this)
								.setAnim(animView, startLocation, endLocation);// 开始执行动画
					}
				} else {
					ToastBox.showBottom(GoodsSearchActivity.this, "cartImageView = null");
				}

				mGoodsInfoAdapter.notifyDataSetChanged();
				sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
			}
		});
		mGoodsList.setAdapter(mGoodsInfoAdapter);
		mClearHistoryTextView = (TextView) findViewById(R.id.clear_history);
		mClearHistoryTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHistorySearchLayout.setVisibility(View.GONE);
				// The history block is hidden at once; clearSearchHistory gets no callback, so the
				// result of clearing is not observed here.
				mSearchManager.clearSearchHistory(null);
			}
		});
	}

	/**
	 * Retry entry for the footer: forcing idle lets loadData send the same page again, because a
	 * failure does not advance mCurrentPage.
	 */
	private void doReload() {
		status = TabStatus.idle;
		loadData();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action, not only the search key, resets paging and searches the trimmed text;
		// returning true consumes the action.
		reset();
		doSearch(mEditText.getText().toString().trim());
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mEditText.getText().toString().length() > 0) {
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			reset();
			doSearch(mEditText.getText().toString().trim());
			break;
		case R.id.delete_icon:
			// Clears only the text; results and the hot-word and history blocks stay as they are.
			mEditText.setText("");
			break;
		default:
			break;
		}
	}

	private void doSearch(String search) {
		// Empty input shows a toast and returns before reset, so paging state and the shown
		// results are untouched.
		if (TextUtils.isEmpty(search)) {
			Toast.makeText(this, "木有输入内容~", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Order matters here: reset sets status to idle so loadData is not skipped, and
			// searchWords must be set before loadData snapshots it. Writing the word into the box
			// keeps onReload on the same query when it came from a hot word or a history row.
			reset();
			mEditText.setText(search);
			mEditText.setSelection(search.length());
			mSearchManager.addGoodSearchItem(search);
			searchWords = search;
			loadData();
			Utils.hideInputMethod(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cart quantities may have changed on other screens, so the rows and the badge are
		// refreshed on return.
		mGoodsInfoAdapter.notifyDataSetChanged();
		updateCartCount();
	}

	public void reset() {
		mCurrentPage = 1;
		status = TabStatus.idle;

	}

	/**
	 * 上拉加载更多
	 */
	private OnScrollListener mScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// This fires whenever the last visible row is the final item, the footer included; for
			// example, 3 results plus the footer, all 4 visible, gives 0 + 4 == 4. The idle check
			// in loadData keeps repeated calls from sending more requests.
			int lastItem = firstVisibleItem + visibleItemCount;
			if (lastItem == totalItemCount) {
				loadData();
			}
		}
	};

	/**
	 * Starts a page request only when idle. This drops repeat scroll triggers while a request is
	 * loading, and stops paging after the last page or an error. Results are written on page
	 * mCurrentPage with the current searchWords; a reply for another word or page, left over from
	 * an earlier search, is dropped.
	 */
	public void loadData() {
		if (status == TabStatus.idle) {
			// Snapshots used by the stale-reply check in both callbacks.
			final String words = searchWords;
			final int page = mCurrentPage;
			status = TabStatus.loading;
			// Any request hides the hot-word and history blocks, so the results take their place.
			mHotSearchLayout.setVisibility(View.GONE);
			mHistorySearchLayout.setVisibility(View.GONE);
			switchStatus();
			mSearchManager.getSearchGoodsList(new ManagerCallback() {

				@SuppressWarnings("unchecked")
				@Override
				public void onSucc(final Object data) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (!words.equals(searchWords) || page != mCurrentPage) {
								return;
							}
							SearchObjResult result = (SearchObjResult) data;
							List<GoodInfo> goodInfos = (List<GoodInfo>) result.object;
							// Page 1 replaces the list and scrolls to the top; later pages append.
							if (mCurrentPage == 1) {
								mGoodsInfoAdapter.goodInfoList.clear();
							}
							mGoodsInfoAdapter.goodInfoList.addAll(goodInfos);
							mGoodsInfoAdapter.initTotal();
							mGoodsInfoAdapter.notifyDataSetChanged();
							if (mCurrentPage == 1) {
								mGoodsList.setSelection(0);
							}
							// A non-final page advances the page number so that the next scroll
							// load asks for the following page; the last page sets finished, and
							// scrolling stops sending requests.
							status = result.isEnd ? TabStatus.finished : TabStatus.idle;
							if (!result.isEnd) {
								mCurrentPage++;
							}
							switchStatus();
						}
					});
				}

				@Override
				public void onFail(final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!words.equals(searchWords) || page != mCurrentPage) {
								return;
							}
							handleFilter(e);
							// error_retry blocks scroll loads until the footer click or a new
							// search; mCurrentPage is unchanged, so a retry asks for the same
							// page.
							status = TabStatus.error_retry;
							switchStatus();
						}
					});
				}
			}, searchWords, mRegionId, mliveAreaId, mStoreId, mCurrentPage);
		}
	}

	/**
	 * Maps status and page to screen state: on page 1 it uses the full-screen loading, empty and
	 * error layouts, and on later pages it toggles only the footer's spinner and reload row.
	 */
	private void switchStatus() {
		switch (status) {
		case idle:
			showDataLayout();
			mFootLoadingView.mReloadView.setVisibility(View.GONE);
			mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
			break;
		case loading:
			if (mCurrentPage == 1) {
				showLoadingLayout();
				mFootLoadingView.mReloadView.setVisibility(View.GONE);
				mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
			} else {
				showDataLayout();
				mFootLoadingView.mReloadView.setVisibility(View.GONE);
				mFootLoadingView.mLoadingLayout.setVisibility(View.VISIBLE);
			}
			break;
		case finished:
			showDataLayout();
			// In finished, mCurrentPage still equals the page just loaded, because it advances
			// only on non-final pages, so an empty list on page 1 means no match and shows the
			// empty layout.
			if (mCurrentPage == 1) {
				if (mGoodsInfoAdapter.goodInfoList.size() > 0) {
					showDataLayout();
				} else {
					showEmptyLayout("没有找到相关商品");
				}
			}
			mFootLoadingView.mReloadView.setVisibility(View.GONE);
			mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
			break;
		case error_retry:
			showDataLayout();
			if (mCurrentPage == 1) {
				Toast.makeText(this, "网络连接不可用,请稍后重试", Toast.LENGTH_SHORT).show();
				mFootLoadingView.mReloadView.setVisibility(View.GONE);
				mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
				showErrorLayout(ERROR_TYPE_WIFI);
			} else {
				Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
				mFootLoadingView.mReloadView.setVisibility(View.VISIBLE);
				mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * idle lets a request start; loading and finished block one; error_retry blocks one until it
	 * is retried.
	 */
	enum TabStatus {
		idle, error_retry, loading, finished
	}

}
