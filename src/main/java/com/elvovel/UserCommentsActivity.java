/*
 * Opens the comment thread of a wall message through CommentsHostActivity, using ids that the
 * caller leaves in static fields rather than in the intent. Without commentParameter the screen
 * closes at once.
 */
package com.elvovel;

import android.os.Bundle;

import com.elvovel.api.GetCommentsFanscup;

/**
 * The comments on a message written on a user's wall. Callers set commentParameter (the message),
 * userIdParameter (its author) and pageFanscupId before starting it.
 */
public class UserCommentsActivity extends CommentsHostActivity {

	/**
	 * These are static, so they outlive this activity, and a later launch reuses them unless the
	 * caller overwrites them. userIdParameter is not read here.
	 */
	public static String commentParameter;
	public static String userIdParameter;
	public static String pageFanscupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (commentParameter == null) {
			finish();
			return;
		}
		initComments(savedInstanceState, GetCommentsFanscup.AREA_PROFILE, commentParameter, pageFanscupId);
		// The caller passes ids only, so there is nothing to show above the comments.
		setHeader(null, null, null);
	}
}
