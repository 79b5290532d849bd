package com.elnenia.xd.user.view;

/**
 * A live-area picker of the older MainFragment; its result receiver (FirstLiveAreaReceiver) hands the
 * chosen area back to this fragment.
 */
class FirstLiveAreaPicker {
	MainFragment fragment;
}
