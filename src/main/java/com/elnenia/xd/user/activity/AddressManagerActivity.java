/*
 * Shows the user's receiver addresses as a list of rows and, when the launching intent carries a
 * "select_address" extra, lets the user pick one and returns it as the activity result. init gets
 * the AddressManager, reads the preselected address and calls fetchData. fetchData's callbacks
 * post back through mHandler, store the list in mAddressList and rebuild the rows with
 * setupAddress. Editing and adding happen in AddOrUpdateAddressActivity, which reports back
 * through a ResultReceiver passed in the intent; that receiver patches mAddressList and calls
 * setupAddress again. finish swaps currentAddress for the list entry with the same address_id
 * before putting it in the result.
 */
package com.elnenia.xd.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.logic.AddressManager;
import com.elnenia.xd.user.logic.AddressManagerFactory;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.model.ReceiverAddress;

import java.util.ArrayList;
import java.util.List;

public class AddressManagerActivity extends BasicActivity implements View.OnClickListener
{
    /**
     * Replaced as a whole on each successful fetch and edited in place by the edit and add
     * receivers; setupAddress always renders from this list.
     */
    private List<ReceiverAddress> mAddressList = new ArrayList<ReceiverAddress>();

    private AddressManager mAddressManager;

    private LinearLayout mAddressLayout;

    private LinearLayout addAddressLayout;

    /**
     * Bound to the thread that constructs the activity; manager callbacks post through it so that
     * views are only touched from that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Keeps fetchData from starting a second request while one is pending; it is cleared in both
     * the success and the failure runnable.
     */
    private boolean isFetchingData = false;

    /**
     * Non-null means selection mode: rows show a check area, and choosing a row finishes with that
     * address as the result. Null hides the check areas.
     */
    private ReceiverAddress currentAddress;

    /**
     * Check image of the row currently marked, so that a new choice can unmark it.
     */
    private ImageView currentCheckImg;

    @Override
    public View onCreateView()
    {
        return View.inflate(this.getApplicationContext(), R.layout.activity_address_manager, null);
    }

