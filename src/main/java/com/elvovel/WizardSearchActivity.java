/*
 * Shared base for the wizard's search steps. Subclasses supply the request (createSearch), the
 * list adapter (createAdapter) and the button action (onNext), and call initSearch from onCreate
 * after super. Every text change starts a new request tagged with the next value of a counter.
 * Each SearchListener keeps its tag, and only the one matching the current counter updates the
 * progress bar and the list.
 */
package com.elvovel;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.model.SearchItem;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The search-and-pick steps of the wizard (favourite team, teams, players): a text field that
 * searches on every change, the results list and a "next" button. Only the answer to the latest
 * query is shown.
 */
abstract class WizardSearchActivity extends FanscupActivity {

	private ListView listView;
	/**
	 * Number of searches started. It changes only in search() and is read in the listener, and
	 * both run on the UI thread (text watcher and onPostExecute).
	 */
	private int lastQuery = 0;

	protected abstract Method createSearch(Method.OnMethodResponseListener listener, String query);

	protected abstract ListAdapter createAdapter(ArrayList<SearchItem> items);

	protected abstract void onNext();

	protected void initSearch(int textResId, int nextResId) {
		// initSearch must run before any search, because the listener writes into listView, which
		// is assigned here.
		setContentView(R.layout.activity_wizard_search, false);
		((TextView) findViewById(R.id.wizard_search_text)).setText(textResId);
		listView = (ListView) findViewById(R.id.wizard_list);

		TextView next = (TextView) findViewById(R.id.wizard_next);
		next.setText(nextResId);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext();
			}
		});

		((EditText) findViewById(R.id.wizard_search_field)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This fires on every edit, deletions included. Clearing the field therefore sends
				// "" again and brings back the featured items.
				search(s.toString());
			}
		});

		// An empty query lists the featured items before anything is typed.
		search("");
	}

	private void search(String query) {
		// The counter is raised before the listener is built, so the listener holds the new value.
		// Example: typing "ab" quickly sends 1 (""), 2 ("a") and 3 ("ab"). If 2 answers after 3,
		// its 2 != 3 and it is dropped.
		lastQuery++;
		findViewById(R.id.wizard_progress).setVisibility(View.VISIBLE);
		AsyncTaskHelper.startMyTask(createSearch(new SearchListener(lastQuery), query));
	}

	private class SearchListener implements Method.OnMethodResponseListener {

		private int query;

		SearchListener(int query) {
			this.query = query;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Answers to older queries are dropped, so a slow answer never replaces a newer list.
			if (query != lastQuery || isFinishing()) {
				return;
			}
			// Only the latest answer hides the progress bar, so it stays visible while a newer
			// query is still pending.
			findViewById(R.id.wizard_progress).setVisibility(View.GONE);

			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(WizardSearchActivity.this, response);
			if (data == null) {
				// On an error the helper has already shown a toast, and the previous list stays on
				// screen.
				return;
			}
			// Each accepted answer builds a new adapter from the "records" array, replacing the
			// whole list.
			listView.setAdapter(createAdapter(SearchItem.searchItems(data.optJSONArray("records"), true)));
		}
	}
}
