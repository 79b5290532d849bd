/*
 * Callback for scroll changes of an ObservableScrollView, giving the new and old offsets.
 */
package com.elnenia.xd.user.ui;

public interface ScrollViewListener {  
    void onScrollChanged(ObservableScrollView scrollView,  
            int x, int y, int oldx, int oldy);  
}
