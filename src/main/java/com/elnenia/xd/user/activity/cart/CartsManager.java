/*
 * Keeps one cart per store, mapping goods id to LocalGoods, along with per-category limits on how
 * many kinds may be chosen. Both are persisted as JSON in ShareConfig under a key prefix joined to
 * the store id. setCurrentStoreId saves the previous store's cart before loading the next, so it
 * must come before reads or changes meant for that store. addGoodsInfo and reduceGoodsInfo check
 * the store set by setCurrentStore, then stock, the per-good maximum, the category kind limit and
 * the minimum order. They change counts through addGoods, which saves at once, and they return
 * false without changes while no store is set.
 */
package com.elnenia.xd.user.activity.cart;

import android.content.Context;

import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.ShareConfig;
import com.zhimadj.utils.ToastBox;

import java.util.HashMap;
import java.util.Map;

public class CartsManager
{
	private static final String STORE_GOODS_ = "STORE_GOODS_";
	private static final String STORE_STC_LIMIT_ = "STORE_STC_LIMIT_";
	// current
	private Map<String, LocalGoods> currentCart;
	private Map<String, Integer> currentStcLimit;
	private String currentStoreId = "";
	private ShopInfo currentStore;
	// config
	private ShareConfig shareConfig;
	// context
	private Context context;

	public CartsManager(Context context)
	{
		this.context = context;
		shareConfig = new ShareConfig(this.context, "zhimaxd_user_cart");

		currentCart = new HashMap<String, LocalGoods>();
		currentStcLimit = new HashMap<String, Integer>();
	}

	/**
	 * 设置当前在哪个商店,切换后会取出该商店的购物车
	 */
	public void setCurrentStoreId(String storeId)
	{
		// 保存原来商店的
		save();
		
		currentStoreId = storeId;

		// Only the goods key is checked, so limits are reloaded only when a cart was saved; a
		// store whose cart was emptied (its key removed by save) comes back with an empty limit
		// map.
		if (shareConfig.isExist(STORE_GOODS_ + currentStoreId))
		{
			// 取出新的
			currentCart = Jackson.toMap(shareConfig.getString(STORE_GOODS_ + currentStoreId, "{}"),
					LocalGoods.class);
			currentStcLimit = Jackson.toMap(shareConfig.getString(STORE_STC_LIMIT_ + currentStoreId, "{}"),
					Integer.class);
			
		}
		else
		{
			// 清空
			currentCart = new HashMap<String, LocalGoods>();
			currentStcLimit = new HashMap<String, Integer>();
		}

	}

	public void setCurrentStore(ShopInfo currentStore)
	{
		this.currentStore = currentStore;
	}

	/**
	 * Keeps this map itself and writes it at once under the current store id, so it should follow
	 * setCurrentStoreId.
	 */
	public void setCurrentStcLimit(Map<String, Integer> stcLimits)
	{
		currentStcLimit = stcLimits;
		shareConfig.setValue(STORE_STC_LIMIT_ + currentStoreId, Jackson.toJson(currentStcLimit));
	}

	public ShopInfo getCurrentStore()
	{
		return currentStore;
	}

	public Map<String, Integer> getCurrentStcLimit()
	{
		return currentStcLimit;
	}

	/**
	 * 获取某分类下限购数量
	 * 
	 * @param stcId
	 *            分类id
	 */
	public int getStcLimitCount(String stcId)
	{
		int buyCount = 0;
		// A category with no entry yields 0, which addGoodsInfo treats as no kind limit.
		if (currentStcLimit.containsKey(stcId))
		{
			buyCount = currentStcLimit.get(stcId);
		}
		return buyCount;
	}

	/**
	 * 获取商品数量
	 * 
	 * @param goodsId
	 *            商品id
	 */
	public int getCountByGoodsId(String goodsId)
	{
		int buyCount = 0;
		if(currentCart.containsKey(goodsId))
			buyCount = currentCart.get(goodsId).count;
		return buyCount;
	}

	/**
	 * 获取某商品
	 */
	public LocalGoods getLocalGoods(String goodsId)
	{
		if (currentCart.containsKey(goodsId))
		{
			return currentCart.get(goodsId);
		}
		return null;
	}

	/**
	 * Sums units in a category, unlike getKindCountByStcId, which counts distinct goods: goods A
	 * with count 3 and B with count 1 give 4 here and 2 there.
	 */
	public int getCountByStcId(String stcId)
	{
		int buyCount = 0;
		for (LocalGoods lg : currentCart.values())
		{
			if (lg.stcId.equals(stcId))
			{
				buyCount += lg.count;
			}
		}
		return buyCount;
	}

	/**
	 * Returns the live map; changes made through it are not persisted until save runs.
	 */
	public Map<String, LocalGoods> getCurrentCart()
	{
		return currentCart;
	}

	public void clear()
	{
		currentCart.clear();
		save();
	}

	public void save()
	{
		// An empty cart deletes the key instead of storing an empty map, so setCurrentStoreId then
		// treats the store as having no saved cart.
		if (currentCart.size() > 0)
			shareConfig.setValue(STORE_GOODS_ + currentStoreId, Jackson.toJson(currentCart));
		else if(shareConfig.isExist(STORE_GOODS_ + currentStoreId))
			shareConfig.remove(STORE_GOODS_ + currentStoreId);
		
	}

