/*
 * Shows an expandable list of followed teams, each with two checkbox rows for match and info
 * notifications, and sends each checkbox change to the server. onCreate resolves a device token
 * and a device identifier, falling back to ANDROID_ID and then to the fixed string "dummyToken",
 * and starts the team-list request. GetGoalNotificationTeamsListener hides the progress bar and
 * installs NotificationsListAdapter over the parsed list. Clicking a child checkbox updates the
 * team's partido or noticia field in memory and calls sendGoalNotificationTeamConfig, whose
 * listener only logs the outcome or sends the user to login on status 1003.
 */
package com.elvovel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetTeamListFanscupFollow;
import com.elvovel.api.profile.SetTeamNotification;
import com.elvovel.model.GoalNotificationConfig;
import com.elvovel.util.AsyncTaskHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationsTeamsActivity extends FanscupActivity {
	
	private ProgressBar progressBar;
	private ExpandableListView notificationTeamsView;
	/**
	 * Filled from the team-list response; the adapter receives this same list and writes changed
	 * entries back into it.
	 */
	private ArrayList<GoalNotificationConfig> notificationsList;
	/**
	 * Resolved once in onCreate and sent with the list request and with every notification update.
	 */
	private String deviceToken;
	private String udidToken;
	private TelephonyManager tm;
	
	@Override
	protected void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.notifications_teams, false);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		notificationTeamsView = (ExpandableListView) findViewById(R.id.listTeamNotifications);
		deviceToken = Session.getInstance().getDeviceToken();
		
		// When the telephony device id is null, ANDROID_ID is tried next, and only if that is also
		// null does the fixed string apply.
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		udidToken = tm.getDeviceId();
		// Keeps the request parameter non-null when the session has no device token.
		if (deviceToken == null) {
			deviceToken = "dummyToken";
		}
		if (udidToken == null) {
			String android_id = Settings.Secure.getString(getContentResolver(),
	                Settings.Secure.ANDROID_ID); 
			if (android_id == null) {
				udidToken = "dummyToken";
			} else {
				udidToken = android_id;
			}
		}
		
		
		// The progress bar stays visible until this request answers on
		// GetGoalNotificationTeamsListener.
		GetTeamListFanscupFollow getTeamListFanscupFollow = new GetTeamListFanscupFollow(new GetGoalNotificationTeamsListener(),
																								session.getToken(this), deviceToken, udidToken);
		AsyncTaskHelper.startMyTask(getTeamListFanscupFollow);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initAdBanner("Notifications Banner Ad", R.id.what_i_follow_acitivity_notifications);
	}
	
	
	private class GetGoalNotificationTeamsListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Hidden before the finishing check, so the bar goes away on every response, including
			// error ones.
			progressBar.setVisibility(View.GONE);
			if (!isFinishing()){
				if (ResponseParser.getStatusCode(response) == 1003){
					invalidTokenGoToLogin();
				}
				else {
					// A null result means there is nothing to show, so the screen is closed
					// instead of showing an empty list.
					notificationsList = ResponseParser.getTeamListOrToastError(getBaseContext(), response);  
					if (notificationsList == null){
						finish();
					}
					else {
						notificationTeamsView.setAdapter(new NotificationsListAdapter(getBaseContext(), notificationsList));
					}
				}
			}
		}
	}
	
	/**
	 * sendNotification is 1 to turn a notification on and 0 to turn it off; isNews true targets
	 * info notifications (child row 1) and false targets match notifications (child row 0). Each
	 * call starts its own request, with no ordering between requests.
	 */
	private void sendGoalNotificationTeamConfig(String id, int sendNotification, boolean isNews){
		SetTeamNotification setGoalNotificationTeamConfig = new SetTeamNotification(new SetGoalNotificationTeamListener(), Session.getInstance().getToken(getBaseContext()), deviceToken, udidToken, id, sendNotification, isNews);
		AsyncTaskHelper.startMyTask(setGoalNotificationTeamConfig);
	}
	
	private class SetGoalNotificationTeamListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (!isFinishing()){
				int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode == 1003){
					invalidTokenGoToLogin();
				}
				else if (statusCode != 200) {
					Log.d("NotificationsTeamsActivity", "Notification config send failed with ERROR code: " + statusCode);
				}
				else {
					Log.d("NotificationsTeamsActivity", "Notification config send OK");
				}
			}
		}
	}
	
	/**
	 * Each group is a team from list, and every group has the same two children taken from
	 * notificationTypes; getChildView and its click handler rely on index 0 being match and index
	 * 1 being info.
	 */
	private class NotificationsListAdapter extends BaseExpandableListAdapter {
		
		private Context context;
		private ArrayList<String> notificationTypes = new ArrayList<String>();
		private Typeface fontRobotoCondensedRegular;
		private Typeface font;
		private ArrayList<GoalNotificationConfig> list;
		
		public NotificationsListAdapter(Context context, ArrayList<GoalNotificationConfig> list) {
			this.context = context;
			this.list = list;
			
			// These are instance fields and are null at construction, so both typefaces are loaded
			// once per adapter.
			if (font == null){
				font = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
			}
			
			if (fontRobotoCondensedRegular == null){
				fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
			}
			
			// The order of these adds fixes the child positions: 0 is match notifications, 1 is
			// info notifications.
			notificationTypes.add(context.getString(R.string.match_notifications));
			notificationTypes.add(context.getString(R.string.info_notifications));
  		}
		
	    @Override
	    public int getGroupCount() {
	        return list.size();
	    }
	 
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        return notificationTypes.size();
	    }
	 
	    @Override
	    public Object getGroup(int groupPosition) {
	        return list.get(groupPosition);
	    }
	 
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        return notificationTypes.get(childPosition);
	    }
	 
	    @Override
	    public long getGroupId(int groupPosition) {
	        return 0;
	    }
	 
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
	 
	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }
	 
	    @Override
	    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {	 
	       final GoalNotificationConfig header = (GoalNotificationConfig) getGroup(groupPosition);
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.notifications_list_header, null);
	        }
	 
	        ImageView shield = (ImageView) convertView.findViewById(R.id.shield);
	        // The image is loaded only when img is non-empty and not the literal "null";
	        // otherwise, and when loading fails, the default shield is shown.
	        if (header.img != null && !header.img.equalsIgnoreCase("") && !header.img.equalsIgnoreCase("null")){
	        	Picasso.with(context).load(header.img).error(R.drawable.shield).into(shield);
	        }
	        else {
	        	shield.setImageResource(R.drawable.shield);
	        }
	 
	        if (header.nombre != null){
		        TextView teamName = (TextView) convertView.findViewById(R.id.name);
		        teamName.setText(header.nombre.toUpperCase());
		        teamName.setTypeface(fontRobotoCondensedRegular);
	        }
	        
	        // The indicator draws a glyph from the icon font, one glyph for expanded groups and
	        // another for collapsed ones.
	        TextView lblListHeaderIndicator = (TextView) convertView.findViewById(R.id.listIndicator);
	        lblListHeaderIndicator.setTypeface(font);
	        if (isExpanded){
	        	lblListHeaderIndicator.setText("\ue819");
	        }
	        else {
	        	lblListHeaderIndicator.setText("\ue816");
	        }
	        
	        return convertView;
	    }
	 
	    @Override
	    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
	            ViewGroup parent) {
	 
	    	
	    	final GoalNotificationConfig selectedTeam = list.get(groupPosition);
	    	if (convertView == null) {
	    		LayoutInflater infalInflater = (LayoutInflater) context
	    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		convertView = infalInflater.inflate(R.layout.notifications_list_child_item, null);
	    	}
	    	final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkNotification);
	    	
	    	checkBox.setText(notificationTypes.get(childPosition));
	    	
	    	// Rows are recycled through convertView, so the box is cleared first; without this a
	    	// reused row could keep another team's checked state.
	    	checkBox.setChecked(false);
	    	
	    	if (childPosition == 0 && selectedTeam.partido == 1){
	    		checkBox.setChecked(true);
	    	}
	    	else if (childPosition == 1 && selectedTeam.noticia == 1){
	    		checkBox.setChecked(true);
	    	}
    	 
	        LinearLayout divider = (LinearLayout) convertView.findViewById(R.id.dividerChildFromParent);
	        // The inner divider goes under the last child of every group except the final one, and
	        // lastDivider only under the final group's children. With 3 teams, groups 0 and 1 show
	        // the divider on child 1, while group 2 shows lastDivider on both children.
	        if (isLastChild && groupPosition < getGroupCount() - 1){
	        	divider.setVisibility(View.VISIBLE);
	        }
	        else {
	        	divider.setVisibility(View.GONE);
	        }
	        
	        LinearLayout lastDivider = (LinearLayout) convertView.findViewById(R.id.dividerChildFromLastParent);
	        if (groupPosition < getGroupCount() - 1){
	        	lastDivider.setVisibility(View.GONE);
	        }
	        else {
	        	lastDivider.setVisibility(View.VISIBLE);
	        }
	    	
	    	// A click listener rather than a change listener keeps the setChecked calls above from
	    	// sending requests; by the time onClick runs the box has already toggled, so isChecked
	    	// gives the new state. The listener is replaced on every bind, so it always captures
	    	// this row's team and child position.
	    	checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!checkBox.isChecked()){
						if (childPosition == 0) {
							selectedTeam.partido = 0;
							sendGoalNotificationTeamConfig(selectedTeam.item_id, 0, false);
						}
				    	else if (childPosition == 1){
				    		selectedTeam.noticia = 0;
				    		sendGoalNotificationTeamConfig(selectedTeam.item_id, 0, true);
				    	}
					}
			    	else {
			    		if (childPosition == 0){
			    			selectedTeam.partido = 1;
				    		sendGoalNotificationTeamConfig(selectedTeam.item_id, 1, false);
			    		}
				    	else if (childPosition == 1){
				    		selectedTeam.noticia = 1;
				    		sendGoalNotificationTeamConfig(selectedTeam.item_id, 1, true);
				    	}
			    	}
					list.set(groupPosition, selectedTeam);
				}
			});
	    	
	    	
	        return convertView;
	    }
	 
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return false;
	    }
	}

}
