/*
 * Shows one comment as a header above its thread of replies, loads those replies from the server
 * page by page and posts new replies. The host activity must implement
 * SubCommentsFragmentDelegate, which builds the fetch and insert request objects; the fragment
 * starts them through AsyncTaskHelper and handles their results in two inner listeners. setParams
 * picks the parent comment and triggers a fetch of page 1. Each page response is reversed and
 * merged into the shared SubCommentsAdapter, and further pages are requested one at a time until
 * the merged count reaches the server's record total. The updating flag stops requestPage from
 * starting a second fetch while one is running.
 */
package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.GetSubCommentsFanscup;
import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.RoundedImageView;
import com.elvovel.widget.SubCommentsAdapter;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCommentsFragment extends FanscupFragment {
	private SubCommentsFragmentDelegate subCommentsFragmentDelegate;
	private String itemId;
	private String pageFanscupId;
	private JSONObject comment;
	/**
	 * Total number of replies reported by the last page response; paging continues while fewer
	 * than this have been merged.
	 */
	private int records;
	/**
	 * Highest page merged so far; a response is accepted only for page 1 or for the page right
	 * after this one.
	 */
	private int currentLastPage;
	private SubCommentsAdapter subCommentsAdapter;
	/**
	 * True from the start of a fetch until its response arrives; requestPage refuses to start
	 * another fetch meanwhile, and updateUI shows the progress bar while it is set.
	 */
	private boolean updating;
	/**
	 * Time of the last merged response, reset to 0 when the parent comment changes.
	 */
	private long lastUpdatedTimeMillis;
	private OnUpdateListener onUpdateListener;
	private LinearLayout header;
	private FrameLayout premiumLayout;
	private RoundedImageView avatarImageView;
	private TextView authorTextView;
	private TextView bodyTextView;
	private TextView commentsTextView;
	private TextView commentsIcon;
	private TextView dateTextView;
	private ListView listView;
	private ProgressBar progressBar;
	private EditText commentEditText;
	/**
	 * Typefaces are created from assets on the first onCreateView and kept for later view
	 * recreations.
	 */
	private Typeface font;
	private Typeface mFont;
	private Typeface fontRobotoCondensedBold;
	
	/**
	 * Starts with no comment, page 1 and an empty adapter; the adapter is created here, not in
	 * onCreateView, so the same adapter with its loaded replies is reattached each time the view
	 * is built.
	 */
	public SubCommentsFragment () {
		itemId = null;
		pageFanscupId = null;
		comment = null;
		records = 0;
		currentLastPage = 1;
		subCommentsAdapter = new SubCommentsAdapter();
		updating = false;
		lastUpdatedTimeMillis = 0;
	}
	
	/**
	 * Posts the text in the edit field as a reply to the current comment; called from the send
	 * button, and each failed check below ends the call, either silently or with a prompt.
	 */
	public void comment () {
		if (subCommentsFragmentDelegate != null) {
			String token = Session.getInstance().getToken(getActivity());
			// A missing token or a phantom session gets performAction(21) instead of a post,
			// before any other check runs.
			if (token == null || Session.getInstance().isPhantomSession()) {
				performAction(21);
				return;
			}
			
			if (comment == null || itemId == null) {
				return;
			}
			String commentId = comment.optString("comment_id");
			// optString yields the text "null" for a JSON null and an empty string for a missing
			// key, so both mean there is no id to reply to.
			if (commentId.equals("null") || commentId.length() == 0) {
				return;
			}
			
			if ( commentEditText != null ) {
				String body = commentEditText.getText().toString();
				if (body.length() == 0)
					return;
				
				{
					// The session's current site id takes precedence and the stored pageFanscupId
					// is only a fallback; the result is written back so later fetches use the same
					// page.
					String currentPageFanscupId = Session.getInstance().getCurrentSiteId();
					if(currentPageFanscupId == null)
						currentPageFanscupId = pageFanscupId;
					pageFanscupId = currentPageFanscupId;
				}
				
				Session session = Session.getInstance();
				// Non-gold users who have a favourite team may post only on that team's page;
				// anywhere else they get the participation dialog and nothing is sent. Gold users
				// and users without a favourite team skip this check.
				if ( !session.isGold() && session.hasFavoriteTeam() && 
						!session.getFavoriteTeam().item_id.equalsIgnoreCase(pageFanscupId)){
					FanscupActivity activity = (FanscupActivity) getActivity();
					if (activity != null && !activity.isFinishing()) {
						activity.showParticipationDialog();
					}
					return;
				}
				
				InsertSubCommentFanscup insertSubCommentFanscup = subCommentsFragmentDelegate.createInsertSubCommentMethod(
					new InsertSubCommentListener(), token, itemId, commentId, pageFanscupId, body);
				if (insertSubCommentFanscup != null) {
					// performAction(10) runs just before the request starts;
					// InsertSubCommentListener calls performAction(11) on any response.
					performAction(10);
					AsyncTaskHelper.startMyTask(insertSubCommentFanscup);
				}
			}
		}
	}
	
	/**
	 * The reset and reload happen only when a different JSONObject instance is passed, because
	 * this is a reference comparison; passing the same object again only updates the two ids.
	 * Passing null clears the list and the header without fetching.
	 */
	public void setParams (String itemId, String pageFanscupId, JSONObject comment) {
		this.itemId = itemId;
		this.pageFanscupId = pageFanscupId;
		
		if (this.comment != comment) {
			this.comment = comment;
			subCommentsAdapter.setArray(null);
			records = 0;
			currentLastPage = 1;
			lastUpdatedTimeMillis = 0;
		
			updateUI();
			
			if (comment != null) {
				update();
			}
		}
	}
	
	/**
	 * Reloads from page 1 and returns false when no fetch was started, for example while one is
	 * already running or when no comment is set.
	 */
	public boolean update () {
		return requestPage(1);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
        try {
        	// Attaching to an activity that does not implement the delegate fails with a
        	// ClassCastException naming that activity.
        	subCommentsFragmentDelegate = (SubCommentsFragmentDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SubCommentsFragmentDelegate");
        }
        
        if (activity instanceof OnUpdateListener) {
        	onUpdateListener = (OnUpdateListener) activity;
		}
        
        // Fetches right away if setParams has already supplied a comment; otherwise requestPage
        // returns false and does nothing.
        update();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.subcomments, container, false);
		//Type Face
		if (font == null)
			font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fansicon.ttf");
		if (mFont == null) 
			mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		if (fontRobotoCondensedBold == null)
			fontRobotoCondensedBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		
		header = (LinearLayout) view.findViewById(R.id.header);
		premiumLayout = (FrameLayout) view.findViewById(R.id.premium_layout_subcomment);
		TextView premiumLaurel = (TextView)view.findViewById(R.id.premium_laurel_subcomment);
		premiumLaurel.setTypeface(font);
		// Both this view and the comments icon show single glyphs from the icon font loaded above.
		premiumLaurel.setText("\uE869");
		avatarImageView = (RoundedImageView) view.findViewById(R.id.avatar);
		authorTextView = (TextView) view.findViewById(R.id.author);
		bodyTextView = (TextView) view.findViewById(R.id.body);
		commentsTextView = (TextView) view.findViewById(R.id.comments);
		commentsIcon = (TextView) view.findViewById(R.id.comments_icon);
			commentsIcon.setTypeface(font);
			commentsIcon.setText("\uE801");
		dateTextView = (TextView) view.findViewById(R.id.date);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(subCommentsAdapter);
		// Stacking from the bottom with always-scroll transcript mode keeps the end of the merged
		// array, where page 1's replies sit, in view as pages arrive.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		commentEditText = (EditText) view.findViewById(R.id.comment);
		commentEditText.setTypeface(mFont);
		Button sendButton = (Button) view.findViewById(R.id.send);
		sendButton.setText(getActivity().getString(R.string.send).toUpperCase());
		sendButton.setTypeface(fontRobotoCondensedBold);
		FanscupActivity activity = (FanscupActivity) getActivity();
		if (activity != null && !activity.isFinishing()) { 
			activity.setButtonBackground(sendButton, R.drawable.send_button);
		}
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comment();
			}
		});
		
		// setParams may have run before the view existed, when updateUI found no views to fill, so
		// the header is filled here.
		updateUI();

		return view;
	}
	
	/**
	 * Fills the header from the comment JSON. Every view is checked for null first, so this can
	 * run before onCreateView has built them.
	 */
	protected void updateUI () {
		if (authorTextView != null) {
			if (comment != null) {
				String author = comment.optString("comment_name_author");
				if (author.equals("null")) {
					authorTextView.setText(null);
				} else {
					authorTextView.setText(author);
				}
				// Tapping the author opens ProfileActivity for the comment's user_id with the USER
				// profile type, expecting a result under REQUEST_LOGOUT.
				authorTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity activity = getActivity();
						if (activity != null && ! activity.isFinishing()) {
							Intent intent = new Intent(activity,ProfileActivity.class);
							intent.putExtra("profileType", ProfileActivity.Type.USER.getValue());
							intent.putExtra("userID", comment.optString("user_id"));
							activity.startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
							
						}
					}
				});
			} else {
				authorTextView.setText(null);
			}
		}
		
		if (avatarImageView != null && comment != null) {
			// The avatar opens the same activity but passes only userID, without a profileType
			// extra.
			avatarImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if (activity != null && ! activity.isFinishing()) {
						Intent intent = new Intent(activity,ProfileActivity.class);
						intent.putExtra("userID", comment.optString("user_id"));
						activity.startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
						
					}
				}
			});
		}
		
		// An is_premium value of "1" (any case) makes the body bold, gives the header the gold
		// background and shows the premium layout; any other value, including a missing field,
		// means not premium.
		boolean isPremium = false;
		if (null != comment && comment.optString("is_premium").
						equalsIgnoreCase("1")) {
			isPremium = true ; 
		}
		
		if (bodyTextView != null) {
			if (comment != null) {
				String body = comment.optString("comment_body");
				if (body.equals("null")) {
					body = null;
				}
				// The body text is rendered as HTML.
				bodyTextView.setText(body == null ? null : Html.fromHtml(body));
			} else {
				bodyTextView.setText(null);
			}
			if (isPremium)
				bodyTextView.setTypeface(null, Typeface.BOLD);
			else
				bodyTextView.setTypeface(null, Typeface.NORMAL);
		}
		
		if (commentsTextView != null) {
			if (comment != null) {
				// optInt gives 0 when the count is missing.
				int comments = comment.optInt("num_subcomments");
				commentsTextView.setText(Integer.toString(comments));
			} else {
				commentsTextView.setText("0");
			}
		}
		
		if (dateTextView != null) {
			if (comment != null) {
				String date = comment.optString("comment_date");
				if (date.equals("null")) {
					date = null;
				}
				dateTextView.setText(date);
			} else {
				dateTextView.setText(null);
			}
		}
		
		if (comment != null) {
			String url = comment.optString("comment_photo_author");
			// An empty or "null" URL leaves the avatar as it is; otherwise Picasso shows the user
			// drawable while loading and on failure.
			if (avatarImageView != null && url != null && !url.equalsIgnoreCase("") && !url.equalsIgnoreCase("null")) {
				Picasso
				.with(getActivity())
				.load(url)
				.error(R.drawable.user)
				.placeholder(R.drawable.user)
				.into(avatarImageView);
			}
		}
		FragmentActivity activity = getActivity();
		if (header != null && activity != null && !activity.isFinishing()){
			if (isPremium)
				header.setBackgroundColor(activity.getResources().
						getColor(R.color.gold_premium_background));
			else 
				header.setBackgroundColor(activity.getResources().
						getColor(R.color.white_white));
		}
		if (premiumLayout != null) {
			if (isPremium)
				premiumLayout.setVisibility(View.VISIBLE);
			else
				premiumLayout.setVisibility(View.GONE);
		}
			
		// Only shows the progress bar; SubCommentsListener hides it.
		if (updating) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts the fetch of one page of replies and returns whether it started. The do-while(false)
	 * block lets each failed precondition break out to the single return with false.
	 */
	private boolean requestPage (int page) {
		boolean update = false;

		do {
			if (updating)
				break;
			if (subCommentsFragmentDelegate == null)
				break;
			if (comment == null)
				break;
			
			String commentId = comment.optString("comment_id");
			if (commentId.equals("null"))
				break;
			if (commentId.length() == 0)
				break;
			
			Session session = Session.getInstance();
			String token = session.getToken(getActivity());
			String pageId = session.getCurrentSiteId();
			// The fetch goes ahead with either a token or a current site id; it stops only when
			// both are missing.
			if (token == null && pageId == null)
				break;
			
			// The listener records which comment and page it asked for, so a late response can be
			// checked against the current state.
			SubCommentsListener listener = new SubCommentsListener();
			listener.commentId = commentId;
			listener.page = page;
			GetSubCommentsFanscup getSubCommentsFanscup = subCommentsFragmentDelegate.createGetSubCommentsMethod(
					listener, token, commentId, pageFanscupId, page);
			if (getSubCommentsFanscup == null)
				break;
			
			// updating is set only once a request object exists, so a null from the delegate
			// leaves the fragment free to try again.
			updating = true;
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			AsyncTaskHelper.startMyTask(getSubCommentsFanscup);
			
			update = true;
			
		} while (false);

		return update;
	}
	
	/**
	 * Handles one page response. It clears the busy state, drops responses that no longer apply,
	 * merges the page into the adapter and asks for the next page while the total has not been
	 * reached.
	 */
	private class SubCommentsListener implements Method.OnMethodResponseListener {
		String commentId;
		int page;

		@Override
		public void onMethodResponse (Method method, JSONObject json) {
			// Cleared before any early return, so a later requestPage can start even when this
			// response is ignored, including the chained request below.
			updating = false;

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
			Context context = getActivity();
			if (context == null)
				return;
			if (comment == null)
				return;
			
			int code = ResponseParser.getStatusCode(json);
			// Status 1003 sends the user to login instead of merging anything.
			if (code == 1003) {
				FanscupActivity activity = (FanscupActivity) context;
				activity.invalidTokenGoToLogin();
			} else {
				// Drops responses for a comment that setParams has since replaced.
				if (! commentId.equals(comment.optString("comment_id")))
					return;
				// Drops pages that arrive out of order: with currentLastPage at 2, page 3 is
				// merged but a repeated page 2 is not; page 1 is always accepted and restarts the
				// list.
				if ( page != 1 && page != currentLastPage + 1)
					return;
				
				// A null result leaves the list and the counters unchanged.
				JSONObject dataJSON = ResponseParser.getJSONObjectDataOrToastError(context, json);
	        	if (dataJSON != null) {
					records = dataJSON.optInt("records");
					currentLastPage = page;
					JSONArray collection = dataJSON.optJSONArray("collection");
					if (collection == null) {
						// A page without a collection ends paging and notifies the listener
						// without touching the adapter.
						lastUpdatedTimeMillis = System.currentTimeMillis();
						if (onUpdateListener != null) {
							onUpdateListener.onUpdate(SubCommentsFragment.this);
						}
					} else {
						// The API response the SubComments in inverted order
						int length = collection.length();
						JSONArray subArray = new JSONArray();
						for (int i = length - 1; i >= 0; i--) {
							subArray.put(collection.optJSONObject(i));
						}
						
						if ( page == 1 ){ 
							subCommentsAdapter.setArray( null );
						}
						// A later page is placed before the replies already merged. For example,
						// page 1 arriving as [A,B] is stored as [B,A]; page 2 arriving as [C,D]
						// then gives [D,C,B,A].
						if ( page > 1 ) {
							JSONArray previousCollection = subCommentsAdapter.getArray();
							for ( int i = 0, size = previousCollection.length(); i < size; i++ ) {
								subArray.put(previousCollection.optJSONObject(i)); 
							}
						}
						subCommentsAdapter.setArray(subArray);
						lastUpdatedTimeMillis = System.currentTimeMillis();
						

						// Example with records at 25 and 10 replies per page: after page 1 there
						// are 10 merged, so page 2 is requested, then page 3; once 25 are merged
						// the listener is notified.
						if ( subArray.length() < records ) {
							requestPage( page + 1 );
						} else {
							if (onUpdateListener != null) {
								onUpdateListener.onUpdate(SubCommentsFragment.this);
							}
						}
					}
				}
			}
		}
	}
	
	private class InsertSubCommentListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse (Method method, JSONObject json) {
			// Runs on every response, before the status is checked.
			performAction(11);
			
			int code = ResponseParser.getStatusCode(json);
			Context context = getActivity();
			if (context != null) {
				switch (code) {
				// On success the locally held num_subcomments is incremented so the header count
				// changes without refetching the parent, the input is cleared, the delegate is
				// told and the replies are reloaded from page 1.
				case 200:
					if (comment != null) {
						int comments = comment.optInt("num_subcomments");
						comments++;
						try {
							comment.put("num_subcomments", comments);
						} catch (JSONException e) {
						}
					}

					if (commentEditText != null) {
						commentEditText.setText(null);
					}
					
					// Notify that we got a response, so print or reload items.
					if (subCommentsFragmentDelegate != null) {
						subCommentsFragmentDelegate.onSubCommentInserted();
					}
					update();
					updateUI();
					break;
				case 1003:
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
					break;
				default:
					// Any other status is shown as a long toast, with its text taken from
					// ResponseParser.
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, code), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Optional callback for the host activity, called when paging ends or when a page has no
	 * collection.
	 */
	public interface OnUpdateListener {
		public void onUpdate(SubCommentsFragment subCommentsFragment);
	}
	
	/**
	 * Required of the host activity: it builds the request objects this fragment starts and is
	 * told after a reply is posted.
	 */
	public interface SubCommentsFragmentDelegate {
		public GetSubCommentsFanscup createGetSubCommentsMethod(Method.OnMethodResponseListener listener, String token, String commentId, String pageFanscupId, int page);
		public InsertSubCommentFanscup createInsertSubCommentMethod(Method.OnMethodResponseListener listener, String token, String itemId, String replyCommentId, String pageId, String comment);
		public void onSubCommentInserted();
	}
}
