/*
 * Per-user cart store: each signed-in user's carts go to a file whose name ends with that user's
 * mobile number, and a signed-out user gets an empty suffix. The constructor and
 * updateShoppingCartManager read the current user from the profile manager and load that user's
 * map. Carts built while signed out are merged into the new user's carts. finish writes under
 * whatever user is current, so the user switch must come before later saves. Cart lookup, removal
 * and pruning otherwise work as in ShoppingCartManager.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;
import android.text.TextUtils;

import com.elnenia.xd.user.model.MySelfInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.ShoppingCart;
import com.elnenia.xd.user.model.ShoppingCartItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartManagerBak {
	private static final String SHOPPING_CART_FILE_NAME = "shopping_carts";
	private Context mContext;
	private ProfileManager mProfileManager;
	public ShoppingCart mCurShoppingCart;

	private static ShoppingCartManagerBak ourInstance;
	/**
	 * Mobile number of the user whose map is loaded; an empty string means signed out, and null
	 * means nothing has been loaded yet.
	 */
	private static String mCurUser;
	private static Map<String, ShoppingCart> mShoppingCartMap;

	public static ShoppingCartManagerBak getInstance() {
		return ourInstance;
	}

	private ShoppingCartManagerBak(Context context) {
		this.mContext = context;
		mProfileManager = (ProfileManager) ProfileManagerFactory.createInterface(mContext);
		updateShoppingCartManager();
	}

	/**
	 * Loads the current user's carts. If the previous user was anonymous, that user's non-empty
	 * carts are merged in and the anonymous file is deleted. Otherwise the previous user's carts
	 * are saved first. On the first call the map is null, so nothing is merged. With the same user
	 * as before, the carts in memory stay as they are.
	 */
	public void updateShoppingCartManager() {
		String user = null;
		// Staying null here means the file could not be read; it is replaced by an empty map
		// below.
		Map<String, ShoppingCart> defaultMap = null;
		MySelfInfo myselfInfo = mProfileManager.getMyselfInfo();
		if (myselfInfo != null && myselfInfo.mProfileInfo != null) {
			user = myselfInfo.mProfileInfo.mobile;
		}
		if (TextUtils.isEmpty(user)) {
			user = "";
		}
		// With the same user and a map already loaded there is nothing to reload or merge.
		if (mShoppingCartMap != null && user.equals(mCurUser)) {
			return;
		}

		// For a user with mobile M this reads shopping_carts_M; when signed out it reads
		// shopping_carts_.
		try (ObjectInputStream ois = new ObjectInputStream(mContext.openFileInput(getFileName(user)))) {
			Object obj = ois.readObject();
			if (obj != null && obj instanceof HashMap) {
				defaultMap = (HashMap<String, ShoppingCart>) obj;
			} else {
				defaultMap = new HashMap<>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (defaultMap == null) {
			defaultMap = new HashMap<>();
		}

		boolean needUpdate = false;
		if (mShoppingCartMap != null) {
			if (TextUtils.isEmpty(mCurUser)) {
				for (Map.Entry<String, ShoppingCart> entry : mShoppingCartMap.entrySet()) {
					ShoppingCart shoppingCart = entry.getValue();
					if (shoppingCart != null && shoppingCart.size() > 0) {
						// Carts are matched by store id; for a store the user already has, each
						// anonymous item is added again once per unit, so the class tallies grow
						// as well.
						ShoppingCart compareCart = defaultMap.get(shoppingCart.getShop().store_id);
						if (compareCart == null) {
							defaultMap.put(shoppingCart.getShop().store_id, shoppingCart);
						} else {
							for (ShoppingCartItem item : shoppingCart.items) {
								// An item with num 3 calls addGoods three times.
								for (int i = 0; i < item.num; i++) {
									compareCart.addGoods(item.goodInfo);
								}
							}
						}
						// Any non-empty anonymous cart marks the merged map to be saved under the
						// new user.
						needUpdate = true;
					}
				}
				try {
					// The anonymous file is dropped because its carts now live in the new user's
					// map.
					mContext.deleteFile(getFileName(mCurUser));
				} catch (Exception e) {
					mShoppingCartMap.clear();
					finish(mContext);
				}
			} else {
				// Saves the previous signed-in user's carts under that user's name while mCurUser
				// still holds it.
				finish(mContext);
			}
		}
		// Assigned only after the merge, so the finish calls above still write with the previous
		// user's file name.
		mCurUser = user;
		mShoppingCartMap = defaultMap;
		if (needUpdate) {
			// Now writes the merged map under the new user's file.
			finish(mContext);
		}
	}

	/**
	 * 获取店铺的购物车
	 *
	 * @param shop
	 * @return
	 */
	public ShoppingCart getShoppingCart(ShopInfo shop) {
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
			Collections.sort(list);
		}
		return list;
	}

	public void clearAllShoppingCart() {
		mShoppingCartMap.clear();
		mCurShoppingCart = null;
		finish(mContext);
	}

	private static String getFileName(String user) {
		return SHOPPING_CART_FILE_NAME + "_" + user;
	}

	public static void init(Context context) {
		if (ourInstance == null) {
			ourInstance = new ShoppingCartManagerBak(context);
		}
	}

	public static ShoppingCart findShoppingCart(String store_id) {
		return mShoppingCartMap.get(store_id);
	}

	public static void finish(Context context) {
		synchronized (ShoppingCartManagerBak.class) {
			try {
				List<String> delList = new ArrayList<>();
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
				// Reads mCurUser at call time, so which file is written depends on the last
				// updateShoppingCartManager.
				try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(getFileName(mCurUser), Context.MODE_PRIVATE))) {
					oos.writeObject(mShoppingCartMap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
