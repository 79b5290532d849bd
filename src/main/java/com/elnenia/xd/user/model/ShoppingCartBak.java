/*
 * Holds one shop's shopping cart: a list of cart items matched by goods, a tally of units per
 * top-level goods class, and an optional settlement cart created lazily. addGoods and removeGoods
 * change one unit at a time. Each call copies the new quantity into the settlement cart's matching
 * item and adjusts the tally for the top-level class that owns the goods' class id. The static
 * helpers wrap these with stock, maximum, minimum-order and class-limit checks, adding or removing
 * a whole minimum order at once. Totals add price times quantity plus box fees, and carts order by
 * creation time.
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

public class ShoppingCartBak implements Serializable, Comparable<ShoppingCartBak> {

	private static final long serialVersionUID = 9153878267388949975L;

	/**
	 * Kept in step by addGoods, removeGoods and updateGoodsInfo; those calls only update or remove
	 * items it already holds and never add new ones.
	 */
	public ShoppingCartBak mSettleShoppingCart;
	
	public ArrayList<ShoppingCartItem> items;
	
	/**
	 * Maps a top-level class id to the units added under it or any of its direct children; an
	 * entry is removed once it drops to zero.
	 */
	private Map<String, Integer> mClassGoodsCountMap;
	
	private ShopInfo shop;
	
	private long createTime;

	public ShoppingCartBak(ShopInfo shop) {
		this.shop = shop;
		
		items = new ArrayList<ShoppingCartItem>();
		mClassGoodsCountMap = new HashMap<String, Integer>();
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Created on first call with the same shop and an empty item list; later calls return that
	 * same instance.
	 */
	public ShoppingCartBak getSettleShoppingCart() {
		if (mSettleShoppingCart == null) {
			mSettleShoppingCart = new ShoppingCartBak(shop);
		}
		
		return mSettleShoppingCart;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	
	public int addGoods(GoodInfo goodInfo) {
		ShoppingCartItem cartItem = new ShoppingCartItem();
		cartItem.goodInfo = goodInfo;
		cartItem.num = 1;
		// Lookup relies on ShoppingCartItem.equals, which compares only goodInfo, so a fresh item
		// with num 1 finds an existing entry for the same goods.
		int index = items.indexOf(cartItem);
		if (index == -1) {
			items.add(cartItem);
		} else {
			cartItem = items.get(index);
			cartItem.num++;
		}
		
		// Copies the total quantity rather than adding one, so the settlement item matches this
		// cart's count after the call.
		if (mSettleShoppingCart != null) {
			index = mSettleShoppingCart.items.indexOf(cartItem);
			if (index != -1) {
				ShoppingCartItem sCartItem = mSettleShoppingCart.items.get(index);
				sCartItem.num = cartItem.num;
			}
		}
		
		// Only the first matching class gets the tally, checking each top-level class and then its
		// children, and a child match credits its top-level parent id. Goods in no listed class
		// leave the tally unchanged. Example: adding twice goods whose stc_id is a child of top
		// class A leaves A mapped to 2.
		if (shop != null 
				&& shop.mGoodClassList != null) {
			for (GoodClass topGoodClass : shop.mGoodClassList) {
				if (goodInfo.stc_id.equals(topGoodClass.stc_id)) {
					Integer count = mClassGoodsCountMap.get(topGoodClass.stc_id);
					if (count == null) {
						count = 1;
					} else {
						count++;
					}
					
					mClassGoodsCountMap.put(topGoodClass.stc_id, count);
					
					return cartItem.num;
				}
				
				if (topGoodClass.children != null
						&& topGoodClass.children.size() > 0) {
					for (GoodClass child : topGoodClass.children) {
						if (goodInfo.stc_id.equals(child.stc_id)) {
							Integer count = mClassGoodsCountMap.get(topGoodClass.stc_id);
							if (count == null) {
								count = 1;
							} else {
								count++;
							}
							
							mClassGoodsCountMap.put(topGoodClass.stc_id, count);
							
							return cartItem.num;
						}
					}
				}
			}
		}
		
		return cartItem.num;
	}
	
	public int removeGoods(GoodInfo goodInfo) {
		int num = 0;
		// num stays 0 both when the goods are absent and when their last unit is removed, and the
		// code below treats both cases alike.
		ShoppingCartItem cartItem = new ShoppingCartItem();
		cartItem.goodInfo = goodInfo;
		int index = items.indexOf(cartItem);
		if (index != -1) {
			cartItem = items.get(index);
			if (cartItem.num > 1) {
				cartItem.num--;
				num = cartItem.num;
			} else {
				items.remove(cartItem);
			}
		}
		
		if (mSettleShoppingCart != null) {
			// A zero count removes the matching settlement item, found through the goods-only
			// equality.
			if (num == 0) {
				mSettleShoppingCart.items.remove(cartItem);
			} else {
				index = mSettleShoppingCart.items.indexOf(cartItem);
				if (index != -1) {
					ShoppingCartItem sCartItem = mSettleShoppingCart.items.get(index);
					sCartItem.num = num;
				}
			}
		}
		
		// Mirrors the tally in addGoods: it decrements the owning top-level class id and drops the
		// entry at zero, leaving absent entries alone.
		if (shop != null 
				&& shop.mGoodClassList != null) {
			for (GoodClass topGoodClass : shop.mGoodClassList) {
				if (goodInfo.stc_id.equals(topGoodClass.stc_id)) {
					Integer count = mClassGoodsCountMap.get(topGoodClass.stc_id);
					if (count != null) {
						count--;
						if (count <= 0) {
							mClassGoodsCountMap.remove(topGoodClass.stc_id);
						} else {
							mClassGoodsCountMap.put(topGoodClass.stc_id, count);
						}
					}
					
					return num;
				}
				
				if (topGoodClass.children != null
						&& topGoodClass.children.size() > 0) {
					for (GoodClass child : topGoodClass.children) {
						if (goodInfo.stc_id.equals(child.stc_id)) {
							Integer count = mClassGoodsCountMap.get(topGoodClass.stc_id);
							if (count != null) {
								count--;
								if (count <= 0) {
									mClassGoodsCountMap.remove(topGoodClass.stc_id);
								} else {
									mClassGoodsCountMap.put(topGoodClass.stc_id, count);
								}
							}
							
							return num;
						}
					}
				}
			}
		}
		
		return num;
	}
	
	/**
	 * Counts distinct cart entries whose class id equals classId exactly, not their quantities and
	 * not child classes. An empty cart returns 0 before the id is checked.
	 */
	public int getGoodsNumForGoodsClass(String classId) {
		int count = 0;
		if (items.size() > 0) {
			if (TextUtils.isEmpty(classId)) {
				return 0;
			}
			
			for (ShoppingCartItem item : items) {
				if (classId.equals(item.goodInfo.stc_id)) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the order_goods_limit of the first class, top-level or direct child, whose id equals
	 * classId. Returns -1 when nothing matches, the class list is null or classId is empty.
	 */
	public int getGoodsNumLimitForGoodsClass(String classId) {
		int limit = -1;
		if (shop.mGoodClassList != null) {
			if (TextUtils.isEmpty(classId)) {
				return limit;
			}
			
			for (GoodClass topGoodClass : shop.mGoodClassList) {
				if (classId.equals(topGoodClass.stc_id)) {
					limit = topGoodClass.order_goods_limit;
					break;
				}
				
				if (topGoodClass.children != null
						&& topGoodClass.children.size() > 0) {
					for (GoodClass child : topGoodClass.children) {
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
	
	public float getTotal() {
		float total = 0;
		if (items.size() > 0) {
			for (ShoppingCartItem item : items) {
				try {
					// Prices are parsed from text, and an unparsable price is skipped, so that
					// item adds nothing.
					total += Float.valueOf(item.goodInfo.goods_price) * item.num;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Box fees from getBoxesAmount are added on top of the goods sum.
		return total + getBoxesAmount();
	}
	
	public int getGoodsCount() {
		int totalCount = 0;
		if (items.size() > 0) {
			for (ShoppingCartItem item : items) {
				totalCount += item.num;
			}
		}
		
		return totalCount;
	}
	
	/**
	 * Returns null when the position is at or past the end of the list.
	 */
	public ShoppingCartItem getShoppingCartItem(int position) {
		if (items.size() > 0
				&& position < items.size()) {
			return items.get(position);
		}
		
		return null;
	}
	
	public boolean contains(GoodInfo goodInfo) {
		ShoppingCartItem item = new ShoppingCartItem();
		item.goodInfo = goodInfo;
		return items.contains(item);
	}
	
	public int getGoodsNum(GoodInfo goodInfo) {
		ShoppingCartItem cartItem = new ShoppingCartItem();
		cartItem.goodInfo = goodInfo;
		int index = items.indexOf(cartItem);
		if (index == -1) {
			return 0;
		}
		
		cartItem = items.get(index);
		return cartItem.num;
	}
	
	public String getSubmitGoodsInfos() {
		// Returns null for an empty cart, otherwise a JSON array of goods_id and num objects in
		// cart order. A JSON error stops the loop, but the objects put so far are still returned.
		String submitGoodsInfos = null;
		if (items.size() > 0) {
			JSONArray infosArray = new JSONArray();
			
			try {
				for (ShoppingCartItem item : items) {
					JSONObject jGoodInfoObj = new JSONObject();
					jGoodInfoObj.put("goods_id", item.goodInfo.goods_id);
					jGoodInfoObj.put("num", item.num);
					
					infosArray.put(jGoodInfoObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			submitGoodsInfos = infosArray.toString();
		}
		
		return submitGoodsInfos;
	}
	
	/**
	 * The settlement cart is left as it is.
	 */
	public void clear() {
		items.clear();
		mClassGoodsCountMap.clear();
	}
	
	/**
	 * @return actual paid of all boxes
	 */
	public float getBoxesAmount() {
		float boxAmount = 0;
		if (items.size() > 0) {
			// Groups items by class id and box price, summing box_num times quantity, so
			// fractional box counts in a group share boxes before rounding up. Example: two items
			// in the same class at box price 1.0, each with box_num 0.5 and num 1, sum to 1.0 and
			// cost 1.0 rather than 2.0.
			Map<String, Float> tmpMap = new HashMap<String, Float>();
			for (ShoppingCartItem item : items) {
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
					// The price is read back from the key text after '@', and a key with nothing
					// after '@' gives price 0.
					String[] keys = entry.getKey().split("@");
					float boxPrice = 0;
					if (keys.length > 1) {
						boxPrice = Float.valueOf(keys[1]);
					}
					
					// Math.ceil rounds each group's box count up to whole boxes before multiplying
					// by the price.
					boxAmount += Math.ceil(entry.getValue()) * boxPrice;
				}
			}
		}
		
		return boxAmount;
	}
	
	/**
	 * Reads the tally kept by addGoods and removeGoods, so the result counts units under a
	 * top-level class id; returns 0 when the id is absent.
	 */
	public int getGoodsCountForClass(String classId) {
		Integer count = mClassGoodsCountMap.get(classId);
		return count == null ? 0 : count;
	}
	
	public int size() {
		return items.size();
	}
	
	public ShopInfo getShop() {
		return shop;
	}
	
	/**
	 * Replaces the stored goods object for the matching entry but keeps its quantity, then does
	 * the same on the settlement cart. Returns false for null or absent goods.
	 */
	public boolean updateGoodsInfo(GoodInfo goodInfo) {
		if (goodInfo != null) {
			ShoppingCartItem cartItem = new ShoppingCartItem();
			cartItem.goodInfo = goodInfo;
			int index = items.indexOf(cartItem);
			if (index != -1) {
				cartItem = items.get(index);
				cartItem.goodInfo = goodInfo;
				
				if (mSettleShoppingCart != null) {
					mSettleShoppingCart.updateGoodsInfo(goodInfo);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int compareTo(ShoppingCartBak another) {
		// A null argument sorts before this cart; otherwise the earlier creation time sorts first.
		if (another == null
				|| createTime > another.getCreateTime()) {
			return 1;
		} else if (createTime < another.getCreateTime()) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * 
	 * @param context
	 * @param shoppingCart
	 * @param goodInfo
	 * @return -1, not allowed; otherwise the number of goods added
	 */
	public static int addGoodsToShoppingCart(Context context, 
			ShoppingCartBak shoppingCart, 
			GoodInfo goodInfo) {
		int result = -1;
		// A resting shop rejects every add with a toast and -1.
		if (ShopInfo.STATE_RESTING.equals(shoppingCart.getShop().store_state)) {
			Toast.makeText(context, "店铺休息中，换个商家下单吧~", Toast.LENGTH_LONG).show();
			return result;
		}
		
		int goodsNum = shoppingCart.getGoodsNum(goodInfo);
		// A first add puts in the whole minimum order, so that minimum is checked too.
		if (goodsNum >= goodInfo.goods_storage || goodsNum == 0 && goodInfo.goods_min_ordernum > goodInfo.goods_storage) {
			//没有更多库存了
			Toast.makeText(context, "商品没有更多库存了", Toast.LENGTH_LONG).show();
			return result;
		}
		// A maximum of 0 means no maximum. Example: with max 5 and min 6, a first add is refused
		// because the minimum already exceeds the maximum.
		if (goodInfo.goods_max_ordernum != 0 
				&& (goodsNum >= goodInfo.goods_max_ordernum || goodsNum == 0 && goodInfo.goods_min_ordernum > goodInfo.goods_max_ordernum)) {
			//最多购买*件
			Toast.makeText(context, "该商品最多购买" + goodInfo.goods_max_ordernum + "件", Toast.LENGTH_LONG).show();
			return result;
		}
		
		int classGoodsNumLimit = shoppingCart.getGoodsNumLimitForGoodsClass(goodInfo.stc_id);
		// Only goods not yet in the cart count against the class limit, so adding units to an
		// existing entry is never blocked here. A limit of 0 or -1 means no limit.
		if (classGoodsNumLimit > 0) {
			boolean canAdd = true;
			if (!shoppingCart.contains(goodInfo)) {
				int classGoodsCount = shoppingCart.getGoodsNumForGoodsClass(goodInfo.stc_id);
				if (classGoodsCount >= classGoodsNumLimit) {
					//该分类下最多可以选择*种商品
					Toast.makeText(context, "该分类下最多可以选择" + classGoodsNumLimit + "种商品", Toast.LENGTH_LONG).show();
					canAdd = false;
				}
			}
			
			if (!canAdd) {
				return result;
			}
		}
		
		//加入到购物车
		if (goodsNum == 0 && goodInfo.goods_min_ordernum != 0) {
			for (int i = 0; i < goodInfo.goods_min_ordernum; i++) {
				shoppingCart.addGoods(goodInfo);
			}
			
			result = goodInfo.goods_min_ordernum;
		} else {
			shoppingCart.addGoods(goodInfo);
			
			result = 1;
		}
		
		return result;
	}
	
	public static int removeGoodsFromShoppingCart(ShoppingCartBak shoppingCart, GoodInfo goodInfo) {
		// Removes one unit, and if a minimum order above 1 is no longer met, keeps removing until
		// none remain. The result counts removal calls, so it is 1 even for absent goods. Example:
		// min 3 with 3 in the cart removes all 3 and returns 3.
		int num = shoppingCart.removeGoods(goodInfo);
		int result = 1;
		
		if (goodInfo.goods_min_ordernum > 1 
				&& num < goodInfo.goods_min_ordernum) {
			while (num > 0) {
				num = shoppingCart.removeGoods(goodInfo);
				result++;
			}
		}
		
		return result;
	}
}
