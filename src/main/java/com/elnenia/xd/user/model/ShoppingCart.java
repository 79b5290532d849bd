/*
 * Holds one store's cart: a list of items, each a good with a unit count and a checked flag, plus
 * a per-class unit tally kept in step by addGoods, removeGoods, removeSubmitSuccessGodds and
 * clear. Queries derive totals, counts, order JSON and box fees from the items, and compareTo
 * orders carts by creation time. The static addGoodsToShoppingCart checks store state, stock,
 * per-good and per-class limits, showing a toast when it refuses, then adds one unit or the whole
 * minimum order. removeGoodsFromShoppingCart empties the good once its count drops below that
 * minimum.
 */
package com.elnenia.xd.user.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart implements Serializable, Comparable<ShoppingCart> {

	/**
	 * A fixed value lets saved carts deserialize as long as the class stays compatible.
	 */
	private static final long serialVersionUID = 9153878267388949975L;
	public ArrayList<ShoppingCartItem> items;
	private ShopInfo shop;
	private long createTime;
	/**
	 * Counts units per class id (stc_id), not distinct goods; an entry is removed once its count
	 * reaches zero or less.
	 */
	private Map<String, Integer> mClassGoodsCountMap;

	public ShoppingCart(ShopInfo shop) {
		this.shop = shop;
		this.items = new ArrayList<>();
		this.mClassGoodsCountMap = new HashMap<>();
		this.createTime = System.currentTimeMillis();
	}

	public long getCreateTime() {
		return createTime;
	}

	private void addClassGoodsCount(String stc_id, int new_count) {
		Integer count = mClassGoodsCountMap.get(stc_id);
		if (count == null) {
			count = 0;
		}
		count += new_count;
		mClassGoodsCountMap.put(stc_id, count);
	}

	private void delClassGoodsCount(String stc_id, int new_count) {
		Integer count = mClassGoodsCountMap.get(stc_id);
		if (count == null) {
			count = 0;
		}
		count -= new_count;
		// A count of 1 minus 1 leaves 0, so the key is removed rather than stored as 0.
		if (count > 0) {
			mClassGoodsCountMap.put(stc_id, count);
		} else {
			mClassGoodsCountMap.remove(stc_id);
		}
	}

	/**
	 * 添加商品
	 *
	 * @param goodInfo
	 * @return
	 */
	public int addGoods(GoodInfo goodInfo) {
		ShoppingCartItem shoppingCartItem = null;
		for (ShoppingCartItem item : this.items) {
			// Goods are matched by goods_id, so two GoodInfo objects with the same id share one
			// item.
			if (item.goodInfo.goods_id.equals(goodInfo.goods_id)) {
				shoppingCartItem = item;
				break;
			}
		}
		if (shoppingCartItem == null) {
			shoppingCartItem = new ShoppingCartItem();
			shoppingCartItem.goodInfo = goodInfo;
			shoppingCartItem.num = 1;
			this.items.add(shoppingCartItem);
		} else {
			shoppingCartItem.num++;
		}
		// Each call adds one unit to the class tally, so adding a good three times raises it by 3.
		addClassGoodsCount(goodInfo.stc_id, 1);
		return shoppingCartItem.num;
	}

	/**
	 * 移除商品
	 *
	 * @param goodInfo
	 * @return
	 */
	public int removeGoods(GoodInfo goodInfo) {
		int num = 0;
		ShoppingCartItem shoppingCartItem = null;
		for (ShoppingCartItem item : this.items) {
			if (item.goodInfo.goods_id.equals(goodInfo.goods_id)) {
				shoppingCartItem = item;
				break;
			}
		}
		if (shoppingCartItem != null) {
			shoppingCartItem.num--;
			num = shoppingCartItem.num;
			// An item that reaches zero units is dropped from the list, and 0 is returned.
			if (shoppingCartItem.num <= 0) {
				this.items.remove(shoppingCartItem);
			}
		}
		delClassGoodsCount(goodInfo.stc_id, 1);
		return num;
	}

	/**
	 * 获取商品的数量
	 *
	 * @param goods_id
	 * @return
	 */
	public int getCountByGoodsId(String goods_id) {
		for (ShoppingCartItem item : this.items) {
			if (item.goodInfo.goods_id.equals(goods_id)) {
				return item.num;
			}
		}
		return 0;
	}

	/**
	 * 获取购物车中某个分类商品的个数
	 *
	 * @param classId
	 * @return
	 */
	public int getGoodsNumForGoodsClass(String classId) {
		int count = 0;
		// Counts distinct items in the class, not units: two of one good and one of another give
		// 2.
		if (this.items.size() > 0 && !TextUtils.isEmpty(classId)) {
			for (ShoppingCartItem item : this.items) {
				if (classId.equals(item.goodInfo.stc_id)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * 获取购物车中同时购买的具体分类最大商品种类数
	 *
	 * @param classId
	 * @return
	 */
	public int getGoodsNumLimitForGoodsClass(String classId) {
		// Stays -1 when no class matches; callers treat 0 or less as no limit.
		int limit = -1;
		if (shop.mGoodClassList != null && !TextUtils.isEmpty(classId)) {
			for (GoodClass goodClass : shop.mGoodClassList) {
				if (classId.equals(goodClass.stc_id)) {
					limit = goodClass.order_goods_limit;
					break;
				}
				// A top-level class is checked before its children, and a match at either level
				// ends the search.
				if (goodClass.children != null && goodClass.children.size() > 0) {
					for (GoodClass child : goodClass.children) {
						if (classId.equals(child.stc_id)) {
							limit = child.order_goods_limit;
							return limit;
						}
					}
				}
			}
		}
		return limit;
	}

	/**
	 * 获取某个店铺购物车商品的总价
	 *
	 * @return
	 */
	public float getTotal() {
		float total = 0.0f;
		if (this.items.size() > 0) {
			for (ShoppingCartItem item : this.items) {
				if (item.isChecked) {
					try {
						// Only checked items count, and a price that fails to parse is skipped
						// without stopping the sum; a price of "2.5" with num 4 adds 10.
						total += Float.valueOf(item.goodInfo.goods_price) * item.num;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return total;
	}

	/**
	 * 获取某个店铺购物车商品的总数量
	 *
	 * @return
	 */
	public int getGoodsCount() {
		int totalCount = 0;
		if (this.items.size() > 0) {
			for (ShoppingCartItem item : this.items) {
				totalCount += item.num;
			}
		}
		return totalCount;
	}

	/**
	 * 根据位置获取某个购物车商品
	 *
	 * @param position
	 * @return
	 */
	public ShoppingCartItem getShoppingCartItem(int position) {
		ShoppingCartItem shoppingCartItem = null;
		// Returns null for an empty cart or a position past the end.
		if (this.items.size() > 0 && position < this.items.size()) {
			shoppingCartItem = this.items.get(position);
		}
		return shoppingCartItem;
	}

	public boolean contains(GoodInfo goodInfo) {
		ShoppingCartItem item = new ShoppingCartItem();
		item.goodInfo = goodInfo;
		// A probe item holding only goodInfo is matched through ShoppingCartItem's equals.
		return this.items.contains(item);
	}

	/**
	 * 获取某个商品的数量
	 *
	 * @param goodInfo
	 * @return
	 */
	public int getGoodsNum(GoodInfo goodInfo) {
		int num;
		ShoppingCartItem item = new ShoppingCartItem();
		item.goodInfo = goodInfo;
		int index = this.items.indexOf(item);
		if (index == -1) {
			num = 0;
		} else {
			item = this.items.get(index);
			num = item.num;
		}
		return num;
	}

	/**
	 * 获取用于提交订单的商品信息
	 *
	 * @return
	 */
	public String getSubmitGoodsInfos() {
		// Null for an empty cart; with items but none checked the result is "[]".
		String goodsInfo = null;
		if (this.items.size() > 0) {
			JSONArray array = new JSONArray();
			try {
				for (ShoppingCartItem item : this.items) {
					if (item.isChecked) {
						JSONObject object = new JSONObject();
						object.put("goods_id", item.goodInfo.goods_id);
						object.put("num", item.num);
						array.put(object);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			goodsInfo = array.toString();
		}
		return goodsInfo;
	}

	/**
	 * 下单成功后移除商品
	 */
	public void removeSubmitSuccessGodds() {
		int tmpSize = this.items.size();
		// Walks backwards so removing index i does not shift items not yet visited.
		for (int i = tmpSize - 1; i >= 0; i--) {
			if (this.items.get(i).isChecked) {
				// Takes the item's whole count off its class tally before the item goes.
				delClassGoodsCount(this.items.get(i).goodInfo.stc_id, this.items.get(i).num);
				this.items.remove(i);
			}
		}
	}

	/**
	 * 清空购物车
	 */
	public void clear() {
		this.items.clear();
		this.mClassGoodsCountMap.clear();
	}

	/**
	 * 根据规则获取餐盒费用
	 *
	 * @return
	 */
	public float getBoxesAmount() {
		float amount = 0.0f;
		if (this.items.size() > 0) {
			Map<String, Float> tmpMap = new HashMap<>();
			for (ShoppingCartItem item : this.items) {
				// Items sharing both class and box price form one group, so their box units add up
				// before rounding.
				String key = item.goodInfo.stc_id + "@" + item.goodInfo.box_price;
				Float nums = tmpMap.get(key);
				if (nums == null) {
					nums = item.goodInfo.box_num * item.num;
				} else {
					nums += item.goodInfo.box_num * item.num;
				}
				tmpMap.put(key, nums);
			}

			if (tmpMap.size() > 0) {
				for (Map.Entry<String, Float> entry : tmpMap.entrySet()) {
					String[] keys = entry.getKey().split("@");
					float price = 0.0f;
					if (keys.length > 1) {
						price = Float.valueOf(keys[1]);
					}
					// Each group is rounded up once: box_num 0.5 on items with nums 1 and 2 gives
					// 1.5, ceil 2, times box price 1 is 2.0.
					amount += Math.ceil(entry.getValue()) * price;
				}
			}
		}
		return amount;
	}

	/**
	 * 根据分类获取数量
	 *
	 * @param goodClass
	 * @return
	 */
	public int getGoodsCountForClass(GoodClass goodClass) {
		int count = 0;
		// A class with children sums only its direct children's tallies; a class without children
		// uses its own.
		if (goodClass.children != null && goodClass.children.size() > 0) {
			for (GoodClass subGoodClass : goodClass.children) {
				Integer tmpCount = mClassGoodsCountMap.get(subGoodClass.stc_id);
				if (tmpCount != null) {
					count += tmpCount;
				}
			}
		} else {
			Integer tmpCount = mClassGoodsCountMap.get(goodClass.stc_id);
			if (tmpCount != null) {
				count = tmpCount;
			}
		}
		return count;
	}

	/**
	 * 购物车商品数量
	 *
	 * @return
	 */
	public int size() {
		return items.size();
	}

	public ShopInfo getShop() {
		return shop;
	}

	public boolean updateGoodsInfo(GoodInfo goodInfo) {
		if (goodInfo != null) {
			ShoppingCartItem item = new ShoppingCartItem();
			item.goodInfo = goodInfo;
			int index = this.items.indexOf(item);
			if (index != -1) {
				item = this.items.get(index);
				// Swaps in the new GoodInfo but keeps the count and checked state; returns true
				// only when the good was already in the cart.
				item.goodInfo = goodInfo;
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(ShoppingCart other) {
		// A null other makes this cart compare as greater.
		if (other == null || createTime > other.getCreateTime()) {
			return 1;
		}
		if (createTime < other.getCreateTime()) {
			return -1;
		}
		return 0;
	}


	public static int addGoodsToShoppingCart(Context context, ShoppingCart shoppingCart, GoodInfo goodInfo) {
		int addNum = -1;
		// A resting store refuses every add, and the method returns -1.
		if (ShopInfo.STATE_RESTING.equals(shoppingCart.getShop().store_state)) {
			Toast.makeText(context, "店铺休息中，换个商家下单吧~", Toast.LENGTH_LONG).show();
		} else {
			int curNum = shoppingCart.getGoodsNum(goodInfo);
			// A first add puts in the whole minimum order, so that minimum is checked too.
			if (curNum >= goodInfo.goods_storage || curNum == 0 && goodInfo.goods_min_ordernum > goodInfo.goods_storage) {
				Toast.makeText(context, "商品没有更多库存了", Toast.LENGTH_LONG).show();
			} else if (goodInfo.goods_max_ordernum != 0 && (curNum >= goodInfo.goods_max_ordernum || curNum == 0 && goodInfo.goods_min_ordernum > goodInfo.goods_max_ordernum)) {
				Toast.makeText(context,
						"该商品最多购买" + goodInfo.goods_max_ordernum + "件",
						Toast.LENGTH_LONG).show();
			} else {
				boolean valid = true;
				int num = shoppingCart.getGoodsNumLimitForGoodsClass(goodInfo.stc_id);
				// The class limit applies only to goods not yet in the cart, so more units of a
				// good already there pass this check.
				if (num > 0  && !shoppingCart.contains(goodInfo)) {
					int curClassGoodsCount = shoppingCart.getGoodsNumForGoodsClass(goodInfo.stc_id);
					if (curClassGoodsCount >= num) {
						valid = false;
						Toast.makeText(context,
								"该分类下最多可以选择" + num + "种商品",
								Toast.LENGTH_LONG).show();
					}
				}
				if (valid) {
					// With a minimum of 3, a first add puts in 3 units and returns 3; later adds
					// return 1.
					if (curNum == 0 && goodInfo.goods_min_ordernum != 0) {
						for (int i = 0; i < goodInfo.goods_min_ordernum; i++) {
							shoppingCart.addGoods(goodInfo);
						}
						addNum = goodInfo.goods_min_ordernum;
					} else {
						shoppingCart.addGoods(goodInfo);
						addNum = 1;
					}
				}
			}
		}
		return addNum;
	}

	public static int removeGoodsFromShoppingCart(ShoppingCart shoppingCart, GoodInfo goodInfo) {
		int count = shoppingCart.removeGoods(goodInfo);
		int removeNum = 1;
		// With minimum 3 and count 3, one removal leaves 2, below the minimum, so the loop removes
		// the last 2 and returns 3.
		if (goodInfo.goods_min_ordernum <= 1 || count >= goodInfo.goods_min_ordernum) {
			return removeNum;
		}
		while (count > 0) {
			count = shoppingCart.removeGoods(goodInfo);
			removeNum += 1;
		}
		return removeNum;
	}
}
