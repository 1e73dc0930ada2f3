package com.elvovel;

import org.json.JSONArray;

/**
 * One paged list handed between screens: the array (kept by reference, so items a list appends
 * later are seen by the holder), the total number of records and the last page loaded.
 */
public class CollectionInfo {

	private JSONArray collection;
	private int records = 0;
	private int currentLastPage = 0;

	public JSONArray getCollection() {
		return collection;
	}

	public void setCollection(JSONArray collection) {
		this.collection = collection;
	}

	public int getRecords() {
		return records;
	}

	public void setRecords(int records) {
		this.records = records;
	}

	public int getCurrentLastPage() {
		return currentLastPage;
	}

	public void setCurrentLastPage(int currentLastPage) {
		this.currentLastPage = currentLastPage;
	}

}
