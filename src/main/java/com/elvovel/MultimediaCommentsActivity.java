/*
 * Opens the comment thread of one photo or video. The photo id wins when present, otherwise the
 * video id is used, and the shared comments host loads that area's list and shows the title and
 * thumbnail header with no subtitle.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;

import com.elvovel.api.GetCommentsFanscup;

/**
 * The comments of a photo ("photoId") or a video ("videoId") of the page "pageFanscupId", with the
 * optional "title" and "thumbnail" as header.
 */
public class MultimediaCommentsActivity extends CommentsHostActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String photoId = intent.getStringExtra("photoId");
		if (photoId != null) {
			initComments(savedInstanceState, GetCommentsFanscup.AREA_PHOTOS, photoId, intent.getStringExtra("pageFanscupId"));
		} else {
			initComments(savedInstanceState, GetCommentsFanscup.AREA_VIDEOS, intent.getStringExtra("videoId"), intent.getStringExtra("pageFanscupId"));
		}
		setHeader(intent.getStringExtra("thumbnail"), intent.getStringExtra("title"), null);
	}
}
