/*
 * Lists the user's conversations. onCreate only wires up the list, the tinted spinner and the
 * empty view and leaves the spinner showing. onResume starts a GetUserConversations request each
 * time the screen comes to the foreground, so the list is fetched again after returning from
 * another screen. GetUserConversationsListener hides the spinner and either fills a new adapter
 * from the "conversations" array or shows the empty view.
 */
package com.elvovel;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.messages.GetUserConversations;
import com.elvovel.model.ChatMainListItem;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.ChatMainListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesMainListActivity extends FanscupActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.messages_main_list_layout, true);

        recyclerView = (RecyclerView) findViewById(R.id.chats_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar) findViewById(R.id.chats_lists_progress_bar);

        progressBar.getIndeterminateDrawable().setColorFilter(session.getHeadersColor(), PorterDuff.Mode.SRC_IN);

        emptyView = (TextView) findViewById(R.id.chats_lists_empty);

        // Spinner shown and empty view hidden until the first response from onResume arrives;
        // later resumes do not show the spinner again.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The team id here comes from the profile's favoriteTeam, whereas the thread screen uses
        // session.getFavoriteTeam().
        UserProfile userProfile = session.getUserProfile();

        GetUserConversations getUserConversations = new GetUserConversations(new GetUserConversationsListener(), session.getToken(getBaseContext()), userProfile.favoriteTeam.item_id);
        AsyncTaskHelper.startMyTask(getUserConversations);
    }

    private class GetUserConversationsListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            progressBar.setVisibility(View.GONE);

            emptyView.setVisibility(View.GONE);
            // Same status handling as the thread screen: non-200 shows the empty view, 1003 goes
            // to invalidTokenGoToLogin, and other codes become a toast.
            final int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    final String msg = ResponseParser.getStatusCodeString(MessagesMainListActivity.this, statusCode);
                    Toast.makeText(MessagesMainListActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                // A null result clears the adapter and shows the empty view in the else branch
                // below.
                final JSONObject myData = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);

                ChatMainListAdapter chatMainListAdapter = null;
                ArrayList<ChatMainListItem> items;

                if (myData != null) {
                    JSONArray jsonConversations = myData.optJSONArray("conversations");
                    if (jsonConversations != null) {
                        items = ChatMainListItem.getChatMainListItemList(jsonConversations);
                    } else {
                        items = null;
                    }

                    // A new adapter is set on every response; a missing or empty "conversations"
                    // array, e.g. [] with size 0, hides the list and shows emptyView instead.
                    chatMainListAdapter = new ChatMainListAdapter(MessagesMainListActivity.this, getBaseContext(), items);
                    recyclerView.setAdapter(chatMainListAdapter);
                    recyclerView.setVisibility(View.VISIBLE);

                    if (items == null || items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    recyclerView.setAdapter(null);
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                if (chatMainListAdapter != null) {
                    chatMainListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
