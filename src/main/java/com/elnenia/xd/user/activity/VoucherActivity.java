/*
 * Shows the user's vouchers as a paged list, with a header that opens a help page in a web view.
 * initView builds the list, header and footer, then doLoadData starts page 1 through the inner
 * Tab. Tab is a small state machine (idle, loading, finished, error_retry). Its loadData asks
 * ProfileManager for the page in mCurrentPage only while idle, and the callbacks post back through
 * handler to fill the adapter and call refreshUI. Scrolling to the bottom, the footer retry view
 * and onReload all re-enter loadData.
 */
package com.elnenia.xd.user.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;
import com.elnenia.xd.user.logic.SearchObjResult;
import com.elnenia.xd.user.model.Voucher;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.view.FooterLoadingView;
import com.elnenia.xd.user.view.VoucherAdapter;

import java.util.List;

public class VoucherActivity extends BasicActivity
{
	private static final String TAG = "VoucherActivity";

	enum TabStatus
	{
		idle, error_retry, loading, finished
	}

	private View rootLayout;
	/**
	 * Page opened with the "DATA_URL" extra when the header is tapped.
	 */
	private String HELP_URL = GlobalConstants.VOUCHER_HELP_URL;

	private Handler handler = new Handler();
	private ProfileManager mProfileManager;
	private Tab mTab;
	private ListView mListView;
	private VoucherAdapter mVoucherAdapter;
	private FooterLoadingView mFootLoadingView;

