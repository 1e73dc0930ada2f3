/*
 * Binds a list of forum topics to RecyclerView rows, each showing a state icon, an HTML-rendered
 * title and an optional author, and opening ForumPostsActivity for that topic on tap. The hosting
 * activity must implement PagesCounterListener. The adapter asks it for the current and total page
 * counts when binding the last row, which is the only row that carries a pager strip, and calls
 * its loadPage when a page number or arrow is tapped. The icon font is loaded in the constructor
 * and reused by every ViewHolder, which applies it to the arrow glyphs when created.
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
import com.elvovel.ForumPostsActivity;
import com.elvovel.R;
import com.elvovel.model.ForumMainItem;
import com.elvovel.model.ForumTopic;

import java.util.ArrayList;

/**
 * An adapter that acts as the view binder from the topics list to the underlying data
 * set. It associates the custom layout for the topics list with the {@link ForumTopic}
 * entries in the data set and handles the display of the view
 */
public class ForumTopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept so ForumPostsActivity can be started for a result, which delivers the reply back to
     * this activity.
     */
    private Activity activity;
    /**
     * Used to read the asset font, resolve colours and build the topic intent.
     */
    private Context context;
    /**
     * The same object as activity, cast in the constructor; it supplies the page counts and loads
     * pages.
     */
    private PagesCounterListener pagesCounterListener;

    /**
     * Held by reference, not copied; getItemCount treats null as an empty list.
     */
    private ArrayList<ForumTopic> forumTopicItems;
    /**
     * Passed unchanged into every topic intent as EXTRA_FORUM_ID.
     */
    private String forumId;

    /**
     * Icon font shared by the row icons and the pager arrows; the ViewHolder constructor reads it,
     * so it must be set before any holder is created.
     */
    private Typeface fansicon;

    /**
     * Constructor of the ForumTopicsAdapter class.
     */
    public ForumTopicsAdapter(Activity activity, Context context, ArrayList<ForumTopic> forumTopicItems, String forumId) {
        // Loaded first so the font is ready before RecyclerView creates any ViewHolder.
        if (fansicon == null)
            fansicon = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");

        this.activity = activity;
        this.context = context;

        // Fails at construction, not on the first bind or tap, if the activity does not implement
        // the listener; the rethrown exception carries a readable message.
        try {
            pagesCounterListener = (PagesCounterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement PagesCounterListener.");
        }

        this.forumTopicItems = forumTopicItems;
        this.forumId = forumId;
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

        // Every row uses the same layout; the pager views exist in each row but are shown only on
        // the last one.
        View v = inflater.inflate(R.layout.forum_topic_item, viewGroup, false);

        return new ViewHolder(v);
    }

    /**
     * Method called when a ViewHolder object is bind to the position.
     * @param holder the object used to set the information.
     * @param position the ForumTopic item position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Getting the topic item
        final ForumTopic forumTopic = forumTopicItems.get(position);

        // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
        ViewHolder viewHolder = (ViewHolder)holder;

        // Only the last row hosts the pager strip and drops its bottom divider; other rows take
        // the else branch, which hides the strip, so a recycled holder never keeps a pager it
        // showed earlier.
        if (position == forumTopicItems.size() - 1) {
            viewHolder.subDividerTopic.setVisibility(View.GONE);

            viewHolder.pagesNumbers.setVisibility(LinearLayout.VISIBLE);

            // Every pager control is hidden first because the checks below only ever turn controls
            // on; without this reset a holder would keep controls from its previous binding.
            viewHolder.fastBackArrow.setVisibility(LinearLayout.GONE);
            viewHolder.divider1.setVisibility(View.GONE);
            viewHolder.backArrow.setVisibility(TextView.GONE);
            viewHolder.divider2.setVisibility(View.GONE);
            viewHolder.number1.setVisibility(TextView.GONE);
            viewHolder.divider3.setVisibility(View.GONE);
            viewHolder.number2.setVisibility(TextView.GONE);
            viewHolder.divider4.setVisibility(View.GONE);
            viewHolder.number3.setVisibility(TextView.GONE);
            viewHolder.divider5.setVisibility(View.GONE);
            viewHolder.number4.setVisibility(TextView.GONE);
            viewHolder.divider6.setVisibility(View.GONE);
            viewHolder.number5.setVisibility(TextView.GONE);
            viewHolder.divider7.setVisibility(View.GONE);
            viewHolder.forwardArrow.setVisibility(TextView.GONE);
            viewHolder.divider8.setVisibility(View.GONE);
            viewHolder.fastForwardArrow.setVisibility(LinearLayout.GONE);

            // Read at each bind of the last row, so the strip reflects the listener's state at
            // that moment; the listener must be updated before this row is rebound.
            int currentPage = pagesCounterListener.getCurrentPage();
            int totalPages = pagesCounterListener.getPages();

            // The current page sits in the middle slot, number3; with a single page the whole
            // strip is hidden.
            if (totalPages > 1) {
                viewHolder.number3.setVisibility(TextView.VISIBLE);
                viewHolder.number3.setText(Integer.toString(currentPage));
            } else {
                viewHolder.pagesNumbers.setVisibility(View.GONE);
            }

            // Up to two earlier and two later page numbers surround the current one. For example,
            // with page 5 of 6: number1 = 3, number2 = 4, number3 = 5, number4 = 6, both back
            // arrows show, and because 5 is not below 5 or below 4, neither number5 nor the
            // fast-forward arrow appears.
            if (currentPage > 1) {
                viewHolder.backArrow.setVisibility(TextView.VISIBLE);
                viewHolder.divider2.setVisibility(View.VISIBLE);
                viewHolder.number2.setVisibility(TextView.VISIBLE);
                viewHolder.number2.setText(Integer.toString(currentPage-1));
                viewHolder.divider4.setVisibility(View.VISIBLE);
            }

            if (currentPage > 2) {
                viewHolder.number1.setVisibility(TextView.VISIBLE);
                viewHolder.number1.setText(Integer.toString(currentPage-2));
                viewHolder.divider3.setVisibility(View.VISIBLE);
            }

            // The jump-to-first arrow appears only when page 1 is not already among the visible
            // numbers, that is from page 4 on.
            if (currentPage > 3) {
                viewHolder.fastBackArrow.setVisibility(LinearLayout.VISIBLE);
                viewHolder.divider1.setVisibility(View.VISIBLE);
            }

            if (currentPage < totalPages) {
                viewHolder.forwardArrow.setVisibility(TextView.VISIBLE);
                viewHolder.divider7.setVisibility(View.VISIBLE);
                viewHolder.number4.setVisibility(TextView.VISIBLE);
                viewHolder.number4.setText(Integer.toString(currentPage+1));
                viewHolder.divider5.setVisibility(View.VISIBLE);
            }

            if (currentPage < totalPages - 1) {
                viewHolder.number5.setVisibility(TextView.VISIBLE);
                viewHolder.number5.setText(Integer.toString(currentPage+2));
                viewHolder.divider6.setVisibility(View.VISIBLE);
            }

            // The jump-to-last arrow appears only when the last page lies beyond number5, that is
            // when at least three pages follow the current one.
            if (currentPage < totalPages - 2) {
                viewHolder.fastForwardArrow.setVisibility(LinearLayout.VISIBLE);
                viewHolder.divider8.setVisibility(View.VISIBLE);
            }

            // Listeners are attached to every control even when it is hidden; they capture this
            // bind's page values, so a tap on number1 while on page 5 asks for page 3.
            viewHolder.number1.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(currentPage-2);
                }
            });

            viewHolder.number2.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(currentPage-1);
                }
            });

            viewHolder.number4.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(currentPage+1);
                }
            });

            viewHolder.number5.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(currentPage+2);
                }
            });

            viewHolder.fastBackArrow.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(1);
                }
            });

            // Asks for the same page as tapping number2.
            viewHolder.backArrow.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(currentPage-1);
                }
            });

            viewHolder.forwardArrow.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(currentPage+1);
                }
            });

            // Loads the last page as read at bind time.
            viewHolder.fastForwardArrow.setOnClickListener (new View.OnClickListener() {
                public void onClick(View v) {
                    pagesCounterListener.loadPage(totalPages);
                }
            });

        } else {
            viewHolder.pagesNumbers.setVisibility(View.GONE);
            viewHolder.subDividerTopic.setVisibility(View.VISIBLE);
        }

        // Glyphs are drawn with the icon font, so it is set before the state-specific text below.
        viewHolder.topicIcon.setTypeface(fansicon);

        // Setting the icon to the Forum
        if (forumTopic.topicState == ForumMainItem.ForumStates.HOT) {
            viewHolder.topicIcon.setText("\ue835"); // Hot
            viewHolder.topicIcon.setTextColor(context.getResources().getColor(R.color.orange));
        } else if (forumTopic.topicState == ForumMainItem.ForumStates.CLOSED) {
            viewHolder.topicIcon.setText("\ue825"); // locked
            viewHolder.topicIcon.setTextColor(context.getResources().getColor(R.color.light_gray4));
        } else if (forumTopic.topicState == ForumMainItem.ForumStates.POSTIT) {
            viewHolder.topicIcon.setText("\ue82a"); // Post-it
            viewHolder.topicIcon.setTextColor(context.getResources().getColor(R.color.yellow));
        } else {
            // Any other state shows no glyph; clearing the text matters because a recycled holder
            // may still show an earlier row's icon.
            viewHolder.topicIcon.setText("");
        }

        // Getting and setting Title (String)
        String title = forumTopic.topicTitle;
        // The title may contain HTML markup or entities, which Html.fromHtml renders as styled
        // text.
        viewHolder.topicTitle.setText(Html.fromHtml(title));

        // Getting and setting Author (String)
        String author = forumTopic.topicUsername;
        // An empty username hides the whole author line; the else branch shows it again for
        // recycled holders.
        if (author.isEmpty())
            viewHolder.authorContainer.setVisibility(View.GONE);
        else {
            viewHolder.authorContainer.setVisibility(View.VISIBLE);
            viewHolder.topicAuthor.setText(author);
        }

        // The listener captures this row's topic, so each tap opens the topic bound at that time.
        viewHolder.topicContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent = new Intent(context,ForumPostsActivity.class);
                myIntent.putExtra("EXTRA_TOPIC_ID", forumTopic.item_id);
                myIntent.putExtra("EXTRA_FORUM_ID", forumId);
                myIntent.putExtra("EXTRA_TOPIC_TITLE", forumTopic.topicTitle);
                myIntent.putExtra("EXTRA_TOTAL_POSTS", forumTopic.totalPosts);
                // Only the CLOSED state marks the topic as closed for the posts screen.
                boolean topicClosed = forumTopic.topicState == ForumMainItem.ForumStates.CLOSED;
                myIntent.putExtra("EXTRA_TOPIC_CLOSED", topicClosed);
                myIntent.putExtra("EXTRA_TOPIC_PAGE_LENGTH", forumTopic.pageLength);
                // Started for a result under FanscupActivity.REQUEST_LOGOUT, so the reply reaches
                // the hosting activity's onActivityResult with that request code.
                activity.startActivityForResult(myIntent, FanscupActivity.REQUEST_LOGOUT);
            }
        });

    }

    /**
     * Method called to know the size of the array.
     * @return numbers of items in the array.
     */
    @Override
    public int getItemCount() {
        return (forumTopicItems == null) ? 0 : forumTopicItems.size();
    }

    /**
     * Class to access to the Layout and its fields.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout topicContainer;
        public TextView topicIcon;
        public TextView topicTitle;
        public LinearLayout authorContainer;
        public TextView topicAuthor;
        public LinearLayout subDividerTopic;
        public LinearLayout pagesNumbers;
        public LinearLayout fastBackArrow;
        /**
         * The fast arrows are pairs of glyphs inside a LinearLayout, and that layout is what the
         * adapter shows, hides and listens to.
         */
        public TextView fastBackArrow1;
        public TextView fastBackArrow2;
        public View divider1;
        public TextView backArrow;
        public View divider2;
        public TextView number1;
        public View divider3;
        public TextView number2;
        public View divider4;
        public TextView number3;
        public View divider5;
        public TextView number4;
        public View divider6;
        public TextView number5;
        public View divider7;
        public TextView forwardArrow;
        public View divider8;
        public LinearLayout fastForwardArrow;
        public TextView fastForwardArrow1;
        public TextView fastForwardArrow2;

        /**
         * Looks up every view once and sets the fixed arrow glyphs and font here, so binding only
         * has to change visibility, text and listeners; the back arrows share one glyph and the
         * forward arrows another.
         */
        ViewHolder(View v) {
            super(v);
            topicContainer = (LinearLayout) v.findViewById(R.id.topic_container);
            topicIcon = (TextView) v.findViewById(R.id.topic_icon);
            topicTitle = (TextView) v.findViewById(R.id.topic_title);
            authorContainer = (LinearLayout) v.findViewById(R.id.author_container);
            topicAuthor = (TextView) v.findViewById(R.id.topic_author);
            subDividerTopic = (LinearLayout) v.findViewById(R.id.sub_divider_topic);
            pagesNumbers = (LinearLayout) v.findViewById(R.id.pages_numbers);

            fastBackArrow = (LinearLayout)v.findViewById(R.id.fast_back_arrow);
            fastBackArrow1 = (TextView)v.findViewById(R.id.fast_back_arrow1);
            fastBackArrow1.setTypeface(fansicon);
            fastBackArrow1.setText("\ue817");
            fastBackArrow2 = (TextView)v.findViewById(R.id.fast_back_arrow2);
            fastBackArrow2.setTypeface(fansicon);
            fastBackArrow2.setText("\ue817");
            divider1 = v.findViewById(R.id.numbers_divider1);
            backArrow = (TextView)v.findViewById(R.id.back_arrow);
            backArrow.setTypeface(fansicon);
            backArrow.setText("\ue817");
            divider2 = v.findViewById(R.id.numbers_divider2);
            number1 = (TextView)v.findViewById(R.id.number1);
            divider3 = v.findViewById(R.id.numbers_divider3);
            number2 = (TextView)v.findViewById(R.id.number2);
            divider4 = v.findViewById(R.id.numbers_divider4);
            number3 = (TextView)v.findViewById(R.id.number3);
            divider5 = v.findViewById(R.id.numbers_divider5);
            number4 = (TextView)v.findViewById(R.id.number4);
            divider6 = v.findViewById(R.id.numbers_divider6);
            number5 = (TextView)v.findViewById(R.id.number5);
            divider7 = v.findViewById(R.id.numbers_divider7);
            forwardArrow = (TextView)v.findViewById(R.id.forward_arrow);
            forwardArrow.setTypeface(fansicon);
            forwardArrow.setText("\ue818");
            divider8 = v.findViewById(R.id.numbers_divider8);
            fastForwardArrow = (LinearLayout)v.findViewById(R.id.fast_forward_arrow);
            fastForwardArrow1 = (TextView)v.findViewById(R.id.fast_forward_arrow1);
            fastForwardArrow1.setTypeface(fansicon);
            fastForwardArrow1.setText("\ue818");
            fastForwardArrow2 = (TextView)v.findViewById(R.id.fast_forward_arrow2);
            fastForwardArrow2.setTypeface(fansicon);
            fastForwardArrow2.setText("\ue818");

        }
    }

}
