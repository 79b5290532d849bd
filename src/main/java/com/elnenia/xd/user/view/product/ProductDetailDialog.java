/*
 * Shows one product in a dialog centred on screen at 80% of the display width: its name, price,
 * unit, description, struck-through market price, monthly sales and image, plus cart controls
 * chosen from stock and the current shopping cart. The constructor stores the activity and
 * callback, onCreate binds the views, and show(GoodInfo) fills them for each product. Every click
 * that changes the cart held by ShoppingCartManager ends by running the ITask callback, so the
 * caller can refresh its own views.
 */
package com.elnenia.xd.user.view.product;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.logic.ShoppingCartManager;
import com.elnenia.xd.user.model.GoodInfo;
import com.elnenia.xd.user.model.ShopInfo;
import com.elnenia.xd.user.model.ShoppingCart;
import com.elnenia.xd.user.util.ImageURLUtils;
import com.zhimadj.utils.ITask;
import com.zhimadj.utils.ToastBox;

import java.io.File;

public class ProductDetailDialog extends Dialog{	
	/**
	 * Host activity, used for the window manager, string resources, toasts and image resources.
	 */
	private Activity context;
	private ImageView mGoodsDetailImage;
	private ImageView mCloseImage;
	private TextView mGoodsDetailName;
	private TextView mGoodsDetailPrice;
	private TextView mGoodsDetailUnit;
	private TextView mGoodsDetailOldPrice;
	private TextView mGoodsDetailSaleNum;
	private TextView mGoodsDetailMinNumBuy;
	private ImageView mGoodsDetailAddCart;
	
	private ImageView mGoodsDetailLoseCart;
	private TextView mGoodsDetailBuyNum;
	private TextView mProductDescribe;
	private TextView mGoodsDetailNoStore;
	private View mGoodsDetailLoseLayout;

	/**
	 * Product last passed to show; the click listeners read this field, so they always act on the
	 * product currently displayed.
	 */
	private GoodInfo info;
	/**
	 * Callback run after cart changes made from this dialog.
	 */
	private ITask itask;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or each lookup returns null.
		setContentView(R.layout.product_detail);
		
		mGoodsDetailImage = (ImageView) findViewById(R.id.goods_detail_image);
		mCloseImage = (ImageView) findViewById(R.id.goods_detail_close);
		mGoodsDetailName = (TextView) findViewById(R.id.goods_detail_name);
		mGoodsDetailPrice = (TextView) findViewById(R.id.goods_detail_price);
		mGoodsDetailUnit = (TextView) findViewById(R.id.goods_detail_unit);
		mProductDescribe=(TextView)findViewById(R.id.productdescribe);
		mGoodsDetailOldPrice = (TextView) findViewById(R.id.goods_detail_old_price);
		mGoodsDetailOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		mGoodsDetailSaleNum = (TextView) findViewById(R.id.goods_detail_sale_num);
		mGoodsDetailMinNumBuy = (TextView) findViewById(R.id.goods_detail_num_sale);
		mGoodsDetailAddCart = (ImageView) findViewById(R.id.goods_detail_add_cart);
		
		mGoodsDetailLoseCart = (ImageView) findViewById(R.id.goods_detail_lose_cart);
		mGoodsDetailBuyNum = (TextView) findViewById(R.id.goods_detail_buy_num);
		mGoodsDetailNoStore = (TextView) findViewById(R.id.goods_detail_no_store);
		mGoodsDetailLoseLayout = findViewById(R.id.goods_detail_lose_layout);
		
		WindowManager manager = context.getWindowManager();
		Display display = manager.getDefaultDisplay();  //为获取屏幕宽、高
		WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		// For example, a 1080 px wide display gives a dialog 864 px wide.
		p.width = (int) (display.getWidth() * 0.8);
		p.gravity = Gravity.CENTER;
		getWindow().setAttributes(p);
		
		mCloseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProductDetailDialog.this.cancel();
			}
		});
		
	}

	/**
	 * Applies the R.style.dialog theme; both arguments are kept for later use by show and the
	 * click handlers.
	 */
	public ProductDetailDialog(Activity _context,ITask _itask) {
		super(_context, R.style.dialog);
		context = _context;
		itask = _itask;
	}
	
	public void show(GoodInfo _info) {
		// super.show() runs first because, on the first show, Dialog calls onCreate, which binds
		// the view fields used below.
		super.show();
		info = _info;
		mGoodsDetailName.setText(info.goods_name);
		mGoodsDetailPrice.setText(Html.fromHtml(context.getString(R.string.goods_detail_price_text, info.goods_price)));
		mGoodsDetailUnit.setText("/" + info.goods_unit);
		
		// Both a null and an empty description hide the line, so no bare label is shown.
		if(info.goods_desc==null||info.goods_desc.equals("")){
			mProductDescribe.setVisibility(View.GONE);
		}else{
			mProductDescribe.setVisibility(View.VISIBLE);
			mProductDescribe.setText("商品描述："+info.goods_desc);
		}
		//设置显示旧价格
		if(!info.goods_price.equals(info.goods_marketprice)){
			mGoodsDetailOldPrice.setVisibility(View.VISIBLE);
			mGoodsDetailOldPrice.setText(context.getString(R.string.money_with_symbol, info.goods_marketprice));
		}else{
			mGoodsDetailOldPrice.setVisibility(View.GONE);
		}
		
		//月销量
		if("0".equals(info.month_salenum)){
			mGoodsDetailSaleNum.setVisibility(View.GONE);
		}else{
			mGoodsDetailSaleNum.setVisibility(View.VISIBLE);
			mGoodsDetailSaleNum.setText("月售：" + info.month_salenum);
		}
		// Looks up the small image in the memory cache, then in the disk cache, and uses the first
		// hit as the placeholder while the large image loads; with neither, the default drawable
		// is used.
		Bitmap cacheimage = ImageLoader.getInstance().getMemoryCache().get(info.goods_image);
		if(cacheimage == null) {
			File oldfile = ImageLoader.getInstance().getDiskCache().get(info.goods_image);
			//如果老的图片不为空，则显示一下老图片，过度一下
			if(oldfile != null) {
				cacheimage = BitmapFactory.decodeFile(oldfile.getPath());
			}
		}
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.imageScaleType(ImageScaleType.EXACTLY);
		if(cacheimage == null) {
			builder.showImageOnLoading(R.drawable.goods_default)
			.showImageOnFail(R.drawable.goods_default)
			.showImageForEmptyUri(R.drawable.goods_default);
		}else{
			BitmapDrawable bd = new BitmapDrawable(context.getResources(), cacheimage);
			builder.showImageOnLoading(bd)
			.showImageOnFail(bd)
			.showImageForEmptyUri(bd);
		}
		ImageLoader.getInstance().displayImage(ImageURLUtils.imageUrlFilter(context.getApplicationContext(),info.goods_image_big), mGoodsDetailImage, builder.build());
		
		// Resets all four cart controls, because the same dialog can be shown again for another
		// product and must not keep the last product's state.
		mGoodsDetailAddCart.setVisibility(View.GONE);
		mGoodsDetailNoStore.setVisibility(View.GONE);
		mGoodsDetailMinNumBuy.setVisibility(View.GONE);
		mGoodsDetailLoseLayout.setVisibility(View.GONE);
		
		// A product can be bought only if stock is positive and covers the minimum order; for
		// example, storage 5 with a minimum of 6 shows the no-stock label.
		if(info.goods_storage > 0 && info.goods_min_ordernum <= info.goods_storage) {
			mGoodsDetailAddCart.setVisibility(View.VISIBLE);
			
			if(ShoppingCartManager.getInstance().mCurShoppingCart != null) {
				int buyNum = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNum(info);
				if(buyNum == 0) {
					// A minimum order above 1 with none in the cart swaps the add button for an "N
					// unit" starting-quantity button; its click adds the product through
					// ShoppingCart and shows the count only when the returned number is positive.
					if(info.goods_min_ordernum > 1) {
						mGoodsDetailMinNumBuy.setText(info.goods_min_ordernum + info.goods_unit + "起售");
						mGoodsDetailMinNumBuy.setVisibility(View.VISIBLE);
						mGoodsDetailAddCart.setVisibility(View.GONE);
						mGoodsDetailMinNumBuy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int buyNum = ShoppingCart.addGoodsToShoppingCart(context.getApplicationContext(), ShoppingCartManager.getInstance().mCurShoppingCart, info);
								if(buyNum > 0) {
									mGoodsDetailMinNumBuy.setVisibility(View.GONE);
									mGoodsDetailAddCart.setVisibility(View.VISIBLE);
									mGoodsDetailLoseLayout.setVisibility(View.VISIBLE);
									mGoodsDetailBuyNum.setText(String.valueOf(buyNum));
									itask.execute();
								}
							}
						});
					}
				} else {
					// Already in the cart, so the minus control and current count are shown.
					mGoodsDetailLoseLayout.setVisibility(View.VISIBLE);
					mGoodsDetailBuyNum.setText(String.valueOf(buyNum));
				}
			} else {
				// With no current cart, the product is shown as unavailable, as if out of stock.
				mGoodsDetailAddCart.setVisibility(View.GONE);
				mGoodsDetailNoStore.setVisibility(View.VISIBLE);
			}			
		}else {
			mGoodsDetailNoStore.setVisibility(View.VISIBLE);
		}
		
		//减少商品
		mGoodsDetailLoseCart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//移除商品,如果某个商品设置了最小购买数量,则该商品的减少则要减少到小于最小购买数量
				int num = ShoppingCartManager.getInstance().mCurShoppingCart.removeGoods(info);
				if (info.goods_min_ordernum > 1 && num < info.goods_min_ordernum) {
					while (num > 0) {
						num = ShoppingCartManager.getInstance().mCurShoppingCart.removeGoods(info);
					}
				}
				if (num < 1) {
					mGoodsDetailLoseLayout.setVisibility(View.GONE);
				} else {
					mGoodsDetailBuyNum.setText(String.valueOf(num));
				}
				itask.execute();
			}
		});
		
		//添加商品
		mGoodsDetailAddCart.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// While the shop is resting, only a toast is shown and the callback is not run.
				if(ShopInfo.STATE_RESTING.equals(ShoppingCartManager.getInstance().mCurShoppingCart.getShop().store_state)){
					ToastBox.showBottom(context, "店铺休息中,暂时无法下单");
				}else{
					int num = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNum(info);
					// Checks run in order: stock, then the per-product maximum (0 means no
					// maximum), then the limit on distinct products per category.
					if(num >= info.goods_storage) {
						ToastBox.showBottom(context, "商品没有更多库存了");
					} else {
						boolean isCanAdd = true;
						if(info.goods_max_ordernum != 0 && num >= info.goods_max_ordernum) {
							isCanAdd = false;
							ToastBox.showBottom(context, "该商品最多购买" + info.goods_max_ordernum + "件");
						}else {
							//判断当前的分类数量是不是已经超限了
							int goodNumLimit = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNumLimitForGoodsClass(info.stc_id);
							if(goodNumLimit > 0) {
								// The category limit applies only to products not yet in the cart;
								// for example, with a limit of 2 and two distinct products already
								// chosen, a third is refused while the existing two can still be
								// increased.
								if(ShoppingCartManager.getInstance().mCurShoppingCart.contains(info) == false) {
									int goodNum = ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsNumForGoodsClass(info.stc_id);
									if(goodNum >= goodNumLimit) {
										ToastBox.showBottom(context, "该分类下最多可以选择" + goodNumLimit + "种商品");
										isCanAdd = false;
									}
								}
							}
						}
						if(isCanAdd) {
							// The first add of a product with a minimum order adds the minimum at
							// once; minimum 3 gives three addGoods calls and a count of 3, while
							// minimum 0 adds a single item.
							if(num == 0 && info.goods_min_ordernum != 0) {
								for(int i =0; i < info.goods_min_ordernum;i ++) {
									num = ShoppingCartManager.getInstance().mCurShoppingCart.addGoods(info);
								}
							} else {
								num = ShoppingCartManager.getInstance().mCurShoppingCart.addGoods(info);
							}
							mGoodsDetailLoseLayout.setVisibility(View.VISIBLE);
							mGoodsDetailBuyNum.setText(String.valueOf(num));
						}					
					}
					// The callback runs even when an add was refused by a limit check, since this
					// branch is reached whenever the shop is open.
					itask.execute();
				}
			}
		});
	}
}
