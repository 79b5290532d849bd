/*
 * Renders shopping-cart list rows. Each row is one CartInfo whose promotion groups and goods are
 * inflated fresh into a nested LinearLayout on every bind, alongside a check-all toggle, an amount
 * line, a free-delivery hint and a settle button. Display data comes from CartInfo, but every user
 * edit (check, check-all, add, reduce, delete) is written to CartsManager's local goods and
 * followed by IShoppingCart.refresh() rather than by changing row views directly; resetDat is the
 * adapter's only way to replace its list. Settling gathers the selected goods as JSON and opens
 * order submission, going through login first when ProfileController reports no session.
 * Navigation depends on the host: MainActivity switches fragments in place, while CartActivity
 * relaunches MainActivity and finishes itself.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.activity.SubmitOrderActivity;
import com.elnenia.xd.user.activity.cart.CartsManager;
import com.elnenia.xd.user.activity.cart.LocalGoods;
import com.elnenia.xd.user.activity.cart.SubmitGoodsInfo;
import com.elnenia.xd.user.activity.product.ProductDetailActivity;
import com.elnenia.xd.user.model.CartInfo;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.PromotionGroup;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.cart.CartActivity;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.Jackson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShoppingCartFragmentAdapter extends BaseAdapter{
	/**
	 * The host Activity; it is cast to MainActivity only after a class check, and it is also used
	 * to finish itself and override transitions.
	 */
	private Activity mContext;
	/**
	 * Kept by reference, not copied: when the constructor gets a non-null list, resetDat clears
	 * and refills that caller's own list. A null list becomes a new empty one, so getCount never
	 * sees null.
	 */
	private List<CartInfo> mDatas;
	
	/**
	 * The three results of getALLCheckState, mapped in getView to the disabled, unchecked and
	 * checked check-all icons.
	 */
	public int ALL_CHECK_DISENABLE = -1;
	public int ALL_CHECK_UNSELECTED = 0;
	public int ALL_CHECK_SELECTED = 1;

	
    /**
     * Only its isLogin() is used, to choose between order submission and login when settling.
     */
    private ProfileController profileController;
    /**
     * Holds the local goods and counts that every click handler edits; rows are drawn from
     * CartInfo, not from this manager.
     */
    private CartsManager cartsManager;
    /**
     * Called after each successful cart edit so the list can be redrawn.
     */
    private IShoppingCart iShoppingCart;
    
    public ShoppingCartFragmentAdapter(Activity _context,ProfileController _profileController,CartsManager _cartsManager,List<CartInfo> list,IShoppingCart _iShoppingCart) {
        super();
        
        this.mContext = _context;
        this.profileController = _profileController;
        this.cartsManager = _cartsManager;
        this.iShoppingCart = _iShoppingCart;
        this.mDatas = list == null ? new ArrayList<CartInfo>() : list;
    }
    
    /**
     * Replaces the content in place and notifies the list; ArrayList.addAll throws on a null
     * argument.
     */
    public void resetDat(List<CartInfo> data)
    {
    	this.mDatas.clear();
    	this.mDatas.addAll(data);
    	this.notifyDataSetChanged();
    }
    
    
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return position >= 0 && position < getCount() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the only id, so ids do not follow a cart across resetDat.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a newly inflated row looks up its child views; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.fragment_shopping_cart_item, null);
			
			viewHolder.cartIcon = (ImageView) convertView.findViewById(R.id.cart_icon);
			viewHolder.cartName = (TextView) convertView.findViewById(R.id.cart_name);
			viewHolder.cartDesc = (TextView) convertView.findViewById(R.id.cart_desc);
			viewHolder.goodsLayout = (LinearLayout)convertView.findViewById(R.id.goods_layout);
			viewHolder.checkAllLayout = (LinearLayout)convertView.findViewById(R.id.check_all_layout);
			viewHolder.checkAllIcon = (ImageView)convertView.findViewById(R.id.check_all);
			
			viewHolder.amount = (TextView)convertView.findViewById(R.id.amount);
			viewHolder.settlement = (TextView)convertView.findViewById(R.id.settlement);
			
			viewHolder.express_fee_layout = (RelativeLayout)convertView.findViewById(R.id.express_fee_layout);
			viewHolder.express_fee_desc = (TextView)convertView.findViewById(R.id.express_fee_desc);
			
			viewHolder.amount_hint = (TextView)convertView.findViewById(R.id.amount_hint);
			
			viewHolder.express_fee_layout = (RelativeLayout)convertView.findViewById(R.id.express_fee_layout);
			viewHolder.express_fee_desc = (TextView)convertView.findViewById(R.id.express_fee_desc);
			viewHolder.amount_hint = (TextView)convertView.findViewById(R.id.amount_hint);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Captured as final so the listeners below act on this row's CartInfo; every bind sets new
		// listeners, so a recycled row never acts on the cart it showed before.
		final CartInfo cartInfo = mDatas.get(position);
		
		// Tapping the delivery-fee banner leads to the page at index 1 of MainActivity.
		viewHolder.express_fee_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Matched by simple class name; a host that is neither MainActivity nor
				// CartActivity gets no navigation.
				if (MainActivity.class.getSimpleName().equals(mContext.getClass().getSimpleName()))
				{
					((MainActivity)mContext).setCurrentFragment(1);
				}
				else if (CartActivity.class.getSimpleName().equals(mContext.getClass().getSimpleName()))
				{
					// CLEAR_TOP with PAGE_START_INDEX 1 returns to an existing MainActivity on
					// that page, and finishing the cart activity drops it from the back stack.
					Intent intent = new Intent(mContext,MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("PAGE_START_INDEX",1);
					intent.putExtra(MainActivity.INTENT_FROM, MainActivity.INTENT_FORM_CART_ACTIVITY);
					mContext.startActivity(intent);
					mContext.finish();
				}
			}
		});
		
		viewHolder.cartName.setText(cartInfo.cart_name);
		viewHolder.cartDesc.setText(cartInfo.cart_express_tip);
		
		viewHolder.amount.setText("¥"+Utils.formatDecimal(cartInfo.amount));
		
		// Sets amount_hint and the banner's visibility together; see changeExpressFeeHint for the
		// cases.
		changeExpressFeeHint(cartInfo,viewHolder);
		
    	// Reset on every bind because the view may be recycled; the button is always left enabled,
    	// and an empty selection is caught in the click handler instead.
    	viewHolder.settlement.setBackgroundColor(mContext.getResources().getColor(R.color.green_98));
    	viewHolder.settlement.setEnabled(true);
    	
    	viewHolder.settlement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Walks every promotion group and keeps goods whose selected is 1, as id and count
				// pairs, using the CartInfo bound at this moment.
				final List<SubmitGoodsInfo> submitGoodsInfos = new ArrayList<SubmitGoodsInfo>();
				for (PromotionGroup promotionGroup : cartInfo.promotion_group) 
				{
					for (GoodInfo goodInfo : promotionGroup.goods_list) 
					{
						if (goodInfo.selected == 1)
						{
							SubmitGoodsInfo submitGoodsInfo = new SubmitGoodsInfo();
							submitGoodsInfo.goods_id = goodInfo.goods_id;
							submitGoodsInfo.num = goodInfo.goods_num;
							submitGoodsInfos.add(submitGoodsInfo);
						}
					}
				}
				
				if (submitGoodsInfos.size() > 0)
				{
	            	if (profileController.isLogin())
	            	{
	            		Intent intent = new Intent(mContext,SubmitOrderActivity.class);
	    				// The selection travels as a Jackson JSON string under "items", the same
	    				// in both the logged-in and the post-login path.
	    				intent.putExtra("items", Jackson.toJson(submitGoodsInfos));
	    				mContext.startActivity(intent);
	            	}
	            	else
	            	{
	            		Intent intent = new Intent(mContext, LoginActivity.class);
	            		// Continues to order submission once login succeeds
	            		ResultReceiver resultReceiver = new ResultReceiver(null)
	                    {
	            			@Override
	                    	protected void onReceiveResult(int resultCode, Bundle resultData)
	                    	{
	            				// Any resultCode other than RESULT_OK starts nothing.
	            				if (resultCode == Activity.RESULT_OK)
	            				{
			            			Intent intent = new Intent(mContext,SubmitOrderActivity.class);
			            			intent.putExtra("items", Jackson.toJson(submitGoodsInfos));
			    		    		mContext.startActivity(intent);
	            				}
	                    	}
	                    };
	            		intent.putExtra("result_receiver", resultReceiver);
	            		intent.putExtra("title", "为方便您收货，请先验证手机");
	            		mContext.startActivity(intent);
	            	}
	            }
	            else
	            {
	            	// With no selected goods there is only a toast and no navigation.
	            	Toast.makeText(mContext, "请选择需要结算的商品", Toast.LENGTH_LONG).show();
	            }
			}
		});
		
		// The icon reflects the state at bind time; a state outside the three constants leaves the
		// previous icon.
		int allCheckState = getALLCheckState(cartInfo);
		if (allCheckState == ALL_CHECK_DISENABLE)
		{
			viewHolder.checkAllIcon.setImageResource(R.drawable.cart_check_disenable);
		}
		else if (allCheckState == ALL_CHECK_UNSELECTED)
		{
			viewHolder.checkAllIcon.setImageResource(R.drawable.cart_unchecked);
		}
		else if (allCheckState == ALL_CHECK_SELECTED)
		{
			viewHolder.checkAllIcon.setImageResource(R.drawable.cart_checked);
		}
		viewHolder.checkAllLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Recomputed at click time rather than reused from bind; DISENABLE, meaning no
				// goods are available, makes the tap do nothing.
				int tmpAllCheckState = getALLCheckState(cartInfo);
				if (tmpAllCheckState == ALL_CHECK_UNSELECTED || tmpAllCheckState == ALL_CHECK_SELECTED)
				{
					Map<String, LocalGoods> cart = cartsManager.getCurrentCart();
					// Flips every entry of the manager's current cart map, not only this row's
					// goods: UNSELECTED sets all checked, SELECTED clears all.
					for (Map.Entry<String, LocalGoods> entry : cart.entrySet()) 
					{
						LocalGoods localGoods = entry.getValue();
						if (tmpAllCheckState == ALL_CHECK_UNSELECTED)
						{
							localGoods.checked = true;
						}
						else if (tmpAllCheckState == ALL_CHECK_SELECTED)
						{
							localGoods.checked = false;
						}
					}
					
					iShoppingCart.refresh();
				}
			}
		});
		
		// A recycled row still holds the previous cart's header and goods views, so they are
		// cleared before rebuilding.
		viewHolder.goodsLayout.removeAllViews();
		for (int i = 0;i < cartInfo.promotion_group.size();i++) 
		{
			final PromotionGroup promotionGroup = cartInfo.promotion_group.get(i);
			
			// Only group_type 1 gets a header row; other groups show their goods with no header.
			if (promotionGroup.group_type == 1)
			{
				View promotion_layout_view = View.inflate(mContext, R.layout.fragment_shopping_cart_item_promotion_item, null);
				promotion_layout_view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						// jump "1" opens a web page from extra_data. jump "2" opens the category
						// tab on extra_data's stc_id, in either host as the express-fee banner
						// does. Any other value does nothing on click.
						if ("1".equals(promotionGroup.jump))
						{
							Intent intent = new Intent(mContext,ZmdjWebViewActivity.class);
		                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	
		                	if (promotionGroup.extra_data.containsKey("title")) intent.putExtra("DATA_TITLE", promotionGroup.extra_data.get("title"));
		                	
		                	intent.putExtra("DATA_URL", promotionGroup.extra_data.get("url"));
		                	
		                	if (promotionGroup.extra_data.containsKey("need_login")) 
		                	{
		                		if ("1".equals(promotionGroup.extra_data.get("need_login")))
		                		{
		                			intent.putExtra("DATA_IS_NEED_LOGIN", true);
		                		} 
		                		else
		                		{
		                			intent.putExtra("DATA_IS_NEED_LOGIN", false);
		                		}
		                	}
		                	else
		                	{
		                		intent.putExtra("DATA_IS_NEED_LOGIN", false);
		                	}
		                	
		                	mContext.startActivity(intent);
		                	mContext.overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
						}
						else if ("2".equals(promotionGroup.jump) && mContext instanceof MainActivity)
						{
							((MainActivity)mContext).sort_fragment_stc_id = promotionGroup.extra_data.get("stc_id");
							((MainActivity)mContext).setCurrentFragment(1);
						}
						else if ("2".equals(promotionGroup.jump))
						{
							Intent intent = new Intent(mContext,MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("PAGE_START_INDEX",1);
							intent.putExtra("sort_fragment_stc_id", promotionGroup.extra_data.get("stc_id"));
							intent.putExtra(MainActivity.INTENT_FROM, MainActivity.INTENT_FORM_CART_ACTIVITY);
							mContext.startActivity(intent);
							mContext.finish();
						}
					}
				});
				
				PromotionItemView promotionItemView = new PromotionItemView();
				promotionItemView.promotionLayout = promotion_layout_view.findViewById(R.id.promotion_layout);
				promotionItemView.promotionName = (TextView) promotion_layout_view.findViewById(R.id.promotion_name);
				promotionItemView.promotionContent = (TextView) promotion_layout_view.findViewById(R.id.promotion_content);
				promotionItemView.promotionSubContent = (TextView) promotion_layout_view.findViewById(R.id.promotion_sub_content);
				promotionItemView.promotionArrow = (ImageView) promotion_layout_view.findViewById(R.id.promotion_arrow);
				promotionItemView.promotionLine = promotion_layout_view.findViewById(R.id.promotion_line);
				
				promotionItemView.promotionName.setText(promotionGroup.title);
				promotionItemView.promotionContent.setText(promotionGroup.content);
				promotionItemView.promotionSubContent.setText(promotionGroup.sub_txt);
				
				// t_fg and t_bg must be strings Color.parseColor accepts, such as "#RRGGBB", or it
				// throws IllegalArgumentException and the row fails to bind.
				promotionItemView.promotionName.setTextColor(Color.parseColor(promotionGroup.t_fg));
				GradientDrawable myGrad = (GradientDrawable)promotionItemView.promotionName.getBackground();
				myGrad.setColor(Color.parseColor(promotionGroup.t_bg));
				
				// The arrow shows only for the jump values the click handler acts on.
				if ("1".equals(promotionGroup.jump) || "2".equals(promotionGroup.jump))
				{
					promotionItemView.promotionArrow.setVisibility(View.VISIBLE);
				}
				else
				{
					promotionItemView.promotionArrow.setVisibility(View.GONE);
				}
				
				viewHolder.goodsLayout.addView(promotion_layout_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			
			int goods_size = promotionGroup.goods_list.size();
			for (int j = 0;j < goods_size;j++)
			{
				final GoodInfo goodsInfo = promotionGroup.goods_list.get(j);
				
				View goods_layout_view = View.inflate(mContext, R.layout.fragment_shopping_cart_item_goods_item, null);
				// Tapping a goods row opens its detail page with the GoodInfo serialised as JSON
				// under "JSON_DATA".
				goods_layout_view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent(mContext,ProductDetailActivity.class);
						intent.putExtra("JSON_DATA", Jackson.toJson(goodsInfo));
						mContext.startActivity(intent);
					}
				});
				
				// Each goods row gets its own ProductItemView; it is not stored in a tag, so it
				// stays reachable only through the listeners loadData attaches.
				ProductItemView goodsView = new ProductItemView(cartInfo,viewHolder,goodsInfo);
				goodsView.checkBox = (ImageView) goods_layout_view.findViewById(R.id.checkbox);
				goodsView.checkBoxLayout = (LinearLayout) goods_layout_view.findViewById(R.id.checkbox_layout);
				goodsView.image = (ImageView) goods_layout_view.findViewById(R.id.image);
				goodsView.promotion = (TextView) goods_layout_view.findViewById(R.id.promotion);
				goodsView.name = (TextView) goods_layout_view.findViewById(R.id.name);
				goodsView.price = (TextView) goods_layout_view.findViewById(R.id.price);
				goodsView.oldPrice = (TextView) goods_layout_view.findViewById(R.id.old_price);
				goodsView.unit = (TextView) goods_layout_view.findViewById(R.id.unit);
				goodsView.storage_layout = goods_layout_view.findViewById(R.id.storage_layout);
				goodsView.storage_num = (TextView) goods_layout_view.findViewById(R.id.storage_num);
				goodsView.storage_unit = (TextView) goods_layout_view.findViewById(R.id.storage_unit);
				goodsView.reduce = (ImageView) goods_layout_view.findViewById(R.id.reduce);
				goodsView.add = (ImageView) goods_layout_view.findViewById(R.id.add);
				goodsView.num = (TextView) goods_layout_view.findViewById(R.id.num);
				goodsView.delete = (ImageView) goods_layout_view.findViewById(R.id.delete);
				
				goodsView.noStorageImg = (ImageView)goods_layout_view.findViewById(R.id.image_nostorage);
				goodsView.noStorageTxt = (TextView)goods_layout_view.findViewById(R.id.text_nostorage);
				goodsView.line = goods_layout_view.findViewById(R.id.line);
				goodsView.line2 = goods_layout_view.findViewById(R.id.line2);
				
				// setFlags replaces every other paint flag, which is why anti-aliasing is turned
				// back on right after the strike-through.
				goodsView.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				goodsView.oldPrice.getPaint().setAntiAlias(true);
				
				goodsView.loadData();
				
				// The last goods of a group shows line2 instead of line, marking the end of the
				// group.
				if (j == (goods_size - 1))
				{
					goodsView.line2.setVisibility(View.VISIBLE);
					goodsView.line.setVisibility(View.GONE);
				}
				else
				{
					goodsView.line2.setVisibility(View.GONE);
					goodsView.line.setVisibility(View.VISIBLE);
				}
				
				viewHolder.goodsLayout.addView(goods_layout_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		
		return convertView;
	}
	
	/**
	 * Goods with goods_storage <= 0 or goods_state 100 are unavailable and ignored. Returns
	 * DISENABLE when no goods are available, including a cart with no goods at all; SELECTED when
	 * every available goods has selected other than 0; otherwise UNSELECTED. Example: storages 0,
	 * 3 and 5, with the last two selected 1 and 0, gives UNSELECTED.
	 */
	public int getALLCheckState(CartInfo cartInfo)
	{
		boolean isAllNoStorage = true;
		
		for (PromotionGroup promotionGroup : cartInfo.promotion_group) 
		{
			for (GoodInfo goodInfo : promotionGroup.goods_list) 
			{
				if (!(goodInfo.goods_storage <= 0 || goodInfo.goods_state == 100)) {isAllNoStorage = false;}
			}
		}
		
		if (isAllNoStorage)
		{
			return ALL_CHECK_DISENABLE;
		}
		else
		{
			boolean isCheckAll = true;
			
			for (PromotionGroup promotionGroup : cartInfo.promotion_group) 
			{
				for (GoodInfo goodInfo : promotionGroup.goods_list) 
				{
					// The empty statement skips unavailable goods; break leaves only the inner
					// loop, but one unselected available goods already fixes the result.
					if (goodInfo.goods_storage <= 0 || goodInfo.goods_state == 100);
					else if (goodInfo.selected == 0) {isCheckAll = false;break;}
				}
			}
			
			if (isCheckAll)
			{
				return ALL_CHECK_SELECTED;
			}
		}
		
		return ALL_CHECK_UNSELECTED;
	}
	
	/**
	 * Compares amount with the free-delivery threshold order_free_freight when express_fee is
	 * charged. Example: fee 5, threshold 39, amount 30 shows the banner with a shortfall of 9 and
	 * the excludes-fee hint, while an amount of 39 or more hides the banner and shows the waived
	 * hint.
	 */
	public void changeExpressFeeHint(CartInfo cartInfo,ViewHolder _viewHolder)
	{
		if (cartInfo.express_fee > 0)
		{
			if (cartInfo.order_free_freight > 0)
			{
		        if (cartInfo.amount >= cartInfo.order_free_freight)
		        {
		        	_viewHolder.amount_hint.setText("(已免配送费)");
					_viewHolder.express_fee_layout.setVisibility(View.GONE);
		        }
		        else
		        {
		            // An empty selection shows the whole threshold instead of a shortfall equal to
		            // it, with no hint beside the amount.
		            if (cartInfo.amount == 0)
		            {
		            	_viewHolder.amount_hint.setText("");
						_viewHolder.express_fee_layout.setVisibility(View.VISIBLE);
						_viewHolder.express_fee_desc.setText("满" + Utils.formatDecimal(cartInfo.order_free_freight) + "元，即免" + Utils.formatDecimal(cartInfo.express_fee) + "元配送费");
		            }
		            else
		            {
		            	// A double difference, shown through Utils.formatDecimal like the other
		            	// amounts.
		            	double diff_money = cartInfo.order_free_freight - cartInfo.amount;
		            	_viewHolder.amount_hint.setText("(不包含配送费)");
						_viewHolder.express_fee_layout.setVisibility(View.VISIBLE);
						_viewHolder.express_fee_desc.setText("还差" + Utils.formatDecimal(diff_money) + "元，即免" + Utils.formatDecimal(cartInfo.express_fee) + "元配送费");
		            }
		        }
			}
			else
			{
				// A fee with no threshold: the hint says the fee is excluded, and there is no
				// banner to reach it.
				_viewHolder.amount_hint.setText("(不包含配送费)");
				_viewHolder.express_fee_layout.setVisibility(View.GONE);
			}
		}
		else
		{
			// A fee of zero or less counts as waived.
			_viewHolder.amount_hint.setText("(已免配送费)");
	    	_viewHolder.express_fee_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The child views of one row, looked up once and kept in the row's tag.
	 */
	class ViewHolder
	{
		public ImageView cartIcon;
		public TextView cartName;
		public TextView cartDesc;
		
		public LinearLayout goodsLayout;
		
		public LinearLayout checkAllLayout;
		public ImageView checkAllIcon;
		
		public TextView amount;
		public TextView settlement;
		
		public RelativeLayout express_fee_layout;
		public TextView express_fee_desc;
		
		public TextView amount_hint;
	}
	
	/**
	 * Header-row views, built on each bind and not kept after getView returns.
	 */
	class PromotionItemView
	{
		public View promotionLayout;
		public TextView promotionName;
		public TextView promotionContent;
		public TextView promotionSubContent;
		public ImageView promotionArrow;
		public View promotionLine;
	}
	
	/**
	 * Binds one goods row and attaches its edit handlers; cartInfo and viewHolder are stored, but
	 * loadData reads only goodsInfo and the adapter's own fields.
	 */
	class ProductItemView
	{
		public CartInfo cartInfo;
		public ViewHolder viewHolder;
		public GoodInfo goodsInfo;
		
		public ImageView checkBox;
		public LinearLayout checkBoxLayout;
		public ImageView image;
		public TextView promotion;
		public TextView name;
		public TextView price;
		public TextView oldPrice;
		public TextView unit;
		
		public View storage_layout;
		public TextView storage_num;
		public TextView storage_unit;
		
		public ImageView reduce;
		public ImageView add;
		public TextView num;
		
		public ImageView delete;
		
		public ImageView noStorageImg;
		public TextView noStorageTxt;
		
		public View line;
		public View line2;
		
		public ProductItemView(CartInfo _cartInfo,ViewHolder _viewHolder,GoodInfo _goodsInfo)
		{
			this.cartInfo = _cartInfo;
			this.viewHolder = _viewHolder;
			this.goodsInfo = _goodsInfo;
		}
		
		/**
		 * Available goods (goods_storage > 0 and goods_state not 100) get the market price, stock
		 * notice, quantity controls and a live checkbox. The rest get a disabled checkbox, a
		 * reason text and a delete button. Each branch sets the visibility of every view it
		 * touches, because recycled layouts are not reused here.
		 */
		public void loadData()
		{
	        ImageCache.loadImage(goodsInfo.goods_image,image,R.drawable.product_small_default);
	        
			if (!TextUtils.isEmpty(goodsInfo.act_flag.title))
			{
				// Pad the name with full-width spaces so the promotion tag fits in front of it
				String tmpString = "";
				// Example: a two-character title gives two U+3000 spaces before goods_name.
				for (int i = 0;i < goodsInfo.act_flag.title.length();i++) {tmpString += "\u3000";}
			    name.setText(tmpString + goodsInfo.goods_name);
			    promotion.setText(goodsInfo.act_flag.title);
			    // The same color-string rule as the header's t_fg and t_bg applies here.
			    promotion.setTextColor(Color.parseColor(goodsInfo.act_flag.t_fg));
			    
			    GradientDrawable myGrad = (GradientDrawable)promotion.getBackground();
			    myGrad.setColor(Color.parseColor(goodsInfo.act_flag.t_bg));
			    
			    promotion.setVisibility(View.VISIBLE);
			}
			else
			{
				name.setText(goodsInfo.goods_name);
			    promotion.setVisibility(View.GONE);
			}
			
			price.setText("¥" + goodsInfo.goods_price);
			unit.setText("/" + goodsInfo.goods_unit);
	        
	        if (goodsInfo.goods_storage > 0 && goodsInfo.goods_state != 100)
	        {
	            // The market price shows struck through only when it differs from goods_price,
	            // compared with equals.
	            if (!goodsInfo.goods_price.equals(goodsInfo.goods_marketprice))
	            {
	            	oldPrice.setVisibility(View.VISIBLE);
	                oldPrice.setText("¥" + goodsInfo.goods_marketprice);
	            }
	            else
	            {
	            	oldPrice.setVisibility(View.GONE);
	            }
	            
	            // The stock notice appears once the count equals goods_storage, meaning the
	            // quantity has reached the stock.
	            if (goodsInfo.goods_num == goodsInfo.goods_storage)
	            {
	                storage_layout.setVisibility(View.VISIBLE);
	                storage_num.setText(Integer.toString(goodsInfo.goods_storage));
	                storage_unit.setText(goodsInfo.goods_unit);
	            }
	            else
	            {
	                storage_layout.setVisibility(View.GONE);
	            }
	            
	            delete.setVisibility(View.GONE);
	            noStorageImg.setVisibility(View.GONE);
	            noStorageTxt.setVisibility(View.GONE);
	            
	            reduce.setVisibility(View.VISIBLE);
	            num.setVisibility(View.VISIBLE);
	            add.setVisibility(View.VISIBLE);
	            
	            num.setText(String.valueOf(goodsInfo.goods_num));
	            
	            if(goodsInfo.selected == 1)
	            {
	            	checkBox.setImageResource(R.drawable.cart_checked);
	            }
	            else
	            {
	            	checkBox.setImageResource(R.drawable.cart_unchecked);
	            }
	            
	            checkBoxLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Toggles the LocalGoods with this id; if the manager no longer holds it,
						// nothing changes and there is no refresh.
						LocalGoods localGoods = cartsManager.getLocalGoods(goodsInfo.goods_id);
						if(null != localGoods)
						{
							localGoods.checked = !localGoods.checked;
							iShoppingCart.refresh();
						}
					}
				});
	            
	            add.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
					    // Refreshes only when addGoodsInfo reports a change.
					    if (cartsManager.addGoodsInfo(goodsInfo)) 
					    {
					    	iShoppingCart.refresh();
					    }
					}
				});
	            
	            reduce.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
					    // The count is read from CartsManager rather than from the bound
					    // goods_num.
					    int buyCount = cartsManager.getCountByGoodsId(goodsInfo.goods_id);
					    // Reducing below the minimum removes the item, so ask first
					    if (buyCount == goodsInfo.goods_min_ordernum || buyCount == 1) {
					    	new AlertDialog.Builder(mContext).setTitle("提示").setMessage("是否要删除该商品?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (cartsManager.reduceGoodsInfo(goodsInfo))
									{
										iShoppingCart.refresh();
									}
								}}).setNegativeButton("取消", null).show();
					    	
					    	return;
					    }
					    
					    // Above the minimum, the count is reduced at once without asking.
					    if (cartsManager.reduceGoodsInfo(goodsInfo))
					    {
					    	iShoppingCart.refresh();
					    }
					}
				});
	            
	        }
	        else 
	        {
	        	oldPrice.setVisibility(View.GONE);
	        	storage_layout.setVisibility(View.GONE);
				
				// Unavailable goods get no checkbox listener, so the disabled icon cannot be
				// toggled.
				checkBox.setImageResource(R.drawable.cart_check_disenable);
				
				delete.setVisibility(View.VISIBLE);
				noStorageImg.setVisibility(View.VISIBLE);
				noStorageTxt.setVisibility(View.VISIBLE);
				// goods_state 100 takes precedence over empty stock when both hold.
				if (goodsInfo.goods_state == 100)
				{
					noStorageTxt.setText("不在可\n售时间");
				}
				else if (goodsInfo.goods_storage <= 0)
				{
					noStorageTxt.setText("补货中");
				}
				
				reduce.setVisibility(View.GONE);
				num.setVisibility(View.GONE);
				add.setVisibility(View.GONE);
				
				// Delete asks for confirmation, then removes the goods id and refreshes without
				// checking a result.
				delete.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						new AlertDialog.Builder(mContext).setTitle("提示").setMessage("是否要删除该商品?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cartsManager.removeGoods(goodsInfo.goods_id);
								iShoppingCart.refresh();
							}}).setNegativeButton("取消", null).show();
					}
					});
			}
		}
	}
}
