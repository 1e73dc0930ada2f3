/*
 * Lists a page's photo or video albums, then the items of one album, and opens the detail viewer
 * on a tapped item. Mode picks photos or videos and team or player; it and the player id are kept
 * in the fragment arguments, so onCreate restores them after re-creation. albumId is the level
 * switch: null shows the 2-column album grid, non-null the 4-column item grid, whose pages are
 * fetched one at a time as its last cell binds. Grid taps arrive as local broadcasts while the
 * fragment is resumed, and uploads are heard for its whole life.
 */
package com.elvovel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.photos.GetAlbumPhotosFanscup;
import com.elvovel.api.photos.GetAlbumsFanscup;
import com.elvovel.api.videos.GetAlbumVideosFanscup;
import com.elvovel.api.videos.GetAlbumsVideoFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MultimediaAlbumGalleryAdapter;
import com.elvovel.widget.MultimediaGridAdapter;
import com.elvovel.widget.OnRecyclerAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photos or videos tab of a team page (the current team of the session) or of a player page:
 * first the albums, then the items of the chosen album in a 4-column grid paged by page number,
 * then the detail screen. onBackPressed, which the hosts call, goes from the items back to the
 * albums.
 */
public class MultimediaAlbumFragment extends FanscupFragment {

	public enum Mode { PHOTOS_TEAM, VIDEOS_TEAM, PHOTOS_PLAYER, VIDEOS_PLAYER }

	private static final String BUNDLE_MODE = "Bundle album mode";
	private static final String BUNDLE_PLAYER_ID = "Bundle album player id";

	private Mode mode = Mode.PHOTOS_TEAM;
	private String playerId;
	private String pageFanscupId;

	private RecyclerView recyclerView;
	private TextView emptyTextView;

	private MultimediaAlbumGalleryAdapter albumAdapter;
	private boolean albumsLoaded = false;
	// Level 2: the open album (null while the albums are shown)
	private String albumId;
	private MultimediaGridAdapter gridAdapter;
	private CollectionInfo collectionInfo;
	private boolean loadingPage = false;

