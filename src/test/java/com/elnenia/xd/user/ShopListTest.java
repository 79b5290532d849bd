/*
 * Drives the store list screen against the stub server. Each test opens it with a ShopClass extra,
 * waits for the asynchronous load to fill the view tree, then checks the rendered text, the rows,
 * and what a tap or the error page's button does. The second test points the shared
 * GlobalConstants.BASE_URL at a dead port, then sets it back before retrying.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elnenia.xd.user.activity.GoodsSearchActivity;
import com.elnenia.xd.user.activity.ShopListActivity;
import com.elnenia.xd.user.model.ShopClass;
import com.elnenia.xd.user.model.ShopInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 19: the store list screen of another version, opened by an explicit intent (nothing in the app opens it). */
@RunWith(RobolectricTestRunner.class)
public class ShopListTest {
	/**
	 * setup() runs the full lifecycle, so the list request is already sent on return. name is what
	 * differs between the tests, which see different stores; show_name becomes the title.
	 */
	static ShopListActivity open(String className) {
		ShopClass c = new ShopClass();
		c.name = className;
		c.show_name = "水果店";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopListActivity.class).putExtra("class", c);
		return Robolectric.buildActivity(ShopListActivity.class, i).setup().get();
	}

	static String texts(ShopListActivity a) {
		return Robo.texts(a.getWindow().getDecorView());
	}

	@Test
	public void listsTheStoresOfItsClassAndATapOpensTheStore() {
		ShopListActivity a = open("fruit");
		Robo.waitUntil(() -> texts(a).contains("陆家嘴果蔬店"));
		String t = texts(a);
		assertTrue(t, t.startsWith("返回 | 水果店 | 望京鲜果铺") && t.contains("满30减5") && !t.contains("三里屯便利店"));
		ListView list = a.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		// Position 1 is the second row. The intent it starts must name the goods search screen and
		// carry that row's ShopInfo, with store_id 4.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsSearchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4", ((ShopInfo) next.getSerializableExtra("shop_info")).store_id);
	}

	@Test
	public void showsItsErrorPageWhenTheServerCantBeReachedAndLoadsAgainFromIt() throws Exception {
		// Port 0 binds a free port, and closing it at once leaves nothing listening there. The
		// load then fails to connect and the error page shows.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			GlobalConstants.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		ShopListActivity a = open("market");
		Robo.waitUntil(() -> a.findViewById(R.id.refresh_error_layout).getVisibility() == View.VISIBLE);
		assertTrue(texts(a).contains("网络不给力，请检查网络设置"));
		// This must be restored before the retry tap, or the reload fails again.
		GlobalConstants.BASE_URL = TestApp.server.url();
		a.findViewById(R.id.error_btn).performClick();
		Robo.waitUntil(() -> texts(a).contains("中关村生活超市"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.refresh_error_layout).getVisibility());
		assertTrue(texts(a).contains("休息中"));
	}
}
