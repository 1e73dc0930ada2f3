package com.elvovel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.news.GetListFanscup;
import com.elvovel.api.profile.GetNewsUserFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.NewsAdapter;
import com.elvovel.widget.OnRecyclerAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class <code>NewsListFragment</code> controls and shows a news list, 
 * depending on which fill favorite team or news feed
 *
 */
public class NewsListFragment extends FanscupFragment {

	//CONSTANTS
	public static int DEFAULT_STEP_NEWS = 3;
	
	public static String BUNDLE_KEY_IS_USER = "BUNDLE KEY IS USER";	//boolean
	public static String BUNDLE_KEY_PROFILE_ID = "User ID key";
	public static String EVENT_START_NEWS_DETAIL_ACTIVITY = "Event start news detail activity";
	public static String BUNDLE_ITEM_POSITION = "Bundle item position"; //Integer value
	public static String BUNDLE_PAGE_FANSCUP_ID = "Bundle page fanscup id";
	public static String BUNDLE_FAVORITE_TEAM_ID = "Bundle user favorite team id";
	
	//GUI vars
	private RecyclerView listView;
	
	//vars
	private boolean isUser;
	private String profileId;
	private String favoriteTeamId;
	private NewsAdapter newsAdapter;
	private String last;
	private boolean lastPage;
	private boolean broadcastHasInstance;
	private boolean updating = false;
	private CollectionInfo collectionInfo = new CollectionInfo();
	private int page = 1;
	
	public CollectionInfo getCollectionInfo() {
		return collectionInfo;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Get parameters from argument
        Bundle bundle = getArguments();
        isUser = bundle.getBoolean(BUNDLE_KEY_IS_USER, false);
        if (isUser){
        	profileId = bundle.getString(BUNDLE_KEY_PROFILE_ID);
        	favoriteTeamId = bundle.getString(BUNDLE_FAVORITE_TEAM_ID);
        }
        lastPage = false;
        broadcastHasInstance = false;
    }
    
	@Override		
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		
		//load layout
		View view = inflater.inflate(R.layout.news_list_layout, container, false);
		
