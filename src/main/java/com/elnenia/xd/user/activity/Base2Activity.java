/*
 * An abstract base activity that builds a shared screen shell from base_activity (head,
 * swipe-refresh body, second body, loading, error and bottom areas) and drives subclasses in a
 * fixed order. initialize runs before super.onCreate so that its flags can choose the theme;
 * loadHead, loadBody and requestData run after the content view is set. A shared canRefresh flag
 * keeps pull-to-refresh and list load-more from overlapping until stopLoading resets it, and the
 * Volley listeners below call stopLoading. onResume and onPause record page-stay statistics,
 * handing the previous page name and leave time to the next page through the app config.
 */
package com.elnenia.xd.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.ui.NewErrorLayout;
import com.elnenia.xd.user.ui.NewLoadingLayout;
import com.elnenia.xd.user.ui.XListView;
import com.zhimadj.net.ROResp;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.MyOnClickListener;
import com.zhimadj.utils.SysUtils;
import com.zhimadj.utils.ToastBox;
import com.zhimadj.utils.stat.bean.StatPage;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Base2Activity extends Activity implements View.OnClickListener
{
    protected LayoutInflater inflater;
    public JiajiaApplication myApp;

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    protected long mExitTime;

    protected View contentView;
    protected LinearLayout head_layout;
    protected SwipeRefreshLayout body_content_layout;
    protected LinearLayout body_content_layout2;
    protected NewLoadingLayout body_loading_layout;
    protected NewErrorLayout error_layout;
    protected LinearLayout bottom_layout;

    /**
     * On a request error, shows the full error layout, whose button hides it and calls requestData
     * again.
     */
    public Response.ErrorListener retryErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            stopLoading();
            error_layout.setVisibility(View.VISIBLE);
            error_layout.mErrorImg.setVisibility(View.VISIBLE);
            error_layout.mErrorMsg.setVisibility(View.VISIBLE);
            error_layout.mErrorBtn.setVisibility(View.VISIBLE);
            error_layout.mErrorBtn.setOnClickListener(new MyOnClickListener()
            {
                protected void myOnClick(View view)
                {
                    error_layout.setVisibility(View.GONE);
                    requestData();
                }
            });
            LogUtils.d("volley error--->" + error.getMessage());
        }
    };

    /**
     * On a request error, shows only a toast and leaves the current content on screen.
     */
    public Response.ErrorListener tipErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            stopLoading();
            ToastBox.showBottom(Base2Activity.this, "加载失败，请检查网络连接");
            LogUtils.d("volley error--->" + error.getMessage());
        }
    };

    protected ProgressDialog progressDialog;

    protected String className;

    public LinearLayout backBtn;
    public TextView titleTxt;
    public TextView rightTxt;
    public ImageView rightImg;
    public ImageView rightImg2;

    /**
     * True when no refresh or load-more is running; cleared when one starts and set again by
     * stopLoading.
     */
    protected boolean canRefresh = true;
    /**
     * Read only in onCreate, so a subclass must set it in initialize; setting it later never
     * attaches the refresh listener.
     */
    protected boolean canPullRefresh = false;//是否支持下拉刷新

    /**
     * True between onStart and onStop.
     */
    protected boolean isActive = false;
    /**
     * When set, back needs a second press within 2000 ms and then goes to the home screen instead
     * of finishing.
     */
    protected boolean isExit = false;
    /**
     * This flag and isShowTitleBar are read in onCreate before super.onCreate, so they only take
     * effect when set in initialize.
     */
    protected boolean isFullScreen = false;
    protected boolean isShowTitleBar = false;

    @Override
    public void onClick(View v)
    {
        // Forwards to onClickListener only when SysUtils.isClick(500) returns true.
        if (SysUtils.isClick(500))
        {
            onClickListener(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        className = this.getClass().getSimpleName();
        LogUtils.d(className + ".onCreate()");

        myApp = (JiajiaApplication) this.getApplicationContext();

        // Must run before setTheme and super.onCreate, because the theme and window flags below
        // depend on the fields it sets.
        initialize();

        if (!isShowTitleBar)
        {
            // The translucent no-title theme is used only when the title bar is off, and
            // fullscreen applies only in that case.
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            if (isFullScreen)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        super.onCreate(savedInstanceState);

        contentView = View.inflate(this, R.layout.base_activity, null);
        head_layout = (LinearLayout) contentView.findViewById(R.id.base_activity_head);
        body_content_layout = (SwipeRefreshLayout) contentView.findViewById(R.id.base_activity_body_content);
        if (canPullRefresh)
        {
            body_content_layout.setEnabled(true);
            body_content_layout.setColorSchemeColors(0xff33c298);
            body_content_layout.setSize(SwipeRefreshLayout.LARGE);
            body_content_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // A pull starts onPullRefresh only when nothing else is loading; otherwise the
                    // spinner is stopped at once.
                    if (canRefresh)
                    {
                        canRefresh = false;
                        onPullRefresh();
                    }
                    else
                    {
                        body_content_layout.setRefreshing(false);
                    }
                }
            });
        }
        else
        {
            body_content_layout.setEnabled(false);
        }
        body_content_layout2 = (LinearLayout) contentView.findViewById(R.id.base_activity_body_content2);
        body_loading_layout = (NewLoadingLayout) contentView.findViewById(R.id.base_activity_body_loading);
        bottom_layout = (LinearLayout) contentView.findViewById(R.id.base_activity_bottom);
        error_layout = (NewErrorLayout) contentView.findViewById(R.id.base_activity_error);

        setContentView(contentView);
        inflater = LayoutInflater.from(this);
        // Exceptions from the subclass hooks are printed and swallowed, so the activity still
        // shows whatever was loaded before the failure.
        try
        {
            loadHead();
            loadBody();
            requestData();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        isActive = true;
        LogUtils.d(className + ".onStart()");
    }

    @Override
    protected void onResume()
    {
        LogUtils.d(className + ".onResume()");
        super.onResume();
        stat_page_start();
    }

    @Override
    protected void onPause()
    {
        LogUtils.d(className + ".onPause()");
        stat_page_end();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        LogUtils.d(className + ".onStop()");
        isActive = false;
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        LogUtils.d(className + ".onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        LogUtils.d(className + ".onWindowFocusChanged(" + hasFocus + ")");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        LogUtils.d(className + ".onNewIntent()");
    }

    @Override
    public void onBackPressed()
    {
        if (isExit)
        {
            // A press more than 2000 ms after the last toast shows the toast and records the time;
            // a press within 2000 ms opens the home screen. For example, presses at 0 ms and 1500
            // ms go home, but presses at 0 ms and 2500 ms only show the toast twice.
            if ((System.currentTimeMillis() - mExitTime) > 2000)
            {
                Toast.makeText(this, R.string.press_back_and_exit, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * 加载顶部标题
     */
    protected abstract void loadHead();

    /**
     * 加载body内容
     */
    protected abstract void loadBody();

    /**
     * 加载其他初始化操作
     */
    protected abstract void initialize();

    /**
     * 请求网络数据
     */
    protected abstract void requestData();

    /**
     * 点击事件回调，为了解决防止快速点击回调该方法
     */
    protected abstract void onClickListener(View view);

    /**
     * Adds the simple title bar to head_layout.
     */
    protected void loadTitle(String title, boolean isShowBackBtn)
    {
        loadTitle(title, isShowBackBtn, head_layout);
    }

    protected void loadTitle(String title, boolean isShowBackBtn, LinearLayout parentView)
    {
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout title_simple = (LinearLayout) inflater.inflate(R.layout.activity_title_simple, null);
        parentView.addView(title_simple, titleLayoutParams);

        // These are looked up through the activity's whole hierarchy, which works because
        // title_simple was just attached under parentView.
        backBtn = (LinearLayout) findViewById(R.id.title_simple_back);
        titleTxt = (TextView) findViewById(R.id.title_simple_caption);
        rightTxt = (TextView) findViewById(R.id.title_simple_right_text);
        rightImg = (ImageView) findViewById(R.id.title_simple_right_img);
        rightImg2 = (ImageView) findViewById(R.id.title_simple_right_img2);
        titleTxt.setText(title);
        if (isShowBackBtn)
        {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new MyOnClickListener()
            {
                @Override
                public void myOnClick(View v)
                {
                    onBackFinish();
                }
            });
        }
        else
        {
            backBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the title's back button; subclasses may override it to do more than finish.
     */
    protected void onBackFinish()
    {
        finish();
    }

    /**
     * Ends every loading indicator (loading layout, swipe spinner, progress dialog) and reopens
     * canRefresh; it is called by all the response listeners.
     */
    protected void stopLoading()
    {
        canRefresh = true;
        body_loading_layout.stopLoading();
        //恢复下拉刷新功能
        body_content_layout.setRefreshing(false);
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    public abstract void onListViewLoadMore();

    /**
     * Passes XListView load-more to onListViewLoadMore behind the same canRefresh check; when
     * busy, it stops the footer at once.
     */
    public class ListViewOnLoadMore implements XListView.IXListViewListener
    {
        private XListView listview;

        public ListViewOnLoadMore(XListView listview)
        {
            this.listview = listview;
        }

        @Override
        public void onRefresh()
        {
        }

        @Override
        public void onLoadMore()
        {
            if (canRefresh)
            {
                canRefresh = false;
                onListViewLoadMore();
            }
            else
            {
                listview.stopLoadMore();
            }
        }
    }

    /**
     * With pull refresh enabled, allows a swipe only when the list is at its very top: item 0 is
     * first and its top edge is at 0. In any other position a downward drag scrolls the list
     * instead.
     */
    public class ListViewOnScroll implements AbsListView.OnScrollListener
    {
        private XListView listview;

        public ListViewOnScroll(XListView listview)
        {
            this.listview = listview;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        /**
         * firstVisibleItem的值是屏幕中看得到的数据中第一个数据在Adapter中的索引。
         * visibleItemCount是屏幕中显示的Item的个数。
         * totalItemCount是Adapter中Item的个数。
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if (canPullRefresh)
            {
                if (firstVisibleItem == 0)
                {
                    View firstVisibleItemView = listview.getChildAt(0);
                    if (firstVisibleItemView != null && firstVisibleItemView.getTop() == 0)
                    {
                        body_content_layout.setEnabled(true);
                    }
                    else
                    {
                        body_content_layout.setEnabled(false);
                    }
                }
                else
                {
                    body_content_layout.setEnabled(false);
                }
            }
        }
    }

    public abstract void onPullRefresh();

    /**
     * Handles responses that must be ROResp. Code 0 runs process and then shows the optional
     * success toast, or the failure toast if process threw. Any other code shows the server's msg.
     */
    public abstract class SuccListener<T> implements Response.Listener<T>
    {
        private String succMsg = null;

        public SuccListener(String succMsg)
        {
            this.succMsg = succMsg;
        }

        @Override
        public void onResponse(T response)
        {
            // Called first so that the indicators end whatever the outcome below.
            stopLoading();

            if (response == null)
            {
                ToastBox.showBottom(Base2Activity.this, "数据请求失败");
            }
            else
            {
                ROResp r = (ROResp) response;

                if (r.code == 0)
                {
                    try
                    {
                        process(response);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ToastBox.showBottom(Base2Activity.this, "数据请求失败");
                        // The return skips the success toast when process failed.
                        return;
                    }

                    if (!TextUtils.isEmpty(succMsg))
                    {
                        ToastBox.showBottom(Base2Activity.this, succMsg);
                    }
                }
                else
                {
                    if (r.code == 602)
                    {
                    }
                    ToastBox.showBottom(Base2Activity.this, r.msg);
                }
            }
        }

        protected abstract void process(T response);
    }

    /**
     * Formats the access and leave times stored in statPage.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public StatPage statPage;
    private long tj_access_time_ms;
    private long tj_leave_time_ms;
    private long tj_from_page_leave_time_ms;

    /**
     * Starts a StatPage record for this screen. switch_elapse is the number of whole seconds since
     * the previous page's stored leave time, or "0" when none is stored. For example, a leave time
     * of 10000 ms and an access at 13500 ms give "3", because of integer division.
     */
    private void stat_page_start()
    {
        tj_access_time_ms = System.currentTimeMillis();

        tj_from_page_leave_time_ms = myApp.config.getLong("LEAVE_TIME_FROM_PAGE");
        statPage = new StatPage();
        statPage.session = myApp.config.getString("SESSION");//session id
        statPage.type = "USER_PAGE_STAY";//事件类型
        statPage.from = myApp.config.getString("FROM_PAGE");//来源页面
        statPage.page = this.getClass().getSimpleName();//view id
        statPage.access_time = sdf.format(new Date());//进入时间
        if (tj_from_page_leave_time_ms == 0)
        {
            statPage.switch_elapse = "0";
        }
        else
        {
            statPage.switch_elapse = Long.toString((tj_access_time_ms - tj_from_page_leave_time_ms) / 1000);
        }
        statPage.token = myApp.kvStorage.getString("token", "");
        statPage.user_id = myApp.kvStorage.getString("uid", "");
        LogUtils.d("stat_page_start()--->" + className);
        MobclickAgent.onPageStart(className); //统计页面
        MobclickAgent.onResume(this);          //统计时长

    }

    /**
     * Stores this page's leave time and name in config, where the next page's stat_page_start
     * reads them as its source page. It then sets stay_elapse in whole seconds, serializes the
     * record to JSON and passes it to statService. It relies on statPage having been created in
     * onResume.
     */
    private void stat_page_end()
    {
        tj_leave_time_ms = System.currentTimeMillis();
        myApp.config.setValue("LEAVE_TIME_FROM_PAGE", tj_leave_time_ms);
        myApp.config.setValue("FROM_PAGE", statPage.page);

        statPage.leave_time = sdf.format(new Date());//离开时间
        statPage.stay_elapse = Long.toString((tj_leave_time_ms - tj_access_time_ms) / 1000);//停留时长

        String content = Jackson.toJson(statPage);
        LogUtils.d("stat_page_end()--->" + className);
        myApp.statService.add(content);

        MobclickAgent.onPageEnd(className);
        MobclickAgent.onPause(this);
    }
}
