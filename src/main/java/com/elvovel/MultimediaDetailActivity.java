/*
 * Pages through a photo or video collection with a ViewPager, keeping like, comment and share tied
 * to the item on screen. The caller fills the static parameters just before starting it. onCreate
 * copies them and resets likePositionParameter, so a later start that does not set it cannot
 * update an old feed row. A like changes the item JSON at once while the server call runs in the
 * background; its answer is used only for errors. Item fields are read through value(), which
 * tries several key names in turn.
 */
package com.elvovel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.TokenMethod;
import com.elvovel.api.photos.DisLikePhotoFanscup;
import com.elvovel.api.photos.LikePhotoFanscup;
import com.elvovel.api.videos.DisLikeVideoFanscup;
import com.elvovel.api.videos.LikeVideoFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.IntentAction;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo or video viewer over a collection the caller puts in the static parameters before
 * starting it: swipe through the items, like, comment and share the one shown.
 */
public class MultimediaDetailActivity extends FanscupActivity {

	public enum Mode { PHOTO, VIDEO }

	/**
	 * These are static, so a value stays for the next start unless the caller overwrites it.
	 */
	public static Mode modeParameter = Mode.PHOTO;
	public static CollectionInfo collectionInfoParameter;
	public static int startAtIndexParameter;
	/** Row of the feed that opened this screen, -1 when not opened from a feed. */
	public static int likePositionParameter = -1;

	private Mode mode;
	private JSONArray collection;
	private int likePosition;
	private String pageFanscupId;

