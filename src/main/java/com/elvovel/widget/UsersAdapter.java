/*
 * Recycler adapter listing users. Each row shows the upper-cased name, an avatar loaded with
 * Picasso or a default picture, and a visit text split over two lines. Fonts are created in the
 * constructor and applied when each row holder is built, so binding only sets content. Tapping a
 * row opens ProfileActivity for that user through the given activity, with the REQUEST_LOGOUT
 * request code.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.FanscupActivity;
import com.elvovel.ProfileActivity;
import com.elvovel.R;
import com.elvovel.model.UserListItem;
import com.elvovel.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private Typeface fontRobotoCondensedRegular;
    private Typeface fontRobotoCondensedBold;
    private Typeface fontRobotoCondensedLightItalic;
    private Typeface fansicon;
    private Activity activity;
    private Context context;
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private ArrayList<UserListItem> usersList;

    /**
     * Typefaces are loaded here, before any holder exists, because holders read these fields in
     * their constructor.
     */
    public UsersAdapter(Activity activity, Context context, ArrayList<UserListItem> usersList) {
        if (fontRobotoCondensedRegular == null) {
            fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }
        if (fontRobotoCondensedBold == null) {
            fontRobotoCondensedBold = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        }
        if (fontRobotoCondensedLightItalic == null) {
            fontRobotoCondensedLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-LightItalic.ttf");
        }
        if (fansicon == null) {
            fansicon = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
        }
        this.activity = activity;
        this.context = context;
        this.usersList = usersList;
    }

    /**
     * Finds the child views once per inflated row and applies the fonts to them.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public RoundedImageView imageView;
        public TextView name;
        public TextView dateUp, dateDown;

        ViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.user_layout);
            imageView = (RoundedImageView) v.findViewById(R.id.avatar_image);
            name = (TextView) v.findViewById(R.id.user_name);
            name.setTypeface(fontRobotoCondensedRegular);
            dateUp = (TextView) v.findViewById(R.id.when_visited_up);
            dateUp.setTypeface(fontRobotoCondensedLightItalic);
            dateDown = (TextView) v.findViewById(R.id.when_visited_down);
            dateDown.setTypeface(fontRobotoCondensedLightItalic);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params without adding it; the RecyclerView attaches it later.
        View view = inflater.inflate(R.layout.user_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final UserListItem user = usersList.get(position);
        ViewHolder viewHolder = (ViewHolder)holder;

        // A name of "null" shows no text; any other name is upper-cased.
        if (user.userName.equals("null")) {
            viewHolder.name.setText(null);
        } else {
            viewHolder.name.setText(user.userName.toUpperCase());
        }

        // Load the user avatar if there is one, otherwise show the default image
        if ((user.photoPath != null)
                && (!user.photoPath.equalsIgnoreCase(""))
                && (!user.photoPath.equalsIgnoreCase("null"))){
            Picasso.with(context)
                    .load(user.photoPath)
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user)
                    .into(viewHolder.imageView);
        } else {
            // Canceling first stops an earlier request for this recycled view from replacing the
            // default picture.
            Picasso.with(context).cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.drawable.user);
        }

        // The text is split at its last space; e.g. "two days ago" shows "two days" on the upper
        // line and "ago" on the lower. An empty text clears both lines.
        if (!user.dateView.isEmpty()) {
            int index = user.dateView.lastIndexOf(" ");
            String dateUp = user.dateView.substring(0, index);
            String dateDown = user.dateView.substring(index + 1, user.dateView.length());
            viewHolder.dateUp.setText(dateUp);
            viewHolder.dateDown.setText(dateDown);
        } else {
            viewHolder.dateUp.setText(null);
            viewHolder.dateDown.setText(null);
        }

        // Click show user profile
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this position's item and is replaced on every bind; the
                // user id goes under the extra key "userID".
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("userID", user.item_id);
                // Started for a result, so the activity passed to the constructor receives the
                // REQUEST_LOGOUT result.
                activity.startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (usersList == null) ? 0 : usersList.size();
    }
}
