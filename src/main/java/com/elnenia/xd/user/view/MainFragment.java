package com.elnenia.xd.user.view;

import android.support.v4.app.Fragment;

import com.elnenia.xd.user.model.LiveAreaInfo;

/**
 * The main fragment of an older version, as far as its live-area pickers' result receivers
 * (FirstLiveAreaReceiver, SecondLiveAreaReceiver, ThirdLiveAreaReceiver) reach it: the chosen live area
 * becomes the current one.
 */
public class MainFragment extends Fragment {

	static void saveLiveArea(MainFragment fragment, LiveAreaInfo areaInfo) {
		new MainController(fragment.getActivity(), null).saveLiveInfo(areaInfo);
	}
}
