/*
 * Lists the shops of one class in a list with pull-to-refresh turned off. The class name comes
 * from a ShopClass extra, which also gives the title, or else from a plain "name" string extra.
 * loadShops shows the loading layout and asks ShopLoader for that name. The loader was created
 * with this screen's ShopListHandler, and onReload simply repeats the same load.
 */
package com.elnenia.xd.user.activity;

import android.os.Handler;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.ShopClass;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.view.ShopListAdapter;
import com.elnenia.xd.user.view.ShopLoader;

import java.util.ArrayList;

public class ShopListActivity extends BasicActivity
{
	private Handler handler = new ShopListHandler(this);
	private PullToRefreshListView listView;
	private ShopLoader shopLoader;
	/**
	 * Starts empty and is handed to ShopListAdapter. Item clicks go to ShopItemClickListener.
	 */
	ArrayList<ShopInfo> shopList;
	ShopListAdapter adapter;
	private String className;

	@Override
	public View onCreateView()
	{
		return View.inflate(getApplicationContext(), R.layout.activity_shop_list, null);
	}

	@Override
	protected void init()
	{
		shopLoader = new ShopLoader(this.getApplicationContext(), this.handler);
		listView = (PullToRefreshListView) findViewById(R.id.ptrListView);
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		shopList = new ArrayList<ShopInfo>();
		adapter = new ShopListAdapter(this, shopList);
		listView.setAdapter(adapter);

		if (getIntent().hasExtra("class"))
		{
			// The ShopClass extra wins over "name". With neither extra, className stays null and
			// is still passed to the loader.
			ShopClass type = (ShopClass) getIntent().getSerializableExtra("class");
			className = type.name;
			setBasicTitle(type.show_name);
		}
		else
		{
			className = getIntent().getStringExtra("name");
			setBasicTitle("");
		}

		this.setupListeners();

		// The load runs last, after the list, adapter and listeners are set up.
		this.loadShops();
	}

	private void setupListeners()
	{
		listView.setOnItemClickListener(new ShopItemClickListener(this));
	}

	@Override
	public void onReload()
	{
		this.loadShops();
	}

	private void loadShops()
	{
		showLoadingLayout();
		shopLoader.load(className);
	}
}
