/*
 * Shows the user's profile screen: a header that switches between a login prompt and the user's
 * phone number, and an eight-cell grid of menu entries. onCreateView inflates the layout, and
 * findViews wires the header click listeners, creates the ProfileController with mHandler,
 * registers a receiver for user-info-change broadcasts and does a first refresh. Each refresh path
 * (the handler's success message, that receiver, and the login and logout callbacks) ends in
 * refreshUI. refreshUI reads login state from the controller and calls notifyDataSetChanged so the
 * grid redraws its hints. MyProfileAdapter and the grid click listener both key on positions 0 to
 * 7, so the two must change together.
 */
package com.elnenia.xd.user.view;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.AddressManagerActivity;
import com.elnenia.xd.user.activity.FeedBackActivity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.SettingActivity;
import com.elnenia.xd.user.activity.VoucherActivity;
import com.elnenia.xd.user.model.ProfileInfo;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.ui.MyGridView;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.share.ShareDialog;

/**
 * Implements OnClickListener for the three header views (login, setting, call layout); grid taps
 * go through a separate item listener set in findViews.
 */
public class ProfileFragment extends UMengFragment implements View.OnClickListener{

    private ImageView headPhoto;
    private TextView phone;
    private TextView login;
    private ImageView setting;
    private MyGridView grid;
    private RelativeLayout callLayout;
    /**
     * Kept as a field so refreshUI can call notifyDataSetChanged whenever login state or profile
     * data changes.
     */
    private MyProfileAdapter myProfileAdapter;
    
    /**
     * Opened by gotoHelp in ZmdjWebViewActivity under the DATA_URL extra.
     */
    public static final String HELP_URL = "http://help.example/wap/xd/faq.html";

