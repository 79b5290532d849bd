/*
 * Keeps one cart per store id in a process-wide map and saves that map to a single private file
 * with Java serialization. init must run before getInstance or the static helpers, because the
 * constructor loads the map from the file. Any read failure or non-HashMap content gives an empty
 * map. getShoppingCart creates and registers carts on demand, and removal and clearing call
 * finish, which drops empty carts and rewrites the whole file.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;
import android.text.TextUtils;

import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.ShoppingCart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartManager {
	private Context mContext;
	/**
	 * Set by getShoppingCart to the cart last asked for and reset to null by clearAllShoppingCart.
	 */
	public ShoppingCart mCurShoppingCart;
	private static ShoppingCartManager ourInstance;
	/**
	 * Static, so findShoppingCart and finish reach it without the instance; it stays null until
	 * init runs.
	 */
	private static Map<String, ShoppingCart> mShoppingCartMap;

	public static ShoppingCartManager getInstance() {
		return ourInstance;
	}

	private ShoppingCartManager(Context context) {
		this.mContext = context;

		// A missing file, as on first launch, throws here and ends in the catch, which starts an
		// empty map.
		try (ObjectInputStream ois = new ObjectInputStream(mContext.openFileInput(getFileName()))) {
			Object obj = ois.readObject();
			if (obj != null && obj instanceof HashMap) {
				mShoppingCartMap = (HashMap<String, ShoppingCart>) obj;
			} else {
				mShoppingCartMap = new HashMap<>();
			}
		} catch (Exception e) {
			mShoppingCartMap = new HashMap<>();
			e.printStackTrace();
		}
	}


	/**
	 * 获取店铺的购物车
	 *
	 * @param shop
	 * @return
	 */
	public ShoppingCart getShoppingCart(ShopInfo shop) {
		// A new cart goes into the map but is not written to file until some later finish call.
		this.mCurShoppingCart = mShoppingCartMap.get(shop.store_id);
		if (this.mCurShoppingCart == null) {
			this.mCurShoppingCart = new ShoppingCart(shop);
			mShoppingCartMap.put(shop.store_id, this.mCurShoppingCart);
		}
		return this.mCurShoppingCart;
	}

	/**
	 * 删除某个店铺的购物车
	 *
	 * @param shopId
	 */
	public void removeShoppingCart(String shopId) {
		removeShoppingCart(shopId, true);
	}

	/**
	 * 删除某个店铺的购物车
	 *
	 * @param shopId
	 * @param clear
	 */
	public void removeShoppingCart(String shopId, boolean clear) {
		// With clear false, the cart leaves the map with its items intact and nothing is saved.
		if (!TextUtils.isEmpty(shopId)) {
			ShoppingCart shoppingCart = mShoppingCartMap.remove(shopId);
			if (shoppingCart != null) {
				if (clear) {
					shoppingCart.clear();
					finish(mContext);
				}
			}
		}
	}

	/**
	 * 获取所有购物车
	 *
	 * @return
	 */
	public List<ShoppingCart> getAllShoppingCart() {
		List<ShoppingCart> list = new ArrayList<>();
		if (mShoppingCartMap.size() > 0) {
			for (ShoppingCart shoppingCart : mShoppingCartMap.values()) {
				if (shoppingCart.items != null && shoppingCart.items.size() > 0) {
					list.add(shoppingCart);
				}
			}
			// Orders carts by creation time, oldest first, through ShoppingCart.compareTo.
			Collections.sort(list);
		}
		return list;
	}

	public void clearAllShoppingCart() {
		mShoppingCartMap.clear();
		mCurShoppingCart = null;
		finish(mContext);
	}

	private static String getFileName() {
		return "zhima_xd_shopping_cart";
	}

	public static void init(Context context) {
		// Later calls are ignored, so the first context given is the one kept.
		if (ourInstance == null) {
			ourInstance = new ShoppingCartManager(context);
		}
	}

	public static ShoppingCart findShoppingCart(String store_id) {
		return mShoppingCartMap.get(store_id);
	}

	public static void finish(Context context) {
		synchronized (ShoppingCartManager.class) {
			try {
				List<String> delList = new ArrayList<>();
				// Keys are collected first and removed afterwards, because removing while
				// iterating the entry set would throw ConcurrentModificationException.
				for (Map.Entry<String, ShoppingCart> entry : mShoppingCartMap.entrySet()) {
					if (entry.getValue() == null || entry.getValue().size() <= 0) {
						delList.add(entry.getKey());
					}
				}
				if (delList.size() > 0) {
					for (String key : delList) {
						mShoppingCartMap.remove(key);
					}
				}
				// MODE_PRIVATE replaces the file, so what is saved is exactly the pruned in-memory
				// map.
				try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(getFileName(), Context.MODE_PRIVATE))) {
					oos.writeObject(mShoppingCartMap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
