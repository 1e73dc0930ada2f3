/*
 * Renders a list of forum sections, each with an uppercased title and a column of subforum rows
 * inflated into the holder's container on every bind. Each subforum row shows a state icon from
 * the icon font, an HTML subtitle with its topic count and an HTML description. Tapping a row
 * opens ForumTopicsActivity for result with the subforum's id, title, topic count and closed flag.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.FanscupActivity;
import com.elvovel.ForumTopicsActivity;
import com.elvovel.R;
import com.elvovel.model.ForumMainItem;
import com.elvovel.model.ForumObject;

import java.util.ArrayList;

public class ForumMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sections to display, used as given; a null list yields zero rows.
     */
    private ArrayList<ForumMainItem> forumMainItems;

    private Context context;
    private Activity activity;
    private Typeface fansicon;
    private Typeface fontRobotoCondensedBold;

    /**
     * Both fonts are read from the given context's assets once per adapter and reused by every
     * bind.
     */
    public ForumMainAdapter(Activity act, Context ctx, ArrayList<ForumMainItem> items) {
        if(fansicon == null)
            fansicon = Typeface.createFromAsset(ctx.getAssets(), "fonts/fansicon.ttf");
        if(fontRobotoCondensedBold == null)
            fontRobotoCondensedBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        activity = act;
        context = ctx;
        forumMainItems = items;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public LinearLayout container;
        /**
         * Divider under the section title, shown only when the section has at least one subforum.
         */
        public LinearLayout mainDivider;

        ViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.forum_main_container);
            title = (TextView) v.findViewById(R.id.title_main_forum);
            mainDivider = (LinearLayout) v.findViewById(R.id.forum_main_divider);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.forum_main_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ForumMainItem forumMainItem = forumMainItems.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;

        // main title
        viewHolder.title.setTypeface(fontRobotoCondensedBold);
        // The section title must be non-null, since it is uppercased directly.
        viewHolder.title.setText(forumMainItem.title.toUpperCase());
        final int subforumsSize = forumMainItem.objects.size();
        if(subforumsSize == 0)
            viewHolder.mainDivider.setVisibility(View.GONE);
        else
            viewHolder.mainDivider.setVisibility(View.VISIBLE);

        // clean subforums before inflate new ones
        viewHolder.container.removeAllViews();

        // inflate a subforum view for each object
        LayoutInflater inflater = LayoutInflater.from(viewHolder.container.getContext());
        // Rows are rebuilt on each bind rather than recycled, so a section with many subforums
        // inflates that many views every time it is bound.
        for(int i = 0; i < subforumsSize; i++) {
            final ForumObject forumObject = forumMainItem.objects.get(i);
            View v = inflater.inflate(R.layout.forum_child_item, viewHolder.container, false);

            TextView icon = (TextView) v.findViewById(R.id.forum_icon);
            icon.setTypeface(fansicon);
            ForumMainItem.ForumStates state = forumObject.forumState;
            // Hot, closed and post-it states each get their own glyph and color; any other state
            // shows no icon.
            if(state == ForumMainItem.ForumStates.HOT){
                icon.setText("\ue835");
                icon.setTextColor(context.getResources().getColor(R.color.orange));
            }
            else if(state == ForumMainItem.ForumStates.CLOSED){
                icon.setText("\ue825");
                icon.setTextColor(context.getResources().getColor(R.color.light_gray4));
            }
            else if(state == ForumMainItem.ForumStates.POSTIT){
                icon.setText("\ue82a");
                icon.setTextColor(context.getResources().getColor(R.color.yellow));
            }
            else{
                icon.setText("");
            }

            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
            // Builds, for example, the subforum name in bold blue followed by an italic
            // lighter-blue " - 12 topics" style suffix, with the word taken from the num_topics
            // string resource.
            String title = "<b><font color=#248ed4>" + forumObject.title + "</font></b>" +
                    "<i><font color=#5aa9e6> - " + Integer.toString(forumObject.foroTopicsCount) + " " + context.getString(R.string.num_topics) + "</font></i>";
            subtitle.setText(Html.fromHtml(title));
            TextView description = (TextView) v.findViewById(R.id.forum_description);
            description.setText(Html.fromHtml(forumObject.foroDescription));

            LinearLayout subdivider = (LinearLayout) v.findViewById(R.id.sub_divider);
            // Hides the separator under the last subforum; with 3 subforums, rows 0 and 1 show it
            // and row 2 does not.
            if(i == subforumsSize - 1)
                subdivider.setVisibility(View.GONE);
            else
                subdivider.setVisibility(View.VISIBLE);

            // click listener
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // forumObject is captured per loop pass, so each row's listener opens its own
                    // subforum rather than the last one in the section.
                    Intent i = new Intent(context, ForumTopicsActivity.class);
                    i.putExtra("EXTRA_OBJECT_ID", forumObject.item_id);
                    i.putExtra("EXTRA_OBJECT_TITLE", forumObject.title);
                    i.putExtra("EXTRA_NUM_TOPICS", forumObject.foroTopicsCount);
                    i.putExtra("EXTRA_FORUM_CLOSED", forumObject.forumState == ForumMainItem.ForumStates.CLOSED);
                    activity.startActivityForResult(i, FanscupActivity.REQUEST_LOGOUT);
                }
            });

            // Rows are appended in list order, matching the index used for the separator check.
            viewHolder.container.addView(v);
        }
    }

    @Override
    public int getItemCount() {
        return forumMainItems == null ? 0 : forumMainItems.size();
    }
}
