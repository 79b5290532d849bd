package com.elnenia.xd.user.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.elnenia.xd.user.model.LiveAreaInfo;

class ThirdLiveAreaReceiver extends ResultReceiver
{

    final ThirdLiveAreaPicker picker;

    @Override
    protected void onReceiveResult(int i, Bundle bundle)
    {
        // Only result code -1 triggers the callback; other codes are ignored.
        if (i == -1)
        {
            // Throws ClassCastException if the entry holds any other Serializable type.
            LiveAreaInfo areaInfo = (LiveAreaInfo)bundle.getSerializable("liveareainfo");
            // Hands the chosen live area back to the fragment
            MainFragment.saveLiveArea(picker.fragment, areaInfo);
        }
    }

    ThirdLiveAreaReceiver(ThirdLiveAreaPicker thirdLiveAreaPicker, Handler handler)
    {
        super(handler);
        picker = thirdLiveAreaPicker;
    }
}