	@Override
	public View onCreateView()
	{
		rootLayout = getLayoutInflater().inflate(R.layout.activity_voucher, null);
		initView();
		return rootLayout;
	}
	private void initView()
	{
		setBasicTitle("我的优惠券");
		mProfileManager = (ProfileManager) ProfileManagerFactory.createInterface(this);
		mTab = new Tab();

		View header = View.inflate(getApplicationContext(), R.layout.activity_voucher_header, null);

		mListView = (ListView) rootLayout.findViewById(R.id.list_view);
		// The header is added as not selectable and shifts adapter rows down by one, but the item
		// listener ignores the position anyway.
		mListView.addHeaderView(header, null, false);
		mEmptyImage.setImageResource(R.drawable.emptypage_icon_ticket);
		mVoucherAdapter = new VoucherAdapter(this, false);
		mListView.setAdapter(mVoucherAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap on any voucher row opens MainActivity and closes this screen.
				startActivity(new Intent(VoucherActivity.this,MainActivity.class));
				finish();
			}

		});
		mFootLoadingView = (FooterLoadingView) getLayoutInflater().inflate( R.layout.view_footer_loading, null);
		mFootLoadingView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The footer only retries after a failed page; a tap while idle, loading or
				// finished does nothing.
				if (mTab.status == TabStatus.error_retry)
				{
					doReload();
				}
			}
		});
		mListView.addFooterView(mFootLoadingView);
		mListView.setOnScrollListener(mScrollListener);
		header.findViewById(R.id.voucher_header).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(getApplicationContext(), ZmdjWebViewActivity.class);
				intent.putExtra("DATA_URL", HELP_URL);
				intent.putExtra("DATA_TITLE", "优惠券使用说明");
				startActivity(intent);
			}
		});
		doLoadData();
	}
	/**
	 * Going back to page 1 and idle lets loadData run even after a finished or failed state.
	 */
	private void doLoadData()
	{
		mTab.reset();
		mTab.loadData();
	}

	private void doReload()
	{
		// Keeps mCurrentPage, so the page that failed is the one asked for again; loadData would
		// ignore the call while status is still error_retry.
		mTab.status = TabStatus.idle;
		mTab.loadData();
	}

	class Tab
	{
		/**
		 * Next page to request; it starts at 1 and grows only after a page that is not the last.
		 */
		public int mCurrentPage = 1;
		public TabStatus status;

		public void reset()
		{
			mCurrentPage = 1;
			status = TabStatus.idle;
		}

		public void loadData()
		{
			// onScroll calls this repeatedly while the bottom is visible; the idle check allows
			// only one request in flight and none after finished or error_retry.
			if (status == TabStatus.idle)
			{
				status = TabStatus.loading;
				refreshUI();
				mProfileManager.getVouchersList(new ManagerCallback()
				{
					@Override
					public void onSucc(final Object object)
					{
						handler.post(new Runnable()
						{	
							@Override
							public void run()
							{
								SearchObjResult result = (SearchObjResult) object;
								@SuppressWarnings("unchecked")
								List<Voucher> voucherList = (List<Voucher>) result.object;
								// Page 1 replaces the list, so a reload does not duplicate rows;
								// later pages append.
								if (mCurrentPage == 1)
								{
									mVoucherAdapter.clear();
								}
								mVoucherAdapter.addList(voucherList);
								mVoucherAdapter.notifyDataSetChanged();
								// Example: page 2 arrives with isEnd false, so status goes back to
								// idle and mCurrentPage becomes 3 for the next bottom scroll. With
								// isEnd true, status stays finished and the page is not advanced.
								status = result.isEnd ? TabStatus.finished : TabStatus.idle;
								if (!result.isEnd)
								{
									mCurrentPage++;
								}
								refreshUI();
							}
						});
					}
					@Override
					public void onFail(final Exception e)
					{
						handler.post(new Runnable()
						{	
							@Override
							public void run()
							{
								handleFilter(e);
								// mCurrentPage is left unchanged, so refreshUI and a retry both
								// refer to the page that failed.
								status = TabStatus.error_retry;
								refreshUI();
							}
						});
					}
				}, mCurrentPage);
			}
		}

		public void refreshUI()
		{
			switch (status)
			{
				case idle:
				{
					showDataLayout();
					mFootLoadingView.mReloadView.setVisibility(View.GONE);
					mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
					break;
				}
				case loading:
				{
					// A first page shows the full-screen loading layout; later pages keep the data
					// visible with the footer spinner.
					if (mCurrentPage == 1)
					{
						showLoadingLayout();
						mFootLoadingView.mReloadView.setVisibility(View.GONE);
						mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
					}
					else
					{
						showDataLayout();
						mFootLoadingView.mReloadView.setVisibility(View.GONE);
						mFootLoadingView.mLoadingLayout.setVisibility(View.VISIBLE);
					}
					break;
				}
				case finished:
				{
					showDataLayout();
					// mCurrentPage is still 1 here only when the first page was also the last, so
					// only then can an empty adapter show the empty layout.
					if (mCurrentPage == 1)
					{
						if (mVoucherAdapter.getSize() > 0)
						{
							showDataLayout();
						}
						else
						{
							showEmptyLayout("您还没有任何优惠券呢");
						}
					}
					mFootLoadingView.mReloadView.setVisibility(View.GONE);
					mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
					break;
				}
				case error_retry:
				{
					// A first-page failure replaces the screen with the error layout; a later
					// failure keeps the loaded rows and shows the footer retry view that the
					// footer click listener acts on.
					if (mCurrentPage == 1)
					{
						showErrorLayout(ERROR_TYPE_WIFI);
						Toast.makeText(VoucherActivity.this, "网络连接不可用,请稍后重试", Toast.LENGTH_SHORT).show();
						mFootLoadingView.mReloadView.setVisibility(View.GONE);
						mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
					}
					else
					{
						showDataLayout();
						Toast.makeText(VoucherActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
						mFootLoadingView.mReloadView.setVisibility(View.VISIBLE);
						mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onReload()
	{
		// Restarts from page 1 through the same path as the first load.
		doLoadData();
		showLoadingLayout();
	}

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// totalItemCount counts the header and footer too, so this is true once the footer is
			// on screen. Example: first 0, visible 12, total 12 triggers a load.
			int lastItem = firstVisibleItem + visibleItemCount;
			if (lastItem == totalItemCount)
			{
				mTab.loadData();
			}
		}
	};
}
