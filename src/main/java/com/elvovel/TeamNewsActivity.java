/*
 * Opens a news item in a detail screen by placing a NewsDetailFragment in the container. The
 * fragment gets the news list that the calling code left in the static collectionParameter,
 * together with the position and page id from the intent extras. The options menu shares the
 * current item's news_url, and a result for request code 1 with result code 1 makes the fragment
 * refresh its current item.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvovel.util.IntentAction;

public class TeamNewsActivity extends FanscupActivity {
    /**
     * Must be set by the calling code before this activity starts; onCreate copies only its
     * collection, and it finishes with an error toast when this is null.
     */
    public static CollectionInfo collectionParameter = null;
    /**
     * Read from the "Num like" extra; -1 when that extra is absent.
     */
    protected int likePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNavigationDrawer(R.layout.news, true);
        showActionBarHomeAsBack();

        Bundle bundle = getIntent().getExtras();
        String newsPageFanscupId = bundle.getString("pageFanscupId New From Feed");
        likePosition = bundle.getInt("Num like",-1);
        // getInt gives 0 when the position extra is missing, so the first item is shown.
        int itemPosition = bundle.getInt("extra position");

        FragmentManager fm = getSupportFragmentManager();
        // Pops any back-stack entry left by an earlier fragment transaction before the new
        // fragment is added.
        fm.popBackStack();

        NewsDetailFragment newsDetailFragment = new NewsDetailFragment();
        // The fragment instance is kept across configuration changes.
        newsDetailFragment.setRetainInstance(true);

        CollectionInfo collectionInfo = new CollectionInfo();
        if (collectionParameter == null) {
            Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();
            finish();

        } else {
            collectionInfo.setCollection(collectionParameter.getCollection());
            newsDetailFragment.setCollectionInfo(collectionInfo);
            // Display the given position
            newsDetailFragment.showItem(itemPosition);
            newsDetailFragment.setPageFanscupId(newsPageFanscupId);

            FragmentTransaction transaction = fm.beginTransaction();
            // Tagged so the share action can find the fragment by name.
            transaction.replace(R.id.container, newsDetailFragment, "NewsDetailFragment");
            transaction.commit();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        initAdBanner("New Team Ad", R.id.adViewNews);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superResult = true;
        int itemId = item.getItemId();
        if (itemId == R.id.news_share) {
                FragmentManager fm = getSupportFragmentManager();
                NewsDetailFragment newsDetailFragment = (NewsDetailFragment) fm.findFragmentByTag("NewsDetailFragment");
                if (newsDetailFragment != null) {
                    String link = null;
                    // Any failure while reading news_url, such as no current item or no such key,
                    // leaves link null, and then nothing is shared.
                    try {
                        link = newsDetailFragment.getCurrentItem().getString("news_url");
                    } catch (Exception e) {
                    }
                    if (link != null) {
                        IntentAction.shareLink(this, link);
                    }
                } else {
                    Toast.makeText(this, "Select an item", Toast.LENGTH_SHORT).show();
                }
        } else if (itemId == android.R.id.home) {
                finish();
        } else {
                // Other items return false without reaching the superclass handler.
                superResult = false;
        }
        return superResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                FragmentManager fm = getSupportFragmentManager();
                NewsDetailFragment newsDetailFragment = (NewsDetailFragment) fm.
                        findFragmentById(R.id.container);
                // Only result code 1 triggers the refresh.
                if (newsDetailFragment != null && resultCode == 1) {
                    newsDetailFragment.updateCurrentItem();
                }
                
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }


}
