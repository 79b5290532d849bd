/*
 * Drives the receiver-address screens end to end under Robolectric. openAddresses logs in through
 * the profile tab and returns AddressManagerActivity, and the static helpers form, fill and add
 * open the add or edit form from a list, type into it and save it. Each test checks toasts, the
 * list's joined text, and then a freshly built list activity, which shows the change outlived the
 * finished list. The picking test also runs SubmitOrderActivity, hands the picker's result back to
 * it by hand, and polls the server's address list for the new default.
 */
package com.elnenia.xd.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elnenia.xd.user.activity.AddOrUpdateAddressActivity;
import com.elnenia.xd.user.activity.AddressManagerActivity;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.SubmitOrderActivity;
import com.elnenia.xd.user.model.ReceiverAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 14: the address list, add, edit, delete, the form's checks, and picking an address for an order. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
	/**
	 * Set by openAddresses and later used as the context for intents to SubmitOrderActivity and
	 * AddressManagerActivity in the picking test.
	 */
	MainActivity main;

	/** From the launcher (area 望京花园 chosen) to the profile tab's address cell, logging in on the way. */
	AddressManagerActivity openAddresses(String phone) {
		main = LoginTest.openMain();
		main.findViewById(R.id.main_tab_profile).performClick();
		// Pauses so the profile tab's grid has child views before getChildAt(1) is read.
		Robo.idle(300);
		GridView grid = main.findViewById(R.id.grid);
		// With no one logged in, the first tap on grid item 1 leads to LoginActivity; after the
		// login the same tap opens the address list.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		LoginActivity login = (LoginActivity) Robo.startNext();
		LoginTest.login(login, phone);
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		// Each test logs in with its own phone number, and the list is awaited with zero rows.
		return waitList((AddressManagerActivity) Robo.startNext(), 0);
	}

	static AddressManagerActivity waitList(AddressManagerActivity list, int rows) {
		// n rows give 2n-1 children, because a child sits between rows: 2 rows give 3, and 0 rows
		// give 0 rather than -1. The data layout must also be visible, so a list that is still
		// loading does not match.
		Robo.waitUntil(() -> list.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE && rows(list).getChildCount() == 2 * rows - (rows > 0 ? 1 : 0));
		return list;
	}

	static ViewGroup rows(Activity list) { return list.findViewById(R.id.address_layout); }

	static String texts(Activity a) { return Robo.texts(a.getWindow().getDecorView()); }

	static AddOrUpdateAddressActivity form(AddressManagerActivity list, int row) {
		// A negative row opens the empty add form. Row n is child 2n of the address layout,
		// skipping the children between rows; for example, row 1 is child 2.
		if (row < 0) list.findViewById(R.id.add_adderss_layout).performClick();
		else rows(list).getChildAt(2 * row).findViewById(R.id.update_address).performClick();
		return (AddOrUpdateAddressActivity) Robo.startNext();
	}

	static void fill(Activity form, String name, String phone, String address) {
		((EditText) form.findViewById(R.id.edit_name)).setText(name);
		((EditText) form.findViewById(R.id.edit_phone)).setText(phone);
		((EditText) form.findViewById(R.id.edit_address)).setText(address);
	}

	static void add(AddressManagerActivity list, String name, String phone, String address) {
		AddOrUpdateAddressActivity form = form(list, -1);
		fill(form, name, phone, address);
		// basic_right is the save action. Only a save the form accepts finishes it
		// (formChecksAndServerRefusal shows refusals keep it open), so waiting on isFinishing also
		// waits for the save.
		form.findViewById(R.id.basic_right).performClick();
		Robo.waitUntil(form::isFinishing);
	}

	@Test
	public void addedAddressAppearsInListAndStaysOnServer() {
		AddressManagerActivity list = openAddresses("13911110001");
		AddOrUpdateAddressActivity form = form(list, -1);
		// The title and the save label, read in view order, show the form opened in add mode.
		assertTrue(texts(form).contains("添加收货地址 | 保存"));
		// The community field starts with the live area chosen at launch.
		assertEquals("望京花园", ((EditText) form.findViewById(R.id.edit_community)).getText().toString());
		fill(form, "张三", "13911110001", "3号楼2单元");
		form.findViewById(R.id.gender_man_layout).performClick();
		form.findViewById(R.id.home_lable).performClick();
		form.findViewById(R.id.basic_right).performClick();
		Robo.waitUntil(form::isFinishing);
		assertEquals("添加成功~", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list).contains("张三 | 13911110001 | 望京花园 3号楼2单元"));
		// The first row shows its address-type tag because home_lable was tapped before saving.
		assertEquals(View.VISIBLE, rows(list).getChildAt(0).findViewById(R.id.address_type).getVisibility());

		list.finish();
		// A list built from scratch loads again from the server, so this row was stored there and
		// not only added on screen.
		AddressManagerActivity again = waitList(Robolectric.buildActivity(AddressManagerActivity.class).setup().get(), 1);
		assertTrue(texts(again).contains("我的收货地址 | 张三 | 13911110001 | 望京花园 3号楼2单元"));
	}

	@Test
	public void editingWithAreaSuggestionChangesItAndDeletingRemovesIt() {
		AddressManagerActivity list = openAddresses("13911110002");
		add(list, "李四", "13911110002", "A座");
		add(list, "王五", "13911110003", "B座");
		// Both adds finished their forms; this waits until the list shows both rows.
		waitList(list, 2);

		AddOrUpdateAddressActivity edit = form(list, 0);
		assertTrue(texts(edit).contains("编辑收货地址 | 保存 | 联系人 | 李四 | 先生 | 女士 | 手机号 | 13911110002 | 小区 | 望京花园 | 详细地址 | A座"));
		((EditText) edit.findViewById(R.id.edit_community)).setText("三里");
		Robo.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_view);
		Robo.waitUntil(() -> suggestions.getAdapter().getCount() == 1);
		suggestions.getAdapter().getView(0, null, suggestions).performClick();
		assertEquals("三里屯小区", ((EditText) edit.findViewById(R.id.edit_community)).getText().toString());
		((EditText) edit.findViewById(R.id.edit_address)).setText("C座1201");
		edit.findViewById(R.id.basic_right).performClick();
		Robo.waitUntil(edit::isFinishing);
		assertEquals("更新成功~", ShadowToast.getTextOfLatestToast());
		// The joined text shows the edited first row directly followed by the second, so the edit
		// neither moved nor duplicated a row.
		assertTrue(texts(list).contains("李四 | 13911110002 | 三里屯小区 C座1201 | 王五"));

		// Row 1 is the second address, and its edit form also carries the delete action.
		AddOrUpdateAddressActivity del = form(list, 1);
		del.findViewById(R.id.delete_layout).performClick();
		Robo.waitUntil(del::isFinishing);
		assertEquals("删除成功~", ShadowToast.getTextOfLatestToast());
		assertFalse(texts(list).contains("王五"));

		list.finish();
		AddressManagerActivity again = waitList(Robolectric.buildActivity(AddressManagerActivity.class).setup().get(), 1);
		// Only one row is left, followed by the add-address cell.
		assertTrue(texts(again).contains("李四 | 13911110002 | 三里屯小区 C座1201 | + 新增收货地址"));
	}

	/** The form's own checks stop a save before any request; a server refusal keeps the form open with its message. */
	@Test
	public void formChecksAndServerRefusal() {
		// Built with no extras, the form is in add mode with empty fields. Each save stops at the
		// first empty or bad field, so the messages come in order: name, phone, community.
		AddOrUpdateAddressActivity form = Robolectric.buildActivity(AddOrUpdateAddressActivity.class).setup().get();
		form.findViewById(R.id.basic_right).performClick();
		assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
		// A 10-digit phone fails the phone check.
		fill(form, "张三", "1391111000", "1号楼");
		form.findViewById(R.id.basic_right).performClick();
		assertEquals("请填写正确手机号", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.edit_phone)).setText("13911110009");
		form.findViewById(R.id.basic_right).performClick();
		assertEquals("请填写小区", ShadowToast.getTextOfLatestToast());
		// None of these refusals finishes the form.
		assertFalse(form.isFinishing());

		// another user's address (or an unknown one) cannot be changed: the server's message shows
		AddressManagerActivity list = openAddresses("13911110008");
		ReceiverAddress other = new ReceiverAddress();
		// Area id and name are filled, so this edit form has a community and its requests reach
		// the server.
		other.address_id = "1"; other.true_name = "某人"; other.mob_phone = "13911110007"; other.live_area_id = "101"; other.live_area_name = "望京花园"; other.address = "2号楼";
		AddOrUpdateAddressActivity edit = Robolectric.buildActivity(AddOrUpdateAddressActivity.class,
				new Intent(list, AddOrUpdateAddressActivity.class).putExtra("address", other)).setup().get();
		((EditText) edit.findViewById(R.id.edit_phone)).setText("139111");
		edit.findViewById(R.id.basic_right).performClick();
		// In edit mode the short phone gets a message ending in "~", unlike the add form's
		// message.
		assertEquals("请填写正确手机号~", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.delete_layout).performClick();
		// The delete goes to the server. The form waits for the refusal message and then stays
		// open with its data layout visible.
		Robo.waitUntil(() -> "地址不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.data_layout).getVisibility());
	}

	@Test
	public void pickingAnAddressReturnsItToSubmitAndMakesItDefault() {
		AddressManagerActivity list = openAddresses("13911110004");
		add(list, "赵六", "13911110004", "1号楼");
		add(list, "钱七", "13911110005", "2号楼");
		waitList(list, 2);
		list.finish();

		// The items extra is a JSON array of goods with counts, here goods 1001 three times.
		Intent in = new Intent(main, SubmitOrderActivity.class).putExtra("items", "[{\"goods_id\":\"1001\",\"num\":3}]");
		Activity submit = Robolectric.buildActivity(SubmitOrderActivity.class, in).setup().get();
		// The submit screen starts with the address added first, the first one in the list.
		Robo.waitUntil(() -> texts(submit).contains("赵六 | 13911110004 | 望京花园 1号楼"));
		submit.findViewById(R.id.address_layout).performClick();
		// The request intent is kept so the picker's result can be handed back for that same
		// request.
		Intent pickIntent = shadowOf(submit).peekNextStartedActivityForResult().intent;
		AddressManagerActivity picker = waitList((AddressManagerActivity) Robo.startNext(), 2);
		assertTrue(texts(picker).contains("选择收货地址"));
		// Child 2 is the second row. Tapping its content picks it and finishes the picker at once.
		rows(picker).getChildAt(2).findViewById(R.id.address_content_layout).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are passed to the submit screen by hand, as an
		// activity result.
		shadowOf(submit).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(texts(submit).contains("钱七 | 13911110005 | 望京花园 2号楼"));

		// the pick became the default (first in the server's list, set in the background): a fresh submit screen starts with it
		Robo.waitUntil(() -> { try { return "钱七".equals(LoginTest.reply("address/list", "token=" + LoginTest.kv("token"))
				.getJSONArray("data").getJSONObject(0).getString("true_name")); } catch (Exception e) { return false; } });
		Activity submit2 = Robolectric.buildActivity(SubmitOrderActivity.class, in).setup().get();
		Robo.waitUntil(() -> texts(submit2).contains("钱七 | 13911110005 | 望京花园 2号楼"));

		// an incoming address that is in no row: a tap still picks the row
		ReceiverAddress gone = new ReceiverAddress();
		gone.address_id = "gone"; gone.mob_phone = "13911110006";
		// from=1 opens the list for picking, and select_address carries an id that no row has.
		AddressManagerActivity picker2 = waitList(Robolectric.buildActivity(AddressManagerActivity.class,
				new Intent(main, AddressManagerActivity.class).putExtra("from", 1).putExtra("select_address", gone)).setup().get(), 2);
		rows(picker2).getChildAt(2).findViewById(R.id.address_check_layout).performClick();
		assertTrue(picker2.isFinishing());
		// The earlier pick moved the other address to the top, so child 2 now holds the address
		// added first, and the result carries it.
		assertEquals("赵六", ((ReceiverAddress) shadowOf(picker2).getResultIntent().getSerializableExtra("select_address")).true_name);
	}
}