	/**
	 * Grid taps arrive as a local broadcast and are ignored at the album level, where there is no
	 * collection to page through.
	 */
	private BroadcastReceiver gridItemClick = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (albumId != null) {
				String itemPageFanscupId = intent.getStringExtra("page fanscup id extra");
				// An item with no page of its own (absent, empty, or the text "null") falls back
				// to the fragment's page.
				if (itemPageFanscupId == null || itemPageFanscupId.isEmpty() || itemPageFanscupId.equalsIgnoreCase("null")) {
					itemPageFanscupId = pageFanscupId;
				}
				startMultimediaDetailActivity(intent.getIntExtra("startAtIndex", 0), itemPageFanscupId);
			}
		}
	};

	/** An upload (UploadActivity sends "event-message_send") may add an album or an item: reload them. */
	private BroadcastReceiver uploaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// emptyTextView is set only once the view exists, so uploads announced before
			// onCreateView are skipped. Reopening the open album reloads it from page 1 with a new
			// adapter.
			if (emptyTextView != null && getActivity() != null) {
				loadAlbums();
				if (albumId != null) {
					openAlbum(albumId);
				}
			}
		}
	};

	/**
	 * The mode is also written to the arguments, so it outlives re-creation of the fragment.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
		getOrCreateArguments().putString(BUNDLE_MODE, mode.name());
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
		getOrCreateArguments().putString(BUNDLE_PLAYER_ID, playerId);
	}

	/**
	 * The existing bundle is reused, so both setters write into the same one whichever runs first.
	 */
	private Bundle getOrCreateArguments() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
			setArguments(bundle);
		}
		return bundle;
	}

	private boolean isVideos() {
		return mode == Mode.VIDEOS_TEAM || mode == Mode.VIDEOS_PLAYER;
	}

	private boolean isPlayer() {
		return mode == Mode.PHOTOS_PLAYER || mode == Mode.VIDEOS_PLAYER;
	}

	/**
	 * The back-press hook of the hosts: from an album's items back to the albums.
	 * @return true if the press was consumed
	 */
	public boolean onBackPressed() {
		// At the album level the press is not consumed, and the host handles it.
		if (albumId == null) {
			return false;
		}
		// Dropping gridAdapter also makes any page answer still in flight be ignored, because
		// AlbumPageListener compares its adapter with gridAdapter.
		albumId = null;
		gridAdapter = null;
		collectionInfo = null;
		showAlbums();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			String modeName = bundle.getString(BUNDLE_MODE);
			if (modeName != null) {
				// valueOf throws on a name that is not a Mode constant; the only writer, setMode,
				// stores Mode.name().
				mode = Mode.valueOf(modeName);
			}
			playerId = bundle.getString(BUNDLE_PLAYER_ID);
		}
		// Registered while the fragment lives: the upload screen sends it while this one is paused.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploaded, new IntentFilter("event-message_send"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploaded);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_multimedia_album, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.multimedia_album_list);
		emptyTextView = (TextView) view.findViewById(R.id.multimedia_album_empty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The album adapter and albumsLoaded outlive a re-created view, so the new RecyclerView
		// gets the existing albums without a new request.
		if (albumAdapter == null) {
			albumAdapter = new MultimediaAlbumGalleryAdapter();
			if (isVideos()) {
				albumAdapter.setMode(MultimediaAlbumGalleryAdapter.Mode.VIDEOS);
			}
			albumAdapter.setOnAlbumClickListener(new MultimediaAlbumGalleryAdapter.OnAlbumClickListener() {
				@Override
				public void onAlbumClick(int position, String clickedAlbumId) {
					openAlbum(clickedAlbumId);
				}
			});
		}
		// Rebuilds whichever level was shown before the view was re-created.
		if (albumId != null) {
			showGrid();
		} else {
			showAlbums();
		}
		if (!albumsLoaded) {
			loadAlbums();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The filter depends on the mode, so a photos tab and a videos tab each receive only the
		// taps of their own kind.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gridItemClick,
				new IntentFilter(isVideos() ? "gridItemClickEventVideo" : "gridItemClickEventPhoto"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gridItemClick);
	}

	private void loadAlbums() {
		// The page id is taken from the session once and then kept, so later reloads and album
		// pages stay on that page even if the current site changes.
		if (pageFanscupId == null) {
			pageFanscupId = Session.getInstance().getCurrentSiteId();
		}
		String token = Session.getInstance().getToken(getActivity());
		// Team modes pass no player, so the request covers the page's own albums.
		String player = isPlayer() ? playerId : null;
		Method method;
		if (isVideos()) {
			method = new GetAlbumsVideoFanscup(new AlbumsListener(), token, pageFanscupId, player);
		} else {
			method = new GetAlbumsFanscup(new AlbumsListener(), token, pageFanscupId, player);
		}
		emptyTextView.setText(R.string.loading_ellipsis_fragments);
		emptyTextView.setVisibility(View.VISIBLE);
		AsyncTaskHelper.startMyTask(method);
		performAction(31);
	}

	private void showAlbums() {
		if (recyclerView == null || getActivity() == null) {
			return;
		}
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		recyclerView.setAdapter(albumAdapter);
		// Before the first answer the loading text stays. After it, the empty text shows only when
		// there are no albums.
		if (albumsLoaded) {
			emptyTextView.setText(R.string.no_albums);
			emptyTextView.setVisibility(albumAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void openAlbum(String clickedAlbumId) {
		Activity activity = getActivity();
		// Ignores a missing or empty album id and calls made while the fragment is detached.
		if (activity == null || clickedAlbumId == null || clickedAlbumId.length() == 0) {
			return;
		}
		albumId = clickedAlbumId;
		// Each album gets a fresh CollectionInfo and adapter, so pages of the previous album
		// cannot mix in.
		collectionInfo = new CollectionInfo();
		gridAdapter = new MultimediaGridAdapter(activity, isVideos() ? "modeVideos" : "modePhotos");
		gridAdapter.setOnAdapterBoundsListener(new OnRecyclerAdapterBoundsListener() {
			@Override
			public void onFirstItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
			}

			@Override
			public void onLastItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
				// More is asked only while fewer items are held than the server's record count.
				// For example, 40 records with 30 shown after page 1 asks for page 2, and paging
				// stops once 40 are held.
				if (gridAdapter != null && gridAdapter.getCount() < collectionInfo.getRecords()) {
					loadAlbumPage(collectionInfo.getCurrentLastPage() + 1);
				}
			}
		});
		// Clears the flag, so a page still loading for the previous album does not block page 1 of
		// this one.
		loadingPage = false;
		showGrid();
		emptyTextView.setText(R.string.loading_ellipsis_fragments);
		emptyTextView.setVisibility(View.VISIBLE);
		loadAlbumPage(1);
	}

	private void showGrid() {
		if (recyclerView == null || getActivity() == null) {
			return;
		}
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
		recyclerView.setAdapter(gridAdapter);
		updateGridEmptyText();
	}

	private void updateGridEmptyText() {
		// Until a page has been recorded in collectionInfo, the text is left alone, so the loading
		// text from openAlbum stays.
		if (collectionInfo.getCurrentLastPage() > 0) {
			emptyTextView.setText(isVideos() ? R.string.no_videos_in_album : R.string.no_photos_in_album);
			emptyTextView.setVisibility(gridAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void loadAlbumPage(int page) {
		// One request runs at a time: last-item binds while a page is in flight are dropped. The
		// flag is cleared when the answer arrives, even an error answer, or by openAlbum for a new
		// album.
		if (loadingPage) {
			return;
		}
		loadingPage = true;
		String token = Session.getInstance().getToken(getActivity());
		// The listener keeps this adapter and page number, so the answer reaches the grid it was
		// asked for and records which page it was.
		AlbumPageListener listener = new AlbumPageListener(gridAdapter, page);
		Method method;
		if (isVideos()) {
			method = new GetAlbumVideosFanscup(listener, token, pageFanscupId, albumId, page);
		} else {
			method = new GetAlbumPhotosFanscup(listener, token, pageFanscupId, albumId, page);
		}
		AsyncTaskHelper.startMyTask(method);
	}

	private void startMultimediaDetailActivity(int startAtIndex, String itemPageFanscupId) {
		Context context = getActivity();
		// Requires an open album, since collectionInfo is null at the album level.
		if (context != null && collectionInfo != null) {
			Intent intent = new Intent(context, MultimediaDetailActivity.class);
			intent.putExtra("Page Fanscup ID", itemPageFanscupId);
			// The detail activity reads its data from these static fields, set right before the
			// start (the pager's last created page may have left another mode there).
			MultimediaDetailActivity.modeParameter = isVideos() ? MultimediaDetailActivity.Mode.VIDEO : MultimediaDetailActivity.Mode.PHOTO;
			MultimediaDetailActivity.collectionInfoParameter = collectionInfo;
			MultimediaDetailActivity.startAtIndexParameter = startAtIndex;
			MultimediaDetailActivity.likePositionParameter = -1;
			startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
		}
	}

	/** The answer's data; null after a 1003 (sent to the login) or a toasted error. */
	private JSONObject answerData(Context context, JSONObject response) {
		// Status 1003 sends the user to the login through the host, which must be a
		// FanscupActivity for the cast to hold.
		if (ResponseParser.getStatusCode(response) == 1003) {
			((FanscupActivity) context).invalidTokenGoToLogin();
			return null;
		}
		return ResponseParser.getJSONObjectDataOrToastError(context, response);
	}

	private class AlbumsListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			Context context = getActivity();
			if (context == null) {
				return;
			}
			// The loading text is hidden whatever the answer. After an error albumsLoaded stays
			// false, so the next onActivityCreated asks again.
			emptyTextView.setVisibility(View.GONE);
			JSONObject data = answerData(context, response);
			if (data != null) {
				albumsLoaded = true;
				albumAdapter.setArray(data.optJSONArray("collection"));
				// While an album is open, the album list is only stored; it is shown when back
				// returns to the albums.
				if (albumId == null) {
					showAlbums();
				}
			}
		}
	}

	/**
	 * Takes a page of the album whose grid it was asked for, if that grid is still shown (each
	 * opened album gets a new grid adapter, and one page is asked at a time); page 1 replaces the
	 * grid, later pages are appended.
	 */
	private class AlbumPageListener implements Method.OnMethodResponseListener {

		private MultimediaGridAdapter adapter;
		private int page;

		public AlbumPageListener(MultimediaGridAdapter adapter, int page) {
			this.adapter = adapter;
			this.page = page;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// An answer for an album no longer open is dropped without touching loadingPage, which
			// now belongs to the newer album.
			if (adapter != gridAdapter) {
				return;
			}
			loadingPage = false;
			Context context = getActivity();
			if (context == null) {
				return;
			}
			JSONObject data = answerData(context, response);
			if (data == null) {
				return;
			}
			JSONArray received = data.optJSONArray("collection");
			// Every page updates the record count that onLastItemView checks. A missing count
			// gives 0, which stops further paging.
			collectionInfo.setRecords(data.optInt("records", 0));
			collectionInfo.setCurrentLastPage(page);
			// Page 1 replaces the grid's array, and collectionInfo takes the array the adapter
			// then holds. A page 1 with no collection gives an empty grid.
			if (page == 1) {
				adapter.setArray(received != null ? received : new JSONArray());
				collectionInfo.setCollection(adapter.getArray());
			} else if (received != null) {
				JSONArray collection = adapter.getArray();
				for (int i = 0; i < received.length(); i++) {
					collection.put(received.optJSONObject(i));
				}
				adapter.notifyDataSetChanged();
			}
			updateGridEmptyText();
		}
	}
}
