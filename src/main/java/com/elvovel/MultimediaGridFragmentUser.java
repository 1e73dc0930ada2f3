/*
 * Shows one user's photos or videos in a four-column grid and loads them from the server a page at
 * a time. onCreate reads the mode, the profile id and the favorite team id from the arguments.
 * onActivityCreated then pushes a single NavigationItem, sends the first-page request and
 * registers a local broadcast receiver for taps in that mode. UpdateCollectionListener fills the
 * adapter with the first page. When the grid binds its last cell, NavigationItem asks for the next
 * page with the lastItem marker, and LastPageCollectionListener appends that page. Both listeners
 * share updateTasksCount, so a next-page request never starts while another answer is pending.
 */
package com.elvovel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.GetPhotosUserFanscup;
import com.elvovel.api.profile.GetVideosUserFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.MultimediaAlbumGalleryAdapter;
import com.elvovel.widget.MultimediaGridAdapter;
import com.elvovel.widget.OnRecyclerAdapterBoundsListener;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultimediaGridFragmentUser extends FanscupFragment {
    /**
     * Makes the receiver register only once per created fragment, and unregister in onDestroy only
     * if it was registered; onCreate resets it to false.
     */
    private boolean broadcastHasInstance;
    // Mode
    private String mode = "modePhotos";
    // Nav Stack
    private Stack<NavigationItem> navigationStack;
    // Marker of the last received item, used to request the next page
    private String lastItem;
    /**
     * Makes the stack and the first request happen only on the first onActivityCreated; later view
     * recreations just reattach the existing adapter.
     */
    private boolean firstTime;
    /*
     * Views
     */
    private RecyclerView gridView;
    /*
     * Flow management
     */
    private int updateTasksCount = 0;

    /**
     * Profile whose media is requested, read from the "bundleKeyProfileId" argument.
     */
    private String userId;
    /**
     * Fallback page id for tap broadcasts that carry an empty one.
     */
    private String favoriteTeamId;
    public static String BUNDLE_FAVORITE_TEAM_MULTIMEDIA_ID = "Bundle user favorite multimedia team id";

    /**
     * Opens the photo detail screen for a tapped grid cell, using the "startAtIndex" and page id
     * extras of the broadcast.
     */
    private BroadcastReceiver startActivityPhoto = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The grid of a profile further down the stack hears the same taps: only the shown one opens.
            if (!isResumed()) return;
            int pos = intent.getExtras().getInt("startAtIndex");
            String pageFanscupId = intent.getExtras().getString("page fanscup id extra");
            // An empty page id in the broadcast falls back to the favorite team id from the
            // arguments.
            if(pageFanscupId.isEmpty()){
                pageFanscupId = favoriteTeamId;
            }
            startMultimediaDetailActivity(pos, MultimediaDetailActivity.Mode.PHOTO, pageFanscupId);
        }
    };

    /**
     * Same as the photo receiver, but opens the detail screen in video mode.
     */
    private BroadcastReceiver startActivityVideo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isResumed()) return;
            int pos = intent.getExtras().getInt("startAtIndex");
            String pageFanscupId = intent.getExtras().getString("page fanscup id extra");
            if(pageFanscupId.isEmpty()){
                pageFanscupId = favoriteTeamId;
            }
            startMultimediaDetailActivity(pos, MultimediaDetailActivity.Mode.VIDEO, pageFanscupId);
        }
    };

    public MultimediaGridFragmentUser() {
        super();
        navigationStack = new Stack<NavigationItem>();
        lastItem = null;
        firstTime = true;

    }

    /*
     * Flow management
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The mode stays "modePhotos" when no "gridMode" argument is given.
        String auxMode = bundle.getString("gridMode");
        if (auxMode != null)
            mode = auxMode;
        favoriteTeamId = bundle.getString(BUNDLE_FAVORITE_TEAM_MULTIMEDIA_ID);
        // Any casing of "modeVideos" becomes exactly "modeVideos", because the grid adapter
        // receives the mode string as it is. Requests and receivers treat any value that is not
        // "modePhotos" (ignoring case) as video.
        if(mode.equalsIgnoreCase( "modeVideos"))
            mode = "modeVideos";
        userId = bundle.getString("bundleKeyProfileId");
        firstTime = true;
        broadcastHasInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a page view with a per-mode action code on each start; it does nothing until the
        // stack has been built in onActivityCreated.
        trackGoogleAnalyticsPageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multimedia_grid_material_design, container, false);
        gridView = (RecyclerView) view.findViewById(R.id.grid);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before the receiver is registered, so the top item exists before any tap can reach
        // startMultimediaDetailActivity.
        initGridView();
        // --------------------------------------------------------------
        // Alternative for activity startup
        // --------------------------------------------------------------
        // Register Broadcast listener
        if(!broadcastHasInstance) {
            BroadcastReceiver broadcast = null;
            String type = null;
            // The mode picks both the receiver and the action it listens for, so this fragment
            // only hears taps of its own media type.
            if (mode.equalsIgnoreCase("modePhotos")) {
                broadcast = startActivityPhoto;
                type = "gridItemClickEventPhoto";
            } else {
                broadcast = startActivityVideo;
                type = "gridItemClickEventVideo";
            }
            // LocalBroadcastManager.getInstance returns one shared instance per process, so
            // registering here with the base context and unregistering in onDestroy with the
            // activity reach the same manager.
            LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(broadcast, new IntentFilter(type));
            broadcastHasInstance = true;
        }
        // --------------------------------------------------------------
    }

    /**
     * Works only while an activity is attached. The layout manager and adapter are set on every
     * call because each onCreateView makes a new RecyclerView; the stack is built only on the
     * first call.
     */
    private void initGridView() {
        Activity activity = getActivity();
        if (activity != null) {
            if (firstTime) {
                loadNavigationStack(activity);
                firstTime = false;
            }
            // Load default adapter
            gridView.setLayoutManager(new GridLayoutManager(activity.getBaseContext(), 4));
            // Load Current collection in adapter & colletion view
            updateContent();
        }
    }

    /**
     * Leaves exactly one item on the stack and sends its first-page request; the adapter is empty
     * until the response arrives.
     */
    private void loadNavigationStack(Activity activity) {
        // Clear stack
        while (!navigationStack.empty())
            navigationStack.pop();
        // Create first navigation item
        NavigationItem navigationItem = new NavigationItem(activity);
        // Create & push navigation item to the stack
        navigationStack.add(navigationItem);
        // Request Current collection
        requestCurrentNavigationItemCollection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister Broadcast
        if(broadcastHasInstance) {
            BroadcastReceiver broadcast = null;

            // Picks the receiver by the same mode rule used at registration, so the registered
            // instance is the one removed.
            if (mode.equalsIgnoreCase("modePhotos")) {
                broadcast = startActivityPhoto;
            } else {
                broadcast = startActivityVideo;
            }
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcast);
        }
    }

    /*
     * Auxiliar functions
     */

    // Navigation flow
    private void requestCurrentNavigationItemCollection() {
        // Raises the counter before the request starts, so onLastItemView cannot start paging
        // until the first page has been answered. The null marker asks for the first page.
        if (!navigationStack.empty()) {
            NavigationItem navigationItem = navigationStack.peek();
            Session session = Session.getInstance();
            String token = session.getToken(getActivity());
            updateTasksCount++;
            // start the server request
            UpdateCollectionListener updateCollectionListener = new UpdateCollectionListener();
            // Binds the response to the item that asked for it, not to whatever is on top of the
            // stack when the answer comes.
            updateCollectionListener.navigationItem = navigationItem;
            Method method = null;
            if (mode.equalsIgnoreCase( "modePhotos"))
                method = new GetPhotosUserFanscup(updateCollectionListener, token,userId, null);
            else
                method = new GetVideosUserFanscup(updateCollectionListener, token,userId, null);
            AsyncTaskHelper.startMyTask(method);
        }
    }

    /**
     * Passes the data through static fields on MultimediaDetailActivity, set just before the
     * start, because the intent carries only the page id. The index refers to the top item's
     * collection.
     */
    private void startMultimediaDetailActivity(int startAtIndex, MultimediaDetailActivity.Mode modeParameter, String pageFanscupId) {
        if (!navigationStack.empty()) {
            // Create intent
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(context, MultimediaDetailActivity.class);
                intent.putExtra("Page Fanscup ID", pageFanscupId);
                // Prepare static parameters
                MultimediaDetailActivity.modeParameter = modeParameter;
                NavigationItem navigationItem = navigationStack.peek();
                MultimediaDetailActivity.collectionInfoParameter = navigationItem.collectionInfo;
                MultimediaDetailActivity.startAtIndexParameter = startAtIndex;
                startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
            }
        }
    }

    private void trackGoogleAnalyticsPageView() {
        if (!navigationStack.empty()) {
            // track page view
            if (mode.equalsIgnoreCase("modePhotos"))
                performAction(131);
            else {
                performAction(133);
            }
        }
    }

    // Adapter & layout update
    public void updateContent() {
        // Does nothing before onCreateView or before the stack is built; afterwards it shows the
        // top item's adapter.
        if (!navigationStack.empty()) {
            NavigationItem navigationItem = navigationStack.peek();
            if (gridView != null) {
                gridView.setAdapter(navigationItem.collectionAdapter);
            }
        }
    }

    // Navigation item
    private class NavigationItem implements OnRecyclerAdapterBoundsListener {
        /**
         * Collection state handed to the detail screen; it holds the page counter and the record
         * count.
         */
        CollectionInfo collectionInfo;
        MultimediaAlbumGalleryAdapter albumGalleryAdapter;
        /**
         * Adapter shown by the grid; its array is the list that later pages are appended to.
         */
        MultimediaGridAdapter collectionAdapter;

        /**
         * Registers itself as the adapter's bounds listener, so binding the last cell triggers
         * paging.
         */
        public NavigationItem(Activity activity) {
            // Create sub elements
            collectionInfo = new CollectionInfo();
            albumGalleryAdapter = new MultimediaAlbumGalleryAdapter();
            if (mode.equalsIgnoreCase("modeVideos"))
                albumGalleryAdapter.setMode(MultimediaAlbumGalleryAdapter.Mode.VIDEOS);
            collectionAdapter = new MultimediaGridAdapter(activity, mode);
            collectionAdapter.setOnAdapterBoundsListener(this);
        }

        @Override
        public void onFirstItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
            // If First Element
        }

        @Override
        public void onLastItemView(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {

            // Paging stops when the marker is null or, ignoring case, "null", "" or "false";
            // optString yields "" when the server sends no "last" key. No page is requested while
            // another request is answered.
            if (updateTasksCount == 0 && lastItem != null && !lastItem.equalsIgnoreCase("null") && !lastItem.equalsIgnoreCase("") && !lastItem.equalsIgnoreCase("false")) {
                Session session = Session.getInstance();
                String token = session.getToken(getActivity());
                // Raised before the task starts, so repeated last-cell binds during scrolling fail
                // the counter check instead of sending duplicate requests.
                updateTasksCount++;
                // start the server request
                LastPageCollectionListener lastPageCollectionListener = new LastPageCollectionListener();
                lastPageCollectionListener.navigationItem = this;
                Method method = null;
                if (mode.equalsIgnoreCase("modePhotos"))
                    method = new GetPhotosUserFanscup(lastPageCollectionListener, token,userId, lastItem);
                else
                    method = new GetVideosUserFanscup(lastPageCollectionListener, token,userId, lastItem);
                AsyncTaskHelper.startMyTask(method);
            }
        }
    }

    /*
     * Network requests
     */

    // Server callback
    private class LastPageCollectionListener implements Method.OnMethodResponseListener {
        NavigationItem navigationItem;

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            // Lowered before the activity check, so a response that arrives after detach still
            // allows paging again; the guard keeps the counter from going below zero.
            if (updateTasksCount > 0)
                updateTasksCount--;

            Context context = getActivity();
            if (context != null) {
                // Status code 1003 sends the user to login through the host, which must be a
                // FanscupActivity, and nothing is appended.
                if (ResponseParser.getStatusCode(response) == 1003) {
                    FanscupActivity activity = (FanscupActivity) context;
                    activity.invalidTokenGoToLogin();
                    return;
                }
                // When this yields null, the page is dropped and both lastItem and the page
                // counter stay as they were.
                JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
                if (data != null) {
                    // The marker is updated even when the page has no "collection" array, so
                    // paging can still advance or stop.
                    lastItem = data.optString("last");
                    // The final page, with no marker, is appended too.
                    // Page numbers count from the first response, which sets 1, so the first
                    // appended page is 2.
                    int page = navigationItem.collectionInfo.getCurrentLastPage() + 1;
                    navigationItem.collectionInfo.setCurrentLastPage(page);
                    JSONArray receivedCollection = data.optJSONArray("collection");
                    if (receivedCollection != null) {
                        // Append collection to adapter
                        JSONArray collection = navigationItem.collectionAdapter.getArray();
                        int receivedCollectionLength = receivedCollection.length();
                        for (int i = 0; i < receivedCollectionLength; i++)
                            collection.put(receivedCollection.optJSONObject(i));
                        navigationItem.collectionAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private class UpdateCollectionListener implements Method.OnMethodResponseListener {
        NavigationItem navigationItem;

        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            if (updateTasksCount > 0)
                updateTasksCount--;
            Context context = getActivity();
            if (context != null) {
                if (ResponseParser.getStatusCode(response) == 1003) {
                    FanscupActivity activity = (FanscupActivity) context;
                    activity.invalidTokenGoToLogin();
                } else {
                    JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
                    if (data != null) {
                        // The first page sets the marker that onLastItemView checks; an absent or
                        // empty marker means no paging at all.
                        lastItem = data.optString("last");
                        JSONArray items = data.optJSONArray("collection");
                        if (items != null) {
                            // Records count only the first page; appended pages do not update it.
                            navigationItem.collectionInfo.setRecords(items.length());
                            navigationItem.collectionAdapter.setArray(items);
                            navigationItem.collectionInfo.setCollection(navigationItem.collectionAdapter.getArray());
                            // Resets the page counter to 1, which the append listener then
                            // increases by one per page.
                            navigationItem.collectionInfo.setCurrentLastPage(1);
                            if (!navigationStack.empty()) {
                                NavigationItem lastNavigationItem = navigationStack.peek();
                                if (navigationItem != lastNavigationItem) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
