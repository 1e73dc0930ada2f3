/*
 * Feeds a RecyclerView from a JSONArray of comment objects and mixes in ad rows. Any element whose
 * "type" equals Comment.AD gets view type 1 and an ad holder. Every other element is wrapped in a
 * Comment and bound to the comment holder. Ad rows take a View from the pool passed to setAdsInfo,
 * chosen from the row position and the comment step. Taps on an avatar or author name open
 * ProfileActivity for result, while a tap on the comment area posts a local broadcast carrying the
 * row position. Binding the first or last row also notifies the bounds listener, if one is set.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.CommentsFragment;
import com.elvovel.FanscupActivity;
import com.elvovel.MatchActivity;
import com.elvovel.ProfileActivity;
import com.elvovel.R;
import com.elvovel.model.Comment;
import com.elvovel.util.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Data source for every count, type and bind call; it is null until setArray assigns it, and
     * while null the adapter reports zero rows.
     */
    private JSONArray array;

    private Activity activity;
    private Context context;
    /**
     * Icon font loaded from assets once per adapter and shared by every comment holder's glyph
     * views.
     */
    private Typeface font;

    private OnRecyclerAdapterBoundsListener onAdapterBoundsListener;

    /**
     * Pool of prebuilt ad views that ad rows index into, so it must be set through setAdsInfo
     * before any ad row is bound.
     */
    private ArrayList<View> adViews;
    /**
     * Number of comments between ads, used as the divisor when picking an ad slot for a position.
     */
    private int stepComments = CommentsFragment.DEFAULT_STEP_COMMENTS;

    public CommentsAdapter(Activity activityToInflate) {
        activity = activityToInflate;
        // The base context serves resources, fonts, Picasso and broadcasts, while the activity
        // itself is kept for starting screens for result.
        context = activity.getBaseContext();
        font = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
    }

    public void setOnAdapterBoundsListener(OnRecyclerAdapterBoundsListener listener) {
        onAdapterBoundsListener = listener;
    }

    public void setAdsInfo(ArrayList<View> adViewsPool, int adStepConfig){
        adViews = adViewsPool;
        stepComments = adStepConfig;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    private class ViewHolder  extends RecyclerView.ViewHolder   {
        public LinearLayout commentContainer;
        public RoundedImageView avatarImageView;
        public TextView userTextView;
        public TextView commentsIcon;
        public TextView commentsCountTextView;
        public TextView datetimeTextView;
        public TextView bodyTextView;
        /**
         * Author id, name and avatar URL are kept on the holder, so the click listeners read the
         * values at click time from whichever comment the holder last bound.
         */
        public String userId = null;
        public String username = null;
        public String avatarURL = null;
        public FrameLayout premiumLayout;
        public TextView premiumChar;
        public TextView premiumLaurel;

        ViewHolder(View v) {
            super(v);
            commentContainer = (LinearLayout) v.findViewById(R.id.comment_container);
            avatarImageView = (RoundedImageView) v.findViewById(R.id.avatar);
            userTextView = (TextView) v.findViewById(R.id.user);
            bodyTextView = (TextView) v.findViewById(R.id.body);
            commentsIcon = (TextView) v.findViewById(R.id.comments_icon);
            // The glyph is set once when the holder is built, because per-row binding never
            // changes it.
            commentsIcon.setTypeface(font);
            commentsIcon.setText("\ue801");
            commentsCountTextView = (TextView) v.findViewById(R.id.comments);
            datetimeTextView = (TextView) v.findViewById(R.id.datetime);
            premiumLayout = (FrameLayout) v.findViewById(R.id.premium_layout_comment);
            premiumLaurel = (TextView) v.findViewById(R.id.premium_laurel_comment);
            premiumLaurel.setTypeface(font);
            premiumLaurel.setText("\ue869");
            premiumChar = (TextView) v.findViewById(R.id.premium_char_comment);
        }
    }

    private class ViewHolderAd extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public View adView;

        ViewHolderAd(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.adCommentsLayout);
            adView = v.findViewById(R.id.adViewComments);
        }

        public void setAdView(View v){
            // detach the ad view from its previous parent before reusing it
            adView = v;
            if(adView != null){
                // A View can have only one parent, so a pooled ad still attached to an earlier row
                // is detached first; removeAllViews empties that whole parent, not just the ad.
                ViewGroup parent = (ViewGroup) adView.getParent();
                if(parent != null){
                    parent.removeAllViews();
                }
            }
            
            // Clearing the container drops the layout's own ad placeholder or a previously shown
            // ad before the chosen ad is added.
            container.removeAllViews();
            container.addView(adView);

            container.setVisibility(View.VISIBLE);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder vh;
        View rowView;
        // Type 1 comes from getItemViewType for ad elements, and any other type gets the comment
        // layout.
        if(viewType == 1){
            rowView = inflater.inflate(R.layout.comments_item_ad, parent, false);
            vh = new ViewHolderAd(rowView);
        }
        else{
            rowView = inflater.inflate(R.layout.comments_item, parent, false);
            vh = new ViewHolder(rowView);
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int holderType = holder.getItemViewType();
        if(holderType == 1){
            // Example with stepComments 5: position 5 gives 5/6 = 0, pool slot 0; position 11
            // gives 11/6 = 1, slot 1; the modulo wraps back to slot 0 once the quotient reaches
            // MAX_ROBA_LOADED.
            int index = 0;
            if(position > 0){
                index = (position/(stepComments+1)) % CommentsFragment.MAX_ROBA_LOADED; // one ad slot after every stepComments comments
            }
            ((ViewHolderAd) holder).setAdView(adViews.get(index));
        }
        else{
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            bindComment(position, holder);
        }

        // and check if we are in adapter's bounds
        if(onAdapterBoundsListener != null){
            // With a single row only onFirstItemView fires, because position 0 never reaches the
            // else branch.
            if(position == 0){
                onAdapterBoundsListener.onFirstItemView(this);
            }
            else if(position == getCount() - 1){
                onAdapterBoundsListener.onLastItemView(this);
            }
        }
    }

    /**
     * Returns null when no array is set or the position is past the end.
     */
    public JSONObject getItem(int position){
        if(array != null && array.length() > position)
            return array.optJSONObject(position);
        else
            return null;
    }

    // Return the size of your dataset
    public int getCount() {
        return array == null ? 0 : array.length();
    }

    @Override
    public int getItemViewType(int position){
        String type = "";
        // A null array or a missing element throws inside the try, leaving type empty so the row
        // is treated as a comment.
        try{
            type = array.optJSONObject(position).optString("type");
        }
        catch(Exception e){}
        return type.equalsIgnoreCase(Comment.AD) ? 1 : 0; // ads needs different viewholder
    }

    // set comments
    public void setArray(JSONArray jsonArray) {
        // Compared by reference, so passing the same instance again after changing it in place
        // does not notify. A null argument replaces an existing array with an empty one, but null
        // on an adapter that has no array leaves it null.
        if (array != jsonArray) {
            if (jsonArray != null) {
                array = jsonArray;
            } else {
                array = new JSONArray();
            }

            notifyDataSetChanged();
        }
    }

    public JSONArray getArray(){
        return  array;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    private void bindComment(final int position, RecyclerView.ViewHolder holder){
        // The cast to ViewHolder holds because getItemViewType routes only non-ad rows here, and
        // onCreateViewHolder builds comment holders for them.
        Comment comment = new Comment(getArray().optJSONObject(position));
        final ViewHolder viewHolder = (ViewHolder)holder;
        viewHolder.username = comment.comment_name_author;
        viewHolder.userTextView.setText(viewHolder.username);

        // Inside MatchActivity the profile id comes from user_id, elsewhere from the comment's
        // author id.
        if(activity.getClass() == MatchActivity.class)
            viewHolder.userId = comment.user_id;
        else
            viewHolder.userId = comment.comment_id_author;
        final String body = comment.comment_body;
        // The typeface is set in both branches because a recycled holder keeps the style of the
        // row it showed before.
        if(comment.isPremium)
            viewHolder.bodyTextView.setTypeface(null, Typeface.BOLD);
        else
            viewHolder.bodyTextView.setTypeface(null, Typeface.NORMAL);
        viewHolder.bodyTextView.setText(Html.fromHtml(body));

        final int comments = comment.num_subcomments;
        viewHolder.commentsCountTextView.setText(Integer.toString(comments));

        final String datetime = comment.comment_date;
        viewHolder.datetimeTextView.setText(datetime);

        viewHolder.avatarURL = comment.comment_photo_author;
        // A URL that is null, empty or the literal text "null" in any letter case counts as no
        // avatar.
        if(viewHolder.avatarURL!=null && !viewHolder.avatarURL.equalsIgnoreCase("") && !viewHolder.avatarURL.equalsIgnoreCase("null"))
            Picasso.with(context)
                .load(viewHolder.avatarURL)
                .error(R.drawable.user)
                .placeholder(R.drawable.user)
                .into(viewHolder.avatarImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        viewHolder.avatarImageView.setImageResource(R.drawable.user);
                    }
                });
        else {
            // Cancelling any pending Picasso load stops an image requested for the holder's
            // earlier row from landing here after the default image is set.
            Picasso.with(context).cancelRequest(viewHolder.avatarImageView);
            viewHolder.avatarImageView.setImageResource(R.drawable.user);
        }

        viewHolder.avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                startProfileActivity(viewHolder.userId);
            }
        });

        viewHolder.userTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startProfileActivity(viewHolder.userId);
            }
        });

        viewHolder.commentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start comment activity
                Intent intent = new Intent(CommentsFragment.EVENT_START_COMMENT_ACTIVITY);
                // The position is the one captured when this row was bound, and it is the
                // broadcast's only extra.
                intent.putExtra(CommentsFragment.BUNDLE_ITEM_POSITION, position);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        // Premium rows show the badge on a gold background, others hide it and reset to white, so
        // a recycled holder never keeps the other style.
        if(comment.isPremium)
        {
            viewHolder.premiumLayout.setVisibility(View.VISIBLE);
            if (context != null)
                viewHolder.commentContainer.setBackgroundColor(context.getResources().getColor(R.color.gold_premium_background));

        }
        else {
            viewHolder.premiumLayout.setVisibility(View.GONE);
            if (context != null)
                viewHolder.commentContainer.setBackgroundColor(context.getResources().getColor(R.color.white_white));
        }
    }

    /**
     * Opens the given user's profile as a user-type profile for result, using the logout request
     * code; any exception from starting it is only logged at debug level.
     */
    private void startProfileActivity(String userId){
        Intent i = new Intent(context, ProfileActivity.class);
        i.putExtra("profileType", ProfileActivity.Type.USER.getValue());
        i.putExtra("userID", userId);

        try {
            activity.startActivityForResult(i, FanscupActivity.REQUEST_LOGOUT);
        }
        catch(Exception e){
            if(e != null)
                Log.d("CommentsAdapter", e.toString());
        }
    }
}
