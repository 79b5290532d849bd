/*
 * Builds and drives a store's home screen: a scrolling list whose header holds a banner carousel,
 * a grid of category shortcuts and a topic block, with goods rows below and a footer link to
 * another tab. MainController posts first-load and refresh results to mHandler. A success fills
 * each of these sections and hands the store and per-category limits to the app's cart manager. On
 * the first success with an open store, it also asks IndexController for the device location, and
 * that result can prompt the user to pick another delivery area. Each area pick on the page goes
 * through LocationSearchActivity and a ResultReceiver that stores areaInfo and reloads, while the
 * banner advances on its own handler every three seconds between onResume and onPause.
 */
package com.elnenia.xd.user.view.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.ErrorLayout;
import com.elnenia.xd.user.Widget.LoadingLayout;
import com.elnenia.xd.user.activity.FeedBackActivity;
import com.elnenia.xd.user.activity.GoodsSearchActivity;
import com.elnenia.xd.user.activity.LocationSearchActivity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.VoucherActivity;
import com.elnenia.xd.user.activity.dialog.StoreCloseDialog;
import com.elnenia.xd.user.activity.dialog.StoreRestDialog;
import com.elnenia.xd.user.api.bean.ROAreaChange;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.GoodClass;
import com.elnenia.xd.user.model.HomeClass;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.ROHome;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.Topic;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.BannerPagerAdapter;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.ProfileController;
import com.elnenia.xd.user.view.UMengFragment;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.SysUtils;
import com.zhimadj.utils.ToastBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home tab fragment. The controllers post their results to mHandler, and the banner auto-scroll
 * runs on a separate handler, mBannerHandler.
 */
public class HomeFragment extends UMengFragment {
	/**
	 * Used only on mBannerHandler, so it cannot clash with the result codes handled by mHandler.
	 */
	private static final int MSG_BANNER_SCROLL = 101;

	// 首页UI
	protected ViewGroup homeLayout;
	/**
	 * Pull-to-refresh container around the list; it stays hidden until the first successful load
	 * and is disabled while a finger is on the banner.
	 */
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Full-page error view shown after a failed first load; its button retries through
	 * refreshHome(null).
	 */
	private ErrorLayout mRefreshErrorLayout;
	/**
	 * Spinner started by refreshHome and stopped by either first-load result.
	 */
	private LoadingLayout mLoadingLayout;

	/**
	 * Top bar whose background alpha follows the list scroll, from clear over the banner to opaque
	 * once the header has moved up 132dp.
	 */
	private RelativeLayout mHeadLocationLayout;
	private ImageView mLocationIcon;
	private ImageView mLocationArrow;
	private TextView mLocationName;
	private ImageView mSearchIcon;
	private LinearLayout mLocationLayout;
	/**
	 * Divider under the top bar, made visible only once the bar is fully opaque.
	 */
	private View mLocationLine;

	// header
	private View homeHeader;
	public View home_banner;
	public ViewPager mBannerViewPager;
	public CirclePageIndicator mBannerIndicator;
	/**
	 * Starts with an empty list; each successful load replaces its banners.
	 */
	public BannerPagerAdapter mBannerPagerAdapter;
	/**
	 * Holds the rows of four category shortcuts that fillHomeClass rebuilds on every load.
	 */
	public LinearLayout classLayout;
	public LinearLayout home_topic_layout;
	public LinearLayout home_topic_content;

	// footer
	private View homeFooter;
	private View homeFooterClickLayout;

	private ListView listView;
	private HomeAdapter homeAdapter;

	private MainController mMainController;
	private IndexController mIndexController;
	private ProfileController mProfileController;

	/**
	 * Last home response, from either a first load or a refresh.
	 */
	private ROHome roHome = null;
	/**
	 * Scroll offset in pixels (132dp) at which the top bar becomes fully opaque; set in
	 * setupViews.
	 */
	private int yDistance = 0;
	/**
	 * Scroll offset in pixels (24dp) up to which the top bar shows white icons over the banner.
	 */
	private int yChangeDistance = 0;