    /**
     * Must run before anything calls refreshUI, because it creates mProfileController and
     * myProfileAdapter, which refreshUI dereferences; it ends with refreshData so the first frame
     * already matches the login state.
     */
    private void findViews(View rootView) {
        headPhoto = (ImageView)rootView.findViewById(R.id.head_photo);
        phone = (TextView)rootView.findViewById(R.id.phone);
        login = (TextView)rootView.findViewById(R.id.login);
        setting = (ImageView)rootView.findViewById(R.id.setting);
        grid = (MyGridView)rootView.findViewById(R.id.grid);
        callLayout = (RelativeLayout)rootView.findViewById(R.id.call_layout);
        setting.setOnClickListener(this);
        login.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        
        // The controller is handed mHandler, whose MSG_REFRESH_INFO_SUCC case feeds refreshUI.
        mProfileController = new ProfileController(mActivity, mHandler);
        // Paired with unregisterReceiver in onDestroy; on each broadcast the receiver redraws from
        // the controller's current profile.
        mActivity.registerReceiver(mUserInfoChangeReceiver, new IntentFilter(
                "com.elnenia.xd.user.ACTION_USER_INFO_CHANGE"));
        
        myProfileAdapter = new MyProfileAdapter(); 
        grid.setAdapter(myProfileAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These positions must line up with the labels MyProfileAdapter.getView draws at
                // the same positions; getItem returns null, so only position identifies the cell.
                switch(position) {
                    case 0: //优惠券
                        gotoVoucher();
                        break;
                    case 1: //收货地址
                        gotoAddress();
                        break;
                    case 2: //推荐好友
                        ProfileInfo profileInfo = mProfileController.getProfileInfo();
                        // Same red_pack test that getView uses for the label, so a cell showing
                        // the reward offer opens red_pack.url, and otherwise a ShareDialog is
                        // shown.
                        if(profileInfo != null && profileInfo.red_pack != null && profileInfo.red_pack.enable == 1) {
                            //推荐有礼
                            Intent intent = new Intent(mActivity, ZmdjWebViewActivity.class);
                            intent.putExtra("DATA_URL", profileInfo.red_pack.url);
                            intent.putExtra("DATA_TITLE", "推荐给好友");
                            startActivity(intent);
                        } else {
                            new ShareDialog(mActivity, false, false).show();
                        }
                        break;
                    case 3: //意见反馈
                        gotoFeedBack();
                        break;
                    case 4: //帮助手册
                        gotoHelp();
                        break;
                    case 5: //加盟开店
                        // Opens a fixed partner page in the in-app web view, using the same
                        // DATA_URL and DATA_TITLE extras as the help page.
                        Intent intent = new Intent(mActivity, ZmdjWebViewActivity.class);
                        intent.putExtra("DATA_URL", "http://ad.partner.example/store_phone.php?utm_source=xdappmine");
                        intent.putExtra("DATA_TITLE", "加盟开店");
                        startActivity(intent);
                        break;
                    case 6: //点个赞吧
                        gotoScore();
                        break;
                    case 7: //检查更新
                        // setDefault runs before forceUpdate so the manual check uses the default
                        // update settings. The listener only reacts when there is no update. The
                        // toast uses the application instance rather than mActivity. No answer
                        // (null) means the check failed.
                        UmengUpdateAgent.setDefault();
                        UmengUpdateAgent.forceUpdate(mActivity);
                        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

                            @Override
                            public void onUpdateReturned(int updateStatus,
                                    UpdateResponse updateInfo) {
                                if(updateInfo == null) {
                                    Toast.makeText(JiajiaApplication.getInstance(), "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                } else if(!updateInfo.hasUpdate) {
                                    Toast.makeText(JiajiaApplication.getInstance(), "已经是最新版本啦~", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                }
            }
        });
        
        refreshData();
    }
    
    /**
     * MSG_REFRESH_INFO_SUCC must carry a ProfileInfo in obj, because it is cast without a check.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored. Built with the no-argument Handler constructor, it
            // handles messages on the looper of the thread that created the fragment.
            switch(msg.what) {
                case ProfileController.MSG_REFRESH_INFO_SUCC:
                    refreshUI((ProfileInfo)msg.obj);
                    break;
            }
        }
        
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so findViews binds to a fresh view tree each time this runs.
        View v = inflater.inflate(R.layout.fragment_profile, null);
        findViews(v);
        return v;
    }

    /**
     * Assigned in findViews and null until onCreateView has run, so every method that reads it
     * must run after that.
     */
    private ProfileController mProfileController;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is only registered by findViews, so this assumes onCreateView ran;
        // unregistering a receiver that was never registered makes unregisterReceiver throw
        // IllegalArgumentException.
        mActivity.unregisterReceiver(mUserInfoChangeReceiver);
    }

    private void refreshData() {
        // Sends the shopping-cart change broadcast, then redraws from the controller's current
        // profile; it does not wait for new data, which can arrive later through mHandler or the
        // info-change receiver.
        mActivity.sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
        refreshUI(mProfileController.getProfileInfo());
    }

    private BroadcastReceiver mUserInfoChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are ignored; only the controller's current profile is read.
            refreshUI(mProfileController.getProfileInfo());
        }
    };

    private void gotoLogin() {
        Intent intent = new Intent(mActivity, LoginActivity.class);
        // A ResultReceiver with a null handler delivers its callback on an arbitrary thread; the
        // body is empty, so nothing here reacts to the login result.
        ResultReceiver resultReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            }
        };
        intent.putExtra("result_receiver", resultReceiver);
        intent.putExtra("title", "为方便您查看个人信息，请验证手机");
        startActivity(intent);
    }
    
    private void gotoHelp() {
        Intent intent = new Intent(mActivity, ZmdjWebViewActivity.class);
        intent.putExtra("DATA_URL", HELP_URL);
        intent.putExtra("DATA_TITLE", "帮助手册");
        startActivity(intent);
    }
    
    private void gotoPhoneCall() {
        // ACTION_DIAL only pre-fills the dialer and needs no call permission; NEW_TASK starts the
        // dialer in its own task.
        Intent actionDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
        actionDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(actionDial);
    }

    private void gotoFeedBack() {
        Intent intent = new Intent(mActivity, FeedBackActivity.class);
        startActivity(intent);
    }

    private void gotoVoucher() {
        // The voucher page needs a logged-in user; otherwise the login screen opens, and the
        // voucher page is not opened afterwards because the result receiver does nothing.
        if (!mProfileController.isLogin()) {
            gotoLogin();
        } else {
            Intent intent = new Intent(mActivity, VoucherActivity.class);
            startActivity(intent);
        }

    }

    private void gotoAddress() {
        // Same login gate as gotoVoucher, applied to the address manager.
        if (!mProfileController.isLogin()) {
            gotoLogin();
        } else {
            Intent intent = new Intent(mActivity, AddressManagerActivity.class);
            intent.putExtra("from", 0);
            startActivity(intent);
        }
    }

    private void gotoScore() {
        // startActivity throws ActivityNotFoundException when no installed app handles market:
        // URIs; the user is told so instead.
        Uri uri = Uri.parse("market://details?id=com.elnenia.xd.user");  
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        try {
            mActivity.startActivity(intent);  
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "没有找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    private void gotoSetting() {
        // The intent is built on the application context with NEW_TASK added, though the start
        // call still goes through mActivity.
        Intent intent = new Intent(JiajiaApplication.getInstance(), SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    @Override
    protected void onUserLogin() {
        // Redraws from whatever profile the controller holds; if it holds none, the header still
        // switches but the phone text is left as it was.
        refreshUI(mProfileController.getProfileInfo());
    }

    @Override
    protected void onUserLogout() {
        // Null only skips the phone text; whether the login prompt shows still depends on the
        // controller's isLogin.
        refreshUI(null);
    }

    @Override
    public void onClick(View v) {
        // Compared by reference against the fields bound in findViews; clicks from any other view
        // do nothing.
        if(v == login) {
            gotoLogin();
        } else if(v == callLayout) {
            gotoPhoneCall();
        } else if(v == setting) {
            gotoSetting();
        }
    }

    private void refreshUI(ProfileInfo _profileInfo) {
        // Visibility depends only on isLogin, not on whether _profileInfo is null; the phone text
        // is set only when info is present, so a logged-in user with null info keeps the earlier
        // text.
        if (mProfileController.isLogin()) {
        	login.setVisibility(View.GONE);
        	headPhoto.setVisibility(View.VISIBLE);
        	phone.setVisibility(View.VISIBLE);
            if(_profileInfo != null) {
                phone.setText(_profileInfo.mobile);
            }
        } else {
        	login.setVisibility(View.VISIBLE);
        	headPhoto.setVisibility(View.GONE);
        	phone.setVisibility(View.GONE);
        }
        // Rebinds all eight cells so the voucher hints and the referral label follow the new data.
        myProfileAdapter.notifyDataSetChanged();
    }

    /**
     * Caches the four child views of a profile_item cell; it is stored as the cell's tag so
     * recycled cells skip findViewById.
     */
    public static class ViewHolder {
        public ImageView itemImg;
        public ImageView itemHintImg;
        public TextView itemName;
        public TextView itemHint;
    }
            
    public class MyProfileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at eight, matching positions 0 to 7 handled in getView and in the grid's item
            // click switch.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            // No data objects back the cells; getItem and getItemId return constants, and clicks
            // are dispatched by position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.profile_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemImg = (ImageView)convertView.findViewById(R.id.profile_item_img);
                viewHolder.itemHintImg = (ImageView)convertView.findViewById(R.id.profile_item_hint_img);
                viewHolder.itemName = (TextView)convertView.findViewById(R.id.profile_item_name);
                viewHolder.itemHint = (TextView)convertView.findViewById(R.id.profile_item_hint);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // Hints are reset on every bind because convertView may be a recycled cell; without
            // this, a voucher count or version string could show on the wrong item.
            viewHolder.itemHint.setText("");
            viewHolder.itemHint.setVisibility(View.INVISIBLE);
            viewHolder.itemHintImg.setVisibility(View.INVISIBLE);
            if(position == 0) { //优惠券
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_voucher);
                viewHolder.itemName.setText("优惠券");
                // Voucher data comes from the static MainActivity.mProfileInfo rather than the
                // controller's profile; when it is null, neither the dot nor the count shows.
                if(MainActivity.mProfileInfo != null) {
                    if(MainActivity.mProfileInfo.isHasUnreadVoucher()) {
                        viewHolder.itemHintImg.setVisibility(View.VISIBLE);
                    }
                    // count is compared as a trimmed string: "3" against "0" is positive, so "3张"
                    // shows, while "0" compares equal and stays hidden, and "-1" sorts before "0"
                    // and is hidden too.
                    if(MainActivity.mProfileInfo.voucher != null
                            && !TextUtils.isEmpty(MainActivity.mProfileInfo.voucher.count) 
                            && MainActivity.mProfileInfo.voucher.count.trim().compareTo("0") > 0) {
                        viewHolder.itemHint.setText(MainActivity.mProfileInfo.voucher.count + "张");
                        viewHolder.itemHint.setTextColor(getResources().getColor(R.color.black_9));
                        viewHolder.itemHint.setVisibility(View.VISIBLE);
                    }
                }
            } else if(position == 1) { //收货地址
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_address);
                viewHolder.itemName.setText("收货地址");
            } else if(position == 2) { //推荐好友
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_share);
                viewHolder.itemName.setText("推荐好友");
                ProfileInfo profileInfo = mProfileController.getProfileInfo();
                // Mirrors the test in the click listener so the label and the action agree; when
                // red_pack is enabled, the label and the red tip text replace the default cell
                // text.
                if(profileInfo != null && profileInfo.red_pack != null && profileInfo.red_pack.enable == 1) {
                    //推荐有礼
                    viewHolder.itemName.setText("推荐有礼");
                    viewHolder.itemHint.setText(profileInfo.red_pack.tip);
                    viewHolder.itemHint.setVisibility(View.VISIBLE);
                    viewHolder.itemHint.setTextColor(getResources().getColor(R.color.red));
                    viewHolder.itemHintImg.setVisibility(View.INVISIBLE);
                }
            } else if(position == 3) { //意见反馈
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_feedback);
                viewHolder.itemName.setText("意见反馈");
            } else if(position == 4) { //帮助手册
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_help);
                viewHolder.itemName.setText("帮助手册");
            } else if(position == 5) { //加盟开店
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_store);
                viewHolder.itemName.setText("加盟开店");
            } else if(position == 6) { //点个赞吧
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_score);
                viewHolder.itemName.setText("点个赞吧");
            } else if(position == 7) { //检查更新
                viewHolder.itemImg.setImageResource(R.drawable.profile_icon_update);
                viewHolder.itemName.setText("检查更新");
                // The version name is fetched through Utils.getVersionName on each bind and drawn
                // in the same black_9 color as the voucher count.
                viewHolder.itemHint.setText("版本号:" + Utils.getVersionName(mActivity));
                viewHolder.itemHint.setTextColor(getResources().getColor(R.color.black_9));
                viewHolder.itemHint.setVisibility(View.VISIBLE);
            }
            
            return convertView;
        }
        
    }
    
}
