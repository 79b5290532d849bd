package com.elnenia.xd.user.view;

public interface IShoppingCart {

	/**
	 * Asks the implementor to reload what it shows.
	 */
	void refresh();
}