	/**
	 * Receives controller results on the main thread: MainController's home codes for the first
	 * load and the pull-to-refresh, and IndexController's change-location code with an AMapLocation.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A failed first load swaps the spinner for the error page; its network-error flag
			// starts false and is set only when the error is not a ServerException.
			case MainController.MSG_GET_HOME_FAIL:
				mLoadingLayout.stopLoading();
				mLoadingLayout.setVisibility(View.GONE);
				mRefreshErrorLayout.setVisibility(View.VISIBLE);
				mRefreshErrorLayout.setNetError(false);
				mRefreshLayout.setVisibility(View.GONE);
				// When handleFilter returns true the error counts as handled, and no dialog or
				// toast follows.
				if (handleFilter(msg.obj)) {
					break;
				}
				if (msg.obj instanceof ServerException) {
					ServerException se = (ServerException) msg.obj;
					// Server code 10 opens the store-closed dialog, whose button sends the user to
					// pick another area; any other server code only shows the server's message.
					if (se.getCode() == 10) {
						final StoreCloseDialog dialog = new StoreCloseDialog(
								mActivity);
						dialog.show(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
								Intent intent = new Intent(mActivity,
										LocationSearchActivity.class);
								ResultReceiver mReceiver = new ResultReceiver(
										null) {
									@Override
									protected void onReceiveResult(
											int resultCode, Bundle resultData) {
										// Only a confirmed pick replaces areaInfo and reloads;
										// backing out leaves the page as it was.
										if (resultCode == Activity.RESULT_OK) {
											areaInfo = (LiveAreaInfo) resultData
													.getSerializable("liveareainfo");
											refreshHome(areaInfo);
										}
									}
								};
								intent.putExtra("result_receiver", mReceiver);
								startActivity(intent);
								mActivity.overridePendingTransition(
										R.anim.in_from_right, R.anim.out_staying);
							}
						});
					} else {
						showToast(se.getMsg());
					}
				} else {
					showToast("加载失败");
					mRefreshErrorLayout.setNetError(true);
				}
				break;
			case MainController.MSG_GET_HOME_SUCC:
				mLoadingLayout.stopLoading();
				mLoadingLayout.setVisibility(View.GONE);
				mRefreshErrorLayout.setVisibility(View.GONE);
				mRefreshLayout.setVisibility(View.VISIBLE);
				roHome = (ROHome) msg.obj;
				// Must run before the resting check below, because it is the step that sets
				// shopInfo from roHome.store.
				refreshShoppingCart(roHome);
				// Only an empty, non-null list hides the banner; otherwise the adapter gets the
				// new list.
				if (roHome.banner_list != null
						&& roHome.banner_list.size() == 0) {
					home_banner.setVisibility(View.GONE);
				} else {
					home_banner.setVisibility(View.VISIBLE);
					mBannerPagerAdapter.setBanners(roHome.banner_list);
					mBannerPagerAdapter.notifyDataSetChanged();
				}
				// Restarting the tick also clears any pending one, so repeated loads keep a single
				// timer.
				startAutoScroll();
				fillHomeClass(roHome.nav_list);
				fillTopicLayout(roHome.topic_list);
				homeAdapter.setData(roHome.goods_list);
				homeAdapter.notifyDataSetChanged();
				// A resting store shows the rest dialog instead of the location check, and isFirst
				// stays true so the check runs after a later successful load that finds the store
				// open.
				if (ShopInfo.STATE_RESTING.equals(shopInfo.store_state)) {
					final StoreRestDialog dialog = new StoreRestDialog(
							mActivity);
					dialog.show(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
							Intent intent = new Intent(mActivity,
									LocationSearchActivity.class);
							ResultReceiver mReceiver = new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode,
										Bundle resultData) {
									if (resultCode == Activity.RESULT_OK) {
										areaInfo = (LiveAreaInfo) resultData
												.getSerializable("liveareainfo");
										refreshHome(areaInfo);
									}
								}
							};
							intent.putExtra("result_receiver", mReceiver);
							startActivity(intent);
							mActivity.overridePendingTransition(
									R.anim.in_from_right, R.anim.out_staying);
						}
					});
				} else if (isFirst) {
					// Cleared before the request so the location check runs at most once per
					// fragment instance.
					isFirst = false;
					mIndexController.getChangeLocation();
				}
				break;
			// A failed refresh keeps the current content on screen and only ends the pull spinner,
			// unlike a failed first load, which shows the error page.
			case MainController.MSG_GET_HOME_REFRESH_FAIL:
				mRefreshLayout.setRefreshing(false);
				if (handleFilter(msg.obj)) {
					break;
				}
				if (msg.obj instanceof ServerException) {
					ServerException se = (ServerException) msg.obj;
					if (se.getCode() == 10) {
						final StoreCloseDialog dialog = new StoreCloseDialog(
								mActivity);
						dialog.show(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
								Intent intent = new Intent(mActivity,
										LocationSearchActivity.class);
								ResultReceiver mReceiver = new ResultReceiver(
										null) {
									@Override
									protected void onReceiveResult(
											int resultCode, Bundle resultData) {
										if (resultCode == Activity.RESULT_OK) {
											areaInfo = (LiveAreaInfo) resultData
													.getSerializable("liveareainfo");
											refreshHome(areaInfo);
										}
									}
								};
								intent.putExtra("result_receiver", mReceiver);
								startActivity(intent);
								mActivity.overridePendingTransition(
										R.anim.in_from_right, R.anim.out_staying);
							}
						});
					} else {
						showToast(se.getMsg());
					}
				} else {
					showToast("加载失败");
				}
				break;
			// Same handling as a first-load success, plus a confirmation toast; the loading layout
			// is not touched because a refresh never showed it.
			case MainController.MSG_GET_HOME_REFRESH_SUCC:
				mRefreshLayout.setRefreshing(false);
				showToast("刷新成功");
				roHome = (ROHome) msg.obj;
				refreshShoppingCart(roHome);
				if (roHome.banner_list != null
						&& roHome.banner_list.size() == 0) {
					home_banner.setVisibility(View.GONE);
				} else {
					home_banner.setVisibility(View.VISIBLE);
					mBannerPagerAdapter.setBanners(roHome.banner_list);
					mBannerPagerAdapter.notifyDataSetChanged();
				}
				startAutoScroll();
				fillHomeClass(roHome.nav_list);
				fillTopicLayout(roHome.topic_list);
				homeAdapter.setData(roHome.goods_list);
				homeAdapter.notifyDataSetChanged();
				if (ShopInfo.STATE_RESTING.equals(shopInfo.store_state)) {
					final StoreRestDialog dialog = new StoreRestDialog(
							mActivity);
					dialog.show(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
							Intent intent = new Intent(mActivity,
									LocationSearchActivity.class);
							ResultReceiver mReceiver = new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode,
										Bundle resultData) {
									if (resultCode == Activity.RESULT_OK) {
										areaInfo = (LiveAreaInfo) resultData
												.getSerializable("liveareainfo");
										refreshHome(areaInfo);
									}
								}
							};
							intent.putExtra("result_receiver", mReceiver);
							startActivity(intent);
							mActivity.overridePendingTransition(
									R.anim.in_from_right, R.anim.out_staying);
						}
					});
				} else if (isFirst) {
					isFirst = false;
					mIndexController.getChangeLocation();
				}
				break;
			default:
				break;
			// Location fix from IndexController: its coordinates and the current live_area_id go
			// to the server, and an is_change of 1 in the reply prompts the user with the reply's
			// desc text.
			case IndexController.MSG_GET_CHANGE_LOCATION_SUCC:
				AMapLocation aMapLocation = (AMapLocation) msg.obj;
				myApp.apiService.userImpl.getAreaChange(mActivity, aMapLocation
						.getLongitude(), aMapLocation.getLatitude(),
						areaInfo.live_area_id,

				new Response.Listener<ROAreaChange>() {
					@Override
					public void onResponse(ROAreaChange roAreaChange) {
						if (roAreaChange.is_change == 1) {
							// The prompt is skipped when the activity is gone or finishing, since
							// the dialog needs a live window.
							if (mActivity != null && !mActivity.isFinishing())
								new AlertDialog.Builder(mActivity)
										.setTitle("下单地址提醒")
										.setMessage(roAreaChange.desc)
										.setNegativeButton("继续浏览", null)
										.setPositiveButton("换个地址",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface d,
															int which) {
														Intent intent = new Intent(
																mActivity,
																LocationSearchActivity.class);
														ResultReceiver mReceiver = new ResultReceiver(
																null) {
															@Override
															protected void onReceiveResult(
																	int resultCode,
																	Bundle resultData) {
																if (resultCode == Activity.RESULT_OK) {
																	areaInfo = (LiveAreaInfo) resultData
																			.getSerializable("liveareainfo");
																	refreshHome(areaInfo);
																}
															}
														};
														intent.putExtra(
																"result_receiver",
																mReceiver);
														startActivity(intent);
														mActivity
																.overridePendingTransition(
																		R.anim.in_from_right,
																		R.anim.out_staying);
													}
												}).show();
						}
					}
				}, new Response.ErrorListener() {
					// Errors from this area check are dropped without any message to the user.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
				break;
			}
		}
	};

	/**
	 * Gates the one-time location check that follows a successful load.
	 */
	public boolean isFirst = true;

