/*
 * Exercises LocationSearchActivity: locating from the splash path, locating failures, the city
 * list, keyword search and the history that persists between visits, plus the community
 * suggestions on the address screen. open starts the search screen with or without a
 * ResultReceiver, and received keeps the bundle sent with RESULT_OK. header waits until the
 * location text leaves its locating state, and kv reads values the app stored through KvFactory.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnenia.xd.user.activity.AddOrUpdateAddressActivity;
import com.elnenia.xd.user.activity.IndexActivity;
import com.elnenia.xd.user.activity.LocationSearchActivity;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.logic.SearchManager;
import com.elnenia.xd.user.logic.SearchManagerFactory;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.view.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Live-area choice: locate me, failures, city list, keyword search, history, and the address screen's suggestions. */
@RunWith(RobolectricTestRunner.class)
public class LiveAreaTest {
	/**
	 * A one-element array lets the anonymous receiver store the result; it stays null unless
	 * RESULT_OK arrives.
	 */
	private final Bundle[] received = new Bundle[1];

	private LocationSearchActivity open(boolean withReceiver) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class);
		// A ResultReceiver built with a null Handler runs onReceiveResult directly on the sending
		// thread, so received[0] is already set once the item click that sends it returns.
		if (withReceiver) in.putExtra("result_receiver", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				if (code == Activity.RESULT_OK) received[0] = data;
			}
		});
		return Robolectric.buildActivity(LocationSearchActivity.class, in).setup().get();
	}

	private static String header(Activity a) {
		TextView t = a.findViewById(R.id.location_text);
		// Waits while the text equals the locating placeholder and returns the first other text.
		Robo.waitUntil(() -> !"定位中...".contentEquals(t.getText()));
		return t.getText().toString();
	}

	private static String kv(String key) {
		// The default is null, so a key that was never stored can be told apart from an empty
		// value.
		return ((IKvStorage) KvFactory.createInterface(RuntimeEnvironment.getApplication())).getString(key, null);
	}

	@Test
	public void locateFromStartListsNearAreasAndChoiceOpensMain() {
		Robo.setLocation(116.47, 39.995);
		Robolectric.buildActivity(IndexActivity.class).setup();
		Robo.idle(2500);
		// No guide version is stored, so the splash opens the guide first and its start button
		// leads to the search screen.
		Robo.startNext().findViewById(R.id.guide_start).performClick();
		Activity a = Robo.startNext();
		assertTrue(a instanceof LocationSearchActivity);
		assertEquals("定位完成，请选择您的收货地址", header(a));
		ListView list = a.findViewById(R.id.history_list);
		// The nearest area is read at position 1, and the click below uses the same position.
		LiveAreaInfo first = (LiveAreaInfo) list.getAdapter().getItem(1);
		assertEquals("望京花园", first.live_area_name);
		assertEquals("0m", first.distance);
		assertEquals("北京", ((TextView) a.findViewById(R.id.city_txt)).getText().toString());

		// A null view is passed because the item listener works from the position.
		list.performItemClick(null, 1, 0);
		LiveAreaInfo saved = new MainController(a, new Handler()).getLiveInfo();
		assertEquals("101", saved.live_area_id);
		assertEquals("11", saved.region_id);
		// A located choice is stored as accurate ("1"); the address test relies on "0" meaning not
		// prefilled.
		assertEquals("1", kv("accurate_key"));
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("101", ((LiveAreaInfo) main.getSerializableExtra("liveareainfo")).live_area_id);
		assertTrue(a.isFinishing());
	}

	@Test
	public void locateFailuresShowTheirMessages() {
		Activity a = open(true);
		assertEquals("定位失败，错误码：001", header(a));   // no fix

		Robo.setLocation(200, 0);   // the server rejects the position
		a.findViewById(R.id.location_click).performClick();
		assertEquals("定位失败，错误码：002", header(a));
		assertEquals("坐标无效", ShadowToast.getTextOfLatestToast());

		Robo.setLocation(10, 10);   // far from every live area
		a.findViewById(R.id.location_click).performClick();
		assertEquals("亲，您所在地区可能未覆盖示例商城", header(a));
		assertEquals(View.GONE, a.findViewById(R.id.location_near_area).getVisibility());
	}

	@Test
	public void cityListKeywordSearchAndHistory() {
		LocationSearchActivity a = open(true);
		header(a);
		a.findViewById(R.id.city_choose).performClick();
		ListView cities = a.findViewById(R.id.city_list);
		Robo.waitUntil(() -> cities.getAdapter() != null && a.findViewById(R.id.city_layout).getVisibility() == View.VISIBLE);
		// The test server offers two cities; position 1 selects the second one.
		assertEquals(2, cities.getAdapter().getCount());
		cities.performItemClick(null, 1, 0);
		assertEquals("上海", ((TextView) a.findViewById(R.id.city_txt)).getText().toString());

		EditText edit = a.findViewById(R.id.edit_text);
		ListView results = a.findViewById(R.id.search_result_list);
		edit.setText("花园");
		// Waits because results appear only after the search for the typed text finishes.
		Robo.waitUntil(() -> results.getAdapter().getCount() > 0);
		assertEquals(1, results.getAdapter().getCount());   // 望京花园 is in 北京
		assertEquals("陆家嘴花园", ((LiveAreaInfo) results.getAdapter().getItem(0)).live_area_name);

		// Empty text shows the history again and hides the result list.
		edit.setText("");
		assertEquals(View.VISIBLE, a.findViewById(R.id.history_list).getVisibility());
		assertEquals(View.GONE, results.getVisibility());

		edit.setText("没有这个小区");
		Robo.waitUntil(() -> a.findViewById(R.id.search_empty_result).getVisibility() == View.VISIBLE);
		edit.setText("陆家嘴");
		Robo.waitUntil(() -> results.getAdapter().getCount() == 1);
		// Choosing a result hands it to the caller's receiver, stores its id and closes the
		// screen.
		results.performItemClick(null, 0, 0);
		assertEquals("201", ((LiveAreaInfo) received[0].getSerializable("liveareainfo")).live_area_id);
		assertEquals("201", kv("live_area_id_key"));
		assertTrue(a.isFinishing());

		// History and city persist to the next visit, and clearing empties the history.
		LocationSearchActivity again = open(false);
		assertEquals("上海", ((TextView) again.findViewById(R.id.city_txt)).getText().toString());
		assertEquals("陆家嘴花园", ((LiveAreaInfo) ((ListView) again.findViewById(R.id.history_list)).getAdapter().getItem(1)).live_area_name);
		SearchManager sm = (SearchManager) SearchManagerFactory.createInterFace(again);
		sm.clearLocationHistory(again);
		// After clearing, the history reads as null, not as an empty list.
		assertNull(sm.getLocationHistory(again));
	}

	@Test
	public void addressCommunitySuggestionsWithinTheRegion() {
		LiveAreaInfo info = new LiveAreaInfo();
		info.live_area_id = "102";
		info.live_area_name = "三里屯小区";
		info.region_id = "11";
		info.region_name = "朝阳区";
		info.city_name = "北京";
		// accurate "0" marks the choice as not located, which decides the empty field asserted
		// below.
		info.accurate = "0";
		new MainController(RuntimeEnvironment.getApplication(), new Handler()).saveLiveInfo(info);

		Activity a = Robolectric.buildActivity(AddOrUpdateAddressActivity.class).setup().get();
		EditText community = a.findViewById(R.id.edit_community);
		assertEquals("", community.getText().toString());   // an inaccurate choice is not prefilled

		community.setText("花园");
		// The suggestion popup is found as the application's latest PopupWindow and waited for
		// until it is showing.
		Robo.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = pop.getContentView().findViewById(R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());   // 陆家嘴花园 is outside region 11
		View row = list.getAdapter().getView(0, null, list);
		// Robo.texts puts " | " between texts, so the separators are removed before comparing the
		// row's text.
		assertEquals("望京花园", Robo.texts(row).replace(" | ", ""));
		// Picking a suggestion fills the field and dismisses the popup.
		row.performClick();
		assertEquals("望京花园", community.getText().toString());
		assertFalse(pop.isShowing());
	}
}
