/*
 * Declares a page loader taking a page number, plus getters for the current page and page count.
 */
package com.elvovel.widget;

public interface PagesCounterListener {
	void loadPage( int page );
	int getCurrentPage();
	int getPages();
}
