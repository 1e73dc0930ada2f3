/*
 * Shows the comments of one item in a RecyclerView, lets the user post a new comment and loads
 * older pages as the list is scrolled. The host activity must implement CommentsFragmentDelegate,
 * which builds every GetCommentsFanscup and InsertCommentFanscup request; each request reports
 * back to a listener inner class, and these listeners are what change the adapter. update()
 * fetches page 1 and merges it into the loaded rows. The last-row callback of the adapter fetches
 * page currentLastPage + 1 and appends it. A successful post triggers update() again. The shared
 * fields itemId, records, currentLastPage and updating link these paths, and two local broadcasts
 * feed row clicks and login events into them.
 */
package com.elvovel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.CommentsAdapter;
import com.elvovel.widget.OnRecyclerAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFragment extends FanscupFragment {

	/**
	 * Local broadcast action; the receiver reads the BUNDLE_ITEM_POSITION int extra from it and
	 * passes it to onCommentClick.
	 */
	public static String EVENT_START_COMMENT_ACTIVITY = "Event start comments activity";
	public static String BUNDLE_ITEM_POSITION = "Bundle comment position";

	// used when the response gives no step_comments_api
	public static int DEFAULT_STEP_COMMENTS = 7;

	/**
	 * Set when update() starts a page-1 request and cleared by UpdateCommentsListener. While it is
	 * set, update() returns false, so only one refresh runs at a time.
	 */
	private boolean updating = false;

	/**
	 * Set to the current time whenever a page-1 response is applied or found empty, and read
	 * through getLastUpdatedTimeMillis.
	 */
	private long lastUpdatedTimeMillis = 0;

	private View listFooterView;

	private RecyclerView listView;

	private ProgressBar progressBar;

	private TextView sendButton;

	private EditText commentEditText;

	private CommentsAdapter commentsAdapter;

	/**
	 * While this is null, update() and comment() do nothing. Listeners compare their requestItemId
	 * with it to detect responses for an item that is no longer shown.
	 */
	public String itemId = null;

	public String pageFanscupId = null;

	// expected number of list rows, comments plus ad slots;
	// more pages are requested while the adapter holds fewer rows
	private int records = 0;

	/**
	 * Highest page appended so far. It is reset to 1 whenever page 1 replaces the list, and paging
	 * asks for the page after it.
	 */
	private int currentLastPage = 1;

	private Typeface mFont, fontRobotoCondensedBold;

	private CommentsFragmentDelegate commentsFragmentDelegate;

	private OnUpdateListener onUpdateListener;

	/**
	 * Makes sure both receivers are registered only once per instance, and that onDestroy
	 * unregisters them only if they were registered.
	 */
	private boolean broadcastHasInstance;

	private BroadcastReceiver startActivityComment = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The sender must attach extras. If the position key is missing, Bundle.getInt reads
			// it as 0.
			int position = intent.getExtras().getInt(BUNDLE_ITEM_POSITION);
			onCommentClick(position);
		}
	};

	/**
	 * The checks run in order: delegate, login, item and text, then the favorite-team rule. Only
	 * then are the keyboard hidden and the request started; InsertCommentListener handles the
	 * result.
	 */
	public void comment() {

		if (commentsFragmentDelegate == null)
			return;

		String accessToken = Session.getInstance().getToken(getActivity());
		// With no token, or in a phantom session, nothing is posted and only performAction(21)
		// runs.
		if (accessToken == null || Session.getInstance().isPhantomSession()) { // phantom user mode
			performAction(21);
			return;
		}
		if (itemId == null || commentEditText == null)
			return;

		String text = commentEditText.getText().toString();
		if (text.length() == 0)
			return;

		// Here the session's current site id takes priority over the field. The field is used only
		// when the session has none, and the choice is stored back for later requests.
		String pageFanscupId = Session.getInstance().getCurrentSiteId();

		if (pageFanscupId == null) {
			pageFanscupId = this.pageFanscupId;
		}

		this.pageFanscupId = pageFanscupId;

		Session session = Session.getInstance();

		// A non-gold user with a favorite team may only comment on that team's page. On any other
		// page the participation dialog opens and nothing is sent. Gold users and users without a
		// favorite team skip this check.
		if (! session.isGold() && session.hasFavoriteTeam()) {
			if (! session.getFavoriteTeam().item_id.equalsIgnoreCase(this.pageFanscupId)) {

				FanscupActivity homeActivity = (FanscupActivity) getActivity();
				if (homeActivity == null || homeActivity.isFinishing())
					return;

				homeActivity.showParticipationDialog();
				return;
			}
		}

		InsertCommentFanscup method = commentsFragmentDelegate.createInsertCommentMethod(new InsertCommentListener(), accessToken,
				itemId, this.pageFanscupId, text);

		if (method == null)
			return;

		if (commentEditText != null) {
			Activity activity = getActivity();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
			}
		}
		performAction(10);
		AsyncTaskHelper.startMyTask(method);
	}

	/**
	 * Both fields are stored even when the refresh is refused, so a later update() or onResume
	 * uses them.
	 */
	public boolean update(String itemId, String pageFanscupId) {
		this.itemId = itemId;
		this.pageFanscupId = pageFanscupId;

		return update();
	}

	/**
	 * Requests page 1 and returns true only when the request was started. It returns false while a
	 * refresh is running, without a delegate or item, when the delegate returns null, or when both
	 * the token and the site id are null.
	 */
	public boolean update() {

		if (updating) {
			return false;
		}

		if (commentsFragmentDelegate == null) {
			return false;
		}

		if (itemId == null) {
			return false;
		}

		resetStepAds();

		Session session = Session.getInstance();
		String accessToken = session.getToken(getActivity());
		String pageFanscupId;
		// Unlike comment(), this gives the pageFanscupId field priority over the session's site
		// id.
		if (this.pageFanscupId != null) {
			pageFanscupId = this.pageFanscupId;
		} else {
			pageFanscupId = session.getCurrentSiteId();
		}

		if (accessToken == null && pageFanscupId == null) {
			return false;
		}

		UpdateCommentsListener l = new UpdateCommentsListener();
		// Records the item asked for, so the response can be checked against whatever itemId holds
		// when it arrives.
		l.requestItemId = itemId;

		GetCommentsFanscup method = commentsFragmentDelegate.createGetCommentsMethod(
				l, accessToken, itemId, pageFanscupId, 1);

		if (method == null) {
			return false;
		}

		updating = true;

		// The progress bar appears only before any response has set records, that is, on the first
		// load.
		if (records == 0 && progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		AsyncTaskHelper.startMyTask(method);

		return true;
	}

	public long getLastUpdatedTimeMillis() {
		return lastUpdatedTimeMillis;
	}

	public int getRecords() {
		return records;
	}

	/**
	 * The host must implement CommentsFragmentDelegate, otherwise a ClassCastException naming the
	 * activity is thrown. Before attachment the delegate is null and update() refuses, so an item
	 * set earlier is loaded here.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			commentsFragmentDelegate = (CommentsFragmentDelegate) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CommentsFragmentDelegate");
		}

		if (activity instanceof OnUpdateListener) {
			onUpdateListener = (OnUpdateListener) activity;
		}

		if (itemId != null) {
			update(itemId, pageFanscupId);
		}
	}

	/**
	 * The typefaces are created only when their fields are null, so a recreated view reuses them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.comments, container, false);

		if(mFont == null)
		{
			mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		}

		if(fontRobotoCondensedBold == null)
		{
			fontRobotoCondensedBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		}

		commentEditText = (EditText) result.findViewById(R.id.comment);
		commentEditText.setTypeface(mFont);

		sendButton = (TextView) result.findViewById(R.id.send);
		sendButton.setText(getActivity().getString(R.string.send).toUpperCase());
		sendButton.setTypeface(fontRobotoCondensedBold);

		listFooterView = inflater.inflate(R.layout.list_footer_progress, null);

		listView = (RecyclerView) result.findViewById(R.id.list);

		progressBar = (ProgressBar) result.findViewById(R.id.progress);

		return result;
	}

	/**
	 * The adapter exists only from here on. Its bounds listener is what drives paging.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FanscupActivity activity = (FanscupActivity) getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (commentEditText != null) {
			int black_black_Color = activity.getResources().getColor(R.color.black_black);
			commentEditText.setTextColor(black_black_Color);
		}

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				comment();
			}

		});

		commentsAdapter = new CommentsAdapter(activity);
		commentsAdapter.setOnAdapterBoundsListener(new CommentsAdapterBoundsListener());
		activity.setButtonBackground(sendButton, R.drawable.send_button);

		listView.setLayoutManager(new LinearLayoutManager(activity.getBaseContext()));

		listView.setAdapter(commentsAdapter);

		// Both receivers use the activity's base context. onDestroy unregisters them through the
		// activity itself.
		if (!broadcastHasInstance) {
			LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(startActivityComment,
					new IntentFilter(EVENT_START_COMMENT_ACTIVITY));
			LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(mLogin,
					new IntentFilter("event-user-logged-in"));

			broadcastHasInstance = true;
		}
	}
	/**
	 * Each resume tries a refresh. If one is already running, the call returns false and nothing
	 * else happens.
	 */
	@Override
	public void onResume() {
		super.onResume();

		update();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (broadcastHasInstance) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startActivityComment);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLogin);
		}
	}

	/**
	 * position is an adapter row. Rows for which getItem returns null are ignored, as is any click
	 * while no delegate is attached.
	 */
	private void onCommentClick(int position) {

		if (commentsFragmentDelegate == null) {

			return;
		}

		JSONObject comment = commentsAdapter.getItem(position);

		if (comment == null) {
			return;
		}

		commentsFragmentDelegate.onCommentClick(comment);
	}

	/**
	 * When the adapter binds its last row, this loads the next page, but only while the adapter
	 * holds fewer rows than records.
	 */
	private class CommentsAdapterBoundsListener implements OnRecyclerAdapterBoundsListener {

		@Override
		public void onFirstItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		}

		@Override
		public void onLastItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {

			int commentsSize = commentsAdapter.getCount();

			// With records 23 and 21 rows loaded, the next page is requested; once the row count
			// reaches 23, paging stops.
			if (commentsSize >= records) {
				return;
			}

			Session session = Session.getInstance();
			String accessToken = session.getToken(getActivity());
			if (accessToken == null && pageFanscupId == null)
				return;

			if (itemId == null)
				return;

			LastPageCommentsListener lastPageCommentsListener = new LastPageCommentsListener();
			lastPageCommentsListener.requestItemId = itemId;

			// currentLastPage advances only when the response arrives. A repeated last-row bind
			// before then requests the same page again, and LastPageCommentsListener drops any
			// response whose page is not currentLastPage + 1.
			GetCommentsFanscup method = commentsFragmentDelegate.createGetCommentsMethod(lastPageCommentsListener, accessToken,
					                                                         itemId, pageFanscupId,
					                                                         currentLastPage + 1);

			AsyncTaskHelper.startMyTask(method);

			performAction(31);
		}
	}

	/**
	 * performAction(11) runs first on every response. Status 1003 leads to invalidTokenGoToLogin,
	 * and any other non-200 status shows a long toast. On success the input is cleared, the
	 * delegate is told, the list scrolls to the top and page 1 is refreshed.
	 */
	private class InsertCommentListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			performAction(11);
			int statusCode = ResponseParser.getStatusCode(response);

			Context context = getActivity();
			if (context == null)
				return;

			if (statusCode != 200) {
				if (statusCode == 1003){
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				}else{
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG)
					.show();
				}
				return;
			}
			if (commentEditText != null) {
				commentEditText.setText(null);
			}
			if(commentsFragmentDelegate != null)
			{
				commentsFragmentDelegate.onInsertComment();
			}
			if(listView != null)
			{
				listView.smoothScrollToPosition(0);
			}
			// The refresh fetches page 1, which UpdateCommentsListener merges ahead of the rows
			// already loaded.
			update();
		}
	}

	/**
	 * Appends the next page of comments to the list, if the response is for the
	 * current item and for the page right after currentLastPage.
	 */
	private class LastPageCommentsListener implements Method.OnMethodResponseListener {

		String requestItemId;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			if (!requestItemId.equals(itemId)) {
				return;
			}

			Context context = getActivity();
			if (context == null) {
				return;
			}

			int statusCode = ResponseParser.getStatusCode(response);

			if(statusCode == 1003){
				FanscupActivity activity = (FanscupActivity) context;
				activity.invalidTokenGoToLogin();
				return;
			}

			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
			if (data == null) {
				return;
			}

			// A missing or zero step_comments_api falls back to DEFAULT_STEP_COMMENTS.
			int stepComments = 0;
			try {
				stepComments = data.optInt("step_comments_api");
				if (stepComments == 0)
					stepComments = DEFAULT_STEP_COMMENTS;
			} catch(Exception e) {
				stepComments = DEFAULT_STEP_COMMENTS;
			}

			// Example with records 20 and step 7: 20/7 = 2, so records = 2 + 20 + 1 = 23. With 0
			// records it becomes 1.
			int auxRecords = data.optInt("records");
			if (auxRecords == 0)
				records = auxRecords + 1;
			else
				if (stepComments > 0)
					records = auxRecords/stepComments + auxRecords + 1;
				else
					records = auxRecords;

			GetCommentsFanscup getFanscupMethod = (GetCommentsFanscup) method;
			int page = getFanscupMethod.getPage();

			// records has already been updated at this point, even when the page check below drops
			// the rows.
			if (page != currentLastPage + 1) {
				return;
			}

			currentLastPage = page;

			JSONArray json = data.optJSONArray("collection");
			JSONArray collection = addAdsToJSONArray(json, stepComments);

			if (collection == null) {
				return;
			}

			// Rows are put into the array returned by getArray, and the adapter is then notified.
			JSONArray array = commentsAdapter.getArray();

			int collectionLength = collection.length();

			for (int i = 0; i < collectionLength; ++i) {
				array.put(collection.optJSONObject(i));
			}

			commentsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles page-1 responses. The list is replaced when empty, or for a changed item; otherwise
	 * the new page is merged before the loaded rows.
	 */
	private class UpdateCommentsListener implements Method.OnMethodResponseListener {

		String requestItemId;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Cleared before any early return, so an error or a detached fragment never blocks
			// later refreshes.
			updating = false;

			Context context = getActivity();

			if (context == null) {
				return;
			}
			int status = ResponseParser.getStatusCode(response);
			if(status == 1003){
				FanscupActivity activity = (FanscupActivity) context;
				activity.invalidTokenGoToLogin();
				return;
			}

			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
			if (data == null) {
				if(records == 0 && progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				return;
			}

			// Hide the progress bar shown for the first load
			if(records == 0 && progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			// total_records only goes to MatchActivity.setTotalComments; paging is driven by
			// records.
			int totalComments = 0;

			try {
				totalComments = data.optInt("total_records");
			} catch (Exception e) {
				totalComments = 0;
			}

			int stepComments = 0;
			try {
				stepComments = data.optInt("step_comments_api");
				if(stepComments == 0)
					stepComments = DEFAULT_STEP_COMMENTS;
			} catch (Exception e) {
				stepComments = DEFAULT_STEP_COMMENTS;
			}

			// Uses the same formula as paging: with 20 records and step 7, records = 20/7 + 20 + 1
			// = 23.
			int auxRecords = data.optInt("records");
			if(auxRecords == 0)
				records = auxRecords + 1;
			else
				if(stepComments > 0)
					records = (auxRecords/stepComments) + auxRecords + 1;
				else
					records = auxRecords;
				
			if(stepComments > 0){
				initBanners();
			}
			// This is an exact class match, so a subclass of MatchActivity does not receive the
			// total.
			if(context.getClass() == MatchActivity.class){
				MatchActivity matchActivity = (MatchActivity) context;
				matchActivity.setTotalComments(totalComments);
			}

			JSONArray json = data.optJSONArray("collection");
			JSONArray collection = addAdsToJSONArray(json, stepComments);

			if (collection == null) {
				if (onUpdateListener != null) onUpdateListener.onUpdate(CommentsFragment.this);
				return;
			}

			JSONArray array = commentsAdapter.getArray();

			int previousCommentsLength;

			// An adapter with no array counts as an empty list.
			if (array == null) {
				previousCommentsLength = 0;
			} else {
				previousCommentsLength = array.length();
			}

			// if the list is empty or if listView is not defined
			// we load the whole collection
			if ((previousCommentsLength == 0 || listView == null) && requestItemId.equals(itemId)) {
				commentsAdapter.setArray(collection);
				commentsAdapter.setAdsInfo(adViews, stepComments);
				currentLastPage = 1;
				lastUpdatedTimeMillis = System.currentTimeMillis();
				if(onUpdateListener != null) onUpdateListener.onUpdate(CommentsFragment.this);
				return;
			}

			// A response for an item no longer shown is dropped with the list, and the shown item's
			// first page, which update() refused while this request ran, is requested.
			if (!requestItemId.equals(itemId)) {
				commentsAdapter.setArray(new JSONArray());
				currentLastPage = 1;
				update();
				return;
			}

			// An empty page 1 leaves the loaded rows untouched and only updates the timestamp.
			int collectionLength = collection.length();

			if (collectionLength == 0) {
				lastUpdatedTimeMillis = System.currentTimeMillis();
				if (onUpdateListener != null) {
					onUpdateListener.onUpdate(CommentsFragment.this);
				}
				return;
			}

			/**
			 * Merge the fresh first page with the comments already loaded:
			 * find the last comment of the new page in the current list and
			 * append the older loaded comments after the new page.
			 */

			JSONObject lastComment = collection.optJSONObject(collectionLength - 1);
			// Without a comment_id, the merge cannot be matched, so the list stays as it is; -1
			// marks the missing id.
			int lastIdCol1 = lastComment.optInt("comment_id", -1);
			if (lastIdCol1 == -1) {
				lastUpdatedTimeMillis = System.currentTimeMillis();
				if (onUpdateListener != null) {
					onUpdateListener.onUpdate(CommentsFragment.this);
				}
				return;
			}

			int ArrayLength;
			if (array == null) {
				ArrayLength = 0;
			} else {
				ArrayLength = array.length();
			}

			/**
			 * Only the shorter of both lengths is searched
			 */
			int passLength = collectionLength < ArrayLength ? collectionLength : ArrayLength;
			// startIndex stays at the new page's last row when the id is not among the first
			// passLength rows.
			int startIndex = collectionLength - 1;

			// Example: loaded ids 5,4,3,2 and new page ids 6,5,4. The last new id is 4, passLength
			// is 3, and id 4 is found at row 1, so startIndex is 1. Rows 2 and 3 (ids 3 and 2) are
			// then appended, giving 6,5,4,3,2.
			for (int ii=0; ii<passLength; ++ii) {

				JSONObject comment = array.optJSONObject(ii);

				if (comment == null) { continue; }

				int idCol2 = comment.optInt("comment_id", -1);

				if (lastIdCol1 == idCol2) {
					// the new page's last comment is at this position of the loaded list
					startIndex = ii;
					break;
				}
			}

			// Copying starts right after the matched comment. With one new comment, the new page's
			// last comment is loaded row collectionLength - 2, so the loaded rows from
			// collectionLength - 1 on are appended after the new page.
			for (int index=startIndex + 1; index < ArrayLength; ++index) {
				collection.put(array.optJSONObject(index));
			}

			// The ad info is set again for the merged array, using the step from this response.
			commentsAdapter.setArray(collection);
			commentsAdapter.setAdsInfo(adViews, stepComments);

			lastUpdatedTimeMillis = System.currentTimeMillis();
			commentsAdapter.notifyDataSetChanged();

			if(onUpdateListener != null) onUpdateListener.onUpdate(CommentsFragment.this);

			return;

		} // end of public void onMethodResponse(Method method, JSONObject response) {

	}

	/**
	 * Called after each page-1 response that is applied, found empty or has no collection. The
	 * fragment passes itself as the argument.
	 */
	public interface OnUpdateListener {

		public void onUpdate(CommentsFragment commentsFragment);
	}

	/**
	 * A local "event-user-logged-in" broadcast starts a refresh, since login changes the token
	 * that update() sends.
	 */
	private BroadcastReceiver mLogin = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			update();
		}
	};

	/**
	 * The delegate builds every request. If it returns null, the request is skipped: update() then
	 * returns false and comment() returns quietly.
	 */
	public interface CommentsFragmentDelegate {

		public void onCommentClick(JSONObject comment);

		public void onInsertComment();

		public GetCommentsFanscup createGetCommentsMethod(
				Method.OnMethodResponseListener listener, String accessToken,
				String itemId, String pageFanscupId, int page);

		public InsertCommentFanscup createInsertCommentMethod(
				Method.OnMethodResponseListener listener, String accessToken,
				String itemId, String pageFanscupId, String body);
	}
}
