/*
 * Binds a list of SearchItem rows, each showing an upper-cased name, a team crest loaded with
 * Picasso or a default shield, and a star that toggles the single favorite team held in the shared
 * Session. getView reuses row views through a ViewHolder stored in the view's tag. It then
 * compares the item's item_id with the Session favorite and hands off to setFavoriteButton, which
 * picks the star's color and click action. A star click writes the new favorite, or null, to
 * Session, re-binds every row with notifyDataSetChanged and sends a local broadcast.
 */
package com.elvovel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.R;
import com.elvovel.Session;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.elvovel.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchFavoriteAdapter extends ArrayAdapter<SearchItem> {

    /**
     * Typefaces are created on the first getView call and reused for every later row.
     */
    Typeface fontRobotoCondensedRegular;
    Typeface fontRobotoCondensedBold;


    Typeface fansicon;

    private Context context;
    private ArrayList<SearchItem> searchItems;
    private int layoutResourceId;

    /**
     * Holds the row being bound right now; getView assigns it before calling setFavoriteButton,
     * which reads this field instead of taking the holder as a parameter.
     */
    ViewHolder viewHolder;

    /**
     * Shared Session whose favorite team decides which row shows a highlighted star.
     */
    Session session = Session.getInstance();

    /**
     * Caches a row's child views, plus the image URL and favorite flag of the item last bound to
     * it.
     */
    private class ViewHolder {
        RoundedImageView playerImageView;
        ImageView teamImageView;
        TextView name;
        LinearLayout followLayout;
        TextView favoriteStar;
        String thumbnailURL = null;
        boolean isFavorite;
    }

    public SearchFavoriteAdapter(Context context, int layoutResourceId, ArrayList<SearchItem> searchItems) {
        super(context, layoutResourceId, searchItems);
        this.context = context;
        this.searchItems = searchItems;
        this.layoutResourceId = layoutResourceId;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A typeface is read from assets only while its field is still null, so later rows reuse
        // the same objects.
        if (fontRobotoCondensedRegular == null) {
            fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }

        if (fontRobotoCondensedBold == null) {
            fontRobotoCondensedBold = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        }

        if (fansicon == null) {
            fansicon = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
        }

        // Get search item for the current position
        final SearchItem search = searchItems.get(position);
        viewHolder = new ViewHolder();

        // New rows inflate the layout, look up their children once and store the holder as the
        // tag, with the font and star glyph set only here because they never change per item.
        // Recycled rows get their holder back from the tag.
        if (convertView == null) {
            // Inflate a new empty view if null
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResourceId, null);
            viewHolder.playerImageView = (RoundedImageView) convertView.findViewById(R.id.player_image);
            viewHolder.teamImageView = (ImageView) convertView.findViewById(R.id.team_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.search_name);
            viewHolder.name.setTypeface(fontRobotoCondensedRegular);
            viewHolder.followLayout = (LinearLayout) convertView.findViewById(R.id.followLayout);
            viewHolder.favoriteStar = (TextView) convertView.findViewById(R.id.favoritestar);
            viewHolder.favoriteStar.setTypeface(fansicon);
            viewHolder.favoriteStar.setText("\uE82A");
            convertView.setTag(viewHolder);
        } else {
            // View already defined, get the ViewHolder object from view's tag
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every bind hides the follow layout and shows the star, so a recycled row never keeps an
        // earlier item's state.
        viewHolder.followLayout.setVisibility(View.GONE);
        viewHolder.favoriteStar.setVisibility(View.VISIBLE);

        String name = search.nombre;
        // The four-letter text "null" counts as no name and clears the label; any other value is
        // upper-cased, e.g. "valencia cf" is shown as "VALENCIA CF".
        if (name.equals("null")) {
            viewHolder.name.setText(null);
        } else {
            viewHolder.name.setText(name.toUpperCase());
        }

        viewHolder.thumbnailURL = search.img;
        // The player image stays hidden here and only the crest view is used.
        viewHolder.playerImageView.setVisibility(View.GONE);
        viewHolder.teamImageView.setVisibility(View.VISIBLE);
        // A URL is loaded only when it is non-null, non-empty and not "null" in any case.
        // Otherwise any pending Picasso request for this recycled view is canceled before the
        // shield is set, so a late download cannot replace it.
        if ((viewHolder.thumbnailURL != null)
                && (!viewHolder.thumbnailURL.equalsIgnoreCase(""))
                && (!viewHolder.thumbnailURL.equalsIgnoreCase("null"))) {
            // The shield shows while the image loads and stays if the load fails.
            Picasso.with(context)
                    .load(viewHolder.thumbnailURL)
                    .error(R.drawable.shield)
                    .placeholder(R.drawable.shield)
                    .into(viewHolder.teamImageView);
        } else {
            Picasso.with(context).cancelRequest(viewHolder.teamImageView);
            viewHolder.teamImageView.setImageResource(R.drawable.shield);
        }

        // Reset on each bind, then set only when the Session favorite has an item_id equal to this
        // item's, ignoring case; with no favorite the star stays grey.
        viewHolder.isFavorite = false;
        Team team = session.getFavoriteTeam();
        if (team != null) {
            if ((team.item_id != null) && (team.item_id.equalsIgnoreCase(search.item_id))) {
                viewHolder.isFavorite = true;
                // Update data
                search.isFavorite = true;
                // search is the same list element, so this marks the item in the data as well as
                // the row.
                searchItems.get(position).isFavorite = true;
            }
        }
        setFavoriteButton(search);

        return convertView;
    }

    /**
     * Grey star: a click makes this item the Session favorite, as a Team built from its name, id
     * and image. Yellow star: a click clears the favorite. Both clicks re-bind the whole list so
     * only the current favorite turns yellow. Receivers must register for the exact action string
     * used in the broadcast.
     */
    private void setFavoriteButton(final SearchItem search) {
        if (!viewHolder.isFavorite) {
            viewHolder.favoriteStar.setTextColor(getContext().getResources().getColor(R.color.fab_material_grey_500));
            viewHolder.favoriteStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.isFavorite = true;
                    Team teamToAdd = new Team(search.nombre, search.item_id, search.img);
                    session.setFavoriteTeam(teamToAdd);
                    // Re-binding makes each row check Session again, so choosing a new favorite
                    // turns the old one's star grey.
                    notifyDataSetChanged();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Favourite teams or players changed"));
                }
            });
        } else {
            viewHolder.favoriteStar.setTextColor(getContext().getResources().getColor(R.color.fab_material_yellow_500));
            viewHolder.favoriteStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.isFavorite = false;
                    session.setFavoriteTeam(null);
                    notifyDataSetChanged();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Favourite teams or players changed"));
                }
            });
        }
    }
}
