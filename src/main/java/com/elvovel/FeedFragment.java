/*
 * Shows a paged feed of news, photos, videos and messages in a RecyclerView for a team site, a
 * player or a user profile, with an optional comment box row, match board row and ad rows mixed
 * in. onActivityCreated calls restartFeed, which resets the paging state and calls loadFeedPage;
 * that starts one of three API tasks, whose reply goes to ListListener. ListListener turns the
 * page into rows through getFeedJSONArray, which sorts the items and inserts the synthetic rows,
 * appends them to feedItemsList and lets FeedAdapter render them. A scroll listener asks for the
 * next page through loadFeedPage until lastPage is set. The cursor last_date, the lastPage and
 * loading flags, and the stepsForFeedAds counter live in the fragment and carry over from page to
 * page. Local broadcasts registered in onActivityCreated and unregistered in onDestroy restart the
 * feed or patch a row's like state.
 */
package com.elvovel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.TokenMethod;
import com.elvovel.api.main.GetSiteFeed;
import com.elvovel.api.news.DisLikeItFanscup;
import com.elvovel.api.news.GetDetailFanscup;
import com.elvovel.api.news.LikeItFanscup;
import com.elvovel.api.photos.DisLikePhotoFanscup;
import com.elvovel.api.photos.GetPhotoFanscup;
import com.elvovel.api.photos.LikePhotoFanscup;
import com.elvovel.api.player.GetPlayerFeed;
import com.elvovel.api.profile.GetMatchesFollows;
import com.elvovel.api.profile.GetUserFeed;
import com.elvovel.api.profile.SetMessageForUserFanscup;
import com.elvovel.api.videos.DisLikeVideoFanscup;
import com.elvovel.api.videos.LikeVideoFanscup;
import com.elvovel.model.FeedItem;
import com.elvovel.model.Match;
import com.elvovel.model.NewsItem;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.IntentAction;
import com.elvovel.util.RoundedImageView;
import com.smartadserver.android.library.SASBannerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the feed list and the followed-matches pager; the mode (team, player or user)
 * is fixed by the arguments read in onCreate.
 */
public class FeedFragment extends FanscupFragment{

	private static final String ARG_IS_TEAM = "ARG_IS_TEAM";
	private static final String ARG_TEAM_ID = "ARG_TEAM_ID";
	private static final String ARG_PLAYER_ID = "ARG_PLAYER_ID";
	/**
	 * Site id of the team whose feed is shown; loadFeedPage checks it first, so it takes priority
	 * over showPlayerFeed. onCreate sets at most one of the two.
	 */
	public String showTeamFeed = null;
	/**
	 * Player id used by loadFeedPage when showTeamFeed is null; when both are null the user feed
	 * is loaded.
	 */
	public String showPlayerFeed = null;

	private FeedAdapter feedAdapter = null;
	/**
	 * Backing list shared with FeedAdapter; restartFeed clears this same object in place rather
	 * than replacing it.
	 */
	private ArrayList<FeedItem> feedItemsList = null;

	private Typeface font, fontRobotoCondensedBold, fontRobotoCondensedRegular;

	/**
	 * Recomputed on every loadFeedPage; when true, getFeedJSONArray puts the comment box row at
	 * the top instead of the match board.
	 */
	private boolean ownFeed;

	/**
	 * Paging cursor sent with each request; null asks for the first page, and each reply replaces
	 * it with its "last" value, which may be "" when absent.
	 */
	private String last_date = null;
	/**
	 * Set once a reply carries no usable cursor; it stops the scroll listener from requesting more
	 * pages until restartFeed clears it.
	 */
	private boolean lastPage = false;

	private LinearLayoutManager mLayoutManager;
	private RecyclerView recyclerView;
	private ProgressBar progress;
	/**
	 * Item count recorded when the last requested page arrived; the scroll listener compares
	 * against it to tell that the new rows have landed.
	 */
	private int previousTotal = 0;
	/**
	 * True from the moment a page is requested until the adapter's count grows past previousTotal,
	 * which blocks duplicate requests while scrolling.
	 */
	private boolean loading = true;
	/**
	 * Number of rows before the end at which the next page is requested.
	 */
	private int visibleThreshold = 5;
	/**
	 * Scratch values the scroll listener fills on each scroll event.
	 */
	int visibleItemCount, totalItemCount, firstVisibleItem;

	//Robas
	private boolean isTeam;
	/**
	 * Pager inside the match board row; it is null until that row is bound by
	 * configureViewHolderMatchBoard.
	 */
	private ViewPager matchesViewPager;
	private MatchesPagerAdapter pagerAdapter;
	/**
	 * Copied from each page's "repeat" value; 1 makes in-feed ads recur every stepFeed items after
	 * the first one, anything else gives a single in-feed ad.
	 */
	private int repeat = 0;
	/**
	 * One-based count of feed items placed since restartFeed, kept across pages; 1 means nothing
	 * has been placed yet, which is when the header rows are added.
	 */
	private int stepsForFeedAds = 1;


