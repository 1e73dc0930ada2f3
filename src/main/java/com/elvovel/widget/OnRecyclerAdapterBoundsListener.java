/*
 * Declares two callbacks, each handed the RecyclerView adapter, for its first and last item views.
 */
package com.elvovel.widget;

import android.support.v7.widget.RecyclerView;

public interface OnRecyclerAdapterBoundsListener {
	public void onFirstItemView( RecyclerView.Adapter<RecyclerView.ViewHolder> adapter );
	public void onLastItemView( RecyclerView.Adapter<RecyclerView.ViewHolder> adapter );
}
