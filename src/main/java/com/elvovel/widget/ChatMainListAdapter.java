/*
 * Shows the list of chat conversations in a RecyclerView, one row per ChatMainListItem with name,
 * avatar, date, preview and an unread badge. Each bind resets the badge, the preview style and the
 * divider before applying the item's values, because RecyclerView hands back rows that showed
 * another conversation. Tapping a row opens MessagesActivity for that conversation for a result.
 * The hosting activity must be a FanscupActivity whenever an item has unread messages, because the
 * badge image comes from it.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.FanscupActivity;
import com.elvovel.MessagesActivity;
import com.elvovel.R;
import com.elvovel.Session;
import com.elvovel.model.ChatMainListItem;
import com.elvovel.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatMainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Activity activity;
    private ArrayList<ChatMainListItem> chatsList;
    /**
     * Loaded once in the constructor and applied to each date view as holders are created. The
     * inner ViewHolder is non-static so that it can read this field.
     */
    private Typeface fontRobotoCondensedLightItalic;

    private class ViewHolder extends RecyclerView.ViewHolder{
        public LinearLayout container;
        public RoundedImageView avatar;
        public RoundedImageView notificationRounded;
        public TextView userName;
        public TextView date;
        public TextView preview;
        public LinearLayout divider;
        public FrameLayout numCommentsFrameLayout;
        public TextView numComments;


        ViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.chats_item_container);
            avatar = (RoundedImageView) v.findViewById(R.id.user_chat_item_avatar);
            userName = (TextView) v.findViewById(R.id.chat_user_name);
            date = (TextView) v.findViewById(R.id.chat_date);
            date.setTypeface(fontRobotoCondensedLightItalic);
            preview = (TextView) v.findViewById(R.id.chat_preview);
            divider = (LinearLayout) v.findViewById(R.id.chat_list_divider);
            numCommentsFrameLayout = (FrameLayout) v.findViewById(R.id.chat_count_menu_container);
            notificationRounded = (RoundedImageView) v.findViewById(R.id.chat_rounded);
            numComments = (TextView) v.findViewById(R.id.chat_count_menu_number);
        }
    }

    public ChatMainListAdapter(Activity activity,Context context, ArrayList<ChatMainListItem> chatsList) {
        super();
        if(fontRobotoCondensedLightItalic==null)
            fontRobotoCondensedLightItalic = Typeface.createFromAsset(
                    context.getAssets(),
                    "fonts/RobotoCondensed-LightItalic.ttf");
        this.activity=activity;
        this.context = context;
        this.chatsList = chatsList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(
                viewGroup.getContext());
        View v = inflater.inflate(R.layout.chats_list_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatMainListItem chatListitem = chatsList.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        // The listener captures this bind's item, so tapping a recycled row opens the conversation
        // it currently shows.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startChatActivity(activity, context, chatListitem);
            }

        });
        viewHolder.userName.setText(chatListitem.userName);
        // Only a non-empty path other than the text null is loaded. Otherwise a pending Picasso
        // load for this recycled view is cancelled before the default image is set, so a late
        // image cannot overwrite it.
        if(chatListitem.photoPath != null && !chatListitem.photoPath.equalsIgnoreCase("")&& !chatListitem.photoPath.equalsIgnoreCase("null")){
            Picasso.with(context).load(chatListitem.photoPath)
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user)
                    .into(viewHolder.avatar);
        }else{
            Picasso.with(context).cancelRequest(viewHolder.avatar);
            viewHolder.avatar.setImageResource(R.drawable.user);
        }
        viewHolder.date.setText(chatListitem.date);
        viewHolder.preview.setText(Html.fromHtml(chatListitem.preview));
        // Normal style and a hidden badge are the defaults for a conversation with no unread
        // messages; the unread branch below overrides both.
        viewHolder.preview.setTypeface(null,Typeface.NORMAL);
        viewHolder.numCommentsFrameLayout.setVisibility(View.GONE);
        // The badge background is a bitmap from FanscupActivity.getBitmapWithColor in the
        // session's header color, so this cast needs a FanscupActivity host. Counts up to 9 are
        // shown as they are and larger ones as 9+: 5 shows 5, and 12 shows 9+.
        if(chatListitem.unread>0){
            FanscupActivity fanscupActivity=(FanscupActivity) activity;
            Drawable mDrawable = new BitmapDrawable(context.getResources(), fanscupActivity.getBitmapWithColor(Session.getInstance().getHeadersColor()));
            viewHolder.notificationRounded.setImageDrawable(mDrawable);
            viewHolder.numCommentsFrameLayout.setVisibility(View.VISIBLE);
            if(chatListitem.unread<=9){
                viewHolder.numComments.setText(Integer.toString(chatListitem.unread));
            }else{
                viewHolder.numComments.setText("9+");
            }
            viewHolder.preview.setTypeface(null,Typeface.BOLD);
        }
        // The divider is made visible first so that a recycled row that used to be last does not
        // keep it hidden. Only the final position hides it.
        viewHolder.divider.setVisibility(View.VISIBLE);
        if(position==getItemCount()-1){
            viewHolder.divider.setVisibility(View.GONE);
        }
    }

    private void startChatActivity(Activity activity, Context context, ChatMainListItem chatMainListItem){
        Intent intent = new Intent(context,MessagesActivity.class);
        // MessagesActivity receives the other user's name and the item's item_id as the receiver
        // id under these extra keys, and the request code is REQUEST_LOGOUT.
        intent.putExtra("EXTRA OTHER USER NAME", chatMainListItem.userName);
        intent.putExtra("EXTRA USER ID RECEIVER", chatMainListItem.item_id);
        activity.startActivityForResult(intent,FanscupActivity.REQUEST_LOGOUT);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. onBindViewHolder also uses this count to detect the last
        // row.
        return (chatsList == null) ? 0 : chatsList.size();
    }
}
