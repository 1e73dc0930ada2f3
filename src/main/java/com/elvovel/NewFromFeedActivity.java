/*
 * Shows a single feed news item inside a NewsDetailFragment. The item comes through the static
 * dataParameter, which the caller sets before starting; the extras give the page id, author, share
 * link and like position. If no item was set, an error toast appears and the activity finishes.
 * Otherwise the author is written into the item, the item is wrapped in a one-element collection
 * opened at index 0, and the action bar menu offers share and back.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvovel.util.IntentAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFromFeedActivity extends FanscupActivity{

    /**
     * Must be set by the caller before the start; it is never cleared here, so it stays set for
     * the next launch.
     */
    public static JSONObject dataParameter = null;
    private String shareURL = null;
    /**
     * Stays -1 when the "Num like" extra is absent.
     */
    protected int likePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNavigationDrawer(R.layout.news, true);
        showActionBarHomeAsBack();
        Bundle bundle = getIntent().getExtras();
        String pageFanscupId = bundle.getString("pageFanscupId New From Feed");
        String author = bundle.getString("author News From Feed");
        shareURL = bundle.getString("share link url");
        likePosition = bundle.getInt("Num like", -1);



        int startAtIndex = 0;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the top back-stack entry, if any, before the detail fragment replaces the
        // container.
        fragmentManager.popBackStack();
        NewsDetailFragment newsDetailFragment = new NewsDetailFragment();
        newsDetailFragment.setRetainInstance(true);

        CollectionInfo collectionInfo = new CollectionInfo();
        JSONArray dataArray = new JSONArray();
        if(dataParameter == null){
            Toast.makeText(getBaseContext(), getString(R.string
                    .api_status_code_internal), Toast.LENGTH_LONG).show();
            finish();
        } else {
            try {
                // Writes "news_user_name" into the static object itself, so the author stays on it
                // afterwards.
                dataParameter.put("news_user_name", author);
            } catch (JSONException e){
                e.printStackTrace();
            }
            dataArray.put(dataParameter);
            collectionInfo.setCollection(dataArray);
            newsDetailFragment.setCollectionInfo(collectionInfo);
            // Index 0, because the collection holds only this one item.
            newsDetailFragment.showItem(startAtIndex);
            newsDetailFragment.setPageFanscupId(pageFanscupId);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, newsDetailFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets up the ad banner on every resume, with its own ad key and view id.
        initAdBanner("New Team Ad", R.id.adViewNews);
    }

    /**
     * Creamos el menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Botones del menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnValue = true;
        int id = item.getItemId();
        if (id == R.id.news_share) {
            // Shares only when the link is present and not "null" or empty, ignoring case;
            // otherwise the tap is still consumed and does nothing.
            if (shareURL != null && !shareURL.equalsIgnoreCase("null") && !shareURL.equalsIgnoreCase("")) {
                IntentAction.shareLink(this, shareURL);
            }
        } else if (id == android.R.id.home) {//All back button in action bar
            finish();
        } else {
            // Any other item returns false, so it is not consumed here.
            returnValue = false;
        }
        return returnValue;
    }
}
