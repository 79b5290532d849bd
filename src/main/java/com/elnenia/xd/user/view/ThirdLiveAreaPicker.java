package com.elnenia.xd.user.view;

/**
 * A live-area picker of the older MainFragment; its result receiver (ThirdLiveAreaReceiver) hands the
 * chosen area back to this fragment.
 */
class ThirdLiveAreaPicker {
	MainFragment fragment;
}
