/*
 * Hosts a shopping-cart fragment with its back control enabled, and reports closing to a
 * caller-supplied ResultReceiver. onCreate swaps the fragment into the layout and keeps the
 * receiver from the launching intent; finish then sends RESULT_OK with an empty bundle through it
 * before closing.
 */
package com.elnenia.xd.user.view.cart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.UMengActivity;
import com.elnenia.xd.user.view.ShoppingCartFragment;

public class CartActivity extends UMengActivity
{
    ResultReceiver mResultReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		Fragment cartFragment = new ShoppingCartFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IS_SHOW_BACK", true);
		cartFragment.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.cart_layout, cartFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

        // The receiver is optional; when the intent carries none, the field stays null and finish
        // skips the callback.
        Parcelable objResultReceiver = getIntent().getParcelableExtra("result_receiver");
        if(objResultReceiver != null){
            mResultReceiver = (ResultReceiver)objResultReceiver;
        }
	}

	@Override
	public void finish() {
		if(mResultReceiver != null){
			Bundle bundle = new Bundle();
			mResultReceiver.send(Activity.RESULT_OK, bundle);
		}
		super.finish();
	}

    @Override
    public void onBackPressed(){
        // Routing back presses through finish makes them notify the receiver too.
        finish();
    }
}
