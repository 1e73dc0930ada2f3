/*
 * Shows one news item from the collection held by CollectionInfo, with its position in
 * currentIndex. The setters store data before the view exists; updateView draws only after
 * onCreateView has found the views and is called again in onActivityCreated. showItem, previous
 * and next all go through findNews, so ad entries are never shown. A like changes the item JSON at
 * once and runs the server call in the background. updateCurrentItem fetches the shown item again
 * and puts it back into the array.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.TokenMethod;
import com.elvovel.api.news.DisLikeItFanscup;
import com.elvovel.api.news.GetDetailFanscup;
import com.elvovel.api.news.LikeItFanscup;
import com.elvovel.model.ModelItem;
import com.elvovel.model.NewsItem;
import com.elvovel.util.AsyncTaskHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One news item of a collection (title, photo, author, date, HTML body), with previous/next through
 * the collection (ad placeholders are skipped), like/unlike and the comments link (the hosts' menus
 * share it). The hosts call the setters before the fragment is attached, so the values are kept
 * and shown once the view exists.
 */
public class NewsDetailFragment extends FanscupFragment {

	private CollectionInfo collectionInfo;
	/**
	 * -1 means no item is shown: getCurrentItem then returns null and updateView hides the
	 * content.
	 */
	private int currentIndex = -1;
	private String pageFanscupId;

	private View contentView;
	private TextView titleTextView;
	private ImageView photoImageView;
	private TextView authorTextView;
	private TextView dateTextView;
	private TextView bodyTextView;
	private TextView likeTextView;
	private TextView commentsTextView;
	private View previousButton;
	private View nextButton;

	public void setCollectionInfo(CollectionInfo collectionInfo) {
		this.collectionInfo = collectionInfo;
	}

	public void setPageFanscupId(String pageFanscupId) {
		this.pageFanscupId = pageFanscupId;
	}

	/**
	 * Shows the item at the position, or the nearest news item after it (then before it) when that
	 * position holds an ad.
	 */
	public void showItem(int position) {
		// Searches forward first, then backward. For example, in [news, ad, ad], showItem(1) finds
		// nothing forward and lands on 0; an empty collection leaves -1.
		int index = findNews(position, 1);
		if (index < 0) {
			index = findNews(position, -1);
		}
		currentIndex = index;
		updateView();
	}

	public JSONObject getCurrentItem() {
		JSONArray collection = getCollection();
		// Bounds are checked against the live array, so an index past its end gives null.
		return (currentIndex >= 0 && currentIndex < collection.length()) ? collection.optJSONObject(currentIndex) : null;
	}

