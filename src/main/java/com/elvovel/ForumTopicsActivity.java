/*
 * Shows a paged list of forum topics for the object passed in the launching intent, and lets a
 * logged-in user post a new topic. onCreate reads the intent extras, works out the user, site and
 * team ids from the session, then loads page 1. loadPage starts a GetTopics request, and
 * GetTopicsListener fills the RecyclerView or shows the empty view. The page size is not known in
 * advance: it is taken from the topic count of the first page returned, and the page arithmetic
 * depends on it. Posting goes through a dialog and InsertTopic, whose listener reloads the current
 * page on success.
 */
package com.elvovel;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.forum.GetTopics;
import com.elvovel.api.forum.InsertTopic;
import com.elvovel.model.ForumTopic;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.ForumTopicsAdapter;
import com.elvovel.widget.PagesCounterListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the page count, current page and page loading that PagesCounterListener requires, all
 * based on pageOffset and maxPageLength.
 */
public class ForumTopicsActivity extends FanscupActivity implements PagesCounterListener {

    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    /**
     * Set only from the EXTRA_NUM_TOPICS extra; responses never update it.
     */
    private int totalRecords = 0;
    /**
     * Index of the first topic of the shown page, sent as the request offset.
     */
    private int pageOffset;
    /**
     * Stays 0 until a response for offset 0 holds topics. While it is 0, getCurrentPage returns 0
     * and loadPage always computes offset 0.
     */
    private int maxPageLength;
    /**
     * When true, the new-topic action opens the participation dialog instead of the post form.
     */
    private boolean showDifferentTeamDialog;
    private boolean forumClosed;
    private String objectId;
    private String pageFanscupId;
    private String siteId;
    private String userId;
    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view
        setContentView(R.layout.forum_main_layout, true);

