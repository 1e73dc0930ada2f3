/*
 * Shows a searchable list of either teams or players, picked by a boolean intent extra read once
 * in onCreate. The isTeam flag decides the title, the query hint and which search task is built. A
 * search with an empty query starts as soon as the screen opens, and every change in the
 * action-bar search text starts another search with the new text. Each search runs as an async
 * task whose TeamsPlayersListener hides the progress bar, reads the "records" array from the
 * response and puts a new SearchAdapter into the list view.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchPlayer;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.SearchItem;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTeamPlayersActivity extends FanscupActivity {

    /**
     * Holds the adapter from the latest response that had records; a later response without
     * records leaves it in place.
     */
    private SearchAdapter searchAdapter;
    /**
     * Set in onCreate, before the options menu is built, so the query listener can rely on it.
     */
    private boolean isTeam;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavigationDrawer(R.layout.search_players_teams_simple, true);

        // A missing extra defaults to false, which makes the screen search players.
        isTeam = getIntent().getExtras().getBoolean("Extra to check if it is team or player activity", false);

        listView = (ListView) findViewById(R.id.list_teams_and_players);
        if (isTeam) {
            getSupportActionBar().setTitle(R.string.search_team);
            // The empty query starts a search at once, so the list can fill before the user types
            // anything.
            WizardSearchTeams wizardSearchTeam = new WizardSearchTeams(new TeamsPlayersListener("TEAM"), "");
            AsyncTaskHelper.startMyTask(wizardSearchTeam);
        }
        else {
            getSupportActionBar().setTitle(R.string.search_player);
            WizardSearchPlayer wizardSearchPlayer = new WizardSearchPlayer(new TeamsPlayersListener("PLAYER"), "");
            AsyncTaskHelper.startMyTask(wizardSearchPlayer);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        initAdBanner("Search Banner Ad", R.id.what_i_follow_search);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_options, menu);

        MenuItem searchItem = menu.findItem(R.id.searchable_action_bar);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (isTeam)
            searchView.setQueryHint(getString(R.string.search_team));
        else
            searchView.setQueryHint(getString(R.string.search_player));
        // Opens the search field expanded rather than as an icon, so the user can type straight
        // away.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Runs on every keystroke, so each change starts its own search task; the list ends up
            // showing whichever response the listener handles last.
            public boolean onQueryTextChange(String newText) {
                if (isTeam) {
                    WizardSearchTeams wizardSearchTeam = new WizardSearchTeams(new TeamsPlayersListener("TEAM"), newText);
                    AsyncTaskHelper.startMyTask(wizardSearchTeam);
                }
                else {
                    WizardSearchPlayer wizardSearchPlayer = new WizardSearchPlayer(new TeamsPlayersListener("PLAYER"), newText);
                    AsyncTaskHelper.startMyTask(wizardSearchPlayer);
                }
                return true;
            }
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling, since
                // searching already happens while typing.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private class TeamsPlayersListener implements Method.OnMethodResponseListener {

        /**
         * Either "TEAM" or "PLAYER", passed on to SearchAdapter with each result list.
         */
        private String type;
        public TeamsPlayersListener(String type) {
            this.type = type;
        }

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // Hidden before the data check, so the spinner also stops when the response carries no
            // data.
            findViewById(R.id.progressBar).setVisibility(View.GONE);

            JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
            if (data == null) {
                return;
            }

            JSONArray records = data.optJSONArray("records");
            if (records != null) {
                ArrayList<SearchItem> items = SearchItem.searchItems(records, true);
                // A new adapter per response replaces the whole list rather than adding to it.
                searchAdapter = new SearchAdapter(SearchTeamPlayersActivity.this, R.layout.search_item, items, type);
                listView.setAdapter(searchAdapter);
            }
            else {
                // A response without records empties the list.
                listView.setAdapter(null);
            }

            if (searchAdapter != null) {
                searchAdapter.notifyDataSetChanged();
            }
        }
    }
}
