/*
 * Robolectric tests of the profile tab's grid in MainActivity and of the vouchers screen, both
 * logged out and logged in. profileTab switches to the tab and returns its grid; cell reads one
 * cell's visible texts as Robo.texts joins them, and tap clicks a cell and returns the intent it
 * started, or null when it started none. Logins go through LoginTest's helpers, and
 * TestApp.server.grant gives the logged-in phone extra vouchers so the list spans two pages.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.xd.user.activity.FeedBackActivity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.VoucherActivity;
import com.elnenia.xd.user.view.ProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: the profile tab and the vouchers screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@After
	public void after() throws Exception {
		LoginTest.stopCountdowns();
	}

	static GridView profileTab(MainActivity main) {
		main.findViewById(R.id.main_tab_profile).performClick();
		// Lets the tab switch and its loads settle before the grid is read.
		Robo.idle(200);
		return (GridView) main.findViewById(R.id.grid);
	}

	static String cell(GridView grid, int i) {
		return Robo.texts(grid.getChildAt(i));
	}

	static Intent tap(GridView grid, int i) {
		grid.performItemClick(grid.getChildAt(i), i, 0);
		// Null means the cell opened a dialog or showed a toast instead of a screen.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void afterLoginTheTabShowsPhoneVouchersAndInvite() {
		MainActivity main = LoginTest.openMain();
		GridView grid = profileTab(main);
		assertEquals("推荐好友 | ", cell(grid, 2));
		LoginTest.login(LoginTest.openLogin(main), "13800000201");
		Robo.idle(300);
		assertEquals("13800000201", ((TextView) main.findViewById(R.id.phone)).getText().toString());
		// A new login has 2 vouchers, shown in the first cell with its hint image.
		assertEquals("优惠券 | 2张 | ", cell(grid, 0));
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.profile_item_hint_img).getVisibility());
		assertEquals("推荐有礼 | 邀请好友，各得5元 | ", cell(grid, 2));
		Intent invite = tap(grid, 2);
		// The invite page's address is built from the test server's base address.
		assertEquals(TestApp.server.url() + "page/invite", invite.getStringExtra("DATA_URL"));
	}

	@Test
	public void gridItemsWhileLoggedOut() {
		MainActivity main = LoginTest.openMain();
		GridView grid = profileTab(main);
		assertEquals(LoginActivity.class.getName(), tap(grid, 1).getComponent().getClassName());
		// Logged out, the invite cell opens a dialog instead of a screen.
		assertNull(tap(grid, 2));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(FeedBackActivity.class.getName(), tap(grid, 3).getComponent().getClassName());
		assertEquals(ProfileFragment.HELP_URL, tap(grid, 4).getStringExtra("DATA_URL"));
		assertEquals("加盟开店", tap(grid, 5).getStringExtra("DATA_TITLE"));
		assertEquals("market://details?id=com.elnenia.xd.user", tap(grid, 6).getDataString());
		// The update check starts no screen; its answer comes as a toast after a short idle.
		assertNull(tap(grid, 7));
		Robo.idle(100);
		assertEquals("已经是最新版本啦~", ShadowToast.getTextOfLatestToast());
		assertEquals("检查更新 | 版本号:1.0 | ", cell(grid, 7));
		// on a phone with no app store, 点个赞吧 says so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap(grid, 6));
		assertEquals("没有找到应用市场", ShadowToast.getTextOfLatestToast());
	}

	/** Logged out, the vouchers cell asks for login first; then the list comes in two pages, and its header opens the help page. */
	@Test
	public void vouchersAfterLoginOverTwoPages() {
		MainActivity main = LoginTest.openMain();
		GridView grid = profileTab(main);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		LoginTest.login((LoginActivity) Robo.startNext(), "13800000202");
		// Ten more vouchers make 12 in all: the first page holds 10 and the second the remaining
		// 2.
		for (int i = 0; i < 10; i++) TestApp.server.grant("13800000202", "t3");
		VoucherActivity v = openVouchers(grid);
		ListView list = (ListView) v.findViewById(R.id.list_view);
		list.getChildAt(0).findViewById(R.id.voucher_header).performClick();
		assertEquals(GlobalConstants.VOUCHER_HELP_URL, shadowOf(v).getNextStartedActivity().getStringExtra("DATA_URL"));
		// Showing the last row is what asks for the next page.
		list.setSelection(list.getCount() - 1);
		Robo.waitUntil(() -> list.getAdapter().getCount() == 14);   // header + 12 vouchers + footer
		Robo.idle(200);
		assertTrue(Robo.texts(list).contains("新人专享券"));
		// A finger tap on a usable voucher's row goes to the main screen.
		list.setSelection(0);
		Robo.idle(200);
		View row = list.getChildAt(1);
		// A real tap is sent as touch events at the middle of row 1, the first voucher below the
		// header, rather than through performItemClick.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Robo.idle(300);
		Intent next = shadowOf(v).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	/** A later page that fails shows the footer's retry, and tapping it loads that page. */
	@Test
	public void failedLaterPageRetriesFromTheFooter() {
		MainActivity main = LoginTest.openMain();
		GridView grid = profileTab(main);
		LoginTest.login(LoginTest.openLogin(main), "13800000203");
		for (int i = 0; i < 10; i++) TestApp.server.grant("13800000203", "t3");
		VoucherActivity v = openVouchers(grid);
		ListView list = (ListView) v.findViewById(R.id.list_view);
		// Requests under this path fail, so the second page's load fails.
		GlobalConstants.BASE_URL = TestApp.server.url() + "down/";
		list.setSelection(list.getCount() - 1);
		Robo.waitUntil(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		GlobalConstants.BASE_URL = TestApp.server.url();
		View footer = v.findViewById(R.id.footer_reload);
		assertEquals(View.VISIBLE, footer.getVisibility());
		((View) footer.getParent()).performClick();
		Robo.waitUntil(() -> list.getAdapter().getCount() == 14);
	}

	static VoucherActivity openVouchers(GridView grid) {
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		VoucherActivity v = (VoucherActivity) Robo.startNext();
		ListView list = (ListView) v.findViewById(R.id.list_view);
		// Waits for the first page: header, 10 vouchers and the footer make 12 adapter rows.
		Robo.waitUntil(() -> list.getAdapter().getCount() == 12);   // header + first 10 + footer
		return v;
	}
}
