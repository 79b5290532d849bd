/*
 * Shows a web page in a ZmdjWebView, taking the URL, the title and the login requirement from the
 * launching Intent. loadHead reads those extras and builds the ProfileController. loadBody
 * inflates the layout and wires up the login prompt and the web view. requestData then either
 * loads the page or shows the prompt, so it relies on both earlier hooks having run. For pages
 * that need login, an s parameter built from the user id is appended to the URL before loading. A
 * login started from the prompt calls requestData again when it reports back.
 */
package com.elnenia.xd.user.newactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.ErrorLayout;
import com.elnenia.xd.user.activity.Base2Activity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.ProfileController;
import com.zhimadj.utils.webview.ZmdjWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ZmdjWebViewActivity extends Base2Activity {


    /**
     * Intent extra keys read in loadHead for the page URL, the title and the login flag.
     */
    public static final String DATA_URL = "DATA_URL";
    public static final String DATA_TITLE = "DATA_TITLE";
    public static final String DATA_IS_NEED_LOGIN = "DATA_IS_NEED_LOGIN";

    public String url = "";
    public String title = "";
    public boolean isNeedLogin = false;

    private ErrorLayout mNoLoginLayout;

    private ZmdjWebViewApi zmdjWebViewApi;
    private ZmdjWebView zmdjWebView;

    private ProfileController mProfileController;


    @Override
    protected void initialize() {
        // Clears the base class's pull-refresh flag, and the refresh and load-more hooks below are
        // left empty.
        canPullRefresh = false;
    }

    @Override
    protected void loadHead() {
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(DATA_URL);
            title = intent.getStringExtra(DATA_TITLE);
            // Login counts as not required when the extra is absent.
            isNeedLogin = intent.getBooleanExtra(DATA_IS_NEED_LOGIN, false);
        }
        loadTitle(title, true);

        // Supplies the login state and the user id used by requestData and getShareUID.
        mProfileController = new ProfileController(getApplicationContext(), new Handler());

    }

    @Override
    protected void loadBody() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        body_content_layout.addView(inflater.inflate(R.layout.activity_webview_zmdj, null), layoutParams);

        //需要登录的 未登录提示
        mNoLoginLayout = (ErrorLayout) findViewById(R.id.nologin_error_layout);
        mNoLoginLayout.setErrorImg(R.drawable.login_btn);
        mNoLoginLayout.setErrorMsg("登录后才能参加活动");
        mNoLoginLayout.setFixActionTitle("登录");
        mNoLoginLayout.setFixActionLisener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ZmdjWebViewActivity.this, LoginActivity.class);
                // The receiver has no handler. Any result code from the login screen reruns
                // requestData, which checks login again and either loads the page or keeps the
                // prompt.
                ResultReceiver result = new ResultReceiver(null) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        ZmdjWebViewActivity.this.requestData();
                    }
                };

                intent.putExtra("result_receiver", result);
                intent.putExtra("title", "为了参加活动，请先登录");
                startActivity(intent);
            }
        });

        zmdjWebView = (ZmdjWebView) findViewById(R.id.webview);
        zmdjWebViewApi = new ZmdjWebViewApi(this, zmdjWebView);
        zmdjWebView.init(zmdjWebViewApi, new ZmdjWebView.ISetting() {
            @Override
            public void setTitle(final String title) {
                // A title reported by the page replaces the header text only when it is non-empty.
                if (!TextUtils.isEmpty(title))
                    titleTxt.setText(title);
            }
        });
        // Pages are fetched from the network rather than from the web view cache.
        zmdjWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void onPullRefresh() {
    }

    @Override
    public void onListViewLoadMore() {
    }

    @Override
    protected void requestData() {
        if (isNeedLogin) {
            if (mProfileController.isLogin()) {
                // Uses & when the URL already has a query string and ? otherwise; for example
                // page?a=1 becomes page?a=1&s=<value>.
                if (url.contains("?"))
                    url += "&s=" + getShareUID();
                else
                    url += "?s=" + getShareUID();
                zmdjWebView.loadUrl(url);
                mNoLoginLayout.setVisibility(View.GONE);
            } else {
                // When the user is not logged in, the page is not loaded and only the login prompt
                // is visible.
                mNoLoginLayout.setVisibility(View.VISIBLE);
            }
        } else {
            zmdjWebView.loadUrl(url);
            mNoLoginLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onClickListener(View view) {
    }


    /**
     * Builds the s value from two parts. The first is the first six characters of Utils.md5Encode
     * over the current time in milliseconds. The second is the user id's UTF-8 bytes in Base64
     * without line breaks. The joined string is then URL-encoded, which turns Base64's + / = into
     * percent escapes.
     */
    String getShareUID() {
        String uid = mProfileController.getUserId();
        if (!TextUtils.isEmpty(uid)) {
            try {
                String signString = Utils.md5Encode(String.valueOf(System.currentTimeMillis())).substring(0, 6)
                        + Base64.encodeToString(uid.getBytes("utf-8"), Base64.NO_WRAP);
                return URLEncoder.encode(signString, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A null or empty user id, or an encoding failure, yields an empty s value.
        return "";
    }
}
