package com.elnenia.xd.user.activity;

/**
 * The base of the older GoodClassListActivity; nothing calls a member of it.
 */
public class GoodClassListBaseActivity extends UMengActivity {
}
