package com.elnenia.xd.user.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.elnenia.xd.user.model.LiveAreaInfo;

class MainFragment$4$1 extends ResultReceiver
{

    final SecondLiveAreaPicker picker;

    @Override
    protected void onReceiveResult(int i, Bundle bundle)
    {
        if (i == -1)
        {
            // A missing "liveareainfo" entry passes null on to the fragment.
            LiveAreaInfo areaInfo = (LiveAreaInfo)bundle.getSerializable("liveareainfo");
            // Hands the chosen live area back to the fragment
            MainFragment.access$3900(picker.fragment, areaInfo);
        }
    }

    MainFragment$4$1(SecondLiveAreaPicker secondLiveAreaPicker, Handler handler)
    {
        super(handler);
        picker = secondLiveAreaPicker;
    }
}
