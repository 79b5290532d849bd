/*
 * Takes the result of the second live-area picker. Only when the code is RESULT_OK does it read
 * the LiveAreaInfo under "liveareainfo" and have MainFragment save it for the picker's fragment.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.elnenia.xd.user.model.LiveAreaInfo;

class SecondLiveAreaReceiver extends ResultReceiver
{

    final SecondLiveAreaPicker picker;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            // If the bundle has no such key, null is passed on unchanged.
            LiveAreaInfo areaInfo = (LiveAreaInfo)resultData.getSerializable("liveareainfo");
            // Hands the chosen live area back to the fragment
            MainFragment.saveLiveArea(picker.fragment, areaInfo);
        }
    }

    SecondLiveAreaReceiver(SecondLiveAreaPicker secondLiveAreaPicker, Handler handler)
    {
        // onReceiveResult runs on the thread of the handler passed here.
        super(handler);
        picker = secondLiveAreaPicker;
    }
}
