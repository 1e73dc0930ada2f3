/*
 * Shows the comments of the news item the caller put in the static newsItem, and closes at once if
 * none was set. The header subtitle joins author and date with " - " when both exist, otherwise
 * shows whichever is present.
 */
package com.elvovel;

import android.os.Bundle;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.model.NewsItem;

/**
 * The comments of a news item. Callers set newsItem and pageFanscupId before starting it.
 */
public class NewsCommentsActivity extends CommentsHostActivity {

	public static NewsItem newsItem;
	public static String pageFanscupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (newsItem == null) {
			finish();
			return;
		}
		initComments(savedInstanceState, GetCommentsFanscup.AREA_NEWS, newsItem.item_id, pageFanscupId);
		String subtitle = newsItem.news_user_name == null ? newsItem.news_date
				: newsItem.news_date == null ? newsItem.news_user_name : newsItem.news_user_name + " - " + newsItem.news_date;
		setHeader(newsItem.thumbnail, newsItem.news_title, subtitle);
	}
}
