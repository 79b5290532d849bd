/*
 * Lets a user create, edit or delete a receiver address and hands the result back through an
 * optional ResultReceiver. init picks the mode from the serialized "address" intent extra. Without
 * it the form starts blank, may be prefilled with a stored community, and save calls addAddress.
 * With it the form is filled from that address, save calls modifyAddress and delete is enabled.
 * Typing in the community field requests keyword suggestions, which come back through mUIHandler
 * and show in a popup built on first use; picking one fixes live_area_id. Manager callbacks post
 * to mHandler before touching views, then finish(ReceiverAddress, boolean) reports and closes the
 * screen.
 */
package com.elnenia.xd.user.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.Widget.LiveAreaSuggestPopuWindow;
import com.elnenia.xd.user.Widget.LiveAreaSuggestPopuWindow.OnSelectListener;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.logic.AddressManager;
import com.elnenia.xd.user.logic.AddressManagerFactory;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.ReceiverAddress;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;

import java.util.List;

/**
 * Implements OnClickListener itself so one onClick serves the two gender rows and the two
 * address-type labels; the save and delete buttons get their own anonymous listeners.
 */
public class AddOrUpdateAddressActivity extends BasicActivity implements OnClickListener {
    private View delete;
    private EditText mEditName;
    private EditText mEditPhone;
    private EditText mEditCommunity;
    private EditText mEditAddress;
    private LinearLayout mGenderManLayout;
    private ImageView mGenderManImage;
    private LinearLayout mGenderWomanLayout;
    private ImageView mGenderWomanImage;
    private TextView mHomeLabel;
    private TextView mCompanyLabel;

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; the
     * manager callbacks post through it so their toasts and layout changes run there, whatever
     * thread the callback itself runs on.
     */
    private Handler mHandler = new Handler(); 
    private AddressManager mAddressManager;
    /**
     * The address being edited, taken from the intent; null means add mode, and modifyAddress and
     * deleteAddress do nothing while it is null.
     */
    private ReceiverAddress address;
    /**
     * Gender code: "0" nothing chosen, "1" the man option, "2" the woman option; onClick changes
     * it and changeGender draws it.
     */
    private String gender = "0";
    /**
     * Address type code: "0" nothing chosen, "1" the home label, "2" the company label; drawn by
     * changeAddressType.
     */
    private String address_type = "0";
    private ResultReceiver mResultReceiver;
    
    /**
     * Id sent with the address. It is set from stored values, the edited address or a popup pick,
     * and reset to "0" whenever the user types in the community field, so a hand-typed community
     * is saved with id "0".
     */
    private String live_area_id;
    /**
     * Set by a popup pick just before its setText, so the text change that setText causes neither
     * starts a new lookup nor resets live_area_id.
     */
    private boolean isCommitLiveArea;
    private LiveAreaSuggestPopuWindow mPopWin;
    private IndexController mIndexController;
    
    	/**
    	 * Message code for a finished community lookup; msg.obj must then hold a
    	 * List<LiveAreaInfo>.
    	 */
    	private static final int MSG_ADDRESS_AUTOCOMPLELTE_SUCCESS = 100;
	
	private MainController mMainController;
 
