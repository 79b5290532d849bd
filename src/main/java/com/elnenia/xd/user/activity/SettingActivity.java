/*
 * Builds the settings screen: the version line, a logout entry shown only when logged in, a
 * terms-of-service link, and a logo that switches the network host. When logged out, repeated logo
 * taps move GlobalConstants between the production and test base URLs. The choice is recorded
 * through ProfileController and shown by the host hint. Logout asks for confirmation, then logs
 * out, broadcasts an intent and closes the screen.
 */
package com.elnenia.xd.user.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.GlobalConstants;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.ProfileController;
import com.zhimadj.utils.MyOnClickListener;
import com.zhimadj.utils.ToastBox;

/**
 * 设置界面Activity
 * 
 */
public class SettingActivity extends BasicActivity {

    private View mRootLayout;
    private ImageView mImagelogo;
    private TextView mVersionTextView;
    private LinearLayout logoutLayout;
    private Activity mActivity;
    private Context mContext;

    private ProfileController mProfileController;
    private RelativeLayout service_notice_layout;
    private TextView mHostHint; // 切换测试开发域名成功的提示TextView

    /**
     * The count lives only in this activity and onResume resets it, so taps do not add up across
     * visits.
     */
    private int openTestHostClickCount = 0; // 点击logo次数触发开启测试域名。

    @Override
    public View onCreateView() {

        mRootLayout = getLayoutInflater().inflate(R.layout.activity_setting,
                null);
        // The context and activity fields both point to this instance and are used from inner
        // listeners.
        mContext = this;
        mActivity = this;
        mProfileController = new ProfileController(getApplicationContext(),
                null);
        setupView();
        showDataLayout();
        return mRootLayout;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen restarts the tap count.
        openTestHostClickCount = 0;
    }

    /**
     * 进入相关设置view
     */
    private void setupView() {
        setBasicTitle("设置");
        mImagelogo = (ImageView) mRootLayout.findViewById(R.id.setting_logo); // logo，连续点击可切换测试环境
        mHostHint = (TextView) mRootLayout.findViewById(R.id.host_hint); // 开启测试域名hint提示的id
        // The hint reflects the host choice already recorded before this screen opened.
        if(mProfileController.isBaseUrlTest()){ // 若已开启测试，则显示Hint
            mHostHint.setVisibility(View.VISIBLE);
        }else{
            mHostHint.setVisibility(View.GONE);
        }
        mImagelogo.setOnClickListener(new MyOnClickListener(){
            @Override
            protected void myOnClick(View view) {
                // The logo does nothing while a user is logged in.
                if (!mProfileController.isLogin()){ // 未登录状态，连续点击logo，可开启测试域名，或取消
                    // When the test host is on, a single tap switches back to production at once.
                    if(mProfileController.isBaseUrlTest()){ // 已开启测试域名。直接取消
                        openTestHostClickCount = 0;
                        mHostHint.setVisibility(View.GONE);
                        mProfileController.setBaseUrlTest(false);
                        // The URL constants are static fields, so later requests that read them
                        // use the new host.
                        GlobalConstants.BASE_URL = "http://xd.shop.example/";
                        GlobalConstants.BASE_URL_HTTPS = "https://pay.shop.example/";
                        ToastBox.showBottom(SettingActivity.this, "已切换为正式域名");
                    } else{ // 正式域名 连续点击
                        // The switch needs 11 taps: 10 to raise the count from 0, then one more to
                        // reach this branch.
                        if (openTestHostClickCount >= 10){ // 点击次数已满，开启测试环境
                            openTestHostClickCount = 0;
                            mHostHint.setVisibility(View.VISIBLE);
                            mProfileController.setBaseUrlTest(true);
                            GlobalConstants.BASE_URL = "http://test.xd.shop.example/";
                            GlobalConstants.BASE_URL_HTTPS = "http://test.pay.shop.example/";
                        } else{ // 点击次数统计，并Toast提示
                            openTestHostClickCount ++;
                            // From the eighth counted tap a toast shows what is left. At a count
                            // of 8 it reads 11 - 8 = 3, which covers the taps to 9, to 10 and the
                            // switching tap.
                            if (openTestHostClickCount >= 8){
                                ToastBox.showBottom(SettingActivity.this, "还剩" + (11 - openTestHostClickCount) + "下，即可开启测试域名");
                            }
                        }
                    }
                }
            }
        });

        /* 进入显示版本相关信息view */
        mVersionTextView = (TextView) mRootLayout.findViewById(R.id.version);
        // The version shown comes from Utils.getVersionName for this app.
        mVersionTextView.setText("快购商城 " + Utils.getVersionName(getApplicationContext()));

        /* 退出登录 view */
        logoutLayout = (LinearLayout) mRootLayout.findViewById(R.id.logout_layout);
        // The logout row is shown or hidden only when the view is built and after a confirmed
        // logout.
        if(mProfileController.isLogin()){
            logoutLayout.setVisibility(View.VISIBLE);
        }else{
            logoutLayout.setVisibility(View.GONE);
        }
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle("提示")
                        .setMessage("是否退出登录")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After logout the row is hidden, the dialog is closed and an
                                // intent with action user_logout_action is broadcast. The activity
                                // finishes last.
                                mProfileController.logout();
                                logoutLayout.setVisibility(View.GONE);
                                dialog.dismiss();
                                if(SettingActivity.this.mContext != null){
                                    SettingActivity.this.mContext.sendBroadcast(new Intent("user_logout_action"));
                                }
                                SettingActivity.this.mActivity.finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        /* 服务条款 */
        service_notice_layout = (RelativeLayout) mRootLayout.findViewById(R.id.service_notice);
        service_notice_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ZmdjWebViewActivity.class);
                // The intent is started from the stored context with FLAG_ACTIVITY_NEW_TASK. The
                // web view receives its title and page URL through the DATA_TITLE and DATA_URL
                // extras.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("DATA_TITLE", "服务条款");
                intent.putExtra("DATA_URL", "http://community.example/wap/xd/protocol.html");
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * There is nothing to reload, because the screen is built from local state in onCreateView.
     */
    @Override
    public void onReload() {

    }

}