	/**
	 * addValue may be negative. A count at or below 0 removes the entry, and a new entry is made
	 * only for a positive addValue. The cart is saved at once, so a change made on any screen
	 * survives a restart.
	 */
	private void addGoods(String goods_id, String stc_id, int addValue)
	{
		if (currentCart.containsKey(goods_id))
		{
			LocalGoods lg = currentCart.get(goods_id);
			lg.count += addValue;
			if(lg.count <= 0)
			{
				// remove
				currentCart.remove(goods_id);
			}
		}
		else
		{
			if(addValue > 0)
			{
				LocalGoods lg = new LocalGoods();
				lg.checked = true;
				lg.count = addValue;
				lg.stcId = stc_id;
				currentCart.put(goods_id, lg);
			}
		}
		save();
	}
	/**
	 * Saves even when the good was absent, which rewrites or removes the stored cart.
	 */
	public void removeGoods(String goods_id)
	{
		if(currentCart.containsKey(goods_id))
			currentCart.remove(goods_id);
		save();
	}
	private int getKindCountByStcId(String stcId)
	{
		int count = 0;
		for (LocalGoods lg : currentCart.values())
		{
			if (lg.stcId.equals(stcId))
			{
				count += 1;
			}
		}
		return count;
	}
	
	public int getTotalCount()
	{
		int count = 0;
		for (LocalGoods lg : currentCart.values())
		{
			count = count + lg.count;
		}
		return count;
	}
	
	/**
	 * 添加商品
	 */
	public boolean addGoodsInfo(GoodInfo goodsInfo)
	{
		if (currentStore != null)
		{
			if (ShopInfo.STATE_RESTING.equals(currentStore.store_state))
			{
				ToastBox.showBottom(context, "店铺休息中,暂时无法下单");
				return false;
			}
			else if (ShopInfo.STATE_CLOSE.equals(currentStore.store_state))
			{
				ToastBox.showBottom(context, "店铺已关闭，暂时无法下单");
				return false;
			}
	
			// Example: storage 5 with a minimum of 6 refuses the first add; at count 5 any further
			// add is refused.
			int buyCount = getCountByGoodsId(goodsInfo.goods_id);
			// Checks use the count before this add, and a first add of a good with a minimum order
			// also checks that minimum, since it is added whole.
			if (buyCount >= goodsInfo.goods_storage || buyCount == 0 && goodsInfo.goods_min_ordernum > goodsInfo.goods_storage)
			{
				ToastBox.showBottom(context, "商品没有更多库存了");
				return false;
			}
			if (goodsInfo.goods_max_ordernum != 0) // 限购数量为0时，无限制
			{
				// Example: a maximum of 3 refuses at count 3, and a minimum of 4 refuses the first
				// add.
				if (buyCount >= goodsInfo.goods_max_ordernum || buyCount == 0 && goodsInfo.goods_min_ordernum > goodsInfo.goods_max_ordernum)
				{
					ToastBox.showBottom(context, "该商品最多购买" + goodsInfo.goods_max_ordernum + "件");
					return false;
				}
			}
			// 该分类最多添加种类
			int classLimitCount = getStcLimitCount(goodsInfo.stc_id);
			// Only a good not yet in the cart adds a new kind. Example: a limit of 2 with two
			// kinds already chosen refuses a third.
			if (classLimitCount > 0 && buyCount == 0)
			{
				int buyKindCount = getKindCountByStcId(goodsInfo.stc_id);
				if (buyKindCount >= classLimitCount)
				{
					String info = "该分类下最多可以选择" + classLimitCount + "种商品";
					ToastBox.showBottom(context, info);
					return false;
				}
			}
			if(buyCount == 0 && goodsInfo.goods_min_ordernum > 0)
			{
				// 首次购买，有起订量的商品，直接添加起订量
				addGoods(goodsInfo.goods_id, goodsInfo.stc_id, goodsInfo.goods_min_ordernum);
			}
			else
			{
				//一次添加一个
				addGoods(goodsInfo.goods_id, goodsInfo.stc_id, 1);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 减少商品
	 */
	public boolean reduceGoodsInfo(GoodInfo goodsInfo)
	{
		if (currentStore != null)
		{
			// Reducing needs the good to be in the cart; the store state is checked only after
			// that.
			int buyCount = getCountByGoodsId(goodsInfo.goods_id);
			if(buyCount > 0)
			{
				if (ShopInfo.STATE_RESTING.equals(currentStore.store_state))
				{
					ToastBox.showBottom(context, "店铺休息中,暂时无法下单");
					return false;
				}
				else if (ShopInfo.STATE_CLOSE.equals(currentStore.store_state))
				{
					ToastBox.showBottom(context, "店铺已关闭，暂时无法下单");
					return false;
				}
				
				// Example: minimum 3 and count 5 drops to 4. At count 3, subtracting 3 gives 0 and
				// addGoods removes the entry. With no minimum, count 1 is reduced by 1 and
				// removed.
				if(buyCount > goodsInfo.goods_min_ordernum)
				{
					// 一次减少一个
					addGoods(goodsInfo.goods_id, goodsInfo.stc_id, -1);
				}
				else
				{
					// 减到没达到起订之前就直接从购物车删除
					addGoods(goodsInfo.goods_id, goodsInfo.stc_id, goodsInfo.goods_min_ordernum * -1);
				}
				
				return true;
			}
		}
		return false;
	}
}