    /**
     * Passed to both controllers in init; only code 100 is handled and other messages are ignored.
     * A list with at least one entry opens the popup under the community field, while a null or
     * empty list closes it.
     */
    private Handler mUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Drops results that arrive after onDestroy has set mContextCancel.
			if(!mContextCancel){
				switch (msg.what) {
				case MSG_ADDRESS_AUTOCOMPLELTE_SUCCESS:
					List<LiveAreaInfo> liveAreaInfos = (List<LiveAreaInfo>)msg.obj;
					if(liveAreaInfos != null && liveAreaInfos.size() > 0){
						// mPopWin is needed here; the lookup in this class is only requested from
						// afterTextChanged, after setupPopWin has run.
						mPopWin.show(mEditCommunity, liveAreaInfos);
					}else{
						mPopWin.dismiss();
					}
					break;
				}
			}
		}
    	
    };	

    @Override
	public View onCreateView() {
		return View.inflate(getApplicationContext(), R.layout.activity_add_or_update_address, null);
	}
    
    /**
     * Starts false and is set in onDestroy; mUIHandler checks it.
     */
    private boolean mContextCancel;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContextCancel = true;
	}
    
    @Override
    protected void init() {
    	mIndexController = new IndexController(getApplicationContext(),mUIHandler);
    	mMainController = new MainController(getApplicationContext(),mUIHandler);
        mAddressManager = (AddressManager) AddressManagerFactory.createInterface(this);

        address = (ReceiverAddress)getIntent().getSerializableExtra("address");

        delete = findViewById(R.id.delete_layout);
        
        mEditName = (EditText)findViewById(R.id.edit_name);
        mEditPhone = (EditText)findViewById(R.id.edit_phone);
        mEditCommunity = (EditText)findViewById(R.id.edit_community);
        mEditAddress = (EditText)findViewById(R.id.edit_address);
        mGenderManLayout = (LinearLayout)findViewById(R.id.gender_man_layout);
        mGenderManImage = (ImageView)findViewById(R.id.gender_man_image);
        mGenderWomanLayout = (LinearLayout)findViewById(R.id.gender_woman_layout);
        mGenderWomanImage = (ImageView)findViewById(R.id.gender_woman_image);
        mHomeLabel = (TextView)findViewById(R.id.home_lable);
        mCompanyLabel = (TextView)findViewById(R.id.company_lable);

        mGenderManLayout.setOnClickListener (this);
        mGenderWomanLayout.setOnClickListener (this);
        mHomeLabel.setOnClickListener (this);        
        mCompanyLabel.setOnClickListener (this);
        
        // The caller may leave the receiver out; finish(ReceiverAddress, boolean) then just closes
        // without reporting.
        Parcelable resultReceiver = getIntent().getParcelableExtra("result_receiver");
        if (resultReceiver != null) {
            mResultReceiver = (ResultReceiver)resultReceiver;
        }
       
        if (address == null) {
            setBasicTitle("添加收货地址");
            delete.setVisibility(View.GONE);
            setupBasicRight("保存",new OnClickListener() {
            	@Override
            	public void onClick(View v) {
                    addAddress();
            	}
            });
            
            //带入默认街道
	     IKvStorage kvStorage = (IKvStorage)KvFactory.createInterface(getApplicationContext());
	     String accurate = kvStorage.getString("accurate_key",null);
	     // The prefill runs unless the stored flag is exactly "0", so a missing flag (null) also
	     // lets it through. The stored name is shown only when a stored id exists, which keeps the
	     // text and live_area_id paired.
	     if(!"0".equals(accurate)){
		     		live_area_id = kvStorage.getString("live_area_id_key", null);
				if(!TextUtils.isEmpty(live_area_id)){
					mEditCommunity.setText(kvStorage.getString("live_area_name_key", ""));
		     }
	     } 
        } else {
            setBasicTitle("编辑收货地址");
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new OnClickListener() {
		
				@Override
				public void onClick(View v) {
					deleteAddress();
				}
			});
            setupBasicRight("保存",new OnClickListener() {
            	@Override
            	public void onClick(View v) {
                    modifyAddress();
            	}
            });
            
            // These setText calls run before the TextWatcher is added below, so filling the form
            // neither starts a suggestion lookup nor resets live_area_id.
            mEditName.setText(address.true_name);
            mEditPhone.setText(address.mob_phone);
            mEditCommunity.setText(address.live_area_name);
            mEditAddress.setText(address.address);
            live_area_id = address.live_area_id;
            
            // gender and address_type are copied straight from the saved address; any value other
            // than "1" or "2" is drawn as unselected.
            gender = address.gender;
            changeGender(gender);
            
            address_type = address.address_type;
            changeAddressType(address_type);
        }
        
        showDataLayout();
        
        mEditCommunity.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Builds the popup on the first text change, so the community field's width is read
			// then rather than during init.
			setupPopWin();
			if (!isCommitLiveArea) {
				String keyword = s.toString();
				// Any typed change drops the id to "0", and an empty field closes the popup
				// instead of querying. Example: after picking an area its id is set, and deleting
				// one letter then queries with the shortened text and leaves the id at "0".
				live_area_id = "0";
				if(!TextUtils.isEmpty(keyword)){
					mIndexController.getLiveAreaListByKeyword(keyword,mMainController.getRegionId());
				}else{
					mPopWin.dismiss();
				}
			}
			// Cleared on every change, so only the single change caused by onSelect is skipped.
			isCommitLiveArea = false;
		}
	});
    }
    

      private void setupPopWin(){
	  	if(mPopWin == null){
			mPopWin = new LiveAreaSuggestPopuWindow(AddOrUpdateAddressActivity.this,mEditCommunity.getWidth());
			mPopWin.setOnSelectListener(new OnSelectListener() {
				
				@Override
				public void onSelect(LiveAreaInfo info) {
					isCommitLiveArea = true;
					mEditCommunity.setText(info.live_area_name);
					// Puts the cursor after the inserted name.
					mEditCommunity.setSelection(info.live_area_name.length());
					// Assigned after setText; the afterTextChanged it triggered was skipped, so
					// nothing overwrites this id.
					live_area_id = info.live_area_id;
				}
			});
			
		}
	  }

    /**
     * Checks the name, phone, phone format, community and street address in that order. The first
     * failure shows a toast and nothing is sent. Empty fields share one message, and a malformed
     * phone gets its own.
     */
    private void modifyAddress() {
        if (address != null) {
            final ReceiverAddress receiverAddress = new ReceiverAddress();
            receiverAddress.true_name = mEditName.getText().toString().trim();
            receiverAddress.gender = gender;
            receiverAddress.address_type = address_type;
            String toastMsg = "请填写完整地址吧~ ";
            if (TextUtils.isEmpty(receiverAddress.true_name)) {
                showToast(toastMsg);
            } else {
                receiverAddress.mob_phone = mEditPhone.getText().toString().trim();
                if (TextUtils.isEmpty(receiverAddress.mob_phone)) {
                    showToast(toastMsg);
                } else {
                	if(!Utils.isMobile(receiverAddress.mob_phone)){
                    		showToast("请填写正确手机号~");
                	}else{
	                receiverAddress.live_area_name = mEditCommunity.getText().toString().trim();
	                if (TextUtils.isEmpty(receiverAddress.live_area_name)) {
	                    showToast(toastMsg);
	                } else {
	                    receiverAddress.address = mEditAddress.getText().toString().trim();
	                    if (TextUtils.isEmpty(receiverAddress.address)) {
	                        showToast(toastMsg);
	                    } else {
	                        // The update keeps the original address_id and takes the current
	                        // live_area_id, which is "0" if the community was typed by hand.
	                        receiverAddress.address_id = address.address_id;
	                        receiverAddress.live_area_id = live_area_id;
	                        mAddressManager.modifyReceiverAddress(new ManagerCallback() {
	                            @Override
	                            public void onSucc(final Object data) {
	                                mHandler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        showToast("更新成功~");
                                                finish(receiverAddress, false);
	                                    }
	                                });
	                            }
	                            
	                            @Override
	                            public void onFail(final Exception e) {
	                                mHandler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        // handleFilter gets the error first; the exception's
	                                        // message is shown only when it returns false.
	                                        if (!handleFilter(e)) {
	                                            showToast(e.getMessage());
	                                        }
	                                        showDataLayout();
	                                    }
	                                });
	                            }
	                        }, receiverAddress);
	                        // The loading layout is shown once the request is handed off. onFail
	                        // switches back to the data layout, and onSucc closes the screen.
	                        showLoadingLayout("正在保存...");
	                    }
	                    }
                	}
                 }
            }
        }
    }

    /**
     * Sends only the original address_id. On success the original address object goes back to the
     * caller with the delete flag set to true.
     */
    private void deleteAddress() {
        if (address != null) {
            mAddressManager.removeReceiverAddress(new ManagerCallback() {
                @Override
                public void onSucc(final Object data) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("删除成功~");
                            finish(address, true);
                        }
                    });
                }

                @Override
                public void onFail(final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!handleFilter(e)) {
                                showToast(e.getMessage());
                            }
                            showDataLayout();
                        }
                    });
                }
            }, address.address_id);
            showLoadingLayout("正在删除...");
        }
    }

    /**
     * Uses the same check order as modifyAddress but shows a separate message for each missing
     * field, and needs no existing address.
     */
    private void addAddress() {
        final ReceiverAddress receiverAddress = new ReceiverAddress();
        receiverAddress.true_name = mEditName.getText().toString().trim();
        receiverAddress.gender = gender;
        receiverAddress.address_type = address_type;

        if (TextUtils.isEmpty(receiverAddress.true_name)) {
            showToast("请填写姓名");
        } else {
            receiverAddress.mob_phone  = mEditPhone.getText().toString().trim();
            if (TextUtils.isEmpty(receiverAddress.mob_phone)) {
                showToast("请填写电话");
            } else {
            	if(!Utils.isMobile(receiverAddress.mob_phone)){
                		showToast("请填写正确手机号");
            	}else{
                	receiverAddress.live_area_name = mEditCommunity.getText().toString().trim();
	                if (TextUtils.isEmpty(receiverAddress.live_area_name)) {
	                    showToast("请填写小区");
	                } else {
	                    receiverAddress.address = mEditAddress.getText().toString().trim();
	                    if (TextUtils.isEmpty(receiverAddress.address)) {
	                        showToast("请填写详细地址");
	                    } else {
	                        receiverAddress.live_area_id = live_area_id;
	                        mAddressManager.addReceiverAddress(new ManagerCallback() {
	                            @Override
	                            public void onSucc(final Object data) {
	                                mHandler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        showToast("添加成功~");
                                                // The success data is cast to String and used as the
                                                // new address_id, so the caller receives the address
                                                // carrying the id the manager returned.
                                                receiverAddress.address_id = (String)data;
	                                        finish(receiverAddress, false);
	                                    }
	                                });
	                            }
	
	                            @Override
	                            public void onFail(final Exception e) {
	                                mHandler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        if (!handleFilter(e)) {
	                                            showToast(e.getMessage());
	                                        }
	                                        showDataLayout();
	                                    }
	                                });
	                            }
	                        }, receiverAddress);
	                        showLoadingLayout("正在保存...");
	                    }
	                }
            	}
            }
        }
    }

    /**
     * When a receiver was passed, reports RESULT_OK with the address under "address" and the flag
     * under "delete"; adds and updates pass false. The activity closes in either case.
     */
    private void finish(ReceiverAddress address, boolean delete) {
        if (mResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("address", address);
            bundle.putBoolean("delete", delete);
            mResultReceiver.send(Activity.RESULT_OK, bundle);
        }
        finish();
    }

    @Override
    public void onReload() {
    }

    /**
     * Each choice toggles: tapping the option already selected clears it to "0", and tapping the
     * other one switches to it. Example: with gender "1", tapping the woman row gives "2", and
     * tapping it again gives "0".
     */
    @Override
    public void onClick(View v) {
        if (v == mGenderManLayout) {
            if ("1".equals(gender)) {
                gender = "0";
            } else {
                gender = "1";
            }
            changeGender(gender);
        } else if (v == mGenderWomanLayout) {
            if ("2".equals(gender)) {
                gender = "0";
            } else {
                gender = "2";
            }
            changeGender(gender);
        } else if (v == mHomeLabel) {
            if ("1".equals(address_type)) {
                address_type = "0";
            } else {
                address_type = "1";
            }
            changeAddressType(address_type);
        } else if (v == mCompanyLabel) {
            if ("2".equals(address_type)) {
                address_type = "0";
            } else {
                address_type = "2";
            }
            changeAddressType(address_type);
        }
    }
    
    /**
     * At most one image shows the checked drawable; "0" or any other value shows both unchecked.
     */
    public void changeGender(String newGender) {
        if ("1".equals(newGender)) {
            mGenderManImage.setImageResource(R.drawable.btn_choose_ok);
            mGenderWomanImage.setImageResource(R.drawable.btn_choose);
        } else if ("2".equals(newGender)) {
            mGenderManImage.setImageResource(R.drawable.btn_choose);
            mGenderWomanImage.setImageResource(R.drawable.btn_choose_ok);
        } else {
            mGenderManImage.setImageResource(R.drawable.btn_choose);
            mGenderWomanImage.setImageResource(R.drawable.btn_choose);
        }
    }
    
    /**
     * The selected label gets its own left or right background drawable and white text;
     * setBackgroundResource(0) removes the background from the unselected label.
     */
    public void changeAddressType(String newAddressType) {
        if ("1".equals(newAddressType)) {
            mHomeLabel.setBackgroundResource(R.drawable.address_select_label_left_bg);
            mHomeLabel.setTextColor(Color.WHITE);
            mCompanyLabel.setBackgroundResource(0);
            mCompanyLabel.setTextColor(getResources().getColor(R.color.black_3));
        } else if ("2".equals(newAddressType)) {
            mHomeLabel.setBackgroundResource(0);
            mHomeLabel.setTextColor(getResources().getColor(R.color.black_3));
            mCompanyLabel.setBackgroundResource(R.drawable.address_select_label_rigth_bg);
            mCompanyLabel.setTextColor(Color.WHITE);
        } else {
            mHomeLabel.setBackgroundResource(0);
            mHomeLabel.setTextColor(getResources().getColor(R.color.black_3));
            mCompanyLabel.setBackgroundResource(0);
            mCompanyLabel.setTextColor(getResources().getColor(R.color.black_3));
        }
    }
}