	/**
	 * Current delivery area: taken from the launching intent, else from MainController's stored
	 * value, then replaced by each area pick.
	 */
	public LiveAreaInfo areaInfo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Controllers are created once and kept if the fragment attaches again; all three post
		// their results to mHandler.
		if (mMainController == null) {
			mMainController = new MainController(activity, mHandler);
		}

		if (mIndexController == null) {
			mIndexController = new IndexController(activity, mHandler);
		}

		if (mProfileController == null) {
			mProfileController = new ProfileController(activity, mHandler);
		}

		// Requested on every attach, not only the first.
		mIndexController.requestStartupPics();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.d("HomeFragment--->onCreateView");
		// Runs the update check each time a view is requested, even when the cached layout is
		// reused.
		checkUpdate();
		// The inflated layout is cached across view recreation. Returning a view that still has a
		// parent throws IllegalStateException, so it is detached from the old parent first.
		if (homeLayout == null) {
			homeLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(
					R.layout.fragment_home, null);
			setupViews();
		} else {
			ViewGroup parent = (ViewGroup) homeLayout.getParent();
			if (parent != null) {
				parent.removeView(homeLayout);
			}
		}
		return homeLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The intent's area extra wins; MainController's saved area is the fallback when the
		// intent has none.
		Intent intent = mActivity.getIntent();
		areaInfo = (LiveAreaInfo) intent
				.getSerializableExtra("liveareainfo");
		if (areaInfo == null) {
			areaInfo = mMainController.getLiveInfo();
		}
		// With no INTENT_FROM extra the default is INTENT_FROM_INDEX, so the page loads; launches
		// marked with another value skip the automatic load.
		int from = intent.getIntExtra(MainActivity.INTENT_FROM,
				MainActivity.INTENT_FROM_INDEX);
		if (from == MainActivity.INTENT_FROM_INDEX) {
			refreshHome(areaInfo);
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtils.d("HOME--->onHiddenChanged()");
		// When the tab becomes visible again the goods rows are redrawn and the cart-change
		// broadcast is sent again.
		if (!hidden) {
			if (homeAdapter != null) {
				this.homeAdapter.notifyDataSetChanged();
			}
			mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d("HOME--->onResume()");
		// The adapter exists only after setupViews, so this skips the redraw and the banner
		// restart on a resume before the view is built; the broadcast goes out either way.
		if (homeAdapter != null) {
			this.homeAdapter.notifyDataSetChanged();
			startAutoScroll();
		}
		mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// The banner stops turning while the page is away; onResume starts it again.
		stopAutoScroll();
	}

	private ShopInfo shopInfo;

	/**
	 * Makes the loaded store the cart manager's current store and saves it. The map gives each
	 * category id its order limit, covering top-level categories and one level of children, and a
	 * repeated stc_id keeps the value put last. The broadcast afterwards tells listeners the cart
	 * state changed.
	 */
	public void refreshShoppingCart(ROHome roHome) {
		// shopInfo is read later by the search button and by the resting check in mHandler.
		shopInfo = roHome.store;

		// per-category order limits, including sub-categories
		Map<String, Integer> stcLimit = new HashMap<String, Integer>();

		for (GoodClass gc : roHome.cate_list) {
			stcLimit.put(gc.stc_id, gc.order_goods_limit);
			if (gc.children.size() > 0) {
				for (GoodClass gc1 : gc.children) {
					stcLimit.put(gc1.stc_id, gc1.order_goods_limit);
				}
			}
		}
		myApp.cartsManager.setCurrentStoreId(shopInfo.store_id);
		myApp.cartsManager.setCurrentStcLimit(stcLimit);
		myApp.cartsManager.setCurrentStore(shopInfo);
		myApp.cartsManager.save();
		mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
	}

	@SuppressWarnings("deprecation")
	private void setupViews() {
		if (homeLayout != null) {
			mRefreshLayout = (SwipeRefreshLayout) homeLayout
					.findViewById(R.id.home_swipe_refresh_layout);
			mRefreshLayout.setColorSchemeColors(0xff33c298);
			// 第一次进入页面前不要显示header头
			mRefreshLayout.setVisibility(View.INVISIBLE);
			mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
			// A pull re-fetches through getHomeRefresh, whose result arrives as the REFRESH codes
			// in mHandler.
			mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					mMainController.getHomeRefresh();
				}
			});

