/*
 * Binds chat messages into a RecyclerView. getItemViewType reads ChatItem.isMe to choose a
 * left-side layout for other users' messages and a right-side one for the user's own. The adapter
 * loads its typefaces from assets at construction, and the inner ViewHolder applies them as each
 * view is created. Tapping a sender's name or avatar opens ProfileActivity for that user, started
 * for a result with REQUEST_LOGOUT.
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
import android.widget.TextView;

import com.elvovel.FanscupActivity;
import com.elvovel.ProfileActivity;
import com.elvovel.R;
import com.elvovel.model.ChatItem;
import com.elvovel.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Activity activity;
    private ArrayList<ChatItem> chatList;
    private Typeface fontRobotoCondensedRegular;
    private Typeface fontRobotoCondensedBold;
    private Typeface fontRobotoCondensedLightItalic;
    private Typeface fansicon;



    /**
     * The typefaces must be loaded here, before any holder exists, because ViewHolder reads
     * fansicon and fontRobotoCondensedLightItalic in its constructor. context supplies the assets,
     * and activity is what later starts the profile screen.
     */
    public ChatAdapter(Activity activity,Context context, ArrayList<ChatItem> chatList) {
        super();
        if (fontRobotoCondensedRegular == null)
            fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        if (fontRobotoCondensedBold == null)
            fontRobotoCondensedBold = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        if(fontRobotoCondensedLightItalic==null)
            fontRobotoCondensedLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-LightItalic.ttf");
        if(fansicon==null)
            fansicon = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");

        this.activity=activity;
        this.context = context;
        this.chatList = chatList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        int layout;
        // getItemViewType returns 0 for messages by others; the other value it returns, 1 for the
        // user's own messages, gets the right-hand layout.
        if(viewType==0){
            layout=R.layout.chat_item_left;
        }else{
            layout=R.layout.chat_item_right;
        }
        View view = inflater.inflate(layout,viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Non-static so it can read the enclosing adapter's typefaces. The date and indicator fonts
     * are set once per inflated view, not on every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{
    	
    	public RoundedImageView avatar;
        public TextView userName;
        public TextView chatBallonIndicator;
        public TextView date;
        public TextView message;

        ViewHolder(View v) {
            super(v);
            avatar = (RoundedImageView) v.findViewById(R.id.user_message_avatar);
            chatBallonIndicator = (TextView) v.findViewById(R.id.chat_ballon_indicator);
            chatBallonIndicator.setTypeface(fansicon);
            userName = (TextView) v.findViewById(R.id.chat_message_user_name);
            date = (TextView) v.findViewById(R.id.chat_message_date);
            date.setTypeface(fontRobotoCondensedLightItalic);
            message = (TextView) v.findViewById(R.id.chat_message);
        }
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    	final ChatItem chatItem = chatList.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.userName.setText(chatItem.userName);
        viewHolder.userName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startProfileActivity(activity, context, chatItem.userId);
            }

        });
        // An avatar is loaded only for a non-empty path that is not the text null. Otherwise any
        // pending Picasso load for this recycled view is cancelled first, so it cannot replace the
        // default image set next.
        if(chatItem.photoPath != null && !chatItem.photoPath.equalsIgnoreCase("")&& !chatItem.photoPath.equalsIgnoreCase("null")){
            Picasso.with(context).load(chatItem.photoPath)
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user)
                    .into(viewHolder.avatar);
        }else{
            Picasso.with(context).cancelRequest(viewHolder.avatar);
            viewHolder.avatar.setImageResource(R.drawable.user);
        }
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startProfileActivity(activity, context, chatItem.userId);
            }

        }) ;
        viewHolder.date.setText(chatItem.date);
        // Html.fromHtml renders markup in the message text instead of showing the tags.
        viewHolder.message.setText(Html.fromHtml(chatItem.message));
        // The icon-font glyph is chosen by the same view type that picked the layout, so it stays
        // consistent with the left or right layout.
        if(getItemViewType(position)==0){
            viewHolder.chatBallonIndicator.setText("\ue817");
        }else{
            viewHolder.chatBallonIndicator.setText("\ue818");
        }
    }

    /**
     * Passes the sender id as the userID extra. The result returns to the activity's
     * onActivityResult under REQUEST_LOGOUT.
     */
    private void startProfileActivity(Activity activity, Context context,final String userID){
        Intent intent = new Intent(context,ProfileActivity.class);
        intent.putExtra("userID", userID);
        activity.startActivityForResult(intent,FanscupActivity.REQUEST_LOGOUT);
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem chatItem = chatList.get(position);
        if(chatItem.isMe){
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so neither binding nor getItemViewType ever calls
        // chatList.get on it.
        return (chatList == null) ? 0 : chatList.size();
    }
}
