/*
 * Robolectric tests of the goods search screen, opened from the categories tab's search bar
 * through CategoriesTest.sortTab. open starts the screen, search types a word and taps search,
 * loaded waits for the full-screen loading to end, names lists the result names and history reads
 * the stored words from the database. The tests cover hot words, paging with a failed page and its
 * retry, a search that overtakes the one before, the empty view, the history list and adding goods
 * to the cart.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnenia.xd.user.view.cart.CartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The goods search screen, opened from the categories tab's search bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	static Activity open(MainActivity main) {
		main.findViewById(R.id.head_layout).performClick();
		Activity s = Robo.startNext();
		// Gives the hot words and the history time to load.
		Robo.idle(500);
		return s;
	}

	static void search(Activity s, String word) {
		((TextView) s.findViewById(R.id.edit_text)).setText(word);
		s.findViewById(R.id.search).performClick();
		loaded(s);
	}

	/** Waits for the first page's answer to end the full-screen loading. */
	static void loaded(Activity s) {
		Robo.waitUntil(() -> s.findViewById(R.id._loading_layout).getVisibility() != View.VISIBLE);
		Robo.idle(200);
	}

	/** The goods names in the results list, in order. */
	static String names(Activity s) {
		ListView lv = (ListView) s.findViewById(R.id.goods_list);
		StringBuilder sb = new StringBuilder();
		// Footer rows are left out; the other adapter items are GoodInfo objects.
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			sb.append(((com.elnenia.xd.user.model.GoodInfo) lv.getAdapter().getItem(i)).goods_name).append(',');
		return sb.toString();
	}

	static java.util.List<String> history() {
		// The history comes from the app's database singleton, not from the screen.
		return com.elnenia.xd.user.db.DBOperatorImpl.getInstance().getHistorySearchList();
	}

	@Test
	public void hotWordsShowBeforeAnySearchAndSearch() {
		Activity s = open(CategoriesTest.sortTab("101", "11"));
		ViewGroup flow = (ViewGroup) s.findViewById(R.id.flow_layout);
		Robo.waitUntil(() -> flow.getChildCount() > 0);
		assertTrue(flow instanceof org.apmem.tools.layouts.FlowLayout);
		assertEquals(View.VISIBLE, s.findViewById(R.id.hot_layout).getVisibility());
		assertEquals("苹果 | 牛奶 | 香蕉 | 可乐 | 鸡蛋 | 西瓜 | ", Robo.texts(flow));
		((ViewGroup) flow.getChildAt(1)).getChildAt(0).performClick();
		loaded(s);
		assertEquals("牛奶", ((TextView) s.findViewById(R.id.edit_text)).getText().toString());
		assertEquals("特价牛奶,", names(s));
		assertEquals(View.GONE, s.findViewById(R.id.hot_layout).getVisibility());
	}

	@Test
	public void pagedResultsRetryAndEnd() {
		Activity s = open(CategoriesTest.sortTab("101", "11"));
		View footer = ((ListView) s.findViewById(R.id.goods_list)).findViewById(R.id.footer_reload);
		// Page 1 (3 goods); scrolling to the end asks for page 2 from a broken host, then the
		// footer's retry asks for page 2 again.
		search(s, "水果");
		assertEquals("红富士苹果,香蕉,智利车厘子,", names(s));
		String url = GlobalConstants.BASE_URL;
		// Requests under this path fail, so page 2's load fails and shows the footer's retry.
		GlobalConstants.BASE_URL = url + "broken/";
		ListView lv = (ListView) s.findViewById(R.id.goods_list);
		lv.setSelection(lv.getCount() - 1);
		Robo.waitUntil(() -> footer.getVisibility() == View.VISIBLE);
		assertEquals("加载失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		GlobalConstants.BASE_URL = url;
		((View) footer.getParent()).performClick();
		// The first page's names take 15 characters ("红富士苹果," 6, "香蕉," 3, "智利车厘子," 6), so more
		// than 18 means page 2's good has arrived.
		Robo.waitUntil(() -> names(s).length() > 18);
		Robo.idle(500);
		assertEquals("红富士苹果,香蕉,智利车厘子,新西兰奇异果,", names(s));
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.footer_loading_layout).getVisibility());
	}

	/** A search started while the one before is loading shows its own results only; a row shows its own good's unit. */
	@Test
	public void resultsAreTheLastSearchsAndRowsShowTheirOwnUnit() throws Exception {
		Activity s = open(CategoriesTest.sortTab("101", "11"));
		((TextView) s.findViewById(R.id.edit_text)).setText("水果");
		s.findViewById(R.id.search).performClick();
		Thread.sleep(300);   // its answer waits in the main looper's queue, ahead of the next search's
		search(s, "牛奶");
		// The earlier search's answer comes first, yet only the last search's results stay.
		assertEquals("特价牛奶,", names(s));

		search(s, "水果");
		ListView lv = (ListView) s.findViewById(R.id.goods_list);
		((com.elnenia.xd.user.model.GoodInfo) lv.getAdapter().getItem(1)).goods_unit = "";
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("/1kg", ((TextView) row.findViewById(R.id.unit)).getText().toString());
		// Row 0's view is reused for item 1, so its unit text must be reset to empty.
		lv.getAdapter().getView(1, row, lv);
		assertEquals("", ((TextView) row.findViewById(R.id.unit)).getText().toString());
	}

	@Test
	public void noMatchShowsEmptyView() {
		Activity s = open(CategoriesTest.sortTab("101", "11"));
		search(s, "榴莲");
		assertEquals(View.VISIBLE, s.findViewById(R.id.empty_layout).getVisibility());
		assertEquals("没有找到相关商品", ((TextView) s.findViewById(R.id.empty_message)).getText().toString());
	}

	@Test
	public void historyRowSearchesItsWordAndClears() {
		MainActivity main = CategoriesTest.sortTab("101", "11");
		Activity s = open(main);
		String[] words = { "苹果", "香蕉", "可乐", "鸡蛋", "薯片", "黄瓜", "包子" };
		for (String w : words) {   // each word is stored on a thread of its own: the next waits for it
			search(s, w);
			Robo.waitUntil(() -> history().indexOf(w) == 0);
		}
		s.finish();
		Activity again = s = open(main);
		ListView history = (ListView) s.findViewById(R.id.search_history_list);
		Robo.waitUntil(() -> again.findViewById(R.id.history_layout).getVisibility() == View.VISIBLE);
		// The newest word comes first.
		assertEquals("包子", history.getItemAtPosition(0));
		// The oldest word is last; scrolling to it reuses the rows of newer words.
		history.setSelection(words.length - 1);
		Robo.idle(300);
		int last = history.getLastVisiblePosition();
		View row = history.getChildAt(last - history.getFirstVisiblePosition());
		history.performItemClick(row, last, last);
		loaded(s);
		// Position p holds words[6 - p]; for the last row, p = 6, that is the oldest word.
		assertEquals(words[words.length - 1 - last], ((TextView) s.findViewById(R.id.edit_text)).getText().toString());
		// The count becomes 8, not 7: searching a stored word again adds another entry.
		Robo.waitUntil(() -> history().size() == words.length + 1);   // stored again, before the clear below

		s.finish();
		s = open(main);
		// The layout hides at once, while the database is cleared later, hence the wait below.
		s.findViewById(R.id.clear_history).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.history_layout).getVisibility());
		Robo.waitUntil(() -> history().isEmpty());
		s.finish();
		s = open(main);
		assertEquals(View.GONE, s.findViewById(R.id.history_layout).getVisibility());
	}

	@Test
	public void addToCartAndOpenCart() {
		MainActivity main = CategoriesTest.sortTab("101", "11");
		Activity s = open(main);
		search(s, "香蕉");
		ListView lv = (ListView) s.findViewById(R.id.goods_list);
		lv.getChildAt(0).findViewById(R.id.add).performClick();
		Robo.idle(300);
		// The count goes up both in the search screen and on the main screen's cart.
		assertEquals("1", ((TextView) s.findViewById(R.id.cart_count)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.main_cart_count)).getText().toString());
		lv.getChildAt(0).findViewById(R.id.reduce).performClick();
		// Reducing back to zero hides the count.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.cart_count).getVisibility());
		s.findViewById(R.id.cart_icon).performClick();
		Activity cart = Robo.startNext();
		assertTrue(cart instanceof CartActivity);
	}
}
