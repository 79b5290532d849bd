package com.elnenia.xd.user.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.elnenia.xd.user.model.LiveAreaInfo;

class FirstLiveAreaReceiver extends ResultReceiver
{

    final FirstLiveAreaPicker picker;

    @Override
    protected void onReceiveResult(int i, Bundle bundle)
    {
        // Only result code -1 is acted on; any other code is ignored.
        if (i == -1)
        {
            // With code -1 the sender must supply a non-null bundle, or this throws.
            LiveAreaInfo areaInfo = (LiveAreaInfo)bundle.getSerializable("liveareainfo");
            // Hands the chosen live area back to the fragment
            MainFragment.saveLiveArea(picker.fragment, areaInfo);
        }
    }

    FirstLiveAreaReceiver(FirstLiveAreaPicker firstLiveAreaPicker, Handler handler)
    {
        // Results arrive on this handler's thread; a null handler runs them on the sending thread.
        super(handler);
        picker = firstLiveAreaPicker;
    }
}
