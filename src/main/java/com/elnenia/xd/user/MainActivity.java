package com.elnenia.xd.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.xd.user.activity.UMengActivity;
import com.elnenia.xd.user.model.ProfileInfo;
import com.elnenia.xd.user.view.OrderFragment;
import com.elnenia.xd.user.view.ProfileController;
import com.elnenia.xd.user.view.ProfileFragment;
import com.elnenia.xd.user.view.ShoppingCartFragment;
import com.elnenia.xd.user.view.SortFragment;
import com.elnenia.xd.user.view.UMengFragment;
import com.elnenia.xd.user.view.home.HomeFragment;

/**
 * Main screen: five tabs (0 home, 1 categories, 2 cart, 3 orders, 4 profile) shown and hidden in
 * one container. It is singleTask, so other screens come back here through onNewIntent with the
 * tab in PAGE_START_INDEX.
 */
public class MainActivity extends UMengActivity {

	public static final String INTENT_FROM = "INTENT_FROM";
	public static final int INTENT_FROM_INDEX = 1;
	public static final int INTENT_FROM_ORDER_DETAIL = 2;
	public static final int INTENT_FORM_CART_ACTIVITY = 3;

	/** The latest profile from user/me; ProfileFragment reads the voucher hints from it. */
	public static ProfileInfo mProfileInfo;

	public int currentIndex = -1;
	/** Category that the categories tab opens on its next load. */
	public String sort_fragment_stc_id = "";
	public String sort_fragment_stc_name = "";

	private static final int[] TAB_IDS = { R.id.main_tab_home, R.id.main_tab_sort,
			R.id.main_tab_cart, R.id.main_tab_order, R.id.main_tab_profile };
	private static final int[] TAB_ICON_IDS = { R.id.main_tab_home_icon, R.id.main_tab_sort_icon,
			R.id.main_tab_cart_icon, R.id.main_tab_order_icon, R.id.main_tab_profile_icon };
	private static final int[] TAB_TEXT_IDS = { R.id.main_tab_home_text, R.id.main_tab_sort_text,
			R.id.main_tab_cart_text, R.id.main_tab_order_text, R.id.main_tab_profile_text };

	private UMengFragment[] mFragments = new UMengFragment[5];
	private ImageView mCartImageView;
	private TextView mCartCount;
	private ProfileController mProfileController;
	private long firstBackTime = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ProfileController.MSG_REFRESH_INFO_SUCC) {
				mProfileInfo = (ProfileInfo) msg.obj;
				sendBroadcast(new Intent("com.elnenia.xd.user.ACTION_USER_INFO_CHANGE"));
			}
		}
	};

	private BroadcastReceiver mCartChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCartCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mCartImageView = (ImageView) findViewById(R.id.main_tab_cart_icon);
		mCartCount = (TextView) findViewById(R.id.main_cart_count);
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int index = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentFragment(index);
				}
			});
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			mFragments[i] = (UMengFragment) fm.findFragmentByTag("tab" + i);
			if (mFragments[i] == null) {
				mFragments[i] = createFragment(i);
				ft.add(R.id.main_content, mFragments[i], "tab" + i);
			}
			ft.hide(mFragments[i]);
		}
		ft.commit();

		registerReceiver(mCartChangeReceiver, new IntentFilter(
				"com.elnenia.xd.user.ACTION_SHOPPING_CART_CHANGE"));
		mProfileController = new ProfileController(getApplicationContext(), mHandler);
		setCurrentFragment(getIntent().getIntExtra("PAGE_START_INDEX", 0));
		updateCartCount();
	}

	private UMengFragment createFragment(int index) {
		switch (index) {
		case 0:
			return new HomeFragment();
		case 1:
			return new SortFragment();
		case 2:
			return new ShoppingCartFragment();
		case 3:
			return new OrderFragment();
		default:
			return new ProfileFragment();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("sort_fragment_stc_id")) {
			sort_fragment_stc_id = intent.getStringExtra("sort_fragment_stc_id");
		}
		setCurrentFragment(intent.getIntExtra("PAGE_START_INDEX", 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mProfileController.refreshProfileInfo();
	}

	/**
	 * Shows the tab at index and hides the one shown before; the fragments reload in
	 * onHiddenChanged. The page stats of the two tabs end and start here.
	 */
	public void setCurrentFragment(int index) {
		if (index < 0 || index >= mFragments.length || index == currentIndex) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currentIndex >= 0) {
			ft.hide(mFragments[currentIndex]);
			mFragments[currentIndex].stat_page_end();
		}
		ft.show(mFragments[index]);
		currentIndex = index;
		ft.commitAllowingStateLoss();
		mFragments[index].stat_page_start();
		for (int i = 0; i < TAB_IDS.length; i++) {
			int color = i == index ? 0xff33c298 : 0xff999999;
			((ImageView) findViewById(TAB_ICON_IDS[i])).setImageDrawable(new ColorDrawable(color));
			((TextView) findViewById(TAB_TEXT_IDS[i])).setTextColor(color);
		}
	}

	public ImageView getCartImageView() {
		return mCartImageView;
	}

	private void updateCartCount() {
		int count = myApp.cartsManager.getTotalCount();
		mCartCount.setText(String.valueOf(count));
		mCartCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onUserLogin() {
		mProfileController.refreshProfileInfo();
	}

	@Override
	protected void onUserLogout() {
		mProfileInfo = null;
	}

	@Override
	public void onBackPressed() {
		// The first press, or one more than 2000 ms after it, only shows the hint; a second press
		// within 2000 ms leaves the app.
		if (System.currentTimeMillis() - firstBackTime > 2000) {
			Toast.makeText(getApplicationContext(), R.string.press_back_and_exit,
					Toast.LENGTH_SHORT).show();
			firstBackTime = System.currentTimeMillis();
		} else {
			finish(true);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mCartChangeReceiver);
		super.onDestroy();
	}
}
