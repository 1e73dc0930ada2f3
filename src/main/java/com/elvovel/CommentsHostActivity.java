package com.elvovel;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.GetSubCommentsFanscup;
import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.InsertSubCommentFanscup;
import com.elvovel.api.Method;
import com.elvovel.model.Team;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * A screen with the comments of one item (CommentsFragment) under a small header, or under a
 * match's scoreboard (MatchActivity). A tap on a comment shows its replies (SubCommentsFragment) on
 * the back stack. The requests go to the item's area (GetCommentsFanscup.AREA_*). After a comment
 * or a reply is posted the screen returns 1.
 */
abstract class CommentsHostActivity extends FanscupActivity implements CommentsFragment.CommentsFragmentDelegate,
		SubCommentsFragment.SubCommentsFragmentDelegate {

	private static final String TAG_COMMENTS = "comments";

	private String area;
	private String itemId;
	private String pageFanscupId;

	protected void initComments(Bundle savedInstanceState, String area, String itemId, String pageFanscupId) {
		setContentView(R.layout.activity_comments, true);
		getSupportActionBar().setTitle(R.string.comments_title);
		showComments(area, itemId, pageFanscupId);
	}

	/** Shows the item's comments in the layout's comments_container (also once a request has answered). */
	protected void showComments(String area, String itemId, String pageFanscupId) {
		this.area = area;
		this.itemId = itemId;
		this.pageFanscupId = pageFanscupId;
		// The fragments post on the session's current site first, so it must be the item's page.
		session.setCurrentTeam(new Team(null, pageFanscupId, null));

		FragmentManager fm = getSupportFragmentManager();
		CommentsFragment commentsFragment = (CommentsFragment) fm.findFragmentByTag(TAG_COMMENTS);
		if (commentsFragment == null) {
			commentsFragment = new CommentsFragment();
			// Loaded when it attaches.
			commentsFragment.update(itemId, pageFanscupId);
			fm.beginTransaction().add(R.id.comments_container, commentsFragment, TAG_COMMENTS).commitAllowingStateLoss();
		} else {
			// Restored fragments lost their item: show the comments again, not a reply list.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			commentsFragment.update(itemId, pageFanscupId);
		}
	}

	/** Fills the header; with neither image nor title it stays hidden. */
	protected void setHeader(String imageUrl, String title, String subtitle) {
		boolean hasImage = imageUrl != null && imageUrl.length() > 0 && !imageUrl.equals("null");
		boolean hasTitle = title != null && title.length() > 0 && !title.equals("null");
		if (!hasImage && !hasTitle) {
			findViewById(R.id.comments_header).setVisibility(View.GONE);
			return;
		}
		ImageView image = (ImageView) findViewById(R.id.comments_header_image);
		if (hasImage) {
			Picasso.with(this).load(imageUrl).placeholder(R.drawable.empty).error(R.drawable.empty).into(image);
		} else {
			image.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.comments_header_title)).setText(hasTitle ? title : null);
		((TextView) findViewById(R.id.comments_header_subtitle)).setText(subtitle);
	}

	@Override
	public void onCommentClick(JSONObject comment) {
		SubCommentsFragment subCommentsFragment = new SubCommentsFragment();
		// Loaded when it attaches.
		subCommentsFragment.setParams(itemId, pageFanscupId, comment);
		getSupportFragmentManager().beginTransaction().replace(R.id.comments_container, subCommentsFragment)
				.addToBackStack(null).commit();
	}

	@Override
	public void onInsertComment() {
		setResult(1);
	}

	@Override
	public void onSubCommentInserted() {
		setResult(1);
	}

	@Override
	public GetCommentsFanscup createGetCommentsMethod(Method.OnMethodResponseListener listener, String accessToken,
			String itemId, String pageFanscupId, int page) {
		return new GetCommentsFanscup(area, listener, accessToken, itemId, pageFanscupId, page);
	}

	@Override
	public InsertCommentFanscup createInsertCommentMethod(Method.OnMethodResponseListener listener, String accessToken,
			String itemId, String pageFanscupId, String body) {
		return new InsertCommentFanscup(area, listener, accessToken, itemId, pageFanscupId, body);
	}

	@Override
	public GetSubCommentsFanscup createGetSubCommentsMethod(Method.OnMethodResponseListener listener, String token,
			String commentId, String pageFanscupId, int page) {
		return new GetSubCommentsFanscup(area, listener, token, commentId, pageFanscupId, page);
	}

	@Override
	public InsertSubCommentFanscup createInsertSubCommentMethod(Method.OnMethodResponseListener listener, String token,
			String itemId, String replyCommentId, String pageId, String comment) {
		return new InsertSubCommentFanscup(area, listener, token, itemId, replyCommentId, pageId, comment);
	}
}
