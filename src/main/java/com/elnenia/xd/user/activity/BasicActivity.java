/*
 * Gives activities a shared frame with a title bar, a data area and loading, error and empty
 * layers. onCreate looks up all of these views, adds the subclass's view from onCreateView to the
 * data area, wires the back and error buttons, then calls init last. The show methods switch which
 * layer is visible. onReload is called from the error button, so subclasses put their retry logic
 * there.
 */
package com.elnenia.xd.user.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.ErrorLayout;
import com.elnenia.xd.user.Widget.LoadingLayout;

public abstract class BasicActivity extends UMengActivity {


    /**
     * Values for showErrorLayout; any other value uses the same defaults as ERROR_TYPE_WIFI.
     */
    public static final int ERROR_TYPE_WIFI = 1001;
    public static final int ERROR_TYPE_SERVER = 1002;

    protected LinearLayout mDataLayout;
    protected LinearLayout mBasicBackLayout;
    protected LoadingLayout mLoadingLayout;
    protected ErrorLayout mErrorLayout;
    protected TextView mBasicTitle;
    protected View mBasicTitleLine;
    protected TextView mBasicRight;
    private View mEmptyLayout;
    protected TextView mEmptyMsg;
    protected ImageView mEmptyImage;
    protected TextView mErrorMsg;
    protected TextView mErrorBtn;
    protected ImageView mErrorImg;

    /**
     * Activity入口方法。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout returned by an override must still hold every id looked up below; mErrorBtn and
        // mBasicBackLayout are used without null checks.
        this.setContentView(getInflateLayout());

        mDataLayout = (LinearLayout) findViewById(R.id.data_layout); // 主体内容
        mErrorLayout = (ErrorLayout) findViewById(R.id.refresh_error_layout); // wifi失败
        mErrorMsg = (TextView) findViewById(R.id.error_message); // 错误提示信息
        mErrorBtn = (TextView) findViewById(R.id.error_btn); // 错误提示按钮
        mErrorImg = (ImageView) findViewById(R.id.error_image);
        mBasicBackLayout = (LinearLayout) findViewById(R.id.basic_back_layout); // 后退
        mBasicTitle = (TextView) findViewById(R.id.basic_title); // 标题
        mBasicRight = (TextView) findViewById(R.id.basic_right);
        mBasicTitleLine = findViewById(R.id.basic_title_line); // 标题分割线
        mLoadingLayout = (LoadingLayout) findViewById(R.id._loading_layout); // loading
        mEmptyLayout = findViewById(R.id.empty_layout); // empty layout
        mEmptyMsg = (TextView) findViewById(R.id.empty_message);
        mEmptyImage = (ImageView) findViewById(R.id.empty_image);

        // By now the shared views are set, so onCreateView may call setBasicTitle or the show
        // methods. A null return leaves the data area empty.
        View dataView = onCreateView();
        if (dataView != null) {
            mDataLayout.addView(dataView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // 点击wifi重新加载
        mErrorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReload(); // call back
            }
        });

        // 顶部标题 后退按钮
        mBasicBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicActivity.this.finish(true);
            }
        });

        // Runs after onCreateView and after the listeners are wired.
        init();
    }

    protected int getInflateLayout() {
        return R.layout.activity_basic;
    }

    /**
     * 子类覆写
     */
    protected void init() {
    }

    /**
     * 设置顶部标题
     */
    protected void setBasicTitle(String title) {
        if (title != null) mBasicTitle.setText(title);
    }

    /**
     * 设置顶部右侧菜单
     */
    protected void setupBasicRight(String text, View.OnClickListener listener) {
        mBasicRight.setVisibility(View.VISIBLE);
        if (text != null) mBasicRight.setText(text);
        mBasicRight.setOnClickListener(listener);
    }

    // 显示Data布局 隐藏loading error布局
    protected void showDataLayout() {
        mDataLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the error layer's space in the layout, unlike the empty layer, which is
        // GONE.
        mErrorLayout.setVisibility(View.INVISIBLE);
        mLoadingLayout.stopLoading();
        mEmptyLayout.setVisibility(View.GONE);
    }


    // 显示Wifi布局 隐藏Loading布局
    protected void showErrorLayout(int errorType, String msg, String btnMsg) {
        mDataLayout.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.stopLoading();
        mEmptyLayout.setVisibility(View.GONE);
        // Every case shows the same image; only the default texts differ. Example:
        // showErrorLayout(ERROR_TYPE_SERVER) with null texts shows the server message and the
        // retry label, while non-empty caller texts are kept.
        switch (errorType) {
            case ERROR_TYPE_WIFI:
                mErrorImg.setImageResource(R.drawable.emptypage_icon_wifi);
                if (TextUtils.isEmpty(msg)) msg = getString(R.string.error_page_message_wifi);
                if (TextUtils.isEmpty(btnMsg)) btnMsg = getString(R.string.error_page_btn_refresh);
                break;
            case ERROR_TYPE_SERVER:
                mErrorImg.setImageResource(R.drawable.emptypage_icon_wifi);
                if (TextUtils.isEmpty(msg)) msg = getString(R.string.error_page_message_server);
                if (TextUtils.isEmpty(btnMsg)) btnMsg = getString(R.string.error_page_btn_retry);
                break;
            default:
                mErrorImg.setImageResource(R.drawable.emptypage_icon_wifi);
                if (TextUtils.isEmpty(msg)) msg = getString(R.string.error_page_message_wifi);
                if (TextUtils.isEmpty(btnMsg)) btnMsg = getString(R.string.error_page_btn_refresh);
                break;
        }
        mErrorBtn.setText(btnMsg);
        mErrorMsg.setText(msg);
    }

    protected void showErrorLayout(int errorType, String msg) {
        showErrorLayout(errorType, msg, null);
    }

    protected void showErrorLayout(int errorType) {
        showErrorLayout(errorType, null);
    }


    // 显示Loading布局 隐藏Wifi布局
    protected void showLoadingLayout() {
        showLoadingLayout(null);
    }

    protected void showLoadingLayout(String msg) {
        // Only starts the loading layer; the data, error and empty layers keep their visibility.
        if (TextUtils.isEmpty(msg)) msg = "玩命加载中...";
        mLoadingLayout.setLoadingText(msg);
        mLoadingLayout.startLoading();
    }

    // 显示empty信息
    protected void showEmptyLayout(String msg) {
        // Null becomes empty text; the data layer is not hidden here.
        if (TextUtils.isEmpty(msg)) msg = "";
        mEmptyLayout.setVisibility(View.VISIBLE);
        mEmptyMsg.setText(msg);
    }

    protected void showToast(String msg) {
        // A null or empty message shows no toast.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public abstract View onCreateView();

    public abstract void onReload();

}