	// Broadcast Receivers
	private BroadcastReceiver updateLike = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int pos = intent.getExtras().getInt("Num like");
			boolean likeIt = intent.getExtras().getBoolean("Like It");
			updateLikeState(pos, likeIt);
		}
	};

	/**
	 * "event-message_send" is what SetMessageListener broadcasts after a message is posted, so the
	 * whole feed reloads from its first page to show it.
	 */
	private BroadcastReceiver updateComments = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restartFeed();
		}
	};

	/**
	 * After a login both the feed and the followed matches depend on the new token, so both are
	 * reloaded.
	 */
	private BroadcastReceiver mLogin = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restartFeed();
			updateFollowedMatches();
		}
	};

	/**
	 * A change of followed teams changes both the feed and the matches shown, so both reload.
	 */
	private BroadcastReceiver mTeamsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restartFeed();
			updateFollowedMatches();
		}
	};

	/**
	 * The same siteId lands under the team or the player key depending on isTeam, which decides
	 * which feed loadFeedPage asks for.
	 */
	public static FeedFragment newInstance(boolean isTeam, String siteId) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_TEAM, isTeam);
		if (isTeam) {
			args.putString(ARG_TEAM_ID, siteId);
		} else {
			args.putString(ARG_PLAYER_ID, siteId);
		}
		FeedFragment feedFragment = new FeedFragment();
		feedFragment.setArguments(args);
		return feedFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments neither id is set and isTeam stays false, so the user feed is loaded.
		if (getArguments() != null) {
			isTeam = getArguments().getBoolean(ARG_IS_TEAM);
			if (isTeam) {
				showTeamFeed = getArguments().getString(ARG_TEAM_ID);
			} else {
				showPlayerFeed = getArguments().getString(ARG_PLAYER_ID);
			}
		}
	}

	/**
	 * Resumes native ad views while the screen is visible; the loop reads indices 0 to
	 * MAX_ROBA_LOADED-1, so a non-empty adViews is expected to hold at least that many entries.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!FanscupActivity.thisAppIsBannerAndRobaFree() && adViews != null && adViews.size() > 0) {
			for (int i=0; i<MAX_ROBA_LOADED; i++) {
				View adView = adViews.get(i);
				if (adView instanceof NativeExpressAdView) {
					try {
						((NativeExpressAdView) adViews.get(i)).resume();
					} catch (Exception e) {}
				}
			}
		}
		// Rebinds all rows in case a screen opened from the feed changed likes or counts; an
		// adapter left empty by restartFeed gets a fresh first page.
		if (feedAdapter != null) {
			feedAdapter.notifyDataSetChanged();

			if (feedAdapter.getItemCount() == 0) {
				loadFeedPage();
			}
		}

		updateFollowedMatches();
	}

	/**
	 * Mirrors onResume by pausing the same native ad views; exceptions from an individual view are
	 * swallowed so the others are still paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (!FanscupActivity.thisAppIsBannerAndRobaFree() && adViews != null && adViews.size() > 0) {
			for (int i=0; i<MAX_ROBA_LOADED; i++) {
				View adView = adViews.get(i);
				if (adView instanceof NativeExpressAdView) {
					try {
						((NativeExpressAdView) adViews.get(i)).pause();
					} catch (Exception e) {}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up here, but the list is configured in onActivityCreated, after the
		// activity exists and the fonts can be loaded.
		View view = inflater.inflate(R.layout.feed_fragment_material_design, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.feed_list);
		progress = (ProgressBar) view.findViewById(R.id.progress_feed);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity activity = getActivity();
		// Nothing is set up for a missing or finishing activity; the receivers are then not
		// registered either.
		if ((activity == null) || (activity.isFinishing())) {
			return;
		}


		// Set fonts
		font = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "fonts/fansicon.ttf");
		fontRobotoCondensedBold = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		fontRobotoCondensedRegular = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");

		//Create new mLayoutManager
		mLayoutManager = new LinearLayoutManager(activity);


		// Falls back to looking the list up in the activity when onCreateView did not find it.
		if (recyclerView == null) {
			recyclerView = (RecyclerView) activity.findViewById(R.id.feed_list);
		}

		// The layout manager must be attached before restartFeed, since the scroll listener added
		// for the first page reads item positions from mLayoutManager.
		recyclerView.setLayoutManager(mLayoutManager);
		// Load feed
		restartFeed();

		// Load matches
		updateFollowedMatches();

		// Update like from comments
		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(updateLike, new IntentFilter("event-user-likes-or-dislikes-element"));

		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(updateComments, new IntentFilter("event-message_send"));

		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(mLogin, new IntentFilter("event-user-logged-in"));

		// Listen to team changes in order to update matches
		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(mTeamsReceiver, new IntentFilter("event-teams-changed"));
	}

	/**
	 * Requests the matches the user follows and fills the match board pager through MatchListener;
	 * it runs only in the listed activities or in team mode.
	 */
	private void updateFollowedMatches() {
		FanscupActivity activity = (FanscupActivity) getActivity();
		if ((activity == null) || (activity.isFinishing())) {
			return;
		}

		if (activity instanceof TeamPlayerProfileActivity || activity instanceof HomeActivity || activity instanceof WhatIFollowActivity || isTeam) {
			String token = Session.getInstance().getToken(activity.getBaseContext());
			// A missing or "dummyToken" token triggers logoutShowWizard, but the request below is
			// still started with that token.
			if (token == null || token.equalsIgnoreCase("dummyToken")) {
				activity.logoutShowWizard();
			}

			GetMatchesFollows matches = null;
			// The WhatIFollowActivity asks for every followed match; elsewhere the request is
			// limited to showTeamFeed, which is null in player and user mode.
			if (activity instanceof WhatIFollowActivity) {
				matches = new GetMatchesFollows(new MatchListener(activity), token);
			} else {
				matches = new GetMatchesFollows(new MatchListener(activity), token, showTeamFeed);
			}
			AsyncTaskHelper.startMyTask(matches);
		}
	}

	/**
	 * Receiver entry point; it does nothing before the first page has created the adapter.
	 */
	public void updateLikeState(int position, boolean likeIt) {
		if (feedAdapter != null) {
			feedAdapter.updateLike(position, likeIt);
		}
	}

	/**
	 * Reloads the feed from its first page: it resets the paging and ad counters, empties the
	 * shared list and drops the adapter so the next page builds a new adapter and scroll listener.
	 */
	public void restartFeed() {
		previousTotal = 0;
		loading = true;
		visibleThreshold = 5;

		stepsForFeedAds = 1;

		// The list is emptied in place, since the old adapter still holds this same object and
		// must not show stale rows before the new adapter replaces it.
		if (feedItemsList != null) {
			feedItemsList.clear();
		}

		feedAdapter = null;
		last_date = null;
		lastPage = false;

		// Destroy adViews
		if (!FanscupActivity.thisAppIsBannerAndRobaFree() && adViews != null && adViews.size() > 0) {
			for (int i=0; i<MAX_ROBA_LOADED; i++) {
				View adView = adViews.get(i);
				if (adView instanceof NativeExpressAdView) {
					try {
						((NativeExpressAdView) adViews.get(i)).destroy();
					} catch (Exception e) {}
				}
				if (adView instanceof SASBannerView) {
					try {
						((SASBannerView) adViews.get(i)).onDestroy();
					} catch (Exception e) {}
				}
			}
			adViews.clear();
		}
		setRobasToNotLoaded();
		initRobas();
		recyclerView.removeAllViews();

		loadFeedPage();

		updateFollowedMatches();
	}

	/**
	 * Starts the request for the next page, using last_date as the cursor; the reply always goes
	 * to a new ListListener.
	 */
	private void loadFeedPage() {
		final Activity activity = getActivity();
		if ((activity == null) || (activity.isFinishing())) {
			return;
		}

		String userId;
		Bundle bundle = this.getArguments();
		// A bundle built by newInstance contains neither "own" nor "profileId", so in that case
		// ownFeed becomes false and userId null; without any bundle the session user's id is used.
		if(bundle != null){
			ownFeed = bundle.getBoolean("own");
			userId = bundle.getString("profileId");
		} else {
			ownFeed = false;
			userId = Session.getInstance().getUserProfile().userId;
		}

		// Inside a ProfileActivity the shown profile always wins, and it counts as an own feed,
		// which adds the comment box row.
		if (this.getActivity() instanceof ProfileActivity) {
			userId = ((ProfileActivity) this.getActivity()).getProfileUserId();
			ownFeed = true;
		}

		String token = Session.getInstance().getToken(activity);
		// Made visible for every request; ListListener hides it when a reply arrives.
		progress.setVisibility(View.VISIBLE);

		// Team takes priority over player, and the user feed is the fallback; each call falls back
		// to "dummyToken" when there is no session token.
		if (showTeamFeed != null) {
			GetSiteFeed getSiteFeed = new GetSiteFeed(new ListListener(), (token != null) ? token : "dummyToken", showTeamFeed, last_date);
			AsyncTaskHelper.startMyTask(getSiteFeed);
		} else if (showPlayerFeed != null) {
			GetPlayerFeed getPlayerFeed = new GetPlayerFeed(new ListListener(), (token != null) ? token : "dummyToken", last_date, showPlayerFeed);
			AsyncTaskHelper.startMyTask(getPlayerFeed);
		} else {
			GetUserFeed getFeed = new GetUserFeed(new ListListener(), (token != null) ? token : "dummyToken", userId, ownFeed, last_date);
			AsyncTaskHelper.startMyTask(getFeed);
		}

		performAction(31);
	}

	/**
	 * Destroys the ad views and unregisters all four receivers registered in onActivityCreated.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroy adViews
		if (!FanscupActivity.thisAppIsBannerAndRobaFree() && adViews.size() > 0) {
			for (int i=0; i<MAX_ROBA_LOADED; i++) {
				View adView = adViews.get(i);
				if (adView instanceof NativeExpressAdView) {
					try {
						((NativeExpressAdView) adViews.get(i)).destroy();
					} catch (Exception e) {}
				}
				if (adView instanceof SASBannerView) {
					try {
						((SASBannerView) adViews.get(i)).onDestroy();
					} catch (Exception e) {}
				}
			}
		}

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateLike);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateComments);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLogin);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTeamsReceiver);
	}

	/**
	 * Handles a feed page reply: it checks the status, reads the cursor and ad settings, builds
	 * the rows and appends them to feedItemsList, or asks for the next page when the page was
	 * empty.
	 */
	private class ListListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The spinner is hidden before the activity check, so it also stops when the screen is
			// going away.
			progress.setVisibility(View.GONE);

			Activity activity = getActivity();
			if (activity == null) {
				return;
			}

			int status = ResponseParser.getStatusCode(response);
			// Status 1003 is handled by sending the user to login through invalidTokenGoToLogin;
			// nothing from such a reply is added.
			if (status == 1003) {
				FanscupActivity fanscupActivity = (FanscupActivity) activity;
				fanscupActivity.invalidTokenGoToLogin();
			} else if ((last_date == null || last_date.equalsIgnoreCase("null")) || !lastPage) {

				JSONObject json = ResponseParser.getJSONObjectDataOrToastError(activity, response);
				if (json != null) {
					JSONObject feedJSON = json.optJSONObject("feed");
					if (feedJSON != null) {
						// optString gives "" when "last" is missing, which noNextCursor below
						// treats as the end of the feed.
						last_date = feedJSON.optString("last");

						// Control number of details of a new before show roba on the feed
						int stepFeed = 0;
						try {
							stepFeed = feedJSON.optInt("step_feed_api");
						} catch (Exception e) {
						}

						try {
							repeat = feedJSON.optInt("repeat");
						} catch (Exception e) {
							repeat = 0;
						}

						String feedContent = "";
						try {
							// The nested "feed" object read as a string; "{}" means it has no
							// entries.
							feedContent = feedJSON.getString("feed");
						} catch (JSONException e) {
							Log.d("FeedFragment", "Problems getting feed content");
							return;
						}
						// A page with content, or any page without a valid cursor, is processed. A
						// page with empty content but a valid cursor is skipped by requesting the
						// next page straight away.
						// A missing, "null", empty or "false" cursor marks the last page.
						boolean noNextCursor = last_date == null || last_date.equalsIgnoreCase("null") || last_date.equalsIgnoreCase("") || last_date.equalsIgnoreCase("false");
						// Example: content "{}" with last "false" passes through noNextCursor;
						// getFeedJSONArray then finds no names and returns null, so nothing is
						// added and lastPage is set.
						if ((feedContent != null && (!feedContent.equalsIgnoreCase("null") && !feedContent.equalsIgnoreCase("") && !feedContent.equalsIgnoreCase("{}"))) || noNextCursor) {
							JSONArray feedJSONArray = getFeedJSONArray(feedJSON, stepFeed);

							// Every page with rows adds them.
							if (feedJSONArray != null) {
								// Rows become FeedItem objects, including the synthetic header and
								// ad rows, which carry only a "type".
								ArrayList<FeedItem> auxFeedList = FeedItem.feedItems(feedJSONArray);

								if (feedItemsList == null) {
									feedItemsList = new ArrayList<>();
								}
								feedItemsList.addAll(auxFeedList);

								if (feedAdapter == null) {
									// The adapter keeps the stepFeed of the first page it was
									// built for; configureViewHolderAd uses it to pick ad views.
									feedAdapter = new FeedAdapter(feedItemsList, stepFeed);
									recyclerView.setAdapter(feedAdapter);
									// The listener of an earlier adapter (before restartFeed) goes.
									recyclerView.clearOnScrollListeners();
									// Example: a first page of 12 rows arrives with loading true
									// and previousTotal 0; the next scroll sees 12 > 0, so loading
									// is cleared and previousTotal becomes 12. With 5 rows on
									// screen and the first visible at index 3, 12 - 5 = 7 is at
									// most 3 + 5 = 8, so the next page is requested.
									recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
										@Override
										public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
											super.onScrolled(recyclerView, dx, dy);
											visibleItemCount = recyclerView.getChildCount();
											totalItemCount = mLayoutManager.getItemCount();
											firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

											if (loading) {
												if (totalItemCount > previousTotal) {
													loading = false;
													previousTotal = totalItemCount;
												}
											}
											if (!loading
													&& (totalItemCount - visibleItemCount)
													<= (firstVisibleItem + visibleThreshold)) {

												Log.d("FeedFragment", "end of page called");
												if (!lastPage) {
													loadFeedPage();

													// Set after the request so no second request starts
													// before the count grows past previousTotal.
													loading = true;
												}
											}
										}
									});
								}

								// The start index is the old size: with 8 rows added to a list now
								// holding 20, rows 12 to 19 are announced; for a new adapter the
								// whole list is inserted.
								feedAdapter.notifyItemRangeInserted(feedItemsList.size() - auxFeedList.size(), auxFeedList.size());

							}
							// A page without a valid cursor is the last; the full refresh rebinds
							// every row.
							if (noNextCursor) {
								lastPage = true;
								if (feedAdapter != null) {
									feedAdapter.notifyDataSetChanged();
								}
							}
						} 	else {
							// An empty page that still has a cursor is skipped by requesting the
							// next page at once; this repeats until a page has content or no
							// cursor is left.
							loadFeedPage();
						}

					}
				}
			}
		}
	}

	/**
	 * Turns the "feed" object into the rows for one page. Each key maps to an array whose first
	 * element is the item. Items are sorted by orderedJSONArray, then header and ad rows are
	 * inserted. Any JSON error, or a page the sorts reject, returns null.
	 */
	private JSONArray getFeedJSONArray(JSONObject jObject, int stepFeed) {
		try {
			JSONObject feed = jObject.getJSONObject("feed");
			// Keys of the feed object carry no defined order, which is why the items are sorted by
			// date and score below.
			JSONArray jArray = feed.names();
			JSONArray newJArray = null;
			if (jArray == null) {
				return null;
			}
			JSONArray feedJArray = new JSONArray();
			int length = jArray.length();
			for (int i = 0; i < length; i++) {
				// Each key's value is an array whose first element is taken as the item; an empty
				// array throws and the whole page is dropped.
				feedJArray.put(i, feed.getJSONArray(jArray.getString(i)).get(0));
			}

			JSONArray feedJArray2 = orderedJSONArray(feedJArray);
			// A page the sorts reject is dropped, as on a JSON error.
			if (feedJArray2 == null) {
				return null;
			}
			newJArray = new JSONArray();

			// Header rows are added only while no feed item has been placed since restartFeed: the
			// comment box row for an own feed, else the match board for a team or the
			// WhatIFollowActivity, then one ad row unless the app is ad-free.
			if (stepsForFeedAds == 1) {
				JSONObject jsonTeamBoard = new JSONObject();
				if (ownFeed) {
					jsonTeamBoard.put("type", FeedItem.EDIT_TEXT_ITEM);
					newJArray.put(jsonTeamBoard);
				} else if (isTeam || (this.getActivity() != null && this.getActivity() instanceof WhatIFollowActivity)) {
					jsonTeamBoard.put("type", FeedItem.MATCH_BOARD_ITEM);
					newJArray.put(jsonTeamBoard);
				}

				if (!FanscupActivity.thisAppIsBannerAndRobaFree()) {
					JSONObject jsonAd = new JSONObject();
					jsonAd.put("type", FeedItem.AD);
					newJArray.put(jsonAd);
				}
			}

			// Uses the name count as the loop bound; the sorts keep every element, so feedJArray2
			// has this same length.
			for (int i = 0; i < length; i++) {
				JSONObject jObject2 = feedJArray2.getJSONObject(i);
				newJArray.put(jObject2);


				// Example with stepFeed 3 and repeat 1: an ad follows the items counted 3, 6, 9
				// and so on, since 6 >= 6 and (6 - 3) % 3 == 0; with repeat 0 only the item
				// counted 3 gets one.
				if ((!FanscupActivity.thisAppIsBannerAndRobaFree()) && (stepFeed > 0) && (stepsForFeedAds == stepFeed || (stepsForFeedAds >= stepFeed*2 && ((stepsForFeedAds-stepFeed) % stepFeed == 0) && repeat == 1))) {
					JSONObject jsonAd = new JSONObject();
					jsonAd.put("type", FeedItem.AD);
					newJArray.put(jsonAd);
				}

				// The counter runs on across pages, so ad spacing carries over page boundaries
				// until restartFeed resets it to 1.
				stepsForFeedAds++;
			}

			return newJArray;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Insertion sort by "date", newest first, using the "dd-MM-yyyy HH:mm" pattern; the result is
	 * then re-sorted by score. Any missing or unparsable date, or an empty input, raises inside
	 * the try and yields null.
	 */
	private JSONArray orderedJSONArray(JSONArray notGoodJSONArray) {
		if (notGoodJSONArray == null) {
			return null;
		}

		JSONArray goodJSONArray;
		String time;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		goodJSONArray = new JSONArray();
		JSONArray listaAux = new JSONArray();
		JSONObject objectTmp = new JSONObject();

		try {
			int size = notGoodJSONArray.length();
			objectTmp = notGoodJSONArray.getJSONObject(0);//NO CONTROLO QUE SEA NULO, pues falla el catch al ordenar
			goodJSONArray.put(0, objectTmp);


			for (int i = 1; i < size; i++) {
				boolean colocado = false;
				objectTmp = notGoodJSONArray.getJSONObject(i);
				time = objectTmp.getString("date");
				// The first element's date is parsed only when something is compared against it,
				// so a one-item page needs no valid date.
				Timestamp timestampTmp = new Timestamp(sdf.parse(time).getTime());

				for (int j = 0; j < goodJSONArray.length(); j++) { //goodJSONArray.length() damos por hecho que solo crecera no va a haber errores
					JSONObject objectTmp2 = goodJSONArray.getJSONObject(j);
					if (!colocado) {
						time = objectTmp2.getString("date");
						Timestamp timestampTmp2 = new Timestamp(sdf.parse(time).getTime());
						// The new item goes in front of the first strictly older one; items with
						// an equal date stay ahead of it, so ties keep their input order.
						if (timestampTmp.after(timestampTmp2)) {
							listaAux.put(objectTmp);
							colocado = true;
						}
					}
					listaAux.put(objectTmp2);
				}

				if (!colocado) {
					listaAux.put(objectTmp);
				}
				// The merged list is copied back and listaAux cleared, so each pass starts from
				// the list sorted so far.
				goodJSONArray = new JSONArray();
				for (int k = 0; k < listaAux.length(); k++) {
					goodJSONArray.put(k, listaAux.getJSONObject(k));
				}

				listaAux = new JSONArray();
			}
		}catch (Exception e) {
				e.printStackTrace();
				return null;
		}
		goodJSONArray = orderedByNewAlgorism(goodJSONArray);
		return goodJSONArray;
	}

	/**
	 * Insertion sort by "puntuacion", highest first, using the same placement rule as the date
	 * sort. Because equal scores keep their input order, items with the same score stay newest
	 * first. Example: scores 2, 5, 3 give [2], then [5, 2], then [5, 3, 2]. A missing score or an
	 * empty input yields null.
	 */
	private JSONArray orderedByNewAlgorism(JSONArray notGoodJSONArray) {
		if (notGoodJSONArray == null) {
			return null;
		}

		JSONArray goodJSONArray;
		double puntuacion;
		goodJSONArray = new JSONArray();
		JSONArray listaAux = new JSONArray();
		JSONObject objectTmp = new JSONObject();

		try {
			int size = notGoodJSONArray.length();
			objectTmp = notGoodJSONArray.getJSONObject(0);// No controlo que no sea nulo, para que falle el catch.
			goodJSONArray.put(0, objectTmp);


			for (int i = 1; i < size; i++) {
				boolean colocado = false;
				objectTmp = notGoodJSONArray.getJSONObject(i);
				puntuacion = objectTmp.getDouble("puntuacion");

				for (int j = 0; j < goodJSONArray.length(); j++) {
					JSONObject objectTmp2 = goodJSONArray.getJSONObject(j);
					if (!colocado) {
						double puntuacion2 = objectTmp2.getDouble("puntuacion");
						if (puntuacion > puntuacion2) {
							listaAux.put(objectTmp);
							colocado = true;
						}
					}
					listaAux.put(objectTmp2);
				}
				if (!colocado) {
					listaAux.put(objectTmp);
				}
				goodJSONArray = new JSONArray();
				for (int k = 0; k < listaAux.length(); k++) {
					goodJSONArray.put(k, listaAux.getJSONObject(k));
				}

				listaAux = new JSONArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return  goodJSONArray;
	}

	/**
	 * Fills the match board pager with the followed matches; status 1003 sends the user to login.
	 */
	private class MatchListener implements Method.OnMethodResponseListener {

		private FanscupActivity activity;

		public MatchListener(FanscupActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A stored activity that is finishing means the pager is gone with it, so the reply is
			// dropped.
			if (activity.isFinishing()) {
				return;
			}

			int status = ResponseParser.getStatusCode(response);
			switch (status) {
				case 200:
					JSONObject json = ResponseParser.getJSONObjectDataOrToastError(activity.getBaseContext(), response);
					if (json != null) {
						JSONArray matchesJsonArray = json.optJSONArray("partidos");
						final ArrayList<Match> matches = Match.matches(matchesJsonArray);
						if (matches.size() > 0) {
							// Before the match board row is bound, matchesViewPager is null;
							// setAdapter then throws, the exception is caught and the pager stays
							// empty until that row binds and asks again.
							try {
								pagerAdapter = new MatchesPagerAdapter(getFragmentManager(), matches);
								matchesViewPager.setAdapter(pagerAdapter);
							} catch (Exception e) {
								break;
							}
							matchesViewPager.setVisibility(View.VISIBLE);
						}
					}
					break;

				case 1003:
					activity.invalidTokenGoToLogin();
					break;
			}
		}
	}

	/**
	 * One page per match, built from the fragment's own fragment manager.
	 */
	private static class MatchesPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Match> matches;

		public MatchesPagerAdapter(FragmentManager fm, ArrayList<Match> matches) {
			super(fm);
			this.matches = matches;
		}

		@Override
		public Fragment getItem(int index) {
			return MatchesFragment.newInstance(matches.get(index));
		}

		@Override
		public int getCount() {
			return matches.size();
		}

		@Override
		public float getPageWidth(int position) {
			// Let the next page peek in when there is more than one match
			return matches.size() > 1 ? 0.95F : 1.0F;
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page whenever the data changes, so no match
		 * fragment is reused for another match.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}



	/**
	 * Maps each FeedItem to one of six row layouts by its type and binds it; like state and like
	 * counts are kept in the FeedItem objects so rebinding shows the current values.
	 */
	private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final int NEW_NUMBER = 0;
		private final int MULTIMEDIA_NUMBER = 1;
		private final int MESSAGE_NUMBER = 2;
		private final int AD_NUMBER = 3;
		private final int EDIT_TEXT_NUMBER = 4;
		private final int MATCH_BOARD_NUMBER = 5;
		private int stepFeed;

		private ArrayList<FeedItem> items;

		public FeedAdapter(ArrayList<FeedItem> items, int stepFeed) {
			this.items = items;
			this.stepFeed = stepFeed;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Types are matched case-insensitively; an unknown type gives -1, which onCreateViewHolder
		 * and onBindViewHolder both treat as a news row.
		 */
		@Override
		public int getItemViewType(int position) {
			if(items.get(position).type.equalsIgnoreCase(FeedItem.NEW)) {
				return NEW_NUMBER;
			} else if (items.get(position).type.equalsIgnoreCase(FeedItem.PHOTO) || items.get(position).type.equalsIgnoreCase(FeedItem.VIDEO)) {
				return MULTIMEDIA_NUMBER;
			} else if (items.get(position).type.equalsIgnoreCase(FeedItem.MESSAGE)) {
				return MESSAGE_NUMBER;
			} else if (items.get(position).type.equalsIgnoreCase(FeedItem.AD)) {
				return AD_NUMBER;
			} else if (items.get(position).type.equalsIgnoreCase(FeedItem.EDIT_TEXT_ITEM)) {
				return EDIT_TEXT_NUMBER;
			} else if (items.get(position).type.equalsIgnoreCase(FeedItem.MATCH_BOARD_ITEM)) {
				return MATCH_BOARD_NUMBER;
			}

			return  -1;
		}

		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder viewHolder;
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			View v;

			switch (viewType) {
				case NEW_NUMBER:
					v = inflater.inflate(R.layout.feed_item_news, viewGroup, false);
					viewHolder = new ViewHolderNews(v);
					break;

				case MULTIMEDIA_NUMBER:
					v = inflater.inflate(R.layout.feed_item_multimedia, viewGroup, false);
					viewHolder = new ViewHolderMultimedia(v);
					break;

				case MESSAGE_NUMBER:
					v = inflater.inflate(R.layout.feed_item_message, viewGroup, false);
					viewHolder = new ViewHolderMessage(v);
					break;

				case AD_NUMBER:
					v = inflater.inflate(R.layout.feed_item_ad, viewGroup, false);
					viewHolder = new ViewHolderAd(v);
					break;

				case EDIT_TEXT_NUMBER:
					v = inflater.inflate(R.layout.feed_item_edit_text, viewGroup, false);
					viewHolder = new ViewHolderEditText(v);
					break;

				case MATCH_BOARD_NUMBER:
					v = inflater.inflate(R.layout.feed_item_match_board, viewGroup, false);
					viewHolder = new ViewHolderMatchBoard(v);
					break;

				default:
					v = inflater.inflate(R.layout.feed_item_news, viewGroup, false);
					viewHolder = new ViewHolderNews(v);
					break;
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			switch (viewHolder.getItemViewType()) {
				case NEW_NUMBER:
					ViewHolderNews viewHolderNews = (ViewHolderNews) viewHolder;
					configureViewHolderNews(viewHolderNews, position);
					break;

				case MULTIMEDIA_NUMBER:
					ViewHolderMultimedia viewHolderMultimedia = (ViewHolderMultimedia) viewHolder;
					configureViewHolderMultimedia(viewHolderMultimedia, position);
					break;

				case MESSAGE_NUMBER:
					ViewHolderMessage viewHolderMessage = (ViewHolderMessage) viewHolder;
					configureViewHolderMessage(viewHolderMessage, position);
					break;

				case AD_NUMBER:
					ViewHolderAd viewHolderAd = (ViewHolderAd) viewHolder;
					configureViewHolderAd(viewHolderAd, position);
					break;

				case EDIT_TEXT_NUMBER:
					ViewHolderEditText viewHolderEditText = (ViewHolderEditText) viewHolder;
					configureViewHolderEditText(viewHolderEditText);
					break;

				case MATCH_BOARD_NUMBER:
					ViewHolderMatchBoard viewHolderMatchBoard = (ViewHolderMatchBoard) viewHolder;
					configureViewHolderMatchBoard(viewHolderMatchBoard);
					break;

				default:
					ViewHolderNews viewHolderDefault = (ViewHolderNews) viewHolder;
					configureViewHolderNews(viewHolderDefault, position);
					break;

			}


		}

		/**
		 * Keeps the row's pager in the fragment field that MatchListener fills, then asks for the
		 * matches so the freshly bound pager gets content.
		 */
		private void configureViewHolderMatchBoard(ViewHolderMatchBoard viewHolderMatchBoard) {
			matchesViewPager = viewHolderMatchBoard.viewPager;
			updateFollowedMatches();
		}

		private class ViewHolderMatchBoard extends ViewHolder {
			public ViewPager viewPager;

			public ViewHolderMatchBoard(View v) {
				super(v, FeedItem.MATCH_BOARD_ITEM);
				viewPager = (ViewPager) v.findViewById(R.id.viewpager_matches);
			}
		}

		/**
		 * Lets the profile owner post a message: tapping the row opens a dialog, and a non-empty
		 * message is sent to the profile's user through SetMessageForUserFanscup.
		 */
		private void configureViewHolderEditText(ViewHolderEditText viewHolderEditText) {
			final Activity activity = getActivity();
			if ((activity == null) || (activity.isFinishing())) {
				return;
			}
			final Context context = activity.getBaseContext();
			if (context == null) {
				return;
			}

			viewHolderEditText.commentToolbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity == null || context == null) {
						return;
					}
					LayoutInflater inflater = activity.getLayoutInflater();
					final View insertCode = inflater.inflate(R.layout.insert_code, null);
					final EditText editTextCode = (EditText) insertCode.findViewById(R.id.code);
					editTextCode.setHint(activity.getString(R.string.comment));
					editTextCode.setTypeface(fontRobotoCondensedRegular);

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.write_comment);
					builder.setView(insertCode);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					// The buttons are fetched after show(), since AlertDialog creates them only
					// then; the listeners set on them replace the builder's empty ones and decide
					// when to dismiss.
					final AlertDialog dialog = builder.create();
					dialog.show();

					Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					buttonPositive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A visitor without a real login gets the login dialog instead of
							// posting anything.
							if (!Session.getInstance().isRealUserLoggedIn()) {
								((FanscupActivity) activity).showLoginDialog();
								dialog.dismiss();
								return;
							}
							String msg = editTextCode.getText().toString();
							if (msg == null || msg.equalsIgnoreCase("")) {
								Toast toast = Toast.makeText(context, activity.getString(R.string.code_is_empty), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();

								dialog.dismiss();
							} else {
								// The cast requires the host to be a ProfileActivity; the comment
								// box row is only added when ownFeed is true.
								ProfileActivity userActivity = (ProfileActivity) activity;
								if (userActivity == null) {
									dialog.dismiss();
									return;
								}

								String userId = userActivity.getProfileUserId();
								if (userId == null) {
									dialog.dismiss();
									return;
								}
								String token = Session.getInstance().getToken(context);

								SetMessageForUserFanscup setMessageForUserFanscup = new SetMessageForUserFanscup(new SetMessageListener(activity, context), token, userId, msg, null);
								AsyncTaskHelper.startMyTask(setMessageForUserFanscup);

								dialog.dismiss();
							}
						}
					});
					Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					buttonNegative.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
		}

		/**
		 * Handles the reply to a posted message: status 1003 sends the user to login, and a reply
		 * with data broadcasts "event-message_send", which makes updateComments reload the feed.
		 */
		private class SetMessageListener implements Method.OnMethodResponseListener {

			private Context context;
			private Activity activity;
			public SetMessageListener(Activity activity, Context context) {
				this.activity = activity;
				this.context = context;
			}

			@Override
			public void onMethodResponse(Method method, JSONObject response) {
				int status = ResponseParser.getStatusCode(response);

				if (status == 1003) {
					FanscupActivity fanscupActivity = (FanscupActivity) activity;
					fanscupActivity.invalidTokenGoToLogin();
				}

				JSONObject json = ResponseParser.getJSONObjectDataOrToastError(context, response);
				if (json != null) {
					// Now, update comments
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("event-message_send"));
				}
			}
		}

		/**
		 * Rows with this layout use the two-argument ViewHolder constructor, so the shared like
		 * and comment widgets stay null here.
		 */
		private class ViewHolderEditText extends ViewHolder {
			public LinearLayout commentToolbar;
			public TextView sendCommentTextView;

			public ViewHolderEditText(View v) {
				super(v, FeedItem.EDIT_TEXT_ITEM);
				commentToolbar = (LinearLayout) v.findViewById(R.id.toolbar);
				sendCommentTextView = (TextView) v.findViewById(R.id.commentText);
				sendCommentTextView.setTypeface(fontRobotoCondensedRegular);
			}
		}

		/**
		 * Picks which preloaded ad view goes into this row, cycling through adViews by the ad's
		 * order in the list.
		 */
		private void configureViewHolderAd(ViewHolderAd viewHolderAd, int position) {
			Activity activity = getActivity();
			if ((activity == null) || (activity.isFinishing())) {
				return;
			}
			int num = 0;
			if (adViews != null && adViews.size() > 0) {
				if (position > 1) {
					// Example with stepFeed 3 and a header row: ad rows sit at positions 1, 5 and
					// 9 and get views 0, (5-1)/4 = 1 and (9-1)/4 = 2, wrapping at MAX_ROBA_LOADED;
					// positions 0 and 1 always get view 0.
					num = ((position-1) / (stepFeed+1)) % MAX_ROBA_LOADED;
				}
				viewHolderAd.setAdView(adViews.get(num));
			}
		}

		private class ViewHolderAd extends ViewHolder {
			private View adView;
			private RelativeLayout adLayout;

			public ViewHolderAd(View v) {
				super(v, FeedItem.AD);
				adLayout = (RelativeLayout) v.findViewById(R.id.adViewFeed);
			}

			/**
			 * A View can have only one parent, so the ad view is removed from the row that held it
			 * before, which clears that whole container, and then moved here.
			 */
			public void setAdView(View adView) {
				this.adView = adView;
				if (this.adView != null) {
					ViewGroup parentViewGroup = (ViewGroup) adView.getParent();
					if (parentViewGroup != null) {
						parentViewGroup.removeAllViews();
					}
				}
				adLayout.removeAllViews();
				adLayout.addView(adView);
				adLayout.setVisibility(View.VISIBLE);
			}
		}

		private class ViewHolder extends RecyclerView.ViewHolder {
			public CardView cardView;
			public RoundedImageView imageView;
			public TextView userNameTextView;
			public TextView userActionTextView;
			public TextView dateTextView;

			public LinearLayout likesAndCommentsLayout;
			public TextView votesTextView;
			public TextView commentsTextView;

			public LinearLayout likeButton;
			public TextView likeText;
			public TextView likeIcon;

			public LinearLayout commentButton;
			public TextView commentIcon;

			public LinearLayout shareButton;
			public TextView shareIcon;

			public FrameLayout premiumLayout;
			public TextView premiumLaurel;
			public TextView premiumChar;

			/**
			 * Sets none of the shared fields; it serves the ad, comment box and match board rows,
			 * which never reach configureViewHolder.
			 */
			public ViewHolder(View v, String type) {
				super(v);
			}

			/**
			 * Looks up the header, counter and action widgets every content row shares and sets
			 * their icon glyphs; it reads the font field, so the typefaces must already be loaded.
			 */
			public ViewHolder(View v) {
				super(v);

				imageView = (RoundedImageView) v.findViewById(R.id.feed_avatar);

				userNameTextView = (TextView) v.findViewById(R.id.feed_user_name);

				userActionTextView = (TextView) v.findViewById(R.id.feed_user_action);

				dateTextView = (TextView) v.findViewById(R.id.feed_date);

				likesAndCommentsLayout = (LinearLayout) v.findViewById(R.id.number_likes_and_coments);

				votesTextView = (TextView) v.findViewById(R.id.number_likes);
				commentsTextView = (TextView) v.findViewById(R.id.number_comments);

				likeButton = (LinearLayout) v.findViewById(R.id.feed_like_layout);
				likeText = (TextView) v.findViewById(R.id.feed_like_text);
				likeIcon = (TextView) v.findViewById(R.id.feed_like);
				likeIcon.setTypeface(font);
				likeIcon.setText("\ue80f");

				commentButton = (LinearLayout) v.findViewById(R.id.feed_comment_layout);
				commentIcon = (TextView) v.findViewById(R.id.feed_comment);
				commentIcon.setTypeface(font);
				commentIcon.setText("\ue801");

				shareButton = (LinearLayout) v.findViewById(R.id.feed_share_layout);
				shareIcon = (TextView) v.findViewById(R.id.feed_share);
				shareIcon.setTypeface(font);
				shareIcon.setText("\ue80c");

				premiumLayout = (FrameLayout) v.findViewById(R.id.premium_layout_feed);
				premiumLaurel = (TextView) v.findViewById(R.id.premium_laurel_feed);
				premiumLaurel.setTypeface(font);
				premiumLaurel.setText("\ue869");
				premiumChar = (TextView) v.findViewById(R.id.premium_char_feed);
			}
		}

		private class ViewHolderMessage extends ViewHolder {
			public TextView contentTextView;

			public ViewHolderMessage(View v) {
				super(v);
				cardView = (CardView) v.findViewById(R.id.card_view_message);
				contentTextView = (TextView) v.findViewById(R.id.feed_text_content);
			}
		}

		private class ViewHolderMultimedia extends ViewHolder {
			public TextView upperTitleTextView;
			public ImageView contentImageView;
			public ProgressBar progressBar;
			public ImageView playButton;

			public ViewHolderMultimedia(View v) {
				super(v);

				cardView = (CardView) v.findViewById(R.id.card_view_multimedia);
				upperTitleTextView = (TextView) v.findViewById(R.id.upper_title);
				contentImageView = (ImageView) v.findViewById(R.id.feed_multimedia_content);
				progressBar = (ProgressBar) v.findViewById(R.id.progress);
				playButton = (ImageView) v.findViewById(R.id.play);
			}
		}

		private class ViewHolderNews extends ViewHolder {
			public TextView titleTextView;
			public ImageView contentNewImageView;
			public TextView contentTextView;

			public ViewHolderNews(View v) {
				super(v);

				cardView = (CardView) v.findViewById(R.id.card_view_news);

				titleTextView = (TextView) v.findViewById(R.id.feed_title_content);
				titleTextView.setTypeface(fontRobotoCondensedBold);
				contentNewImageView = (ImageView) v.findViewById(R.id.new_photo_content);
				contentTextView = (TextView) v.findViewById(R.id.feed_text_content);
			}
		}

		/**
		 * Applies a like change reported by another screen; an out-of-range position is ignored
		 * and an unlike never takes the count below 0.
		 */
		public void updateLike(int i, boolean likeIt) {
			if (items == null || i >= items.size()) {
				return;
			}

			items.get(i).likeit = likeIt;
			if (likeIt) {
				items.get(i).numlikes++;
			} else {
				if (items.get(i).numlikes > 0) {
					items.get(i).numlikes--;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Binds what news, photo, video and message rows share: avatar, name, action, date,
		 * counts, like colour, share and premium badge. Avatar and name taps open the author's
		 * profile.
		 */
		private void configureViewHolder(final ViewHolder viewHolder, final Activity activity, final FeedItem feedItem) {


			final Context context = activity.getBaseContext();
			if (feedItem.userPic != null && !feedItem.userPic.equalsIgnoreCase("") && !feedItem.userPic.equalsIgnoreCase("null")) {
				Picasso.with(context)
						.load(feedItem.userPic)
						.error(R.drawable.user)
						.placeholder(R.drawable.user)
						.into(viewHolder.imageView);
			}
			viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startProfileActivity(activity, context, feedItem);
				}
			});

			viewHolder.userNameTextView.setText(feedItem.userName);
			viewHolder.userNameTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startProfileActivity(activity, context, feedItem);
				}
			});

			if (feedItem.action.equalsIgnoreCase(FeedItem.NOTICIA)) {
				viewHolder.userActionTextView.setText(R.string.post_new);
			} else if (feedItem.action.equalsIgnoreCase(FeedItem.COMMENT)) {
				viewHolder.userActionTextView.setText(R.string.comment_new);
			}

			viewHolder.dateTextView.setText(feedItem.date);

			// Counters are hidden first so a recycled row does not keep another item's counts;
			// each becomes visible only when its value is above 0.
			viewHolder.likesAndCommentsLayout.setVisibility(View.GONE);
			viewHolder.votesTextView.setVisibility(View.GONE);
			viewHolder.commentsTextView.setVisibility(View.GONE);

			if (feedItem.numlikes > 0) {
				viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);
				viewHolder.votesTextView.setVisibility(View.VISIBLE);
				viewHolder.votesTextView.setText(Integer.toString(feedItem.numlikes) + " " + context.getString(R.string.like));
			}

			if (feedItem.totalComments > 0) {
				viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);

				viewHolder.commentsTextView.setVisibility(View.VISIBLE);
				viewHolder.commentsTextView.setText(Integer.toString(feedItem.totalComments) + " " + context.getString(R.string.comments));
			}

			if (feedItem.likeit) {
				viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.red));
				viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.black_fanscup));
				viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.black_fanscup));
			}

			viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentAction.shareLink(activity, feedItem.shareURL);
				}
			});

			if (feedItem.isPremium) {
				viewHolder.premiumLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.premiumLayout.setVisibility(View.GONE);
			}
		}

		/**
		 * On a profile screen, tapping the user being viewed (name compared case-insensitively)
		 * shows a toast instead of opening the same profile again; every other tap opens that
		 * user's profile.
		 */
		private void startProfileActivity(Activity activity, Context context, FeedItem feedItem) {
			if (activity instanceof ProfileActivity) {
				String actualUsername = null;
				if (activity != null) {
					actualUsername = ((ProfileActivity)activity).getActualViewingUsername();
				}

				if (actualUsername != null && actualUsername.equalsIgnoreCase(feedItem.userName)) {
					Toast.makeText(context, R.string.actual_user, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("userID", feedItem.userId);
					activity.startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
				}
			} else {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("userID", feedItem.userId);
				activity.startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
			}

		}

		/**
		 * Binds a news row; tapping the card loads the full article through GetDetailFanscup and
		 * opens it from GetNewListener, while the comment and count areas open the comments
		 * screen.
		 */
		private void configureViewHolderNews(final ViewHolderNews viewHolderNews, final int position) {

			final FeedItem feedItem = items.get(position);
			Activity activity = getActivity();
			if ((activity == null) || (activity.isFinishing())) {
				return;
			}
			final Context context = activity.getBaseContext();

			configureViewHolder(viewHolderNews, activity, feedItem);

			// The title is upper-cased before the HTML is parsed, so tags and entity names are
			// upper-cased as well.
			viewHolderNews.titleTextView.setText(Html.fromHtml(feedItem.title.toUpperCase()));

			// isFoto "1" shows the picture. Otherwise the image view is hidden, so a recycled row
			// shows no earlier item's picture.
			if (feedItem.isFoto.equalsIgnoreCase("1")) {
				viewHolderNews.contentNewImageView.setVisibility(View.VISIBLE);
				if (feedItem.photoURL != null && !feedItem.photoURL.equalsIgnoreCase("") && !feedItem.photoURL.equalsIgnoreCase("null")) {
					Picasso.with(activity.getBaseContext())
							.load(feedItem.photoURL)
							.error(R.drawable.empty)
							.placeholder(R.color.gray5)
							.into(viewHolderNews.contentNewImageView, new Callback() {
								@Override
								public void onSuccess() {

								}

								@Override
								public void onError() {
									viewHolderNews.contentNewImageView.setImageResource(R.drawable.empty);
								}
							});
				}
			} else {
				viewHolderNews.contentNewImageView.setVisibility(View.GONE);
			}

			viewHolderNews.contentTextView.setText(Html.fromHtml(feedItem.description));

			viewHolderNews.cardView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((FanscupActivity)activity).showActionProgresDialog(getString(R.string.please_wait_ellipsis));

					GetDetailFanscup getNew = new GetDetailFanscup(new GetNewListener(feedItem, position, (FanscupActivity)activity), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);
					AsyncTaskHelper.startMyTask(getNew);
				}
			});

			viewHolderNews.likesAndCommentsLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startNewsCommentsActivity(context, activity, feedItem);
				}
			});

			viewHolderNews.commentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startNewsCommentsActivity(context, activity, feedItem);
				}
			});

			viewHolderNews.likeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String token = Session.getInstance().getToken(context);
					// With no token or a phantom session a like is not sent; the login dialog is
					// shown instead.
					if (token == null || Session.getInstance().isPhantomSession()) {
						showPhantomPopUp(activity);
					} else {

						LikeItFanscup likeNewsFanscup = new LikeItFanscup(new LikeListener(context), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);

						DisLikeItFanscup disLikeNewsFanscup = new DisLikeItFanscup(new LikeListener(context), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);

						updateNumLikes(context, activity, feedItem, viewHolderNews, likeNewsFanscup, disLikeNewsFanscup);
					}

				}
			});

		}

		/**
		 * Updates the row at once, before the server answers, then starts the like or unlike task;
		 * LikeListener reacts only to status 1003. Because notifyDataSetChanged follows, the row
		 * is rebound from feedItem: 4 likes become 5 with a like and 4 again with the next tap.
		 */
		private void updateNumLikes(Context context, Activity activity, FeedItem feedItem, ViewHolder viewHolder, TokenMethod likeFanscup, TokenMethod disLikeFanscup) {
			if (!feedItem.likeit) {
				AsyncTaskHelper.startMyTask(likeFanscup);

				viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);
				viewHolder.votesTextView.setVisibility(View.VISIBLE);
				viewHolder.votesTextView.setText(Integer.toString(feedItem.numlikes++) + " " + context.getString(R.string.like));
				viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.red));
				viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.red));

				feedItem.likeit = true;
			} else {
				AsyncTaskHelper.startMyTask(disLikeFanscup);
				int newNumlikes = feedItem.numlikes;
				feedItem.numlikes = newNumlikes - 1;

				viewHolder.likeIcon.setTextColor(context.getResources().getColor(R.color.black_fanscup));
				viewHolder.likeText.setTextColor(context.getResources().getColor(R.color.black_fanscup));
				viewHolder.votesTextView.setText(Integer.toString(newNumlikes) + " " + context.getString(R.string.like));
				if (newNumlikes <= 0) {
					viewHolder.likesAndCommentsLayout.setVisibility(View.GONE);
					viewHolder.votesTextView.setVisibility(View.GONE);
				} else {
					viewHolder.likesAndCommentsLayout.setVisibility(View.VISIBLE);
					viewHolder.votesTextView.setVisibility(View.VISIBLE);
				}

				feedItem.likeit = false;
			}
			notifyDataSetChanged();
		}

		/**
		 * Like replies are not checked for success; only status 1003 is acted on, by sending the
		 * user to login.
		 */
		private class LikeListener implements Method.OnMethodResponseListener {

			private Context context;

			public LikeListener(Context context) {
				this.context = context;
			}

			@Override
			public void onMethodResponse(Method method, JSONObject response) {
				int status = ResponseParser.getStatusCode(response);

				if (status == 1003) {
					FanscupActivity fanscupActivity = (FanscupActivity) getActivity();
					fanscupActivity.invalidTokenGoToLogin();
				}
			}
		}

		private void showPhantomPopUp(Activity activity) {

			if(activity instanceof FanscupActivity){
				((FanscupActivity)activity).showLoginDialog();
			}
		}

		/**
		 * NewsCommentsActivity reads its item from static fields, so they must be set before it
		 * starts; request code 1 is used.
		 */
		private void startNewsCommentsActivity(Context context, Activity activity, FeedItem feedItem) {
			NewsItem newsItem = new NewsItem(feedItem.item_id, feedItem.title, feedItem.photoURL, feedItem.userName, feedItem.date, feedItem.numlikes, feedItem.totalComments);

			Intent intent = new Intent(context, NewsCommentsActivity.class);
			NewsCommentsActivity.newsItem = newsItem;
			NewsCommentsActivity.pageFanscupId = feedItem.pageFanscupId;
			activity.startActivityForResult(intent, 1);

			notifyDataSetChanged();
		}

		/**
		 * Opens a news item once its details arrive; the JSON goes through the static
		 * NewFromFeedActivity.dataParameter and the row position goes out as "Num like", which
		 * comes back to updateLike.
		 */
		private class GetNewListener implements Method.OnMethodResponseListener {

			private FeedItem feedItem;
			private int position;
			private Context context;
			private FanscupActivity activity;

			public GetNewListener(FeedItem feedItem, int position, FanscupActivity activity) {
				this.feedItem = feedItem;
				this.position = position;
				this.activity = activity;
				this.context = activity.getBaseContext();
			}

			@Override
			public void onMethodResponse(Method method, JSONObject response) {
				// Closes the dialog the card tap opened, whatever the status.
				activity.hideActionProgresDialog();

				int status = ResponseParser.getStatusCode(response);
				switch (status) {
					case 200:
						JSONObject json = ResponseParser.getJSONObjectDataOrToastError(context, response);
						if (json != null) {
							Intent intentNew = new Intent(context, NewFromFeedActivity.class);
							intentNew.putExtra("pageFanscupId New From Feed", feedItem.pageFanscupId);
							intentNew.putExtra("author News From Feed", feedItem.userName);
							intentNew.putExtra("share link url", feedItem.shareURL);
							intentNew.putExtra("Num like", position);
							NewFromFeedActivity.dataParameter = json;
							activity.startActivityForResult(intentNew, FanscupActivity.REQUEST_LOGOUT);
						}
						break;
					case 1003:
						activity.invalidTokenGoToLogin();
						break;
				}
			}
		}

		/**
		 * Binds a photo or video row: photos show imageBig and open a detail screen after
		 * GetPhotoFanscup, videos show their thumb and open videoURL with ACTION_VIEW.
		 */
		private void configureViewHolderMultimedia(final ViewHolderMultimedia viewHolderMultimedia, final int position) {

			final FeedItem feedItem = items.get(position);

			final String type = feedItem.type;

			Activity activity = getActivity();
			if ((activity == null) || (activity.isFinishing())) {
				return;
			}
			final Context context = activity.getBaseContext();

			configureViewHolder(viewHolderMultimedia, activity, feedItem);

			viewHolderMultimedia.upperTitleTextView.setText(Html.fromHtml(feedItem.title));

			if (feedItem.action.equalsIgnoreCase(FeedItem.UPLOAD) && type.equalsIgnoreCase(FeedItem.PHOTO)) {
				viewHolderMultimedia.userActionTextView.setText(R.string.post_photo);
			} else if(feedItem.action.equalsIgnoreCase(FeedItem.COMMENT) && type.equalsIgnoreCase(FeedItem.PHOTO)) {
				viewHolderMultimedia.userActionTextView.setText(R.string.comment_photo);
			} else if(feedItem.action.equalsIgnoreCase(FeedItem.UPLOAD) && type.equalsIgnoreCase(FeedItem.VIDEO)) {
				viewHolderMultimedia.userActionTextView.setText(R.string.post_video);
			} else if(feedItem.action.equalsIgnoreCase(FeedItem.COMMENT) && type.equalsIgnoreCase(FeedItem.VIDEO)) {
				viewHolderMultimedia.userActionTextView.setText(R.string.comment_video);
			}

			// The progress bar and the image view (hidden by an earlier failed load) are shown and
			// the play button hidden until the image loads. The play button then appears only for
			// videos.
			viewHolderMultimedia.progressBar.setVisibility(View.VISIBLE);
			viewHolderMultimedia.playButton.setVisibility(View.GONE);
			viewHolderMultimedia.contentImageView.setVisibility(View.VISIBLE);

			// Photos load the large image and videos their thumbnail; an empty or "null" URL skips
			// loading altogether.
			String url = (type.equalsIgnoreCase(FeedItem.PHOTO)) ? feedItem.imageBig: feedItem.thumb;
			if (url != null && !url.equalsIgnoreCase("") && !url.equalsIgnoreCase("null")) {
				Picasso.with(context)
						.load(url)
						.into(viewHolderMultimedia.contentImageView, new Callback() {

							@Override
							public void onSuccess() {
								viewHolderMultimedia.progressBar.setVisibility(View.GONE);
								if (type.equalsIgnoreCase(FeedItem.VIDEO)) {
									viewHolderMultimedia.playButton.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onError() {
								viewHolderMultimedia.contentImageView.setVisibility(View.GONE);
								viewHolderMultimedia.progressBar.setVisibility(View.GONE);
							}
						});
			}

			viewHolderMultimedia.cardView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				if (type.equalsIgnoreCase(FeedItem.PHOTO)) {
					((FanscupActivity)activity).showActionProgresDialog(getString(R.string.please_wait_ellipsis));
					// The dialog is closed by GetPhotoListener when the reply arrives.
					GetPhotoFanscup getPhoto = new GetPhotoFanscup(new GetPhotoListener(position, context, (FanscupActivity)activity, feedItem.pageFanscupId), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);
					AsyncTaskHelper.startMyTask(getPhoto);
				} else {
					Uri uri = Uri.parse(feedItem.videoURL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
				}
			});

			viewHolderMultimedia.likesAndCommentsLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startMultimediaCommentsActivity(context, activity, feedItem);
				}
			});

			viewHolderMultimedia.commentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startMultimediaCommentsActivity(context, activity, feedItem);
				}
			});

			viewHolderMultimedia.likeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String token = Session.getInstance().getToken(context);
					if (token == null || Session.getInstance().isPhantomSession()) {
						showPhantomPopUp(activity);
					} else {

						TokenMethod likeMultimediaFanscup;
						TokenMethod disLikeMultimediaFanscup;
						// Photo and video likes use different API tasks; both reuse updateNumLikes
						// for the row update.
						if (feedItem.type.equalsIgnoreCase(FeedItem.PHOTO)) {
							likeMultimediaFanscup = new LikePhotoFanscup(new LikeListener(context), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);

							disLikeMultimediaFanscup = new DisLikePhotoFanscup(new LikeListener(context), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);
						} else {
							likeMultimediaFanscup = new LikeVideoFanscup(new LikeListener(context), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);

							disLikeMultimediaFanscup = new DisLikeVideoFanscup(new LikeListener(context), Session.getInstance().getToken(context), feedItem.item_id, feedItem.pageFanscupId);
						}

						updateNumLikes(context, activity, feedItem, viewHolderMultimedia, likeMultimediaFanscup, disLikeMultimediaFanscup);
					}
				}
			});

		}

		/**
		 * Opens the photo viewer on a one-photo collection built from the reply; the viewer is set
		 * up through static fields of MultimediaDetailActivity, assigned just before it starts.
		 */
		private class GetPhotoListener implements Method.OnMethodResponseListener {

			private int position;
			private Context context;
			private FanscupActivity activity;
			private String pageFanscupId;

			public GetPhotoListener(int position, Context context, FanscupActivity activity, String pageFanscupId) {
				this.position = position;
				this.context = context;
				this.activity = activity;
				this.pageFanscupId = pageFanscupId;
			}


			@Override
			public void onMethodResponse(Method method, JSONObject response) {
				activity.hideActionProgresDialog();

				int status = ResponseParser.getStatusCode(response);
				switch (status) {
					case 200:
						JSONObject json = ResponseParser.getJSONObjectDataOrToastError(context, response);
						if (json != null) {
							final Intent intentPhoto = new Intent(context, MultimediaDetailActivity.class);
							intentPhoto.putExtra("Page Fanscup ID", pageFanscupId);
							MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
							CollectionInfo collectionInfo = new CollectionInfo();
							JSONArray jArray = new JSONArray();
							jArray.put(json);
							collectionInfo.setCollection(jArray);
							collectionInfo.setRecords(1);
							collectionInfo.setCurrentLastPage(1);
							MultimediaDetailActivity.collectionInfoParameter = collectionInfo;
							MultimediaDetailActivity.startAtIndexParameter = 0;
							// The row position is handed over so the viewer's like changes can be
							// applied back to this row.
							MultimediaDetailActivity.likePositionParameter = position;

							activity.startActivityForResult(intentPhoto, FanscupActivity.REQUEST_LOGOUT);
						}

						break;
					case 1003:
						activity.invalidTokenGoToLogin();
						break;
				}
			}
		}

		/**
		 * Sets the session's current team to the item's page, then opens the comments screen with
		 * a photo or video id. The title and thumbnail extras are added only when they are neither
		 * empty nor "null".
		 */
		private void startMultimediaCommentsActivity(Context context, Activity activity, FeedItem feedItem) {
			Team team = new Team(null, feedItem.pageFanscupId, null);
			Session.getInstance().setCurrentTeam(team);

			Intent intent = new Intent(context, MultimediaCommentsActivity.class);
			if (feedItem.type.equalsIgnoreCase(FeedItem.PHOTO)) {
				intent.putExtra("photoId", feedItem.item_id);
			} else {
				intent.putExtra("videoId", feedItem.item_id);
			}
			intent.putExtra("pageFanscupId", feedItem.pageFanscupId);
			String title = feedItem.title;
			if (!title.equals("null") && title.length() > 0) {
				intent.putExtra("title", title);
			}
			// Photos use the image field here, not the imageBig loaded in the row.
			String thumbnail = (feedItem.type.equalsIgnoreCase(FeedItem.PHOTO)) ? feedItem.image : feedItem.thumb;
			if (!thumbnail.equals("null") && thumbnail.length() > 0) {
				intent.putExtra("thumbnail", thumbnail);
			}
			activity.startActivityForResult(intent, 1);
		}

		/**
		 * Binds a message row; like and share are hidden and both the count area and the comment
		 * button open the message's comments.
		 */
		private void configureViewHolderMessage(ViewHolderMessage viewHolderMessage, final int position) {

			final FeedItem feedItem = items.get(position);
			Activity activity = getActivity();
			if ((activity == null) || (activity.isFinishing())) {
				return;
			}
			final Context context = activity.getBaseContext();

			configureViewHolder(viewHolderMessage, activity, feedItem);

			if(feedItem.action.equalsIgnoreCase(FeedItem.UPLOAD)) {
				viewHolderMessage.userActionTextView.setText(R.string.post_comment);
			} else if(feedItem.action.equalsIgnoreCase(FeedItem.COMMENT)) {
				viewHolderMessage.userActionTextView.setText(R.string.comment_comment);
			}

			viewHolderMessage.contentTextView.setText(feedItem.body);

			// Only message rows are recycled into this layout, so hiding these buttons here does
			// not affect other types.
			viewHolderMessage.likeButton.setVisibility(View.GONE);
			viewHolderMessage.shareButton.setVisibility(View.GONE);

			viewHolderMessage.likesAndCommentsLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startMessageCommentsActivity(context, activity, feedItem);
				}
			});

			viewHolderMessage.commentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startMessageCommentsActivity(context, activity, feedItem);
				}
			});

		}

		/**
		 * UserCommentsActivity takes its comment, user and page ids from static fields, so they
		 * are set before the activity starts.
		 */
		private void startMessageCommentsActivity(Context context, Activity activity, FeedItem feedItem) {
			Intent intent = new Intent(context, UserCommentsActivity.class);
			UserCommentsActivity.commentParameter = feedItem.item_id;
			UserCommentsActivity.userIdParameter = feedItem.userId;
			UserCommentsActivity.pageFanscupId = feedItem.pageFanscupId;
			activity.startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
		}
	}
}
