/*
 * Keeps a non-null JSONArray behind a list adapter and answers count, item and id from it, leaving
 * subclasses only to build the row views.
 */
package es.jalremex.android.widget;

import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * A list adapter over a JSONArray; subclasses only draw the rows (getView). A null array is
 * stored as an empty one, so getArray never returns null.
 */
public abstract class JSONArrayAdapter extends BaseAdapter {

	private JSONArray array = new JSONArray();

	public JSONArray getArray() {
		return array;
	}

	public void setArray(JSONArray array) {
		this.array = (array != null) ? array : new JSONArray();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// optJSONObject returns null for an entry that is not an object, so getView must handle a
		// null item.
		return array.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids do not stay with their rows when rows are inserted or
		// removed.
		return position;
	}

}