		//GUI instantiation
		listView = (RecyclerView) view.findViewById(R.id.list);
		return view;	
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if(activity != null && !activity.isFinishing()){
			//Init news adapter
			newsAdapter = new NewsAdapter(activity);
			newsAdapter.setOnAdapterBoundsListener(newsAdapterBoundsListener);
			
			//Attach the newsAdapter to the ListView
			listView.setLayoutManager(new LinearLayoutManager(activity.getBaseContext()));
			listView.setAdapter(newsAdapter);
			
			//Set listeners for receive the notifications when you click on a news or the user logs in
			if (!broadcastHasInstance){
				LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(startActivityNewsDetail,
		                new IntentFilter(EVENT_START_NEWS_DETAIL_ACTIVITY));
				LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(mLogin,
				        new IntentFilter("event-user-logged-in"));
				broadcastHasInstance = true;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is created only if it is still null, and the first page loads only while it
		// is empty, so resuming with news already shown keeps the list and its scroll state.
		initNewsAdapter();
		if (newsAdapter.getCount() == 0){
			reloadFirstPage();
		}
	}
	
	private void restartNewsList(){
		initNewsAdapter();
		reloadFirstPage();
	}
	
	private void initNewsAdapter(){
		if (newsAdapter == null) {
			Activity activity = getActivity();
			if(activity != null && !activity.isFinishing()){
				newsAdapter = new NewsAdapter(activity);
			}
		}
	}
	
	private void reloadFirstPage(){
		// A null cursor makes UserListListener replace the adapter array instead of appending; the
		// ad step is reset so ads restart from the top.
		last = null;
		lastPage = false;
		page = 1;
		resetStepAds();
		loadNewsPage(page);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//Unregister broadcastListener
		if (broadcastHasInstance){
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startActivityNewsDetail);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLogin);
		}
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    }
	
    /**
     * Requests a page of news from the API: the user's news feed or the team news list
     * @param page	index of which page is asked to API method
     * @return true if the request was started
     */
	private boolean loadNewsPage(int page){
		// Returns false and drops the call while a request is in flight; the response listeners
		// clear updating, so repeated calls from onLastItemView never stack requests.
		boolean result = false;
		if (!updating){
			Session session = Session.getInstance();
			String token = session.getToken(getActivity());
			String siteId = session.getCurrentSiteId();	
			// Either a token or a site id is enough to send the request.
			if (token != null || siteId != null){
				updating = true;
				Method getNews;
				if (isUser){
					// The user feed pages by the "last" cursor from the previous response; the
					// team list pages by number.
					getNews = new GetNewsUserFanscup(new UserListListener(), token, profileId, last);
				}
				else {
					getNews = new GetListFanscup(new TeamListListener(), token, page);
				}
				AsyncTaskHelper.startMyTask(getNews);
				
				performAction(31);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Start activity NewsDetail in our NewsList when click on the news
	 * @param numLike position of the clicked news
	 * @param pageFanscupId
	 */
	private void startNewsDetailActivity (int numLike, String pageFanscupId){
		Activity activity = getActivity();
		if (activity != null){
			//Instance intent to start other activity
			Intent intentNews = new Intent(activity.getBaseContext(),TeamNewsActivity.class);
			// The same position goes under both "Num like" and "extra position".
			intentNews.putExtra("pageFanscupId New From Feed",pageFanscupId);
			intentNews.putExtra("Num like", numLike);
			intentNews.putExtra("extra position", numLike);
			// The collection is handed over through a static field, not through the intent.
			TeamNewsActivity.collectionParameter = getCollectionInfo();
			startActivityForResult(intentNews, FanscupActivity.REQUEST_LOGOUT);
		}
	}
	

	/************************************************/
	/*********INTERFAZ LISTENERS*********/
	/************************************************/
	
    /**
     * The class <code>TeamListListener</code> receives the result of getting a team news list
     * 
     */
	private class TeamListListener implements Method.OnMethodResponseListener{
		
		/**
		 * Called by GetListFanscup API method when finished.
		 * @param method perform the method
		 * @param response answer the method
		 */
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Cleared before the activity check so a response arriving after detach still lets
			// later loads start.
			updating = false;
			Context context = getActivity();
			if (context != null){
				int statusCode = ResponseParser.getStatusCode(response);
				
				if (statusCode == 1003){
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				}
				else if (statusCode != 200) {
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show(); 
				}
				else {
					GetListFanscup getList = (GetListFanscup) method;
					// Only page 1 or exactly the next page is accepted, which drops duplicate or
					// late responses. With currentLastPage 2, page 3 is appended; a second page 3
					// is then ignored because currentLastPage is already 3.
					NewsListFragment.this.page = getList.getPage();
					if (page == 1 || page == collectionInfo.getCurrentLastPage() + 1){
						JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
						if (data != null){
							//Get number of news to elapse before we insert an ad
	  						int stepNews;
							try{
								// optInt returns 0 when the key is missing, and here a 0 step
								// skips initRobas.
								stepNews = data.optInt("step_news_api");
							}
							catch (Exception e){
								stepNews = DEFAULT_STEP_NEWS;	//TODO Quitar este valor hardcodeado
							}
	  						
							//If step news > 0 then get the ads
							if (stepNews > 0){
								// TODO habrá que mirar bien si esto es necesario o no
								initRobas();
							}
							collectionInfo.setCurrentLastPage(page);
							// Total record count; onLastItemView stops paging once the adapter
							// holds this many items.
							collectionInfo.setRecords(data.optInt("records", 0));
							if (page == 1){
								//First page is inset normal news + ads
								JSONArray auxJSONArray = addAdsToJSONArray(data.optJSONArray("collection"), stepNews);
						        newsAdapter.setAdsInfo(adViews, stepNews);
						        newsAdapter.setArray(auxJSONArray);
								collectionInfo.setCollection(newsAdapter.getArray());
							}
							else {
								
								JSONArray news = newsAdapter.getArray();
								
								//Insert ads in the collection
								JSONArray collection = addAdsToJSONArray(data.optJSONArray("collection"), stepNews);
								if (collection != null){
							        int collectionLength = collection.length();
							        for (int i=0; i<collectionLength; i++){
							        	news.put(collection.optJSONObject(i));
							        }
							        newsAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
		}
	}

	
	/**
     * The class <code>UserListListener</code> receives the result of getting news from a user list
     *
     */
	private class UserListListener implements Method.OnMethodResponseListener{
	
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			NewsListFragment.this.updating = false;
			Context context = getActivity();
			if (context != null){
				
				if (ResponseParser.getStatusCode(response) == 1003){
					
					FanscupActivity activity = (FanscupActivity) context;
					activity.invalidTokenGoToLogin();
				}
				else {
					// Proceeds while no cursor is known, the cursor is the text "null", or the end
					// has not been reached.
					if (last == null || last.equalsIgnoreCase("null") || !lastPage){
						JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
						if (data != null){							
							int stepNews;
							try{
								stepNews = data.optInt("step_news_api");
								// Unlike the team list, a missing or 0 step falls back to
								// DEFAULT_STEP_NEWS here.
								if (stepNews == 0){
									stepNews = DEFAULT_STEP_NEWS;
								}
							}
							catch (Exception e){
								//TODO Quitar este valor hardcodeado
								stepNews = DEFAULT_STEP_NEWS;
							}
							//If step news > 0 then get the ads
							if (stepNews > 0){
								// TODO habrá que mirar bien si esto es necesario o no
								initRobas();
							}
							JSONArray auxItems = data.optJSONArray("collection");
							JSONArray items = addAdsToJSONArray(auxItems, stepNews);
							if (items != null){
								// No total comes with a user's news: paging goes on by the "last"
								// cursor until lastPage.
								collectionInfo.setRecords(Integer.MAX_VALUE);
								if (last == null){
									//First page is inset normal news + ads
									newsAdapter.setArray(items);
									newsAdapter.setAdsInfo(adViews, stepNews);
									collectionInfo.setCollection(newsAdapter.getArray());
								}
								else {
									JSONArray news = newsAdapter.getArray();
									int itemsLength = items.length();
									for (int i=0; i<itemsLength; i++){
										news.put(items.optJSONObject(i));
									}
									newsAdapter.notifyDataSetChanged();
								}
								// optString returns "" when the key is missing; an empty, "null"
								// or "false" cursor marks the last page and stops further loads.
								last = data.optString("last");
								if (last == null || last.equalsIgnoreCase("null") || last.equalsIgnoreCase("") || last.equalsIgnoreCase("false")){
									lastPage = true;
								}
							}
						}
					}
				}
			}
		}
	}
	
	//Receiver that controls the click of a news
	private BroadcastReceiver startActivityNewsDetail = new BroadcastReceiver() {
		@Override
	    	public void onReceive(Context context, Intent intent) {
	    		 // getInt yields 0 if the position extra is absent; the intent must carry extras.
	    		 int pos = intent.getExtras().getInt(BUNDLE_ITEM_POSITION);
	    		 String pageFanscupId = intent.getExtras().getString(BUNDLE_PAGE_FANSCUP_ID);
	    		 // An empty or missing page id falls back to the favourite team id.
	    		 if (pageFanscupId == null || pageFanscupId.isEmpty()){
	    			 pageFanscupId = favoriteTeamId;
	    		 }
		    	 startNewsDetailActivity(pos, pageFanscupId);
		    }
	    };
	    
	    //receiver for notifying the sign in or register 
	    private BroadcastReceiver mLogin = new BroadcastReceiver() {
			@Override
		    public void onReceive(Context context, Intent intent) {
		    	 // After login the list reloads from page 1 and replaces the current items.
		    	 restartNewsList();
		    }
		};


	private OnRecyclerAdapterBoundsListener newsAdapterBoundsListener = new OnRecyclerAdapterBoundsListener(){

		@Override
		public void onFirstItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		}

		@Override
		public void onLastItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {

            int count = newsAdapter.getCount();
            int records = collectionInfo.getRecords();
            // The next page number is derived the same way TeamListListener checks it, so the
            // response is accepted.
            if (count < records && !lastPage){
                //Load next page
            	page = collectionInfo.getCurrentLastPage() + 1;
            	loadNewsPage(page);
            }
		}
	    
	};
}
