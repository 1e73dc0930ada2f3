/*
 * Shows a paged list of users matching search criteria received as intent extras, and lets the
 * user restart the search with a new name from the action bar search box. onCreate reads the
 * criteria and calls search, which starts a GetUserSearch request at the current offset.
 * UsersListListener appends each returned page to items, builds the adapter and scroll listener on
 * the first page, and moves offset forward by 50. The scroll listener calls search again when the
 * list nears its end, and uses loading and previousTotal so that each growth of the list triggers
 * only one request. stopPaging ends paging after an error or a missing page.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.GetUserSearch;
import com.elvovel.model.UserListItem;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.UsersAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchActivity extends FanscupActivity {

    private RecyclerView recyclerView;
    private UsersAdapter userAdapter;
    private ArrayList<UserListItem> items;
    private ProgressBar progressBar;

    private LinearLayoutManager mLayoutManager;
    /**
     * Scratch values recomputed on every scroll event, used only by the near-end check in the
     * scroll listener.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * Sent as the request offset, and set back to 0 for a new query. Zero also means no page has
     * loaded yet, which decides whether the empty view appears on failure.
     */
    private int offset;
    /**
     * Set once a request fails or returns no array. The scroll listener then stops calling search
     * until a submitted query clears it.
     */
    private boolean stopPaging;
    private TextView emptyView;
    // the listener of the latest request; answers to earlier ones are dropped
    private UsersListListener usersListListener;

    /**
     * Search criteria from the filter screen, which sends an empty string for each unticked
     * filter. A submitted query replaces userName.
     */
    private String userName = "";
    private String minAge = "";
    private String maxAge = "";
    private String gender = "";
    private String isPhoto = "";
    private String isOnline = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_search_layout, true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.users);
        }

        mLayoutManager = new LinearLayoutManager(this);

        if (recyclerView == null) {
            recyclerView = (RecyclerView) findViewById(R.id.users_list);
        }
        recyclerView.setLayoutManager(mLayoutManager);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (TextView)findViewById(R.id.empty);

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            userName = extras.getString("EXTRA SEARCH USERNAME");
            minAge = extras.getString("EXTRA SEARCH MIN AGE");
            maxAge = extras.getString("EXTRA SEARCH MAX AGE");
            gender = extras.getString("EXTRA SEARCH GENDER");
            isPhoto = extras.getString("EXTRA SEARCH IS PHOTO");
            isOnline = extras.getString("EXTRA SEARCH IS ONLINE");
        }

        offset = 0;
        stopPaging = false;
        search();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_options, menu);
        final MenuItem searchItem = menu.findItem(R.id.searchable_action_bar);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setIconified(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Restart the search from the first page with the new user name
                if(items != null) {
                    // Emptying the shared list and dropping the adapter makes the next response
                    // build a fresh adapter and scroll listener, as on the first load.
                    items.clear();
                }
                if (userAdapter != null) {
                    userAdapter.notifyDataSetChanged();
                }
                userAdapter = null;
                offset = 0;
                // Resetting previousTotal to 0 lets the scroll listener's count comparison start
                // over for the new result list.
                previousTotal = 0;
                visibleThreshold = 5;
                stopPaging = false;
                userName = query;
                search();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void search() {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // Each call replaces usersListListener, so a response to any older request that is still
        // running is ignored by its own listener.
        UserProfile userProfile = session.getUserProfile();
        usersListListener = new UsersListListener();
        GetUserSearch getUserSearch = new GetUserSearch(usersListListener, session.getToken(getBaseContext()),
                userProfile.userId, userName, minAge, maxAge, gender, "", isPhoto, isOnline, userProfile.favoriteTeamSiteId, offset);
        AsyncTaskHelper.startMyTask(getUserSearch);
    }


    private class UsersListListener implements Method.OnMethodResponseListener{


        @Override
        public void onMethodResponse(Method method, final JSONObject jsonObject) {
            if (this != usersListListener) {
                return;
            }

            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            int statusCode = ResponseParser.getStatusCode(jsonObject);
            // A non-200 status ends paging. The empty view appears only if nothing has loaded yet,
            // so a failing later page leaves the shown rows in place.
            if(statusCode != 200){
                stopPaging = true;
                if(offset == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                return;
            }

            // A null array is handled like a failed status in the else branch below.
            JSONArray response = ResponseParser.getJSONArrayDataOrToastError(getBaseContext(), jsonObject);

            if (response != null) {
                // Offset moves by a fixed 50 whatever the page size, e.g. the third request is
                // sent with offset 100.
                offset +=50;
                final ArrayList<UserListItem> auxUsersList = UserListItem.getUserListItemList(response);
                if (items == null) {
                    items = new ArrayList<>();
                }
                items.addAll(auxUsersList);
                // The adapter and scroll listener are built once per result list. Later pages only
                // notify the existing adapter.
                if (userAdapter == null) {
                    userAdapter = new UsersAdapter(UserSearchActivity.this, getBaseContext(), items);
                    recyclerView.setAdapter(userAdapter);
                    // The listener of an earlier query's adapter goes.
                    recyclerView.clearOnScrollListeners();

                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            visibleItemCount = recyclerView.getChildCount();
                            // The layout manager counts all adapter items, while getChildCount
                            // counts only the rows currently laid out.
                            totalItemCount = mLayoutManager.getItemCount();
                            firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                            // loading starts true and is cleared once the item count grows past
                            // the size recorded at the last load, that is, when the requested page
                            // has arrived.
                            if (loading && (totalItemCount > previousTotal)) {
                                loading = false;
                                previousTotal = totalItemCount;
                            }
                            // Near-end test with threshold 5: for 50 items, 10 rows on screen and
                            // first visible position 35, 50-10=40 <= 35+5=40, so the next page is
                            // requested.
                            if (!loading && (totalItemCount - visibleItemCount)
                                    <= (firstVisibleItem + visibleThreshold)) {
                                // End has been reached
                                // here you can begin loading the new items
                                Log.d("UserSearchActivity", "end of page called");
                                // loading is set only when a request actually starts, so further
                                // scroll events wait until the list grows again.
                                if(!stopPaging) {
                                    search();
                                    loading = true;
                                }
                            }
                        }
                    });
                }
                // Notifies only the rows just added: with 50 old items and 50 new ones, positions
                // 50 to 99 are inserted.
                userAdapter.notifyItemRangeInserted(items.size() - auxUsersList.size(), auxUsersList.size());

            } else {
                stopPaging = true;
                if(offset == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
}