			mRefreshErrorLayout = (ErrorLayout) homeLayout
					.findViewById(R.id.refresh_error_layout);
			mRefreshErrorLayout.setErrorImg(R.drawable.emptypage_icon_wifi);
			mRefreshErrorLayout.setErrorMsg("网络不给力");
			mRefreshErrorLayout.setFixActionTitle("刷新");
			// Passing null keeps the area label unchanged and reloads for the current area.
			mRefreshErrorLayout.setFixActionLisener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshHome(null);
				}
			});

			mLoadingLayout = (LoadingLayout) homeLayout
					.findViewById(R.id.main_loading_layout);

			mHeadLocationLayout = (RelativeLayout) homeLayout
					.findViewById(R.id.head_location_layout);
			mHeadLocationLayout.setBackgroundColor(0xffffffff);
			mLocationIcon = (ImageView) homeLayout
					.findViewById(R.id.location_icon);
			mLocationArrow = (ImageView) homeLayout
					.findViewById(R.id.location_arrow);
			mLocationName = (TextView) homeLayout
					.findViewById(R.id.location_text);
			mLocationLayout = (LinearLayout) homeLayout
					.findViewById(R.id.location_layout);
			mLocationLine = homeLayout
					.findViewById(R.id.head_location_line);
			// Opens the area search; the ResultReceiver put in the intent carries the chosen
			// LiveAreaInfo back under the key liveareainfo.
			mLocationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity,
							LocationSearchActivity.class);
					ResultReceiver mReceiver = new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode,
								Bundle resultData) {
							if (resultCode == Activity.RESULT_OK) {
								areaInfo = (LiveAreaInfo) resultData
										.getSerializable("liveareainfo");
								refreshHome(areaInfo);
							}
						}
					};
					intent.putExtra("result_receiver", mReceiver);
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.in_from_right,
							R.anim.out_staying);
				}
			});

			mSearchIcon = (ImageView) homeLayout.findViewById(R.id.search);
			mSearchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing until a load has set shopInfo; the search opens limited to this
					// store.
					if (shopInfo != null) {
						Intent intent = new Intent(v.getContext(),
								GoodsSearchActivity.class);
						intent.putExtra("in_store", true); // search goods in
															// current store
						intent.putExtra("shop_info", shopInfo);
						mActivity.startActivity(intent);
					}
				}
			});

			// Thresholds are converted to pixels once, because the list reports scroll offsets in
			// pixels.
			yDistance = SysUtils.dipToPx(mActivity, 132);
			yChangeDistance = SysUtils.dipToPx(mActivity, 24);
			listView = (ListView) homeLayout.findViewById(R.id.home_data_list);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Only while the header is the first visible row can its top offset tell how
					// far the page has scrolled; after it leaves, the bar stays opaque.
					if (firstVisibleItem == 0) {
						View firstTopChild = view
								.getChildAt(firstVisibleItem);
						if (firstTopChild != null) {
							// h is how far the header has moved up; for example at density 2,
							// yDistance is 264 px, and an h of 132 px gives an alpha of 255 * 132
							// / 264 = 127.
							float h = Math.abs(firstTopChild.getTop());
							if (h <= yDistance) {
								// Within the first 24dp the bar shows white icons on the location
								// pill background; past that the pill loses its background and the
								// icons turn black.
								if (h <= yChangeDistance) {
									mLocationLayout
											.setBackgroundResource(R.drawable.home_location_bg);
									mLocationIcon
											.setImageResource(R.drawable.home_location_white);
									mLocationName.setTextColor(0xffffffff);
									mLocationArrow
											.setImageResource(R.drawable.home_location_arrow_white);
									mSearchIcon
											.setImageResource(R.drawable.home_search_white);
									mLocationLine.setVisibility(View.GONE);
								} else {
									mLocationLayout
											.setBackgroundResource(0);
									mLocationIcon
											.setImageResource(R.drawable.home_location_black);
									mLocationName.setTextColor(0xff000000);
									mLocationArrow
											.setImageResource(R.drawable.home_location_arrow_black);
									mSearchIcon
											.setImageResource(R.drawable.home_search_black);
									mLocationLine.setVisibility(View.GONE);
								}
								// header fades in while the list scrolls up
								int alpha = (int) (255 * h / yDistance);
								mHeadLocationLayout.getBackground().setAlpha(
										alpha);
							} else {
								mHeadLocationLayout.getBackground().setAlpha(
										255);

								mLocationLine.setVisibility(View.VISIBLE);
							}

						} else {
							mHeadLocationLayout.getBackground().setAlpha(255);
							mLocationLine.setVisibility(View.VISIBLE);
						}
					} else {
						mHeadLocationLayout.getBackground().setAlpha(255);
						mLocationLine.setVisibility(View.VISIBLE);
					}

				}
			});

			// Banner height keeps a 360 to 750 ratio with the screen width; a 1080 px wide screen
			// gives 1080 * 360 / 750 = 518 px after integer division.
			int banner_height = (SysUtils.getDeviceWidth(mActivity) * 360) / 750;
			homeHeader = View.inflate(mActivity, R.layout.home_header, null);
			home_banner = homeHeader.findViewById(R.id.home_banner);
			// Hidden until a load brings a non-empty banner list.
			home_banner.setVisibility(View.GONE);
			mBannerViewPager = (ViewPager) homeHeader
					.findViewById(R.id.banner_viewpager);
			mBannerIndicator = (CirclePageIndicator) homeHeader
					.findViewById(R.id.banner_indicator);
			mBannerPagerAdapter = new BannerPagerAdapter(mActivity,
					new ArrayList<>(), banner_height);
			mBannerViewPager.setAdapter(mBannerPagerAdapter);
			mBannerIndicator.setViewPager(mBannerViewPager);
			mBannerIndicator.setOnPageChangeListener(
					new BannerPageChangeLisener());
			classLayout = (LinearLayout) homeHeader.findViewById(R.id.home_class);
			home_topic_layout = (LinearLayout) homeHeader.findViewById(R.id.home_topic_layout);
			home_topic_content = (LinearLayout) homeHeader.findViewById(R.id.home_topic_content);
			// Header and footer are added before setAdapter, which ListView required on older
			// Android versions.
			listView.addHeaderView(homeHeader);

			ViewGroup.LayoutParams lp = home_banner.getLayoutParams();
			lp.height = banner_height;
			home_banner.setLayoutParams(lp);

			// While a finger is on the banner the pull-to-refresh is disabled, so a sideways drag
			// cannot start a refresh; dragging pauses the auto-scroll and lifting restarts it.
			// Returning false lets the ViewPager still handle the touch.
			mBannerViewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mRefreshLayout.setEnabled(false);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						startAutoScroll();
						mRefreshLayout.setEnabled(true);
						break;
					case MotionEvent.ACTION_MOVE:
						stopAutoScroll();
						mRefreshLayout.setEnabled(false);
						break;
					default:
						break;
					}
					return false;
				}
			});

			// Footer
			homeFooter = View.inflate(mActivity, R.layout.home_footer, null);
			homeFooterClickLayout = homeFooter
					.findViewById(R.id.home_footer_click_layout);
			// Switches MainActivity to its fragment at index 1.
			homeFooterClickLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) mActivity).setCurrentFragment(1);
				}
			});
			listView.addFooterView(homeFooter);

			// Content
			homeAdapter = new HomeAdapter((MainActivity) mActivity);
			listView.setAdapter(homeAdapter);
		}
	}

	/**
	 * Shows the spinner and requests the home data. The result comes back as MSG_GET_HOME_SUCC or
	 * MSG_GET_HOME_FAIL. The label prefers live_area_name and falls back to region_name when the
	 * name is null or empty.
	 */
	private void refreshHome(LiveAreaInfo liveAreaInfo) {
		if (mLocationName != null && liveAreaInfo != null) {
			if (null != liveAreaInfo.live_area_name
					&& 0 != liveAreaInfo.live_area_name.length())
				mLocationName.setText(liveAreaInfo.live_area_name);
			else
				mLocationName.setText(liveAreaInfo.region_name);
		}
		mLoadingLayout.setVisibility(View.VISIBLE);
		mRefreshErrorLayout.setVisibility(View.GONE);
		mRefreshLayout.setVisibility(View.GONE);
		// The request is sent before the spinner animates; mHandler stops the spinner on either
		// first-load result.
		mMainController.getHome();
		mLoadingLayout.startLoading();
	}

	/**
	 * Splits on single spaces and drops empty tokens, so extra spaces are harmless: " 12  15 "
	 * gives [12, 15]. A null source gives an empty list, and a non-numeric token makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private ArrayList<Integer> parseIntArray(String source) {
		ArrayList<Integer> outs = new ArrayList<Integer>();
		if (source != null) {
			String[] s = source.split(" ");

			for (String str : s) {
				str = str.trim();
				if (str != null && str.length() != 0) {
					outs.add(Integer.valueOf(str));
				}
			}
		}
		return outs;
	}

	/**
	 * Null or empty messages are skipped, so a server error without text shows nothing.
	 */
	private void showToast(String toast) {
		if (!TextUtils.isEmpty(toast)) {
			ToastBox.showBottom(mActivity, toast);
		}
	}

	/**
	 * Reads the online parameter updateversioncodes through MobclickAgent as a space-separated
	 * list of version codes. If the installed version code is in the list the update is forced,
	 * and either of the two dismiss statuses handled below shows a toast and runs this method
	 * again, so the prompt returns. Otherwise a normal update check runs.
	 */
	private void checkUpdate() {
		String onlineConfigs = MobclickAgent.getConfigParams(mActivity,
				"updateversioncodes");

		ArrayList<Integer> outs = parseIntArray(onlineConfigs);
		boolean isNeedUpdate = false;

		int curversion = Utils.getVersionCode(mActivity);
		for (Integer out : outs) {
			// out unboxes to int here, so the comparison is by value.
			if (out == curversion) {
				isNeedUpdate = true;
				break;
			}
		}

		if (isNeedUpdate) {
			UmengUpdateAgent.setDefault();
			UmengUpdateAgent.forceUpdate(mActivity);
			UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
				@Override
				public void onClick(int status) {
					switch (status) {
					case 7: // 忽略
						Toast.makeText(mActivity, "强制更新，不能忽略",
								Toast.LENGTH_SHORT).show();
						checkUpdate();
						break;
					case 6: // 取消
						Toast.makeText(mActivity, "强制更新，不能取消",
								Toast.LENGTH_SHORT).show();
						checkUpdate();
						break;
					default:
						break;
					}
				}
			});
		} else {
			UmengUpdateAgent.setDefault();
			UmengUpdateAgent.update(mActivity);
		}
	}

	/**
	 * Runs the banner tick on the main thread, apart from mHandler.
	 */
	private Handler mBannerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_BANNER_SCROLL:
				// Advances one page and wraps with modulo. With 3 banners, index 2 goes to 0. The
				// tick is re-posted even with no banners, so the loop only ends through
				// stopAutoScroll, as onPause does.
				if (mBannerPagerAdapter.getCount() > 0) {
					int currentItem = mBannerViewPager.getCurrentItem() + 1;
					currentItem %= mBannerPagerAdapter.getCount();
					mBannerViewPager.setCurrentItem(currentItem, true);
				}
				startAutoScroll();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Removes the pending tick, which ends the loop because each tick queues only the next one.
	 */
	public void stopAutoScroll() {
		mBannerHandler.removeMessages(MSG_BANNER_SCROLL);
	}

	/**
	 * Removing first keeps at most one tick queued, so calling startAutoScroll from several places
	 * only resets the three-second delay.
	 */
	private void sendScrollMessage(long delayTimeInMills) {
		mBannerHandler.removeMessages(MSG_BANNER_SCROLL);
		mBannerHandler.sendEmptyMessageDelayed(MSG_BANNER_SCROLL, delayTimeInMills);
	}

	public void startAutoScroll() {
		sendScrollMessage(3000L);
	}

	/**
	 * Registered on the indicator; all three callbacks are empty, so page changes trigger nothing
	 * beyond the indicator's own update.
	 */
	private class BannerPageChangeLisener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	}
	
	/**
	 * Rebuilds the category grid in rows of four. With six entries the first row shows items 0 to
	 * 3 and the second shows 4 and 5, with its last two slots set INVISIBLE, which still reserves
	 * their space. An empty list leaves the grid empty.
	 */
	private void fillHomeClass(List<HomeClass> homeClasses) {
		classLayout.removeAllViews();
		final int size = homeClasses.size();
		if (size > 0) {
			for (int i = 0; i < size; i = i + 4) {
				HomeClassView homeClassView = new HomeClassView(mActivity);
				classLayout.addView(homeClassView.viewLayout);
				homeClassView.viewLayout.setVisibility(View.VISIBLE);
				for (int j = 0; j < 4; j++) {
					if (i + j < size) {
						homeClassView.clickLayouts[j]
								.setVisibility(View.VISIBLE);
						final HomeClass homeClass = homeClasses.get(i + j);
						ImageCache.loadImage(homeClass.image,
								homeClassView.imageViews[j], R.drawable.class_default);
						homeClassView.textViews[j].setText(homeClass.name);
						homeClassView.clickLayouts[j].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// jump picks the action: 0 toasts the msg from extra_data, 1 opens
								// the web view with url, optional title and need_login, 2 sets
								// sort_fragment_stc_id and switches to fragment 1, 3 opens
								// feedback, 4 opens a fixed help page, 5 opens vouchers after a
								// login check. Any other value does nothing, and branches 0 to 4
								// each log their own analytics event.
								if ("0".equals(homeClass.jump)) {
									showToast(homeClass.extra_data.get("msg"));
									MobclickAgent
									.onEvent(mActivity, "home_cate_none");
								} else if ("1".equals(homeClass.jump)) {
									Intent intent = new Intent(
											mActivity,
											ZmdjWebViewActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									if (homeClass.extra_data.containsKey("title")) {
										intent.putExtra("DATA_TITLE", homeClass.extra_data.get("title"));
									}
									intent.putExtra("DATA_URL",
											homeClass.extra_data.get("url"));
									// need_login is true only when the key is present and equals
									// "1"; an absent key or any other value gives false.
									if (homeClass.extra_data.containsKey("need_login")) {
										if ("1".equals(homeClass.extra_data.get("need_login"))) {
											intent.putExtra("DATA_IS_NEED_LOGIN", true);
										} else {
											intent.putExtra("DATA_IS_NEED_LOGIN", false);
										}
									} else {
										intent.putExtra("DATA_IS_NEED_LOGIN", false);
									}
									mActivity.startActivity(intent);
									mActivity.overridePendingTransition(
											R.anim.in_from_right,
											R.anim.out_staying);
									MobclickAgent.onEvent(mActivity, "home_cate_webview");
								} else if ("2".equals(homeClass.jump)) {
									((MainActivity) mActivity).sort_fragment_stc_id =
											homeClass.extra_data.get("stc_id");
									((MainActivity) mActivity)
											.setCurrentFragment(1);
									MobclickAgent.onEvent(mActivity, "home_cate_goods");
								} else if ("3".equals(homeClass.jump)) {
									Intent intent = new Intent(
											v.getContext(),
											FeedBackActivity.class);
									startActivity(intent);
									MobclickAgent.onEvent(mActivity, "home_cate_feedback");
								} else if ("4".equals(homeClass.jump)) {
									Intent intent = new Intent(
											mActivity,
											ZmdjWebViewActivity.class);
									intent.putExtra("DATA_URL",
											"http://faq.example/wap/xd/faq.html");
									intent.putExtra("DATA_TITLE",
											"帮助手册");
									startActivity(intent);
									MobclickAgent.onEvent(mActivity, "home_cate_help");
								} else if ("5".equals(homeClass.jump)) {
									// A logged-in user goes straight to vouchers; otherwise the
									// login screen's ResultReceiver opens vouchers only on
									// RESULT_OK.
									if (mProfileController.isLogin()) {
										Intent intent = new Intent(mActivity, VoucherActivity.class);
										startActivity(intent);
									} else {
										Intent intent = new Intent(mActivity, LoginActivity.class);
										ResultReceiver mReceiver = new ResultReceiver(null) {
											@Override
											protected void onReceiveResult(
													int resultCode,
													Bundle resultData) {
												if (resultCode == Activity.RESULT_OK) {
													// 验证成功，进入代金券页面
													Intent intent = new Intent(mActivity,
															VoucherActivity.class);
													startActivity(intent);
												}
											}
										};
										intent.putExtra("result_receiver", mReceiver);
										intent.putExtra("title", "为方便您查看个人信息，请验证手机");
										startActivity(intent);
									}
								}
							}
						
						});
					} else {
						homeClassView.clickLayouts[j]
								.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Picks a layout by count: two, three and four topics each get their own view type. An empty
	 * list hides the block, and any other count leaves the block visible with its content cleared.
	 */
	public void fillTopicLayout(List<Topic> topicList) {
		if (topicList.size() > 0) {
			home_topic_layout.setVisibility(View.VISIBLE);
			home_topic_content.removeAllViews();
			if (topicList.size() == 2) {
				HomeTopic2 homeTopic = new HomeTopic2(mActivity, topicList);
				home_topic_content.addView(homeTopic.viewLayout);
			} else if (topicList.size() == 3) {
				HomeTopic3 homeTopic = new HomeTopic3(mActivity, topicList);
				home_topic_content.addView(homeTopic.viewLayout);
			} else if (topicList.size() == 4) {
				HomeTopic4 homeTopic = new HomeTopic4(mActivity, topicList);
				home_topic_content.addView(homeTopic.viewLayout);
			}
		} else {
			home_topic_layout.setVisibility(View.GONE);
		}
	}
}
