/*
 * Shows the users who viewed the current user's profile. onCreate starts one WhoSawProfile request
 * with the session token. WhoSawProfileListener then hides the progress bar and fills the list
 * from the response's "gossip_users" array, or removes the adapter when no data object came back.
 * There is no paging or reload here.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.WhoSawProfile;
import com.elvovel.model.UserListItem;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.UsersAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhoHasSeenMyProfileActivity extends FanscupActivity{

    private RecyclerView recyclerView;
    private UsersAdapter userAdapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavigationDrawer(R.layout.users_search_layout, true);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.who_has_seen_my_profile);
        }

        recyclerView = (RecyclerView) findViewById(R.id.users_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        WhoSawProfile whoSawProfile = new WhoSawProfile(new WhoSawProfileListener(), session.getToken(getBaseContext()));
        AsyncTaskHelper.startMyTask(whoSawProfile);
    }

    private class WhoSawProfileListener implements Method.OnMethodResponseListener{
        @Override
        public void onMethodResponse(Method method, final JSONObject jsonObject) {
            progressBar.setVisibility(View.GONE);
            JSONObject response = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), jsonObject);
            if(response != null){
                JSONArray users = response.optJSONArray("gossip_users");
                ArrayList<UserListItem> items = UserListItem.getUserListItemList(users);
                // A fresh adapter is built on every successful response, replacing any earlier
                // one.
                userAdapter = new UsersAdapter(WhoHasSeenMyProfileActivity.this, getBaseContext(), items);
                recyclerView.setAdapter(userAdapter);

            }else{
                // When no data object comes back, the list view is left without an adapter.
                recyclerView.setAdapter(null);
            }
            if(userAdapter != null) {
                userAdapter.notifyDataSetChanged();
            }
        }
    };
}
