package com.elnenia.xd.user.view;

import android.support.v4.app.Fragment;

import com.elnenia.xd.user.model.LiveAreaInfo;

/**
 * The main fragment of an older version, as far as its live-area pickers' result receivers
 * (MainFragment$3$1, $4$1, $5$1) reach it: the chosen live area becomes the current one.
 */
public class MainFragment extends Fragment {

	static void access$3900(MainFragment fragment, LiveAreaInfo areaInfo) {
		new MainController(fragment.getActivity(), null).saveLiveInfo(areaInfo);
	}
}
