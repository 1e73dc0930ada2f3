/*
 * Shows a one-to-one message thread and lets the user send new messages into it. onCreate reads
 * the other user's name and id from the intent extras, builds the list and input views, then calls
 * reloadUsersConversation. That method starts a GetUsersConversation task whose listener rebuilds
 * the list, stores groupId from the response, reveals the input bar and marks the thread read.
 * Sending passes that groupId to WriteMessageToUser. A successful send clears the input and
 * reloads the whole thread, so the list is rebuilt from the server response rather than updated
 * locally.
 */
package com.elvovel;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.messages.GetUsersConversation;
import com.elvovel.api.messages.SetConversationRead;
import com.elvovel.api.messages.WriteMessageToUser;
import com.elvovel.model.ChatItem;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.ChatAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesActivity extends FanscupActivity {

    private String otherUserName;
    private String userIdReceiver;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private LinearLayout sendMessageContainer;
    private EditText sendMessageEditText;
    /**
     * Stays null until a conversation response carries "group_id"; the input bar is only made
     * visible once this is non-null, and both the send request and the read mark read it.
     */
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.messages_layout, true);

        // If the intent has no extras, both fields stay null: the title is then null and
        // userIdReceiver goes as null into the conversation request.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            otherUserName = extras.getString("EXTRA OTHER USER NAME");
            userIdReceiver = extras.getString("EXTRA USER ID RECEIVER");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(otherUserName);
        }

        Typeface typefaceRobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface typefaceRobotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        progressBar = (ProgressBar) findViewById(R.id.chat_progress_bar);

        progressBar.getIndeterminateDrawable().setColorFilter(session.getHeadersColor(),
                PorterDuff.Mode.SRC_IN);

        recyclerView = (RecyclerView) findViewById(R.id.chat_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // Stacking from the end anchors the list to its last item, so a freshly loaded or reloaded
        // thread opens scrolled to the bottom.
        manager.setStackFromEnd(true);
        recyclerView.setLayoutManager(manager);

        emptyView = (TextView) findViewById(R.id.chat_empty);

        sendMessageContainer = (LinearLayout) findViewById(R.id.send_message_container);
        // Hidden from the start and only revealed by GetUsersConversationListener when the
        // response holds a group id.
        sendMessageContainer.setVisibility(View.GONE);

        sendMessageEditText = (EditText) findViewById(R.id.send_message_edit_text);
        sendMessageEditText.setTypeface(typefaceRobotoCondensedRegular);

        final TextView sendMessageButton = (TextView) findViewById(R.id.send_message_button);
        sendMessageButton.setTypeface(typefaceRobotoCondensedBold);
        sendMessageButton.setText(getString(R.string.send).toUpperCase());
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = sendMessageEditText.getText().toString();
                // An empty field only shows a dialog whose OK button does nothing, so no request
                // is sent; text made only of spaces is not empty and is sent.
                if (message.isEmpty()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MessagesActivity.this);
                    builder.setMessage(R.string.message_field_is_empty);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Both the inline spinner and the blocking dialog go up here; the dialog is
                    // dismissed in WriteMessageToUserListener, and the spinner is hidden there on
                    // error or by the reload's listener on success.
                    progressBar.setVisibility(View.VISIBLE);

                    showActionProgresDialog(getString(R.string.please_wait_ellipsis));

                    WriteMessageToUser writeMessageToUser = new WriteMessageToUser(new WriteMessageToUserListener(), session.getToken(
                            MessagesActivity.this), session.getFavoriteTeam().item_id, groupId, message);
                    AsyncTaskHelper.startMyTask(writeMessageToUser);
                }
            }
        });

        reloadUsersConversation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.reload_options, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didActionId;

        final int itemId = item.getItemId();
        // The reload item reruns the same fetch as onCreate, which replaces the adapter with a
        // fresh one built from the response.
        if (itemId == R.id.update) {
            didActionId = true;
            reloadUsersConversation();
        } else {
            didActionId = super.onOptionsItemSelected(item);
        }

        return didActionId;
    }

    /**
     * Every load of the thread goes through here, so GetUsersConversationListener is the one place
     * the list, groupId and input bar are updated.
     */
    private void reloadUsersConversation() {
        progressBar.setVisibility(View.VISIBLE);

        GetUsersConversation getUsersConversation = new GetUsersConversation(new GetUsersConversationListener(), session.getToken(getBaseContext()), session.getFavoriteTeam().item_id, userIdReceiver);
        AsyncTaskHelper.startMyTask(getUsersConversation);
    }

    /**
     * Marks the current group as read for the logged-in user; it does nothing if the profile, its
     * user id or the token is null, and passes no listener, so the result is not handled here. It
     * is only called after groupId has been set to a non-null value.
     */
    private void setConversationAsRead() {
        UserProfile userProfile = session.getUserProfile();
        if (userProfile != null) {
            String userId = userProfile.userId;
            if (userId != null) {
                String token = session.getToken(getBaseContext());
                if (token != null) {
                    SetConversationRead setConversationRead = new SetConversationRead(null, token, userId, groupId);
                    AsyncTaskHelper.startMyTask(setConversationRead);
                }
            }
        }
    }

    /**
     * A non-200 status hides the list and shows the empty view; code 1003 goes to
     * invalidTokenGoToLogin and any other code is shown as a long toast.
     */
    private class GetUsersConversationListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            progressBar.setVisibility(View.GONE);

            emptyView.setVisibility(View.GONE);
            final int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    final String msg = ResponseParser.getStatusCodeString(MessagesActivity.this, statusCode);
                    Toast.makeText(MessagesActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                // When this returns null, the else branch below clears the adapter and shows the
                // empty view.
                final JSONObject myData = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);

                ChatAdapter chatAdapter = null;
                ArrayList<ChatItem> items;

                if (myData != null) {
                    // With a null fallback a missing "group_id" key leaves groupId null, so the
                    // input bar stays hidden and no read mark is sent.
                    groupId = myData.optString("group_id", null);

                    if (groupId != null) {
                        sendMessageContainer.setVisibility(View.VISIBLE);
                        setConversationAsRead();
                    }

                    JSONArray messages = myData.optJSONArray("messages");
                    if (messages != null) {
                        items = ChatItem.getChatList(messages);
                    } else {
                        items = null;
                    }

                    // A new adapter is built on every load, even when items is null; the list is
                    // then hidden again if there is nothing to show, e.g. an empty "messages"
                    // array gives size 0 and leaves only emptyView visible.
                    chatAdapter = new ChatAdapter(MessagesActivity.this, getBaseContext(), items);
                    recyclerView.setAdapter(chatAdapter);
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

                // chatAdapter is only non-null when data was present, so the null-data branch
                // skips this.
                if (chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On success only the input is cleared and the thread reloaded, whose listener hides the
     * spinner. On failure the spinner is hidden here and the list is replaced by the empty view,
     * with 1003 again going to invalidTokenGoToLogin.
     */
    private class WriteMessageToUserListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            hideActionProgresDialog();

            final int statusCode = ResponseParser.getStatusCode(response);
            if (statusCode != 200) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);

                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    final String msg = ResponseParser.getStatusCodeString(MessagesActivity.this, statusCode);
                    Toast.makeText(MessagesActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                sendMessageEditText.setText(""); // reset the edit text.

                reloadUsersConversation();
            }
        }
    }
}