    @Override
    protected void init()
    {
        mAddressManager = (AddressManager) AddressManagerFactory.createInterface(this);

        mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
        addAddressLayout = (LinearLayout) findViewById(R.id.add_adderss_layout);
        addAddressLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goAddAddress();
            }
        });

        // Read before fetchData so that the first setupAddress already knows whether to show check
        // areas and which row to mark.
        currentAddress = (ReceiverAddress) getIntent().getSerializableExtra("select_address");

        fetchData();
        
        updateTitle();
    }

    /**
     * Picks the title from the "from" extra: 1 gives the select-address title, and any other
     * value, including a missing extra (default 0), gives the my-addresses title.
     */
    private void updateTitle()
    {
        if (getIntent().getIntExtra("from", 0) == 1)
        {
            setBasicTitle("选择收货地址");
        }
        else
        {
            setBasicTitle("我的收货地址");
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls, including the one in updateTitle and the one
        // in finish, would still see the old intent's extras.
        setIntent(intent);
        updateTitle();
    }

    private void fetchData()
    {
        if (!isFetchingData)
        {
            // Set before the request, and the loading layout is shown, so that onReload during a
            // pending fetch is ignored.
            isFetchingData = true;
            showLoadingLayout();
            mAddressManager.getAllReceiverAddress(new ManagerCallback()
            {
                @Override
                public void onSucc(final Object data)
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The success payload is cast unchecked to List<ReceiverAddress>; any
                            // other element type would only fail later, when setupAddress reads
                            // the entries.
                            mAddressList = (List<ReceiverAddress>) data;
                            setupAddress();

                            showDataLayout();
                            isFetchingData = false;
                        }
                    });
                }

                @Override
                public void onFail(final Exception e)
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleFilter(e);
                            // A ServerException selects the server error layout; any other
                            // exception is shown as a network error.
                            showErrorLayout(e instanceof ServerException ? ERROR_TYPE_SERVER : ERROR_TYPE_WIFI);
                            isFetchingData = false;
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears and rebuilds every row from mAddressList, so it can be called after any change to the
     * list. In selection mode it also resets currentCheckImg to the row that equals
     * currentAddress.
     */
    private void setupAddress()
    {
        mAddressLayout.removeAllViews();

        // A first pass decides the icon policy. If no entry has type "1" or "2", every icon is
        // GONE and no space is reserved. Otherwise other types get INVISIBLE, which keeps the
        // icon's space. For example, types ["1","3"] give a home icon and an invisible icon, while
        // ["3","3"] give two GONE icons.
        boolean isAllNotAddressFlag = true;
        for (int i = 0; i < mAddressList.size(); i++)
        {
            if("1".equals(mAddressList.get(i).address_type) || "2".equals(mAddressList.get(i).address_type))
            {
                isAllNotAddressFlag = false;
                break;
            }
        }

        for(int i=0;i<mAddressList.size();i++)
        {
            View view = View.inflate(this.getApplicationContext(), R.layout.activity_address_manager_item, null);
            final ReceiverAddress address = mAddressList.get(i);
            final AddressItemView addressItemView = new AddressItemView();
            addressItemView.findViews(view);

            {
                if (isAllNotAddressFlag)
                {
                    addressItemView.addressTypeImage.setVisibility(View.GONE);
                }
                else
                {
                    if ("1".equals(address.address_type))
                    {
                        addressItemView.addressTypeImage.setVisibility(View.VISIBLE);
                        addressItemView.addressTypeImage.setImageResource(R.drawable.address_type_home);
                    }
                    else if ("2".equals(address.address_type))
                    {
                        addressItemView.addressTypeImage.setVisibility(View.VISIBLE);
                        addressItemView.addressTypeImage.setImageResource(R.drawable.address_type_company);
                    }
                    else
                    {
                        addressItemView.addressTypeImage.setVisibility(View.INVISIBLE);
                    }
                }

                addressItemView.recipient.setText(address.true_name);
                addressItemView.recipientPhone.setText(address.mob_phone);
                addressItemView.recipientAddress.setText(address.live_area_name + " " + address.address);

                addressItemView.updateAddress.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        goUpdateAddress(address);
                    }
                });

                // The check column appears only in selection mode.
                if (currentAddress == null)
                {
                    addressItemView.addressCheckLayout.setVisibility(View.GONE);
                }
                else
                {
                    addressItemView.addressCheckLayout.setVisibility(View.VISIBLE);
                    // Uses ReceiverAddress.equals to find the preselected row and remember its
                    // check image.
                    if (address.equals(currentAddress))
                    {
                        currentCheckImg = addressItemView.addressCheck;
                        addressItemView.addressCheck.setImageResource(R.drawable.cart_checked);
                    }
                    else
                    {
                        addressItemView.addressCheck.setImageResource(R.drawable.cart_unchecked);
                    }

                    addressItemView.addressCheckLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Tapping the row that is already selected does nothing. Otherwise the
                            // check images are swapped and finish returns the chosen address.
                            if (!address.equals(currentAddress))
                            {
                                currentAddress = address;
                                addressItemView.addressCheck.setImageResource(R.drawable.cart_checked);
                                if (currentCheckImg != null)
                                {
                                    currentCheckImg.setImageResource(R.drawable.cart_unchecked);
                                }
                                currentCheckImg = addressItemView.addressCheck;
                                finish();
                            }
                        }
                    });

                    addressItemView.addressContentLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Tapping the address text acts the same as tapping the check area.
                            addressItemView.addressCheckLayout.performClick();
                        }
                    });
                }
            }

            mAddressLayout.addView(view);

            // Adds a 1 px divider, inset 10 px on the left, between rows only. For 3 addresses
            // that gives 2 dividers and 5 child views in total.
            if(i!=mAddressList.size()-1)
            {
                View dv= new View(this.getApplicationContext());
                dv.setBackgroundColor(getResources().getColor(R.color.black_ef));
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
                lp.setMargins(10,0,0,0);
                mAddressLayout.addView(dv,lp);
            }
        }
    }

    /**
     * Retry from the error layout refetches; it is ignored if a fetch is still running.
     */
    @Override
    public void onReload()
    {
        fetchData();
    }

    @Override
    public void onClick(View v)
    {
    }

    /**
     * In selection mode, looks up the entry with the same address_id in the latest list, so that
     * edits made on this screen are returned. It then puts the address under "select_address" with
     * RESULT_OK. If no entry matches, the address received at start is returned as it is. Outside
     * selection mode no result is set.
     */
    @Override
    public void finish()
    {
        if (currentAddress != null)
        {
            Intent intent = getIntent();
            if (mAddressList != null && mAddressList.size() > 0)
            {
                for (ReceiverAddress address : mAddressList)
                {
                    if (address.address_id.equals(currentAddress.address_id))
                    {
                        currentAddress = address;
                        break;
                    }
                }
            }
            intent.putExtra("select_address", currentAddress);
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    /**
     * Opens the editor for one address. The receiver expects RESULT_OK with an "address" and an
     * optional "delete" flag; it matches by address_id, then removes or replaces that entry and
     * re-renders.
     */
    private void goUpdateAddress(ReceiverAddress address)
    {
        Intent intent = new Intent(this.getApplicationContext(), AddOrUpdateAddressActivity.class);
        intent.putExtra("address", address);
        {
            ResultReceiver resultReceiver = new ResultReceiver(null)
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData)
                {
                    if (resultCode == RESULT_OK)
                    {
                        boolean isDelete = resultData.getBoolean("delete", false);
                        ReceiverAddress address = (ReceiverAddress) resultData.getSerializable("address");

                        for (int i = 0; i < mAddressList.size(); i++)
                        {
                            ReceiverAddress item = mAddressList.get(i);
                            if (item.address_id.equals(address.address_id))
                            {
                                if (isDelete)
                                {
                                    // The break right after the removal means the index shift from
                                    // remove never affects the loop.
                                    mAddressList.remove(item);
                                }
                                else
                                {
                                    mAddressList.set(i, address);
                                }
                                break;
                            }
                        }
                        setupAddress();
                    }
                }
            };
            intent.putExtra("result_receiver", resultReceiver);
        }
        startActivity(intent);
    }

    /**
     * Opens the editor with no address; a returned address is appended to the end of the list and
     * the rows are rebuilt.
     */
    private void goAddAddress()
    {
        Intent intent = new Intent(this.getApplicationContext(), AddOrUpdateAddressActivity.class);
        {
            ResultReceiver resultReceiver = new ResultReceiver(null)
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData)
                {
                    if (resultCode == RESULT_OK)
                    {
                        ReceiverAddress address = (ReceiverAddress) resultData.getSerializable("address");
                        mAddressList.add(address);
                        setupAddress();
                    }
                }
            };
            intent.putExtra("result_receiver", resultReceiver);
        }
        startActivity(intent);
    }

    /**
     * Holds the views of one inflated row; findViews must run on that row before any field is
     * used.
     */
    public class AddressItemView
    {

        private LinearLayout addressCheckLayout;

        private ImageView addressCheck;

        private RelativeLayout addressContentLayout;

        private TextView recipient;

        private TextView recipientPhone;

        private TextView recipientAddress;

        private ImageView updateAddress;

        private ImageView addressTypeImage;

        private void findViews(View view)
        {
            addressCheckLayout = (LinearLayout) view.findViewById(R.id.address_check_layout);
            addressCheck = (ImageView) view.findViewById(R.id.address_check);
            addressContentLayout = (RelativeLayout) view.findViewById(R.id.address_content_layout);
            recipient = (TextView) view.findViewById(R.id.recipient);
            recipientPhone = (TextView) view.findViewById(R.id.recipient_phone);
            recipientAddress = (TextView) view.findViewById(R.id.recipient_address);
            updateAddress = (ImageView) view.findViewById(R.id.update_address);
            addressTypeImage = (ImageView) view.findViewById(R.id.address_type);
        }
    }
}
