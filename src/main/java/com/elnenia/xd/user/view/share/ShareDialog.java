/*
 * Shows a full-width share sheet anchored to the bottom of the screen. Each share button passes
 * the dialog's title, target URL, content and image to a ShareSNSUtils call, then closes the
 * sheet. Both constructors set up the window, and when an image URL is set they start a background
 * thread that loads it into SHARE_BITMAP. The WeChat buttons pass that bitmap, while the QQ friend
 * and zone buttons pass the image URL itself.
 */
package com.elnenia.xd.user.view.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.util.ShareSNSUtils;
import com.zhimadj.utils.LogUtils;

public class ShareDialog extends Dialog {
	private Activity activity;
	
	/**
	 * These are the defaults the three-argument constructor keeps; the seven-argument constructor
	 * overwrites all four strings.
	 */
	private String SHARE_TITLE="在家？我选邻家小铺";
	private String SHARE_TARGET_URL="http://share.example/dl.php?from=3003";
	private String SHARE_CONTENT="邻家小铺，宅在家的终极解决方案 ！";
	private String SHARE_IMAGE_URL="";
	/**
	 * The loader thread writes this and a WeChat tap reads it, so a tap before the load returns
	 * shares with a null bitmap.
	 */
	private Bitmap SHARE_BITMAP;
	
	/**
	 * When true, onCreate hides the share_qq_friend and share_qq_zone rows, so only the two WeChat
	 * targets remain.
	 */
	private boolean onlyWX=false;  
	private boolean isRedPack=false;
	
	
	public ShareDialog(Activity _activity,boolean _isRedPack,boolean _onlyWX) {
		super(_activity, R.style.dialog);
		activity=_activity;
		isRedPack=_isRedPack;
		onlyWX=_onlyWX;
		
        // getWindow already works here because Dialog builds its window in the super constructor.
        Window win = getWindow();  
        win.getAttributes().windowAnimations = R.style.DialogAnimation;
        win.setGravity(Gravity.BOTTOM);
        // Zero decor padding together with MATCH_PARENT width lets the sheet reach both screen
        // edges.
        win.getDecorView().setPadding(0, 0, 0, 0);
        android.view.WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);
		
		LogUtils.d("SHARE_IMAGE_URL="+SHARE_IMAGE_URL);
		if(!TextUtils.isEmpty(SHARE_IMAGE_URL)){
			//预先获取图片内容
			new Thread(){
				@Override
				public void run() {
					// loadImageSync blocks until the image is loaded, which is why it runs on its
					// own thread rather than in the constructor.
					SHARE_BITMAP=ImageLoader.getInstance().loadImageSync(SHARE_IMAGE_URL);
				}
			}.start();
		}
	}
	
	public ShareDialog(Activity _activity,boolean _isRedPack,boolean _onlyWX,String title,String content,String url,String imageUrl) {
		super(_activity, R.style.dialog);
		activity=_activity;
		isRedPack=_isRedPack;
		onlyWX=_onlyWX;
		
        Window win = getWindow();
        win.getAttributes().windowAnimations = R.style.DialogAnimation;
        win.setGravity(Gravity.BOTTOM);
        win.getDecorView().setPadding(0, 0, 0, 0);
		android.view.WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);
		
		// Arguments are stored as given. A null or empty imageUrl skips the preload, because
		// TextUtils.isEmpty treats both as empty.
		SHARE_TITLE=title;
		SHARE_TARGET_URL=url;
		SHARE_CONTENT=content;
		SHARE_IMAGE_URL=imageUrl;
		
		LogUtils.d("SHARE_IMAGE_URL="+SHARE_IMAGE_URL);
		if(!TextUtils.isEmpty(SHARE_IMAGE_URL)){
			//预先获取图片内容
			new Thread(){
				@Override
				public void run() {
					SHARE_BITMAP=ImageLoader.getInstance().loadImageSync(SHARE_IMAGE_URL);
				}
			}.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);
		
		// The four share buttons share one listener, which picks the target by view id.
		findViewById(R.id.share_qq_friend).setOnClickListener(shareClickListener);
		findViewById(R.id.share_qq_zone).setOnClickListener(shareClickListener);
		findViewById(R.id.share_wx_friend).setOnClickListener(shareClickListener);
		findViewById(R.id.share_wx_circle).setOnClickListener(shareClickListener);
		
		findViewById(R.id.cancel_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(); 
			}
		});
		
		if(onlyWX){
			//只显示微信分享
			findViewById(R.id.share_qq_friend_layout).setVisibility(View.GONE);
			findViewById(R.id.share_qq_zone_layout).setVisibility(View.GONE);
		}
	}

	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_wx_friend:
				new ShareSNSUtils(activity).shareToWeiXin(isRedPack,SHARE_TARGET_URL,SHARE_TITLE,SHARE_CONTENT,SHARE_BITMAP,ShareSNSUtils.WXType.TO_FRIENDS); 
				break;
			case R.id.share_wx_circle:
				new ShareSNSUtils(activity).shareToWeiXin(isRedPack,SHARE_TARGET_URL,SHARE_TITLE,SHARE_CONTENT,SHARE_BITMAP,ShareSNSUtils.WXType.TO_FRIEND_CIRCLE); 
				break;
			case R.id.share_qq_friend:
				new ShareSNSUtils(activity).shareToQQ(SHARE_TITLE, SHARE_TARGET_URL, SHARE_CONTENT, SHARE_IMAGE_URL); 
				break;
			case R.id.share_qq_zone:
				new ShareSNSUtils(activity).shareToQzone(SHARE_TITLE, SHARE_TARGET_URL, SHARE_CONTENT, SHARE_IMAGE_URL); 
				break;
			}
			// This runs after every click, even for an id the switch does not match, so one choice
			// always closes the sheet.
			dismiss(); 
		}
	};

}
