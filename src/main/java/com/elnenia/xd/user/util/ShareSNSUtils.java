/*
 * Shares a web link to WeChat friends or timeline, QQ and Qzone through the Tencent SDKs, and
 * reports the outcome with toasts. The constructor registers with both SDKs; the WeChat API is
 * kept per instance, while the Tencent instance is static and created only once. WeChat shares
 * carry a title, a description and a thumbnail made from the given bitmap or a bundled icon. QQ
 * and Qzone shares put strings in a Bundle, post the call to the main thread and report through
 * qqShareListener.
 */
package com.elnenia.xd.user.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.elnenia.xd.user.R;
import com.zhimadj.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareSNSUtils {
    private  static final int THUMB_SIZE = 150;  
    public static final String QQ_APP_ID="YOUR_QQ_APP_ID";  
    public  static final String QQ_APPKEY="YOUR_QQ_APP_KEY";  
    public enum WXType{
    	TO_FRIENDS,
    	TO_FRIEND_CIRCLE
    }
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private Activity mContext;  
    private IWXAPI api; 
    /**
     * Static, so one Tencent instance serves every ShareSNSUtils and keeps the context it was
     * first created with.
     */
    public static Tencent mTencent;
    
    public ShareSNSUtils(Activity context){
    	mContext=context;
    	regToWx(context);
    	regToQQ(context);
    }
    private void regToQQ(Context context){
    	if (mTencent == null && !TextUtils.isEmpty(QQ_APP_ID))
        {
            mTencent = Tencent.createInstance(QQ_APP_ID, context);
        }
    }
    private void regToWx(Context context) {  
        // 通过WXAPIFactory工厂，获取IWXAPI的实例  
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");  
  
        // 将应用的appId注册到微信  
        api.registerApp("YOUR_WX_APP_ID");  
    }  
	public void shareToWeiXin(boolean isRedPack,String url,String title,String content,Bitmap bitmap,WXType type){

		if (api == null) {
			regToWx(mContext);
		}
		if (!api.isWXAppInstalled())
		{
			Toast.makeText(mContext, "未安装微信，请先安装~", Toast.LENGTH_SHORT).show();
		} else {
			// 初始化一个WXWebpageObject对象  
			WXWebpageObject webpage = new WXWebpageObject(url);  

			// 用WXWebpageObject对象初始化一个WXMediaMessage对象  
			WXMediaMessage msg = new WXMediaMessage(webpage);  
			msg.title =title;
			msg.description = content;
			// Without a caller bitmap a bundled drawable is used: the red-pack icon when isRedPack
			// is true, else the logo.
			if(bitmap==null){
				if(isRedPack){
					Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_share_redpack);
					msg.thumbData = ImageUtils.bmpToByteArray(thumb, true);  
				}else{
					Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_share_logo);
					msg.thumbData = ImageUtils.bmpToByteArray(thumb, true);  
				}
			}else{
				// The bitmap is halved by zoomImage, then stretched to a THUMB_SIZE square
				// whatever its aspect ratio; the scaled thumbnail is recycled once encoded.
				Bitmap thumbZoom = zoomImage(bitmap);  
				Bitmap thumbnail= Bitmap.createScaledBitmap(thumbZoom,  
						THUMB_SIZE, THUMB_SIZE, true);  
				msg.thumbData = bmpToByteArray2(thumbnail, true);  
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.message = msg;
			req.transaction = String.valueOf(System.currentTimeMillis());
			// A null type matches neither branch and leaves req.scene unset.
			if(WXType.TO_FRIEND_CIRCLE==type){
				// Below TIMELINE_SUPPORTED_VERSION the share is dropped with a toast and no
				// request is sent.
				if (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {  
					Toast.makeText(mContext, "您安装的微信版本不支持分享到朋友圈，请升级您的微信", Toast.LENGTH_SHORT).show();
					return;
				}
				req.scene = SendMessageToWX.Req.WXSceneTimeline; 
			}else if(WXType.TO_FRIENDS==type){
				req.scene=SendMessageToWX.Req.WXSceneSession; 
			}
			// Only a false return gets a toast; WeChat shares show no success toast here.
			boolean result=api.sendReq(req);
			if(!result){
				Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Encodes as JPEG at quality 100 and, unlike bmpToByteArray2, leaves the bitmap usable;
	 * toByteArray still returns the bytes after close.
	 */
	public byte[] getBitmapByte(Bitmap bit){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bit.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	public void shareToQQ(final String title,final String shareUrl,final String summary,final String imgurl){
		// Posting to the SDK's main-thread handler runs the share on the UI thread whatever thread
		// calls this; mTencent must already exist.
		ThreadManager.getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				final Bundle qqBundle = new Bundle();
				qqBundle.putString("title", title);
				qqBundle.putString("targetUrl", shareUrl);
				qqBundle.putString("summary", summary);
				qqBundle.putString("imageUrl",imgurl);
				qqBundle.putString("appName",mContext.getResources().getString(R.string.app_name));
				qqBundle.putInt("req_type", 1);
				qqBundle.putInt("cflag", 0);
				mTencent.shareToQQ(mContext, qqBundle, qqShareListener);
			}
		});

	}
	public void shareToQzone(final String title,final String shareUrl,final String summary,final String imgurl){
		ThreadManager.getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				final Bundle qzoneBundle = new Bundle();
				qzoneBundle.putInt("req_type", 1);
				qzoneBundle.putString("title",title);
				qzoneBundle.putString("summary",summary);
				qzoneBundle.putString("targetUrl",shareUrl);
				ArrayList<String> imageUrls = new ArrayList<String>();
				imageUrls.add(imgurl);
				// Qzone takes imageUrl as a list of strings, here holding the one URL.
				qzoneBundle.putStringArrayList("imageUrl", imageUrls);
				mTencent.shareToQzone(mContext, qzoneBundle, qqShareListener);
			}
		});

	}
	/**
	 * Used by both shareToQQ and shareToQzone; a cancel shows nothing.
	 */
	IUiListener qqShareListener = new IUiListener() {
		@Override
		public void onCancel() {  
		}
		@Override
		public void onComplete(Object response) {
			Toast.makeText(mContext, "分享成功!", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onError(UiError e) {
			Toast.makeText(mContext, "分享失败!", Toast.LENGTH_SHORT).show();
		}
	};
	//缩放
	public static Bitmap zoomImage(Bitmap bgimage) {
		// 获得图片的宽高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Halves width and height, e.g. 400×300 becomes 200×150.
		matrix.postScale(0.5f, 0.5f);
		// 得到新的图片
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}
	/**
	 * When needRecycle is true the source is recycled right after compressing, so the caller must
	 * not use bmp afterwards.
	 */
	private byte[] bmpToByteArray2(final Bitmap bmp, final boolean needRecycle) {  
		ByteArrayOutputStream output = new ByteArrayOutputStream();  
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);  
		if (needRecycle) {  
			bmp.recycle();  
		}  
		byte[] result = output.toByteArray();  
		try {  
			output.close();  
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
		return result;  
	}  
}