	/**
	 * Fetches the shown item again (after a comment, for instance) and redraws it.
	 */
	public void updateCurrentItem() {
		JSONObject item = getCurrentItem();
		if (item == null) {
			return;
		}
		String token = Session.getInstance().getToken(getActivity());
		// The listener keeps the index asked for, so the answer replaces that slot even if the
		// user has moved on.
		GetDetailFanscup getDetail = new GetDetailFanscup(new UpdateItemListener(currentIndex), token,
				text(item, "news_id"), getItemPageFanscupId(item));
		AsyncTaskHelper.startMyTask(getDetail);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
		contentView = view.findViewById(R.id.news_detail_content);
		titleTextView = (TextView) view.findViewById(R.id.news_detail_title);
		photoImageView = (ImageView) view.findViewById(R.id.news_detail_photo);
		authorTextView = (TextView) view.findViewById(R.id.news_detail_author);
		dateTextView = (TextView) view.findViewById(R.id.news_detail_date);
		bodyTextView = (TextView) view.findViewById(R.id.news_detail_body);
		// Makes links in the HTML body tappable.
		bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		likeTextView = (TextView) view.findViewById(R.id.news_detail_like);
		commentsTextView = (TextView) view.findViewById(R.id.news_detail_comments);
		previousButton = view.findViewById(R.id.news_detail_previous);
		nextButton = view.findViewById(R.id.news_detail_next);

		likeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeCurrentItem();
			}
		});
		commentsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openComments();
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes to the nearest news entry before the current one, skipping ads; at the
				// first news entry nothing happens.
				int index = findNews(currentIndex - 1, -1);
				if (index >= 0) {
					currentIndex = index;
					updateView();
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = findNews(currentIndex + 1, 1);
				if (index >= 0) {
					currentIndex = index;
					updateView();
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Draws whatever the setters and showItem stored before the view existed.
		updateView();
		performAction(31);
	}

	private JSONArray getCollection() {
		JSONArray collection = (collectionInfo == null) ? null : collectionInfo.getCollection();
		// A missing collection reads as empty, so callers need no null check.
		return (collection == null) ? new JSONArray() : collection;
	}

	/**
	 * The first index from start, going in the given direction, that holds a news item (not an ad);
	 * -1 when there is none.
	 */
	private int findNews(int start, int direction) {
		JSONArray collection = getCollection();
		// The loop stops at either end of the array; a start outside it returns -1 at once.
		for (int i = start; i >= 0 && i < collection.length(); i += direction) {
			JSONObject item = collection.optJSONObject(i);
			if (item != null && !ModelItem.AD.equalsIgnoreCase(item.optString("type"))) {
				return i;
			}
		}
		return -1;
	}

	private static String text(JSONObject object, String key) {
		String value = object.optString(key);
		// optString returns a JSON null as the text "null", which is turned into an empty string;
		// a missing key already gives "".
		return value.equalsIgnoreCase("null") ? "" : value;
	}

	private static boolean likedIt(JSONObject item) {
		String likeIt = text(item, "likeit");
		return likeIt.equalsIgnoreCase("true") || likeIt.equals("1");
	}

	/**
	 * The page the host gave, else the item's own page, else the current team.
	 */
	private String getItemPageFanscupId(JSONObject item) {
		// The host's page wins even over the item's own page.
		if (pageFanscupId != null && pageFanscupId.length() > 0) {
			return pageFanscupId;
		}
		String itemPage = text(item, "page_fanscup_id");
		return itemPage.length() > 0 ? itemPage : Session.getInstance().getCurrentSiteId();
	}

	private void updateView() {
		// titleTextView is set in onCreateView; before that, calls only keep state.
		if (titleTextView == null) {
			return;
		}
		JSONObject item = getCurrentItem();
		if (item == null) {
			contentView.setVisibility(View.GONE);
			return;
		}
		contentView.setVisibility(View.VISIBLE);
		NewsItem news = new NewsItem(item);
		titleTextView.setText(news.news_title);
		// The NewsItem texts are used with length(), so they must be non-null. The photo falls
		// back from full photo to news photo to thumbnail, and is hidden when all three are empty.
		String photo = news.full_photo;
		if (photo.length() == 0) {
			photo = news.news_photo;
		}
		if (photo.length() == 0) {
			photo = news.thumbnail;
		}
		if (photo.length() == 0) {
			photoImageView.setVisibility(View.GONE);
		} else {
			photoImageView.setVisibility(View.VISIBLE);
			Picasso.with(getActivity()).load(photo).placeholder(R.drawable.empty).error(R.drawable.empty).into(photoImageView);
		}
		// An empty author name falls back to the news source.
		String author = news.news_user_name.length() > 0 ? news.news_user_name : news.news_src;
		authorTextView.setText(author);
		dateTextView.setText(news.news_date);
		bodyTextView.setText(Html.fromHtml(news.news_body));

		likeTextView.setText(getString(likedIt(item) ? R.string.news_liked : R.string.news_like, news.news_votes));
		commentsTextView.setText(getString(R.string.news_comments, news.news_num_comments));
		// Each button is enabled only when another news entry exists in its direction, using the
		// same search as its click.
		previousButton.setEnabled(findNews(currentIndex - 1, -1) >= 0);
		nextButton.setEnabled(findNews(currentIndex + 1, 1) >= 0);
	}

	private void likeCurrentItem() {
		Activity activity = getActivity();
		JSONObject item = getCurrentItem();
		if (activity == null || item == null) {
			return;
		}
		Session session = Session.getInstance();
		String token = session.getToken(activity);
		// Without a token, or in a phantom session, no like is sent and the item is left
		// unchanged.
		if (token == null || session.isPhantomSession()) {
			performAction(21);
			return;
		}
		boolean likeIt = !likedIt(item);
		String newsId = text(item, "news_id");
		String page = getItemPageFanscupId(item);
		TokenMethod method;
		if (likeIt) {
			method = new LikeItFanscup(new LikeListener(), token, newsId, page);
		} else {
			method = new DisLikeItFanscup(new LikeListener(), token, newsId, page);
		}
		AsyncTaskHelper.startMyTask(method);

		// The new count comes from the current one; for example, 5 votes and an unlike gives 4,
		// and Math.max keeps 0 from going negative.
		int votes = new NewsItem(item).news_votes + (likeIt ? 1 : -1);
		try {
			item.put("likeit", likeIt ? "true" : "false");
			item.put("news_votes", Integer.toString(Math.max(votes, 0)));
		} catch (JSONException e) {
		}
		updateView();

		// Only the feed's detail screen knows a feed row to update; a news list position is not
		// one.
		if (activity instanceof NewFromFeedActivity) {
			// A position below 0 means the feed screen was not opened from a row, so no broadcast
			// is sent.
			int likePosition = ((NewFromFeedActivity) activity).likePosition;
			if (likePosition >= 0) {
				Intent intent = new Intent("event-user-likes-or-dislikes-element");
				intent.putExtra("Num like", likePosition);
				intent.putExtra("Like It", likeIt);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		}
	}

	private void openComments() {
		Activity activity = getActivity();
		JSONObject item = getCurrentItem();
		if (activity == null || item == null) {
			return;
		}
		// Passed through static fields set right before the start: NewsCommentsActivity reads them
		// in onCreate and closes when newsItem is null.
		NewsCommentsActivity.newsItem = new NewsItem(item);
		NewsCommentsActivity.pageFanscupId = getItemPageFanscupId(item);
		// The activity's own request code 1: TeamNewsActivity refreshes the item on result 1.
		activity.startActivityForResult(new Intent(activity, NewsCommentsActivity.class), 1);
	}

	private class LikeListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			Context context = getActivity();
			// Only an expired token (1003) is acted on; other answers leave the local change as it
			// is.
			if (context != null && ResponseParser.getStatusCode(response) == 1003) {
				((FanscupActivity) context).invalidTokenGoToLogin();
			}
		}
	}

	/**
	 * Puts the fetched item in place of the one at the index it was asked for, keeping the author
	 * the host may have added.
	 */
	private class UpdateItemListener implements Method.OnMethodResponseListener {

		private int index;

		public UpdateItemListener(int index) {
			this.index = index;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			Context context = getActivity();
			if (context == null) {
				return;
			}
			int statusCode = ResponseParser.getStatusCode(response);
			if (statusCode == 1003) {
				((FanscupActivity) context).invalidTokenGoToLogin();
			} else if (statusCode == 200) {
				// The item is replaced, and the view redrawn, only for a 200 answer with data and
				// only while the index still holds an object.
				JSONObject data = response.optJSONObject("data");
				JSONArray collection = getCollection();
				JSONObject old = collection.optJSONObject(index);
				if (data != null && old != null) {
					try {
						// Keeps the earlier author when the fetched item has none, so a name the
						// host added survives the refresh.
						if (text(data, "news_user_name").length() == 0 && text(old, "news_user_name").length() > 0) {
							data.put("news_user_name", old.optString("news_user_name"));
						}
						// Replaces the slot in place; if it holds the shown item, updateView then
						// draws the new data.
						collection.put(index, data);
					} catch (JSONException e) {
					}
					updateView();
				}
			}
		}
	}
}
