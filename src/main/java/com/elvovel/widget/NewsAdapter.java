/*
 * Shows a JSONArray of news entries in a RecyclerView, mixing news rows bound from JSON fields
 * with ad rows that host View objects supplied through setAdsInfo. getItemViewType chooses the row
 * kind from each entry's type field, onCreateViewHolder inflates the matching layout and
 * onBindViewHolder fills it. Taps on a news row are sent as a local broadcast with
 * NewsListFragment's detail event rather than handled here. An optional bounds listener is told
 * when the first or last row is bound. Until setArray is called the count is zero.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.NewsListFragment;
import com.elvovel.R;
import com.elvovel.model.NewsItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An adapter that acts as the view binder from the news list to the underlying data
 * set. It associates the custom layout for the news list with the {@link NewsItem}
 * entries in the data set and handles the display of the view
 */
public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    /**
     * Holds news entries and ad entries alike, so every position, including ad rows, indexes into
     * it.
     */
    private JSONArray array;

    private OnRecyclerAdapterBoundsListener onAdapterBoundsListener;

    /**
     * Ad views are reused by index, cycling as described in onBindViewHolder; while this is null
     * every ad row is hidden.
     */
    private ArrayList<View> adViews;
    /**
     * Number of news rows between ads; it keeps the fragment's default until setAdsInfo changes
     * it.
     */
    private int stepNews = NewsListFragment.DEFAULT_STEP_NEWS;

    private Typeface font;

    public NewsAdapter(Activity activity) {
        this.context = activity.getBaseContext();
        // Loaded once per adapter and applied to the icons of every news ViewHolder.
        font = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
    }

    public void setOnAdapterBoundsListener(OnRecyclerAdapterBoundsListener onAdapterBoundsListener) {
        this.onAdapterBoundsListener = onAdapterBoundsListener;
    }

    public void setAdsInfo(ArrayList<View> views, int step) {
        this.adViews = views;
        this.stepNews = step;
    }

    /**
     * Returns 1 for entries whose type equals NewsItem.AD, ignoring case, and 0 otherwise. Any
     * exception, such as calling optString on the null that optJSONObject gives for a missing
     * entry, falls back to the news type.
     */
    @Override
    public int getItemViewType(int position) {
        String type;

        try {
            type = array.optJSONObject(position).optString("type");
        } catch (Exception e) {
            type = NewsItem.NEWS_ITEM;
        }

        return (type.equalsIgnoreCase(NewsItem.AD)) ? 1 : 0;
    }

    /**
     * Method called when a ViewHolder object is created.
     * @param viewGroup the root view.
     * @param viewType the type of the view.
     * @return the ViewHolder object created.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        RecyclerView.ViewHolder vh;
        // The ad and news layouts differ, so the holder class follows the view type returned by
        // getItemViewType.
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.ad_news_item, viewGroup, false);
            vh = new ViewHolderAd(v);
        } else {
            View v = inflater.inflate(R.layout.news_item, viewGroup, false);
            vh = new ViewHolder(v);
        }

        return vh;
    }

    /**
     * Method called when a ViewHolder object is bind to the position.
     * @param holder the object used to set the information.
     * @param position the NewsItem item position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 1) {
            ViewHolderAd viewHolder = (ViewHolderAd)holder;

            // Maps an ad row to an ad view index. With stepNews 5, rows form groups of 6, so
            // position 12 gives 12 / 6 = 2, which is then wrapped by
            // NewsListFragment.MAX_ROBA_LOADED so the views are reused in a cycle; position 0 uses
            // the first view.
            int pos = 0;

            if (position > 0) {
                pos = (position/(stepNews + 1)) % NewsListFragment.MAX_ROBA_LOADED;
            }

            // When no view exists at that index, the ad row is collapsed instead of left blank.
            if (adViews != null && adViews.size() > pos) {
                View adView = adViews.get(pos);

                viewHolder.setAdView(adView);
                viewHolder.container.setVisibility(View.VISIBLE);
            } else {
                viewHolder.container.setVisibility(View.GONE);
            }

        } else {
            // Getting the news item
            final JSONObject object = getArray().optJSONObject(position);

            ViewHolder viewHolder = (ViewHolder)holder;


            // Getting the title of the current news item
            String title = object.optString("news_title");
            // A JSON null arrives as the text "null"; setText with null then shows an empty title.
            if (title.equalsIgnoreCase("null"))
                title = null;

            viewHolder.titleTextView.setText(title);

            String news_body = object.optString("news_body");
            if (news_body.equalsIgnoreCase("null"))
                news_body = null;

            viewHolder.bodyTextView.setText(news_body);

            // Votes fall back to 0 only for "null"; comments below also fall back for an empty
            // string.
            String news_votes = object.optString("news_votes");
            if (news_votes.equalsIgnoreCase("null"))
                news_votes = "0";

            viewHolder.votesTextView.setText(news_votes);

            String news_comments = object.optString("news_num_comments");
            if (news_comments == null || news_comments.equalsIgnoreCase("null") || news_comments.equalsIgnoreCase(""))
                news_comments = "0";

            viewHolder.commentsTextView.setText(news_comments);

            viewHolder.thumbnailURL = object.optString("thumbnail");

            if (viewHolder.thumbnailURL == null || viewHolder.thumbnailURL.equalsIgnoreCase("") || viewHolder.thumbnailURL.equalsIgnoreCase("null")) {
                // Setting the default image (empty)
                Picasso.with(context).cancelRequest(viewHolder.imageView);
                // The cancel just above stops a load pending from this holder's previous binding
                // from replacing the empty image.
                viewHolder.imageView.setImageResource(R.drawable.empty);
            } else {
                Picasso.with(context)
                        .load(viewHolder.thumbnailURL)
                        .error(R.drawable.empty)
                        .into(viewHolder.imageView);
            }

            // Sends the row position, which counts ad rows too, and the entry's page_fanscup_id.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(NewsListFragment.EVENT_START_NEWS_DETAIL_ACTIVITY);
                    intent.putExtra(NewsListFragment.BUNDLE_ITEM_POSITION, position);
                    intent.putExtra(NewsListFragment.BUNDLE_PAGE_FANSCUP_ID, object.optString("page_fanscup_id"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
        }

        // Runs for ad rows and news rows alike; with a single row only onFirstItemView fires.
        if (onAdapterBoundsListener != null) {
            if (position == 0) {
                onAdapterBoundsListener.onFirstItemView(this);
            } else if (position == this.getCount() - 1) {
                onAdapterBoundsListener.onLastItemView(this);
            }
        }
    }

    /**
     * Method called to know the size of the array.
     * @return numbers of items in the array.
     */
    @Override
    public int getItemCount() {
        return getCount();
    }

    public int getCount() {
        return (array == null) ? 0 : array.length();
    }

    public void setArray(JSONArray array) {
        // Passing the current array again returns without notifying, so in-place edits need a
        // separate notify call; null becomes an empty array and the list shows no rows.
        if (this.array == array) {
            return;
        }

        if (array != null) {
            this.array = array;
        } else {
            this.array = new JSONArray();
        }

        notifyDataSetChanged();
    }

    public JSONArray getArray() {
        return array;
    }

    /**
     * Class to access to the Layout and its fields.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public String thumbnailURL = null;
        public TextView titleTextView;
        public TextView bodyTextView;
        public TextView votesIcon;
        public TextView votesTextView;
        public TextView commentsIcon;
        public TextView commentsTextView;

        public LinearLayout container;

        ViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.news_item_container);

            imageView = (ImageView) v.findViewById(R.id.photo);
            titleTextView = (TextView) v.findViewById(R.id.title);
            bodyTextView = (TextView) v.findViewById(R.id.body);
            votesIcon = (TextView) v.findViewById(R.id.votes_icon);
            // The icons get the shared font and fixed glyphs once here, so binding only changes
            // the counts next to them.
            votesIcon.setTypeface(font);
            votesIcon.setText("\ue80f");
            votesTextView = (TextView) v.findViewById(R.id.votes);
            commentsIcon = (TextView) v.findViewById(R.id.comments_icon);
            commentsIcon.setTypeface(font);
            commentsIcon.setText("\ue801");
            commentsTextView = (TextView) v.findViewById(R.id.comments);
        }
    }

    private class ViewHolderAd extends RecyclerView.ViewHolder {
        public LinearLayout container;

        public View adView;

        ViewHolderAd(View v) {
            super(v);

            // The container is what binding shows or collapses; the adView looked up here is
            // replaced by setAdView.
            container = (LinearLayout) v.findViewById(R.id.adNewsLayout);
            adView = v.findViewById(R.id.adViewNews);
        }

        /**
         * A View can have only one parent, so the ad view is first detached from whatever holds
         * it, such as another ad row, by clearing that parent; then this row's container is
         * emptied and given the view.
         */
        public void setAdView(View view) {
            adView = view;
            if (adView != null) {
                ViewGroup vg = ((ViewGroup)adView.getParent());
                if (vg != null) {
                    vg.removeAllViews();
                }
            }
            container.removeAllViews();
            container.addView(adView);
            container.setVisibility(View.VISIBLE);
        }
    }
}