	private ViewPager pager;
	private Button likeButton;
	private TextView likesTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multimedia_detail, true);

		mode = modeParameter;
		likePosition = likePositionParameter;
		// Reset after reading, so only the start that set it posts updates to that feed row.
		likePositionParameter = -1;
		pageFanscupId = getIntent().getStringExtra("Page Fanscup ID");
		getSupportActionBar().setTitle(mode == Mode.PHOTO ? R.string.photos : R.string.videos);

		// Without a collection there is nothing to page, so the screen closes with an
		// internal-error toast.
		if (collectionInfoParameter == null || collectionInfoParameter.getCollection() == null) {
			Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		collection = collectionInfoParameter.getCollection();

		pager = (ViewPager) findViewById(R.id.multimedia_pager);
		likeButton = (Button) findViewById(R.id.multimedia_like);
		likesTextView = (TextView) findViewById(R.id.multimedia_likes);
		pager.setAdapter(new DetailPagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showItemState();
				trackItem();
			}
		});
		int start = startAtIndexParameter;
		// An out-of-range start falls back to the first item; for example, index 5 in a 3-item
		// collection shows item 0.
		if (start < 0 || start >= collection.length()) {
			start = 0;
		}
		// The page listener gets no call when the start is already the current item (item 0), so
		// state and tracking are done here directly.
		pager.setCurrentItem(start, false);
		showItemState();
		trackItem();

		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike();
			}
		});
		findViewById(R.id.multimedia_comments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openComments();
			}
		});
		findViewById(R.id.multimedia_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the first usable link among these keys. value() gives null when none
				// holds one, and that null is passed on.
				IntentAction.shareLink(MultimediaDetailActivity.this,
						value(currentItem(), "url_photo", "url_video_view", "share_url", "url"));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initAdBanner("Multimedia Banner Ad", R.id.adViewMultimedia);
	}

	private JSONObject currentItem() {
		// An index without an object, including an empty collection, gives an empty object, so
		// callers read defaults instead of failing.
		JSONObject item = collection.optJSONObject(pager.getCurrentItem());
		return item == null ? new JSONObject() : item;
	}

	/** The first of the keys that holds a usable text, or null. */
	private static String value(JSONObject item, String... keys) {
		for (String key : keys) {
			String text = item.optString(key, "");
			// optString gives "" for a missing key and the text "null" for a JSON null, so both
			// are skipped. For example, {"url_photo":null,"url":"x"} gives "x".
			if (text.length() > 0 && !text.equals("null")) {
				return text;
			}
		}
		return null;
	}

	private String itemId(JSONObject item) {
		// The mode's own id key is tried first, then the generic id keys.
		return value(item, mode == Mode.PHOTO ? "photo_id" : "video_id", "id", "o_id", "item_id");
	}

	private String itemPageId(JSONObject item) {
		String page = value(item, "page_fanscup_id", "page_id");
		// Items without a page of their own use the page passed in the intent.
		return page != null ? page : pageFanscupId;
	}

	private boolean isLiked(JSONObject item) {
		String likeIt = item.optString("likeit");
		// Accepts "true" in any case or "1"; anything else, including a missing key, counts as not
		// liked.
		return likeIt.equalsIgnoreCase("true") || likeIt.equals("1");
	}

	private void showItemState() {
		JSONObject item = currentItem();
		likeButton.setText(isLiked(item) ? R.string.unlike : R.string.like_action);
		likesTextView.setText(getString(R.string.likes_count, item.optInt("numlikes")));
	}

	private void trackItem() {
		trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + mode + "/"
				+ itemId(currentItem()));
	}

	private void toggleLike() {
		String token = session.getToken(getBaseContext());
		// A like needs both a token and a real user; guests get the login dialog.
		if (token == null || !session.isRealUserLoggedIn()) {
			showLoginDialog();
			return;
		}
		JSONObject item = currentItem();
		String id = itemId(item);
		// If no known key holds an id, nothing is sent and nothing changes.
		if (id == null) {
			return;
		}
		boolean likeIt = !isLiked(item);
		String page = itemPageId(item);
		TokenMethod method;
		if (mode == Mode.PHOTO) {
			method = likeIt ? new LikePhotoFanscup(new LikeListener(), token, id, page)
					: new DisLikePhotoFanscup(new LikeListener(), token, id, page);
		} else {
			method = likeIt ? new LikeVideoFanscup(new LikeListener(), token, id, page)
					: new DisLikeVideoFanscup(new LikeListener(), token, id, page);
		}
		AsyncTaskHelper.startMyTask(method);

		// The change shows at once, as in the feed; the feed row that opened this screen follows.
		try {
			// The item is updated before the answer arrives. The count is floored at 0, so
			// unliking an item showing 0 keeps 0.
			item.put("likeit", likeIt ? "true" : "false");
			item.put("numlikes", Math.max(0, item.optInt("numlikes") + (likeIt ? 1 : -1)));
		} catch (JSONException e) {
		}
		showItemState();
		// Only when opened from a feed: the broadcast carries the feed row and the new like state.
		if (likePosition >= 0) {
			Intent intent = new Intent("event-user-likes-or-dislikes-element");
			intent.putExtra("Num like", likePosition);
			intent.putExtra("Like It", likeIt);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void openComments() {
		JSONObject item = currentItem();
		String page = itemPageId(item);
		// The comments screen makes the page the current site.
		Intent intent = new Intent(this, MultimediaCommentsActivity.class);
		intent.putExtra(mode == Mode.PHOTO ? "photoId" : "videoId", itemId(item));
		intent.putExtra("pageFanscupId", page);
		String title = value(item, "title", "title_activity");
		if (title != null) {
			intent.putExtra("title", title);
		}
		String thumbnail = value(item, "thumbnail", "image", "thumb");
		if (thumbnail != null) {
			intent.putExtra("thumbnail", thumbnail);
		}
		startActivityForResult(intent, 1);
	}

	private class LikeListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			int status = ResponseParser.getStatusCode(response);
			// Status 1003 sends the user to the login, and other non-200 statuses show a toast. A
			// 200 needs nothing, since the screen already shows the change.
			if (status == 1003) {
				invalidTokenGoToLogin();
			} else if (status != 200) {
				Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(), status), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class DetailPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Read from the array on every call, so the pager follows the collection as it stands.
			return collection.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(MultimediaDetailActivity.this).inflate(R.layout.multimedia_detail_page, container, false);
			JSONObject item = collection.optJSONObject(position);
			if (item == null) {
				item = new JSONObject();
			}
			ImageView image = (ImageView) page.findViewById(R.id.detail_image);
			// Photos try the large image first and fall back to smaller ones; videos show a
			// thumbnail.
			String url = mode == Mode.PHOTO ? value(item, "image_big", "image", "photo", "thumbnail")
					: value(item, "thumb", "thumbnail", "image");
			if (url != null) {
				Picasso.with(MultimediaDetailActivity.this).load(url).into(image);
			}
			String title = value(item, "title", "title_activity");
			((TextView) page.findViewById(R.id.detail_title)).setText(title == null ? "" : title);

			View play = page.findViewById(R.id.detail_play);
			final String videoUrl = value(item, "urlVideo", "url_video", "video_url", "video");
			// The play button is shown only for a video with a link, and opens it with
			// ACTION_VIEW.
			if (mode == Mode.VIDEO && videoUrl != null) {
				play.setVisibility(View.VISIBLE);
				play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
					}
				});
			} else {
				play.setVisibility(View.GONE);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
