package com.elnenia.xd.user.activity.view;

/**
 * Told when one of the two category-tab lists changes its scroll state, so pull-to-refresh can be
 * enabled only while the lists are at their top.
 */
public interface IScroller {
	/** The goods list (right) changed its scroll state. */
	public void scrollerDown();

	/** The class list (left) changed its scroll state. */
	public void scrollerDownLeft();
}
