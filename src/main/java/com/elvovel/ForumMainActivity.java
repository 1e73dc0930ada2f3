/*
 * Screen that loads and lists forums for the user's team. onCreate picks the user, team and site
 * IDs from the session, shows a tinted spinner and starts a GetForum task. GetForumListener hides
 * the spinner when the response arrives. It then either fills the RecyclerView through
 * ForumMainAdapter or shows the empty view. Status 1003 sends the user to login, and other error
 * codes show a toast.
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
import com.elvovel.api.forum.GetForum;
import com.elvovel.model.ForumMainItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.ForumMainAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumMainActivity extends FanscupActivity {

	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private TextView emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forum_main_layout,true);
		
		recyclerView = (RecyclerView) findViewById(R.id.forum_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		
		progressBar = (ProgressBar) findViewById(R.id.forum_progress_bar);
		// Tints the spinner with the session's header color.
		progressBar.getIndeterminateDrawable().setColorFilter(session.getHeadersColor(),android.graphics.PorterDuff.Mode.SRC_IN);

		emptyView = (TextView) findViewById(R.id.forum_empty);
		emptyView.setText(getString(R.string.empty_main_forum));
		
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		
		// The profile is dereferenced directly, so a session without a user profile cannot reach
		// this screen.
		UserProfile userProfile = session.getUserProfile();
		String siteId = userProfile.favoriteTeamSiteId;
		String fanscupId = userProfile.userId;
		if(fanscupId == null){
			fanscupId = "";
		}
		String teamFanscupId = "";
		// Without a default team, the IDs come from the user's favorite team, with null parts sent
		// as empty strings. With a default team, the configured site and page IDs are used
		// instead.
		if (!session.hasDefaultTeam()) {
			Team team = userProfile.favoriteTeam;
			
			if(siteId == null){
				siteId = "";
			}
			if(team != null && team.item_id != null){
				teamFanscupId = team.item_id;
			}
		}else{
			siteId = CONFIG_SITE_ID;
			teamFanscupId = CONFIG_PAGE_FANSCUP_ID;
		}
		
		GetForum getForum = new GetForum(new GetForumListener(), session.getToken(getBaseContext()), fanscupId, teamFanscupId,siteId);
		AsyncTaskHelper.startMyTask(getForum);
	}
	
	private class GetForumListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject jsonObject) {
			// Both views are hidden first, and each branch below then shows exactly one of the
			// list or the empty view.
			progressBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			int statusCode = ResponseParser
					.getStatusCode(jsonObject);
			if (statusCode == 200) {
				
				JSONArray arrayForum = ResponseParser
						.getJSONArrayDataOrToastError(
								getBaseContext(), jsonObject);
				// Stays null when the data array is missing; the list then gets a null adapter and
				// the empty view is shown.
				ForumMainAdapter adapter = null;
				if (arrayForum != null) {
					ArrayList<ForumMainItem> array = ForumMainItem.getForums(arrayForum);
					
					adapter = new ForumMainAdapter(ForumMainActivity.this,getBaseContext(),array);
					
					recyclerView.setAdapter(adapter);
					recyclerView.setVisibility(View.VISIBLE);
					
					// A response with no forums still installs the adapter but shows the empty
					// view instead of the list.
					if (array == null || array.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
					}
				}else{
					recyclerView.setAdapter(adapter);
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
					
				}
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			} else {
				emptyView.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				// 1003: the session token is no longer valid
				if (statusCode == 1003) {
					invalidTokenGoToLogin();
				} else {
					String statusCodeString = ResponseParser
							.getStatusCodeString(
									ForumMainActivity.this, statusCode);
					Toast.makeText(ForumMainActivity.this,
							statusCodeString, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
}
