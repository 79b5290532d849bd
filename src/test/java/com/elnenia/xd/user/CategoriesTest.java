/*
 * Tests the categories tab of MainActivity. start stores a live area and launches through
 * IndexActivity, and sortTab then opens the tab and waits for goods rows. Helpers read state from
 * the views: topGroup gives the group at the top of the goods list, picked finds the class drawn
 * in the highlight color, and drag sends a three-event touch gesture. The tests check that the two
 * lists follow each other, the cart badge, the notice dialog and refresh, a class chosen from
 * home, a parsed reply with a null children list and a missing unit, and the error page for area
 * 202.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elnenia.xd.user.activity.IndexActivity;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.RecommendInfo;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.SortFragment;
import com.elnenia.xd.user.task.GetRecommendInfoTask;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Categories tab (MainActivity tab 1): class list and goods list, cart, notice, refresh, a category asked for by home. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
	/** The app's start with a live area stored as the app stores it: splash → MainActivity. */
	static MainActivity start(String areaId, String regionId) {
		Context c = RuntimeEnvironment.getApplication();
		new IndexController(c, null).setUserGuideVersion(Utils.getVersionName(c));
		LiveAreaInfo a = new LiveAreaInfo();
		a.live_area_id = areaId;
		a.region_id = regionId;
		new MainController(c, null).saveLiveInfo(a);
		Robolectric.buildActivity(IndexActivity.class).setup();
		Robo.idle(2200);
		return (MainActivity) Robo.startNext();
	}

	static MainActivity sortTab(String areaId, String regionId) {
		MainActivity main = start(areaId, regionId);
		main.findViewById(R.id.main_tab_sort).performClick();
		// Goods rows appear once the server's reply is drawn.
		Robo.waitUntil(() -> ((ExpandableListView) main.findViewById(R.id.goods_list)).getChildCount() > 0);
		return main;
	}

	/** The name of the goods group at the top of the goods list. */
	static String topGroup(MainActivity main) {
		ExpandableListView goods = (ExpandableListView) main.findViewById(R.id.goods_list);
		Robo.idle(300);
		// Maps the first visible flat position to a packed position and takes its group, so a
		// child row at the top still reports its group.
		int g = ExpandableListView.getPackedPositionGroup(goods.getExpandableListPosition(goods.getFirstVisiblePosition()));
		// The group view is built from the adapter rather than read from the screen, since the top
		// item may be a child row.
		return ((TextView) goods.getExpandableListAdapter().getGroupView(g, true, null, goods).findViewById(R.id.good_class_name)).getText().toString();
	}

	/** The class drawn as picked (green) in the class list. */
	static String picked(View v) {
		// #33c298 is the color of the picked class; the first TextView in that color, depth first,
		// wins.
		if (v instanceof TextView && ((TextView) v).getCurrentTextColor() == Color.parseColor("#33c298")) return ((TextView) v).getText().toString();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = picked(((ViewGroup) v).getChildAt(i));
				if (s != null) return s;
			}
		return null;
	}

	/** A finger drag of dy pixels down the middle of v. */
	static void drag(View v, int dy) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// DOWN at the middle, then MOVE and UP both dy lower, 20 ms apart. For example, dy 40 on a
		// view 200 high goes from y 100 to y 140.
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, actions[i], x, y + dy * (i > 0 ? 1 : 0), 0));
		Robo.idle(300);
	}

	@Test
	public void classListAndGoodsListFollowEachOther() {
		MainActivity main = sortTab("101", "11");
		ExpandableListView cls = (ExpandableListView) main.findViewById(R.id.category_list);
		ExpandableListView goods = (ExpandableListView) main.findViewById(R.id.goods_list);
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.data_swipe_refresh_layout);
		String t = Robo.texts(main.findViewById(R.id.main_content));
		// The class list shows 水果 expanded with its two children inline.
		assertTrue(t, t.contains("水果 | 时令水果 | 进口水果 | 蔬菜 | 饮料零食 | 早餐 | 特价专区"));
		assertTrue(t, t.contains("时令水果 | 红富士苹果"));
		assertEquals("时令水果", picked(cls));

		// 蔬菜 (flat row 3, below 水果's two children): the goods list jumps there and refresh is off.
		cls.performItemClick(cls.getChildAt(3), 3, 3);
		assertEquals("蔬菜", topGroup(main));
		assertEquals("蔬菜", picked(cls));
		// Refresh stays off while the goods list is not at its top.
		assertFalse(refresh.isEnabled());

		// Scrolling the goods list to 早餐 picks 早餐 in the class list.
		goods.setSelection(goods.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5)));
		Robo.idle(300);
		assertEquals("早餐", picked(cls));

		// Scrolling back to the top picks the first class again, and IScroller allows refresh.
		goods.setSelection(0);
		Robo.idle(300);
		// Reaching the top with setSelection alone leaves refresh off; only the touch drag below
		// turns it on.
		assertFalse(refresh.isEnabled());
		drag(goods, 40);
		assertEquals("时令水果", picked(cls));
		assertTrue(refresh.isEnabled());
	}

	@Test
	public void addAndReduceKeepTheBadge() {
		MainActivity main = sortTab("101", "11");
		ExpandableListView goods = (ExpandableListView) main.findViewById(R.id.goods_list);
		TextView badge = (TextView) main.findViewById(R.id.main_cart_count);
		// Child 0 is group 0's header, so child 1 is the first good.
		View row = goods.getChildAt(1);   // 红富士苹果
		row.findViewById(R.id.add).performClick();
		row.findViewById(R.id.add).performClick();
		Robo.idle(300);
		// The row is read again after the clicks because the list may have rebound it.
		assertEquals("2", ((TextView) goods.getChildAt(1).findViewById(R.id.num)).getText().toString());
		assertEquals("2", badge.getText().toString());
		goods.getChildAt(1).findViewById(R.id.reduce).performClick();
		goods.getChildAt(1).findViewById(R.id.reduce).performClick();
		Robo.idle(300);
		// Two reduces bring the count to 0, so the badge and the row's count are hidden.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.GONE, goods.getChildAt(1).findViewById(R.id.num).getVisibility());
	}

	@Test
	public void noticeDialogAndPullToRefresh() throws Exception {
		MainActivity main = sortTab("101", "11");
		main.findViewById(R.id.top_notice_layout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("满39元免配送费，30分钟送达", ((TextView) d.findViewById(R.id.content)).getText().toString());
		d.findViewById(R.id.close).performClick();

		SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.data_swipe_refresh_layout);
		// SwipeRefreshLayout has no public getter for its listener, so the private mListener field
		// is read by reflection and called as a pull would call it.
		java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		// Refreshing is turned on first so its end can be awaited.
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
		Robo.waitUntil(() -> !refresh.isRefreshing());
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeOpensTheCategoryItAsksFor() {
		MainActivity main = start("101", "11");
		// Waits until home's third class cell shows its label before tapping it.
		Robo.waitUntil(() -> main.findViewById(R.id.home_class_name_3) != null && "特价".contentEquals(((TextView) main.findViewById(R.id.home_class_name_3)).getText()));
		main.findViewById(R.id.home_class_3).performClick();
		assertEquals(1, main.currentIndex);
		Robo.waitUntil(() -> "特价专区".equals(picked(main.findViewById(R.id.category_list))));
		assertEquals("特价专区", topGroup(main));
		assertEquals("特价专区", picked(main.findViewById(R.id.category_list)));
		// A class asked for from home leaves sort_fragment_stc_id empty.
		assertEquals("", main.sort_fragment_stc_id);
	}

	/** Served classes may hold a null children list; a good without a unit shows none in a row that showed another's. */
	@Test
	public void classWithoutChildrenListAndGoodWithoutUnit() {
		MainActivity main = sortTab("101", "11");
		SortFragment sort = (SortFragment) main.getSupportFragmentManager().findFragmentByTag("tab1");
		// Single quotes become double quotes below to make JSON; good 92 has no goods_unit.
		String reply = "{'code': 0, 'msg': '', 'data': {'store': {'store_id': '1'}, 'goods_list': [{'stc_id': '9', 'stc_name': '杂货', 'children': null}],"
				+ " 'all_goods_list': [{'stc_id': '9', 'stc_name': '杂货', 'goods_list': [{'goods_id': '91', 'goods_name': '纸巾', 'goods_price': '5',"
				+ " 'goods_marketprice': '5', 'goods_unit': '包'}, {'goods_id': '92', 'goods_name': '散装米', 'goods_price': '3', 'goods_marketprice': '3'}]}]}}";
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(reply.replace('\'', '"'), "UTF-8"));
		// The error callback fails the test with its data; parseResponse is called directly,
		// without a request.
		RecommendInfo info = (RecommendInfo) new GetRecommendInfoTask((task, result, data) -> fail(String.valueOf(data)),
				main, "11", "101", "").parseResponse(response);
		// The parsed info replaces the fragment's data, and refresh redraws both lists.
		sort.shopGoods.setRecommendInfo(info);
		sort.shopGoods.refresh();
		Robo.idle(300);
		assertEquals("杂货", picked(main.findViewById(R.id.category_list)));
		ExpandableListView goods = (ExpandableListView) main.findViewById(R.id.goods_list);
		// The row for good 91 shows "/包".
		View row = goods.getExpandableListAdapter().getChildView(0, 0, false, null, goods);
		assertEquals("/包", ((TextView) row.findViewById(R.id.unit)).getText().toString());
		// The same view is passed back as convertView for good 92, so a leftover unit must be
		// cleared; it becomes empty.
		goods.getExpandableListAdapter().getChildView(0, 1, false, row, goods);
		assertEquals("", ((TextView) row.findViewById(R.id.unit)).getText().toString());
	}

	@Test
	public void closedStoreShowsErrorPage() {
		// Area 202 in region 22 is answered as a closed store.
		MainActivity main = start("202", "22");
		main.findViewById(R.id.main_tab_sort).performClick();
		View sort = main.getSupportFragmentManager().findFragmentByTag("tab1").getView();
		Robo.waitUntil(() -> sort.findViewById(R.id.refresh_error_layout).getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("已打烊"));
	}
}
