/*
 * Hosts a screen outside an Activity. It inflates a shared frame holding a swipe-to-refresh
 * content area, a loading layer and an error layer, then calls the subclass's loadLayout and
 * requestData. One flag, canRefresh, is shared by pull-to-refresh and list load-more, so only one
 * request starts at a time. stopLoading re-arms that flag, and both error listeners and
 * SuccListener call it, so each request must finish through one of them or refreshing stays
 * locked. Subclasses set canPullRefresh in initialize, because onCreate reads it right after that
 * call.
 */
package com.elnenia.xd.user.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.ui.NewErrorLayout;
import com.elnenia.xd.user.ui.NewLoadingLayout;
import com.elnenia.xd.user.ui.XListView;
import com.zhimadj.net.ROResp;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.MyOnClickListener;
import com.zhimadj.utils.SysUtils;
import com.zhimadj.utils.ToastBox;

public abstract class Base2View implements View.OnClickListener {

    public Context context;
    public JiajiaApplication myApp;
    public View view;


    protected LayoutInflater inflater;
    protected NewErrorLayout error_layout;
    protected SwipeRefreshLayout content_layout;
    protected NewLoadingLayout loading_layout;
    protected boolean canRefresh = true;
    protected boolean canPullRefresh = false;

    protected ProgressDialog progressDialog;


    protected abstract void onClickListener(View v);

    public abstract void onPullRefresh();

    public abstract void onListViewLoadMore();

    protected abstract void loadLayout();

    protected abstract void requestData();


    public void onClick(View v) {
        // Subclasses handle clicks in onClickListener, and this SysUtils.isClick(500) check
        // decides whether each click is passed on.
        if (SysUtils.isClick(500)) {
            onClickListener(v);
        }
    }

    protected void onCreate(Context _context) {

        context = _context;

        myApp = (JiajiaApplication) context.getApplicationContext();

        // Runs before the frame is inflated and before canPullRefresh is read, so flags set here
        // decide how the swipe layout is set up.
        initialize();

        view = View.inflate(context, R.layout.base_view, null);

        content_layout = (SwipeRefreshLayout) view.findViewById(R.id.base_view_content);

        if (canPullRefresh) {

            content_layout.setEnabled(true);
            content_layout.setColorSchemeColors(0xFF33C298);
            content_layout.setSize(SwipeRefreshLayout.LARGE);
            content_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {

                    // When canRefresh is false a request is still running, so the spinner is
                    // cleared at once and no second request starts; the flag stays false until
                    // stopLoading.
                    if (canRefresh) {
                        canRefresh = false;
                        onPullRefresh();
                    } else {
                        content_layout.setRefreshing(false);
                    }
                }
            });

        } else {
            content_layout.setEnabled(false);
        }


        loading_layout = (NewLoadingLayout) view.findViewById(R.id.base_view_loading);

        error_layout = (NewErrorLayout) view.findViewById(R.id.base_view_error);

        inflater = LayoutInflater.from(context);

        // An exception from loadLayout or requestData is only printed, so the frame is still
        // returned but may have no data and no error layer shown.
        try {
            loadLayout();

            requestData();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    protected abstract void initialize();

    /**
     * Re-arms canRefresh and clears every loading indicator; the listeners below call it first, on
     * both success and failure.
     */
    protected void stopLoading() {
        canRefresh = true;
        loading_layout.stopLoading();
        content_layout.setRefreshing(false);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    /**
     * Shows the full error layer with a retry button; pressing it hides the layer and runs
     * requestData again.
     */
    public Response.ErrorListener retryErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            stopLoading();
            error_layout.setVisibility(View.VISIBLE);
            error_layout.mErrorImg.setVisibility(View.VISIBLE);
            error_layout.mErrorMsg.setVisibility(View.VISIBLE);
            error_layout.mErrorBtn.setVisibility(View.VISIBLE);
            error_layout.mErrorBtn.setOnClickListener(new MyOnClickListener() {
                @Override
                protected void myOnClick(View v) {
                    error_layout.setVisibility(View.GONE);
                    requestData();
                }
            });
            LogUtils.d("volley error--->" + error.getMessage());
        }
    };

    /**
     * Reports the failure only as a toast and leaves the current content on screen.
     */
    public Response.ErrorListener tipErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            stopLoading();
            ToastBox.showBottom(context, "加载失败，请检查网络连接");
            LogUtils.d("volley error--->" + error.getMessage());
        }
    };


    /**
     * T must be ROResp or a subclass, or the cast in onResponse throws. Code 0 counts as success.
     * An exception from process shows the failure toast instead of succMsg. Any other code shows
     * r.msg.
     */
    public abstract class SuccListener<T> implements Response.Listener<T> {

        /**
         * Optional toast shown after a successful process; null or empty shows nothing.
         */
        private String succMsg = null;

        public SuccListener(String succMsg) {
            this.succMsg = succMsg;
        }

        @Override
        public void onResponse(T response) {
            // Called before any branch, so the refresh lock is released even for a null response
            // or a non-zero code.
            stopLoading();
            if (response == null) {
                ToastBox.showBottom(context, "数据请求失败");
            } else {
                ROResp r = (ROResp) response;
                if (r.code == 0) {
                    try {
                        process(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastBox.showBottom(context, "数据请求失败");
                        return;
                    }
                    if (!TextUtils.isEmpty(succMsg)) {
                        ToastBox.showBottom(context, succMsg);
                    }
                } else {
                    if (r.code == 602) {
                    }
                    ToastBox.showBottom(context, r.msg);
                }
            }
        }


        protected abstract void process(T response);

    }


    /**
     * Lets the swipe gesture start only when the list is at its very top, so a downward drag
     * otherwise scrolls the list. Example: first visible item 0 but its top at -20 disables
     * swiping; top at 0 enables it.
     */
    public class ListViewOnScroll implements AbsListView.OnScrollListener {

        private XListView listview;

        public ListViewOnScroll(XListView _listview) {
            listview = _listview;
        }

        //滚动状态改变时调用
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        //滚动时调用
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // With canPullRefresh false the swipe layout stays disabled as onCreate left it.
            if (canPullRefresh) {
                if (firstVisibleItem == 0) {
                    final View firstItemView = listview.getChildAt(0);
                    if (firstItemView != null && firstItemView.getTop() == 0) {
                        content_layout.setEnabled(true);
                    } else {
                        content_layout.setEnabled(false);
                    }
                } else {
                    content_layout.setEnabled(false);
                }
            }
        }
    }


    public class ListViewOnLoadMore implements XListView.IXListViewListener {

        private XListView listview;

        public ListViewOnLoadMore(XListView _listview) {
            listview = _listview;
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onLoadMore() {
            // Uses the same canRefresh lock as pull-to-refresh; when a request is running,
            // stopLoadMore clears the footer instead of starting another.
            if (canRefresh) {
                canRefresh = false;
                onListViewLoadMore();
            } else {
                listview.stopLoadMore();
            }
        }

    }

}
