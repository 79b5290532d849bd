package com.elnenia.xd.user.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.ShopInfo;

/**
 * A tap on a store in ShopListActivity opens that store's goods search, as the categories tab's
 * search bar does. The row's ShopInfo is the one ShopListAdapter tags it with.
 */
public class ShopItemClickListener implements AdapterView.OnItemClickListener {

	private ShopListActivity activity;

	public ShopItemClickListener(ShopListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ShopInfo shopInfo = (ShopInfo) view.getTag(R.id.shoplist_data);
		if (shopInfo != null) {
			Intent intent = new Intent(activity, GoodsSearchActivity.class);
			intent.putExtra("in_store", true);
			intent.putExtra("shop_info", shopInfo);
			activity.startActivity(intent);
		}
	}
}
