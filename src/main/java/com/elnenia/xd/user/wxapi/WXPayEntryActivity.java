/*
 * Acts as the order payment screen and also as the WeChat SDK's receiver for pay results. init
 * fills in the amounts and tip from the launch extras and keeps the two payment radios exclusive.
 * The pay button then asks PayController to pay mOrderSn. PayController answers through mHandler,
 * which closes the progress dialog and either shows a toast or opens the order detail. WeChat's
 * own result comes through handleIntent and reaches onResp.
 */
package com.elnenia.xd.user.wxapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.BasicActivity;
import com.elnenia.xd.user.activity.OrderDetailActivity;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.view.PayController;

public class WXPayEntryActivity extends BasicActivity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

	private IWXAPI api;
	/**
	 * A new dialog is created for each pay tap, and mHandler closes it; it stays null until the
	 * first tap.
	 */
	private ProgressDialog dialog;
	
	private PayController mPayController;
	/**
	 * Read once in onCreate, this is used for both pay requests and for every order-detail intent.
	 */
	private String mOrderSn;
	
	private RadioButton mAliRadio;
	private RadioButton mWechatRadio;
	private TextView mPayAmount,mOrderAmount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		mOrderSn=getIntent().getStringExtra("order_sn");
		// handleIntent passes any SDK result in the launch intent to onReq or onResp, which opens
		// the order detail with mOrderSn, so it is read first. Later intents do not change it.
		api.handleIntent(getIntent(), this);
		
		// Given mHandler, PayController reports its results as messages handled in handleMessage
		// below.
		mPayController=new PayController(this, mHandler);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, such as the go_detail check in isGoDetail, see
		// this newer intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		Log.d(TAG, "onPayFinish, errStr = " + resp.errStr);
		
		// 微信支付结果
	    if (resp.getType() == 5) {
			if(resp.errCode == -2){
				showToast("您已取消支付~");
			}else{
				goOrderDetail(true,String.valueOf(resp.errCode));
			}
		} 
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message closes the progress dialog first, even one whose what matches no case.
			if(dialog!=null&&dialog.isShowing()){
				dialog.dismiss();
			}
			switch (msg.what) {
			// A non-null obj in cases 1000 and 1002 must be a String or the cast throws; codes
			// 1001 to 1003 only show a toast.
			case 1000://支付成功
				goOrderDetail(true, (String)msg.obj);
				break;
			case 1003://取消支付~
				showToast("您已取消支付~");
				break;
			case 1001:
				showToast("您未安装支付宝或未登录，请安装并登录~");
				break;
			case 1002:
				showToast("           支付失败：" + (String) msg.obj + "\n请检查是否安装支付宝并登录~");
				break;
				
			case 901:
			case 1012:
				// ServerException is tested first so its getMsg text is shown. Any other Exception
				// shows getMessage, and anything else, including null, shows the fixed 003 text.
				if (msg.obj instanceof ServerException) {
					ServerException ex = (ServerException) msg.obj;
					showToast("支付失败 001：" + ex.getMsg());
				} else if (msg.obj instanceof Exception) {
					Exception ex = (Exception) msg.obj;
					showToast("支付失败 002：" + ex.getMessage());
				} else {
					showToast("支付失败 003");
				}
				break;
			}
		}
	};
	
	private void goOrderDetail(boolean pay_return,String code) {
		Intent intent = new Intent(getApplicationContext(),OrderDetailActivity.class);
		intent.putExtra("order_sn", mOrderSn);
		intent.putExtra("pay_return", pay_return);
		// pay_code is added only for codes other than "0": code "0" leaves it out, while "-1" adds
		// pay_code "-1". finish then removes this screen from the back stack.
		if(!"0".equals(code)){
			intent.putExtra("pay_code", code);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public View onCreateView() {
		return View.inflate(getApplicationContext(), R.layout.pay_result, null);
	}

	@Override
	public void onReload() {
	}

	@Override
	protected void init() {
		showDataLayout();
		setBasicTitle("支付订单");
		
		mAliRadio = (RadioButton) findViewById(R.id.radio_ali);
		mWechatRadio = (RadioButton) findViewById(R.id.radio_wechat);
		mPayAmount = (TextView) findViewById(R.id.pay_amount);
		mOrderAmount = (TextView) findViewById(R.id.order_amount);
		mOrderAmount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
		mOrderAmount.getPaint().setAntiAlias(true);//抗锯齿
		
		String order_payable=getIntent().getStringExtra("order_payable");
		String order_amount=getIntent().getStringExtra("order_amount");
		
		// If order_payable is missing or empty, the payable falls back to order_amount, so the
		// check below compares equal strings. If both are missing, order_payable stays null and
		// the struck-through amount stays visible.
		if(!TextUtils.isEmpty(order_payable)){
			mPayAmount.setText(getString(
					R.string.money_with_symbol, order_payable));
		}else{
			mPayAmount.setText(getString(
					R.string.money_with_symbol, order_amount));
			order_payable=order_amount;
		}
		mOrderAmount.setText(getString(
				R.string.money_with_symbol, order_amount));
		
		// The struck-through amount is hidden only when it equals the payable, so payable "18"
		// with amount "20" keeps it visible.
		if(!TextUtils.isEmpty(order_payable)
				&& order_payable.equals(order_amount)){
			mOrderAmount.setVisibility(View.INVISIBLE);
		}
		
		String payTip=getIntent().getStringExtra("pay_tip");
		if(TextUtils.isEmpty(payTip)){
			findViewById(R.id.pay_limit_tip_layout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.pay_limit_tip_layout).setVisibility(View.VISIBLE);
			TextView tipText=(TextView) findViewById(R.id.pay_limit_tip_text);
			tipText.setText(payTip);
		}
		
		// This runs before setListener, so no change listener fires for this preselection.
		mWechatRadio.setChecked(true);
		
		setListener();
	}

	private void setListener() {
		// Each change listener acts only when its radio becomes checked and then unchecks the
		// other one. Unchecking fires no further change, so the two listeners never loop.
		mAliRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mWechatRadio.setChecked(false);
				}
			}
		});
		mWechatRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mAliRadio.setChecked(false);
				}
			}
		});

		// Tapping either row selects its radio, which gives a larger touch target than the radio
		// button alone.
		findViewById(R.id.layout_ali).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (!mAliRadio.isChecked()) {
							mAliRadio.setChecked(true);
							mWechatRadio.setChecked(false);
						}
					}
				});
		findViewById(R.id.layout_wechat).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (!mWechatRadio.isChecked()) {
							mAliRadio.setChecked(false);
							mWechatRadio.setChecked(true);
						}
					}
				});

		findViewById(R.id.pay).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// If neither radio is checked, nothing happens. On the WeChat path the
						// dialog is shown only after the install and API-support checks pass, so
						// no dialog is left open when only a toast appears.
						if (mAliRadio.isChecked()) {
							dialog = new ProgressDialog(WXPayEntryActivity.this);
							dialog.setCancelable(false);
							dialog.setMessage("正在请求数据...");
							dialog.show();
							
							mPayController.payByAli(mOrderSn);
						} else if (mWechatRadio.isChecked()) {
							if (api.isWXAppInstalled()) {
								if(api.isWXAppSupportAPI()){
									dialog = new ProgressDialog(WXPayEntryActivity.this);
									dialog.setCancelable(false);
									dialog.setMessage("正在请求数据...");
									dialog.show();
									
									mPayController.payByWeixin(mOrderSn);
								}else{
									showToast("您安装微信版本过低，请升级您的微信~");
								}
							} else {
								showToast("您未安装微信，请先安装~");
							}
						}
					}
				});
		
		findViewById(R.id.service).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL,android.net.Uri.parse("tel:4000000000"));
				startActivity(intent);
			}
		});
		
		// The title back button follows the same rule as onBackPressed.
		mBasicBackLayout.setOnClickListener(new View.OnClickListener() { // 返回按钮
			@Override
			public void onClick(View v) {
				if (!isGoDetail()) {
					finish(true);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if (!isGoDetail()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns true only when the current intent has go_detail set to true. In that case it has
	 * already opened the order detail with pay_return false and finished this screen, so callers
	 * must not close it again.
	 */
	private boolean isGoDetail(){
		if (getIntent().hasExtra("go_detail")
				&& getIntent().getBooleanExtra("go_detail", false)) {
			Intent intent=new Intent(getApplicationContext(), OrderDetailActivity.class);
			intent.putExtra("order_sn", mOrderSn);
			intent.putExtra("pay_return", false);
			startActivity(intent, false);
			finish(true);
			return true;
		}
		return false;
	}
}
