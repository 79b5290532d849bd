/*
 * Binds one topic tile: it loads the tile's image, title and description with optional colours and
 * turns a tap into an action chosen by the topic's jump code. Codes 0 to 5 lead to a toast, a web
 * page, the category page, feedback, the help page or vouchers, and every path except vouchers
 * logs an analytics event. Code 2 casts the activity to MainActivity, so it needs one; any other
 * code does nothing. The extra_data map supplies per-code values such as message, URL, title,
 * login flag and category id.
 */
package com.elnenia.xd.user.view.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.FeedBackActivity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.VoucherActivity;
import com.elnenia.xd.user.model.Topic;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.view.ProfileController;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.ToastBox;

public class SubTopic {

    public Activity mActivity;

    public Topic topic;

    public ImageView imageView;

    public TextView titleTxt;

    public TextView descTxt;

    public SubTopic(Activity _Activity, Topic _topic, View _view) {
        mActivity = _Activity;
        topic = _topic;
        titleTxt = (TextView)_view.findViewById(R.id.title);
        descTxt = (TextView)_view.findViewById(R.id.desc);
        imageView = (ImageView)_view.findViewById(R.id.image);
        ImageCache.loadImage(topic.image, imageView, R.drawable.product_small_default);
        titleTxt.setText(topic.title);
        descTxt.setText(topic.content);
        // Colours are optional, and an empty value keeps the layout's colour; a string
        // Color.parseColor rejects is caught, and if the title colour fails, the description
        // colour is skipped as well.
        try {
            if (!TextUtils.isEmpty(topic.title_color)) {
                titleTxt.setTextColor(Color.parseColor(topic.title_color));
            }
            if (!TextUtils.isEmpty(topic.content_color)) {
                descTxt.setTextColor(Color.parseColor(topic.content_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling equals on the constant makes a null jump code fall through every branch.
                if ("0".equals(topic.jump)) {
                    ToastBox.showBottom(mActivity, topic.extra_data.get("msg"));
                    MobclickAgent.onEvent(mActivity, "home_cate_none");
                } else if ("1".equals(topic.jump)) {
                    Intent intent = new Intent(mActivity, ZmdjWebViewActivity.class);
                    // Only this branch adds FLAG_ACTIVITY_NEW_TASK and a slide-in transition.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (topic.extra_data.containsKey("title")) {
                        intent.putExtra("DATA_TITLE", topic.extra_data.get("title"));
                    }
                    intent.putExtra("DATA_URL", topic.extra_data.get("url"));
                    // The login flag ends up false both when the key is missing and when its value
                    // is anything but "1".
                    if (topic.extra_data.containsKey("need_login")) {
                        //•是否需要登录，0 不登录，1 需要登录
                        if ("1".equals(topic.extra_data.get("need_login"))) {
                            intent.putExtra("DATA_IS_NEED_LOGIN", true);
                        } else {
                            intent.putExtra("DATA_IS_NEED_LOGIN", false);
                        }
                    } else {
                        intent.putExtra("DATA_IS_NEED_LOGIN", false);
                    }
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
                    MobclickAgent.onEvent(mActivity, "home_cate_webview");
                } else if ("2".equals(topic.jump)) {
                    //分类跳转
                    ((MainActivity)mActivity).sort_fragment_stc_id = topic.extra_data.get("stc_id");
                    ((MainActivity)mActivity).setCurrentFragment(1);
                    MobclickAgent.onEvent(mActivity, "home_cate_goods");
                } else if ("3".equals(topic.jump)) {
                    Intent intent = new Intent(v.getContext(), FeedBackActivity.class);
                    mActivity.startActivity(intent);
                    MobclickAgent.onEvent(mActivity, "home_cate_feedback");
                } else if ("4".equals(topic.jump)) {
                    //帮助手册
                    Intent intent = new Intent(mActivity, ZmdjWebViewActivity.class);
                    // The help page uses a fixed URL and title rather than values from extra_data.
                    intent.putExtra("DATA_URL", "http://app.example/wap/xd/faq.html");
                    intent.putExtra("DATA_TITLE", "帮助手册");
                    mActivity.startActivity(intent);
                    MobclickAgent.onEvent(mActivity, "home_cate_help");
                } else if ("5".equals(topic.jump)) {
                    //跳转代金卷
                    ProfileController mProfileController = new ProfileController(mActivity.getApplicationContext(), new Handler());
                    // A new ProfileController is built on each tap to check login state.
                    if (mProfileController.isLogin()) {
                        Intent intent = new Intent(mActivity, VoucherActivity.class);
                        mActivity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mActivity, LoginActivity.class);
                        // When not logged in, login opens with this receiver; if the login screen
                        // sends RESULT_OK through it, the voucher screen opens, and any other code
                        // does nothing. With a null Handler, the callback runs on whichever thread
                        // calls send.
                        ResultReceiver resultReceiver = new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                if (resultCode == Activity.RESULT_OK) {
                                    Intent intent = new Intent(mActivity, VoucherActivity.class);
                                    mActivity.startActivity(intent);
                                }
                            }
                        };
                        // Sent under the same "result_receiver" key that CartActivity reads;
                        // ResultReceiver is Parcelable, so it can travel in the intent.
                        intent.putExtra("result_receiver", resultReceiver);
                        intent.putExtra("title", "为方便您查看个人信息，请验证手机");
                        mActivity.startActivity(intent);
                    }
                }
            }
        });
    }

}