        String objectTitle = "";
        objectId = "";
        // With no extras the forum counts as closed, so only the reload menu is offered.
        forumClosed = true;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            objectTitle = bundle.getString("EXTRA_OBJECT_TITLE");
            objectId = bundle.getString("EXTRA_OBJECT_ID");
            totalRecords = bundle.getInt("EXTRA_NUM_TOPICS", 0);
            forumClosed = bundle.getBoolean("EXTRA_FORUM_CLOSED", true);
        }

        // Set the title in the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(objectTitle);
        }

        recyclerView = (RecyclerView) findViewById(R.id.forum_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        progressBar = (ProgressBar) findViewById(R.id.forum_progress_bar);
        // Tints the spinner with the session's header colour.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(session.getHeadersColor(), PorterDuff.Mode.SRC_IN);

        emptyView = (TextView) findViewById(R.id.forum_empty);
        emptyView.setText(getString(R.string.empty_topics));

        pageOffset = 0;
        maxPageLength = 0;
        showDifferentTeamDialog = false;
        userProfile = session.getUserProfile();
        if (userProfile != null) {
            siteId = userProfile.favoriteTeamSiteId;
            userId = userProfile.userId;
        }
        pageFanscupId = "";

        // Requests get an empty string rather than null when there is no user id.
        if (userId == null) {
            userId = "";
        }
        // Without a default team, the ids come from the user's favourite team; with one, they come
        // from the config constants.
        if (!session.hasDefaultTeam()) {
            if (siteId == null) {
                siteId = "";
            }
            if (userProfile != null && userProfile.favoriteTeam != null) {
                if (userProfile.favoriteTeam.item_id != null) {
                    pageFanscupId = userProfile.favoriteTeam.item_id;
                }
            }
        } else {
            siteId = CONFIG_SITE_ID;
            pageFanscupId = CONFIG_PAGE_FANSCUP_ID;
            // equalsIgnoreCase returns false for a null argument, so a favourite team with no
            // item_id also sets the flag.
            if (userProfile == null
                    || userProfile.favoriteTeam == null
                    || !pageFanscupId.equalsIgnoreCase(userProfile.favoriteTeam.item_id)) {
                showDifferentTeamDialog = true;
            }
        }

        // maxPageLength is still 0 here, so this requests offset 0.
        loadPage(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A closed forum only gets a reload action and never a new-topic action.
        if (forumClosed) {
            getMenuInflater().inflate(R.menu.reload_options, menu);
        } else {
            getMenuInflater().inflate(R.menu.topics_options, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.update) {
            // Reloads the page being viewed. For example, offset 20 with page length 10 gives page
            // 3, and loadPage(3) requests offset 20 again.
            loadPage(getCurrentPage());
            return true;
        } else if (id == R.id.new_topic_action) {
            // Users who are not logged in are sent to the login dialog instead of the post form.
            if (session.isRealUserLoggedIn()) {
                createNewTopic();
            } else {
                showLoginDialog();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void createNewTopic() {
        if (showDifferentTeamDialog) {
            showParticipationDialog();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            View insertTopic = inflater.inflate(R.layout.insert_topic, null);
            final EditText editTextTitle = (EditText) insertTopic.findViewById(R.id.topic_title);
            final EditText editTextDescription = (EditText) insertTopic
                    .findViewById(R.id.topic_description);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.new_topic);
            builder.setView(insertTopic);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hides the list and the empty view while the post is in flight, and shows
                    // only the spinner.
                    progressBar.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);

                    // The token and both field texts are read when OK is pressed, not when the
                    // dialog is built.
                    InsertTopic insertTopic = new InsertTopic(new InsertTopicListener(),
                            session.getToken(getBaseContext()), userId, pageFanscupId, siteId,
                            objectId, editTextTitle.getText().toString(),
                            editTextDescription.getText().toString());
                    AsyncTaskHelper.startMyTask(insertTopic);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                // Cancel does nothing beyond the dialog's own dismissal.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public int getPages() {
        int pages = 0;
        try {
            // Rounds up. For example, 25 records with page length 10 gives 2.5, truncated to 2,
            // then raised to 3.
            double division = (double) totalRecords / (double) maxPageLength;
            pages = (int) division;
            if (division > pages) {
                pages += 1;// round up when a partial page remains
            }
        } catch (Exception e) {
        }
        return pages;
    }

    @Override
    public int getCurrentPage() {
        int currentPage = 0;
        try {
            // Integer division. For example, offset 20 with length 10 gives 20/10+1 = 3. A length
            // of 0 throws ArithmeticException, which leaves 0.
            currentPage = pageOffset / maxPageLength + 1;
        } catch (ArithmeticException e) {
            //division by zero
        }
        return currentPage;
    }

    /**
     * The first page is 1
     */
    @Override
    public void loadPage(int pageNumber) {
        // For example, page 3 with length 10 gives offset 20. Page numbers below 1 are clamped to
        // offset 0.
        pageOffset = (pageNumber - 1) * maxPageLength;
        if (pageOffset < 0) {
            pageOffset = 0;
        }

        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        GetTopics getTopics = new GetTopics(new GetTopicsListener(),
                session.getToken(getBaseContext()), userId, pageFanscupId, siteId, objectId,
                Integer.toString(pageOffset));
        // The result is handled on GetTopicsListener.
        AsyncTaskHelper.startMyTask(getTopics);
    }

    private class InsertTopicListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // Status 1003 is treated as an invalid token and leads to the login screen. Any other
            // status other than 200 is shown as a toast.
            int statusCode = ResponseParser.getStatusCode(response);

            progressBar.setVisibility(View.GONE);
            // The list is made visible again. On success, loadPage hides it at once until the new
            // page arrives. On failure, the previous adapter stays on screen.
            recyclerView.setVisibility(View.VISIBLE);

            if (statusCode != 200) {
                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    String message = ResponseParser.getStatusCodeString(ForumTopicsActivity.this,
                            statusCode);
                    Toast.makeText(ForumTopicsActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // After a successful post, reloads the page being viewed rather than jumping to
                // page 1.
                loadPage(getCurrentPage());
            }
        }
    }

    private class GetTopicsListener implements Method.OnMethodResponseListener {

        @SuppressWarnings("synthetic-access")
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            int statusCode = ResponseParser.getStatusCode(response);

            // On any error the empty view replaces the list.
            if (statusCode != 200) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    String message = ResponseParser.getStatusCodeString(ForumTopicsActivity.this,
                            statusCode);
                    Toast.makeText(ForumTopicsActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                ForumTopicsAdapter adapter = null;
                // A null result clears the adapter in the else branch below.
                JSONObject result = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(),
                        response);
                if (result != null) {
                    JSONArray jsonArray = result.optJSONArray("topics");
                    // The list may be null; the check below treats null the same as empty.
                    ArrayList<ForumTopic> alForumTopic = ForumTopic.getTopics(jsonArray);
                    adapter = new ForumTopicsAdapter(ForumTopicsActivity.this, getBaseContext(),
                            alForumTopic, objectId);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    if (alForumTopic == null || alForumTopic.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        // Only the first page sets the page length, so its topic count becomes the
                        // page size. For example, 10 topics at offset 0 sets maxPageLength to 10,
                        // and later pages never change it.
                        if (pageOffset == 0) {
                            // in order to know the amount of items displayed in a page
                            maxPageLength = alForumTopic.size();
                        }
                    }

                } else {
                    // Removes the old adapter so topics from a previous page do not stay attached.
                    recyclerView.setAdapter(null);
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                if (adapter != null) {
                    // Runs only when an adapter was created from a non-null result.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
