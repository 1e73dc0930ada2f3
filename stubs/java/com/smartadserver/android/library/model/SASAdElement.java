// Stand-in for the Smart AdServer SASAdElement: a loaded ad; none is ever loaded.
package com.smartadserver.android.library.model;

public class SASAdElement {

	private SASAdElement() {
	}
}
