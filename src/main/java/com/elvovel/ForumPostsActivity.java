/*
 * Shows one forum topic's posts in a WebView, a page at a time, and lets the user add a post.
 * onCreate reads the topic from the Intent extras, takes the site, user and page ids from the
 * session, and loads the last page. loadPage turns a page number into the record offset pag and
 * starts an asynchronous GetPosts call. GetPostsListener builds HTML from each post plus
 * pagination links and loads it. The page's scripts call back through JavaScriptInterface to open
 * a profile, jump to a page or start a reply. totalRecords, maxPageLength and pag are shared by
 * the paging helpers and must stay consistent; a successful InsertPost raises totalRecords and
 * reloads the last page.
 */
package com.elvovel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.forum.GetPosts;
import com.elvovel.api.forum.InsertPost;
import com.elvovel.model.ForumPost;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited members that are used here but not declared: session, CONFIG_SITE_ID,
 * CONFIG_PAGE_FANSCUP_ID, REQUEST_LOGOUT, showLoginDialog, showParticipationDialog and
 * invalidTokenGoToLogin.
 */
public class ForumPostsActivity extends FanscupActivity {

    /**
     * The three views trade visibility: progressBar while a request runs, emptyView after an error
     * or an empty result, and postsContainer when posts are rendered.
     */
    private ProgressBar progressBar;
    private TextView emptyView;
    private WebView postsContainer;
    
    // Dades d'Intent
    private String topicId;
    private String forumId;
    /**
     * Left true when the extra is missing, so such a topic is treated as read-only: only the
     * reload menu is built and reply links just show a toast.
     */
    private boolean topicClosed;
    /**
     * Total post count of the topic; getPages divides it by maxPageLength, and InsertPostListener
     * raises it by one after a successful post.
     */
    private int totalRecords;
    /**
     * Posts per page; 0 when the extra is missing. GetPostsListener can raise it when the first
     * page returns more posts than this.
     */
    private int maxPageLength;
    /**
     * Zero-based record offset of the page shown, sent to GetPosts as a string; getCurrentPage
     * turns it back into a 1-based page number.
     */
    private int pag;
    
    /**
     * Set in onCreate when a default team is configured and the user's favourite team doesn't
     * match it; createNewPost then shows the participation dialog instead of the post form.
     */
    private boolean showDifferentTeamDialog;
    /**
     * These three ids travel with the session token in every GetPosts and InsertPost call, so both
     * requests address the same site, user and page.
     */
    private String siteId;
    private String userId;
    private String pageFanscupId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_posts_layout, true);

        Bundle extras = getIntent().getExtras();
        
        // Defaults for an Intent without extras: an empty title, a closed topic, no posts and a
        // page length of 0.
        String topicTitle = "";
        topicId = "";
        forumId = "";
        topicClosed = true;
        totalRecords = 0;
        maxPageLength = 0;
        pag = 0;
        
        if (extras != null) {
            topicTitle = extras.getString("EXTRA_TOPIC_TITLE");
            topicId = extras.getString("EXTRA_TOPIC_ID");
            forumId = extras.getString("EXTRA_FORUM_ID");
            totalRecords = extras.getInt("EXTRA_TOTAL_POSTS", 0);
            topicClosed = extras.getBoolean("EXTRA_TOPIC_CLOSED", true);
            maxPageLength = extras.getInt("EXTRA_TOPIC_PAGE_LENGTH", 0);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is parsed as HTML, so entities and tags in it are rendered rather than
            // shown as raw text.
            actionBar.setTitle(Html.fromHtml(topicTitle));
        }

        progressBar = (ProgressBar) findViewById(R.id.forum_posts_progress_bar);
        // Tints the spinner with the session's header colour so it matches the app's theme.
        progressBar.getIndeterminateDrawable().setColorFilter(session.getHeadersColor(),
                PorterDuff.Mode.SRC_IN);

        emptyView = (TextView) findViewById(R.id.forum_posts_empty);
        emptyView.setText(getString(R.string.empty_posts));

        // Both start hidden; loadPage shows the progress bar as soon as the first request starts.
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        postsContainer = (WebView) findViewById(R.id.posts_container);
        // JavaScript must be enabled for the onClick handlers and jQuery code in the generated
        // pages. The bridge object is exposed under the name Android, which the functions from
        // addScriptToWebView call.
        postsContainer.getSettings().setJavaScriptEnabled(true);
        
        jsInterface = new JavaScriptInterface(this);
        postsContainer.addJavascriptInterface(jsInterface, "Android");
        
        showDifferentTeamDialog = false;
        UserProfile profile = session.getUserProfile();
        
        siteId = profile.favoriteTeamSiteId;
        userId = profile.userId;
        pageFanscupId = "";
        
        // A missing user id is sent as an empty string rather than null.
        if (userId == null)
        	userId = "";
        
        // Without a default team, posts go under the user's own favourite team (site id and item
        // id). With one, the configured ids are used, and a favourite team that differs from the
        // configured page id sets the participation flag.
        if (!session.hasDefaultTeam()) {
        	if (siteId == null) 
        		siteId = "";
            Team profileFavTeam = profile.favoriteTeam;
            if (profileFavTeam != null && profileFavTeam.item_id != null) {
            	pageFanscupId = profileFavTeam.item_id;
            }
        } else {
        	siteId = CONFIG_SITE_ID; 
        	pageFanscupId = CONFIG_PAGE_FANSCUP_ID;
        	if (profile == null || profile.favoriteTeam == null || 
        			!pageFanscupId.equalsIgnoreCase(profile.favoriteTeam.item_id)) {
        		// Mostrem el dialeg de participacions si no és el nostre team
        		showDifferentTeamDialog = true;
        	}
        }
        
        // Carreguem la darrera plana
        loadPage(getPages());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // topicClosed is set only in onCreate in this class, so the menu choice stays fixed for
        // the life of the screen.
        if (!topicClosed) {
            getMenuInflater().inflate(R.menu.posts_options, menu);
        } else {
            getMenuInflater().inflate(R.menu.reload_options, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int id = item.getItemId();

        if (id == R.id.update) {
            // Reloads the page currently shown, derived from pag: with pag 40 and 20 posts per
            // page, getCurrentPage gives 3 and loadPage(3) sets pag back to 40.
            loadPage(getCurrentPage());
        } else if (id == R.id.new_post_action) {
        	// Only a real logged-in user gets the post form; anyone else gets the login dialog.
        	if (session.isRealUserLoggedIn()) {
        		createNewPost();
        	} else {
        		showLoginDialog();
        	}
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Builds the new-post dialog; on Send, the typed text goes straight to an InsertPost call. The
     * participation check runs first, so a user of another team never sees the form.
     */
    private void createNewPost(final String quote) {
    	
    	if (showDifferentTeamDialog) {
    		showParticipationDialog();
    		return;
    	}
    	
        LayoutInflater inflater = getLayoutInflater();

        final View insertPost = inflater.inflate(R.layout.insert_post, null);

        final EditText editTextPost = (EditText) insertPost.findViewById(R.id.post_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_post);
        builder.setView(insertPost);

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Hides the posts and shows progress until InsertPostListener answers; that
                // listener makes the container visible again and reloads.
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                postsContainer.setVisibility(View.GONE);

                String message = editTextPost.getText().toString();
                if (quote != null && !quote.isEmpty()) {
                }

                // Sends the same ids as GetPosts, plus the typed message and forumId; the token is
                // read at send time.
                InsertPost insertPostMethod = new InsertPost(new InsertPostListener(), FanscupActivity.session.getToken(getBaseContext()), userId, pageFanscupId, siteId, topicId, message, forumId);
                AsyncTaskHelper.startMyTask(insertPostMethod);
            }
        });

        // Cancel only dismisses the dialog; nothing is sent.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }
    
    /**
     * Used by the menu action and by the reply link in the page, neither of which quotes a post.
     */
    private void createNewPost() {
    	createNewPost(null);
    }
    
    /**
     * Ceiling of totalRecords / maxPageLength, done in double and rounded up when a fraction
     * remains: 45 posts at 20 per page gives 2.25, which is truncated to 2 and then raised to 3. 0
     * posts at 20 per page gives 0.
     */
    public int getPages() {
        int numPages = 0;
        try {
            double division = (double) totalRecords / maxPageLength;
            numPages = (int) division;
            if (division > numPages) numPages++;
        } catch (Exception e)
        {
        }
        return numPages;
    }
    
    /**
     * Inverse of the offset set in loadPage: pag 40 at 20 per page gives 40 / 20 + 1 = 3. Integer
     * division by a maxPageLength of 0 throws ArithmeticException, which is caught, so the result
     * is then 0.
     */
    public int getCurrentPage() {
        int current = 0;
        try
        {
            current = pag / maxPageLength + 1;
        }
        catch (ArithmeticException e)
        {
        }
        return current;
    }
    
    /**
     * Turns a 1-based page number into a zero-based record offset and starts the request;
     * GetPostsListener renders the answer. Page 3 at 20 per page gives pag 40.
     */
    public void loadPage(int page)
    {
        pag = (page - 1) * maxPageLength;
        
        // Page 0 or below, as when getPages returns 0 for an empty topic, would give a negative
        // offset, so it is clamped to 0.
        if (pag < 0)
            pag = 0;
        
        // The old posts stay on screen under the progress bar until the response replaces them.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        
        GetPosts getPostsMethod = new GetPosts(new GetPostsListener(), session.getToken(getBaseContext()), userId, pageFanscupId, siteId, topicId, Integer.toString(pag));
        AsyncTaskHelper.startMyTask(getPostsMethod);
    }
    
    /**
     * Defines the global functions that the generated markup calls from onClick. startProfile,
     * goToPage and myAnswer forward to startProfileActivity, loadThisPage and postAnswer on the
     * bridge object named Android.
     */
    private String addScriptToWebView()
    {
        String javascript = "<script language=\"javascript\">"+
            "function startProfile(user_id) {Android.startProfileActivity(user_id);}"+
            "function goToPage(page) {Android.loadThisPage(page);}"+
            "function myAnswer() {Android.postAnswer();}"+
        "</script>";
        return javascript;
    }
    
    /**
     * Builds the page links around the current page. For page 4 of 6 the order is: first-page
     * jump, back arrow, 2, 3, 4 (active), 5, 6, forward arrow, last-page jump. Each link calls
     * goToPage with a 1-based number.
     */
    private String addPagination()
    {
        String pagination = "";
        int current = getCurrentPage();
        int pages = getPages();
        
        // A topic of one page or none gets no links, so the result is an empty string.
        if (pages>1)
        {
            String col = "";
            pagination = "<ul class=\"pagination\">";
            
            col = "   <li>"+
            "       <a class='btn active'>"+Integer.toString(current)+"</a>"+
            "   </li>";
            
            // Links before the current page are prepended, so each later prepend ends up further
            // to the left.
            if (current>1)
            {
                String prev = Integer.toString(current-1);
                col = "   <li>"+
                "       <a class='btn' onClick=\"goToPage("+prev+")\">"+prev+"</a>"+
                "   </li>"+
                col;
            
                if (current>2)
                {
                    prev = Integer.toString(current-2);
                    col = "   <li>"+
                    "       <a class='btn' onClick=\"goToPage("+prev+")\">"+prev+"</a>"+
                    "   </li>"+
                    col;
                }
                
                // prev was overwritten with current-2 above, so it is reset to make the back arrow
                // step one page.
                prev = Integer.toString(current-1);
                
                col = "   <li>"+
                "       <a class='btn' onClick=\"goToPage("+prev+")\"><-</a>"+
                "   </li>"+
                col;

                // The first-page jump appears only from page 4 on; on pages 2 and 3 the numbered
                // links already reach page 1.
                if (current>3)
                {
                    col = "   <li>"+
                    "       <a class='btn' onClick=\"goToPage(1)\"><-<-</a>"+
                    "   </li>"+
                    col;
                }
            }
            
            // Links after the current page are appended, mirroring the left side; the last-page
            // jump is always added here, even when the next link already points at the last page.
            if (current<pages)
            {
                String next = Integer.toString(current+1);
                col += "   <li>"+
                "       <a class='btn' onClick=\"goToPage("+next+")\">"+next+"</a>"+
                "   </li>";
                
                if (current<pages-1)
                {
                    next = Integer.toString(current+2);
                    col += "   <li>"+
                    "       <a class='btn' onClick=\"goToPage("+next+")\">"+next+"</a>"+
                    "   </li>";
                }
            
                // Reset to current+1 so the forward arrow steps one page even after next was set
                // to current+2.
                next = Integer.toString(current+1);
            
                col += "   <li>"+
                "       <a class='btn' onClick=\"goToPage("+next+")\">-></a>"+
                "   </li>";
                
                col += "   <li>"+
                "       <a class='btn' onClick=\"goToPage("+pages+")\">->-></a>"+
                "   </li>";
            }
            
            pagination += col;
            pagination += "</ul>";
        }
        return pagination;
    }
    
    /**
     * String.valueOf turns a null into the text "null" before encoding, so a missing field shows
     * as that word rather than failing.
     */
    private static String encodeHtml(String value)
    {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
    
    private static String escapeJsString(String value)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds one complete HTML document for a single post: styles, font link, jQuery, the author
     * header with avatar, name, post count and date, and the post body. GetPostsListener joins one
     * such document per post.
     */
    private String getWebString(String user_id, String username, String avatar, String body, String date, String posts_count)
    {
        // A missing id becomes "-1", which startProfileActivity answers with a toast instead of
        // opening a profile.
        if (user_id == null || user_id.isEmpty())
            user_id = "-1";
        
        // JS-escaped first and HTML-encoded second, because the browser decodes entities in the
        // onClick attribute before running the script. An id a'b becomes a\'b and then a\&#39;b,
        // which the attribute decodes back to the literal 'a\'b'.
        String userIdArg = "'" + encodeHtml(escapeJsString(user_id)) + "'";
        
        // Inline CSS for the post box, its header, content and footer, and the .pagination and
        // .btn rules that style the links from addPagination.
        String style = "<style>"+
        "/* ESTILS GENERALS */"+
        "body {"+
                "margin: 0px;"+
                "font-family: \"Helvetica Neue\",Helvetica,Arial,sans-serif;"+
                "background: #e3e3e3;"+
                "padding: 10px;"+
                "overflow-x: hidden;"+
                "font-size: 14px;"+
                "line-height: 1.42857143;"+
                "color: #333;"+
            "}"+
                "* {"+
                "-webkit-box-sizing: border-box;"+
                "-moz-box-sizing: border-box;"+
                "box-sizing: border-box;"+
            "}"+
            "a {"+
                "text-decoration: none;"+
            "}"+
        ".form-control {"+
            "display: block;"+
            "width: 100%;"+
            "padding: 6px 12px;"+
            "font-size: 14px;"+
            "line-height: 1.42857143;"+
            "color: #555;"+
            "background-color: #fff;"+
            "background-image: none;"+
            "border: 1px solid #ccc;"+
            "-webkit-box-shadow: inset 0 1px 1px rgba(0,0,0,0.075);"+
            "box-shadow: inset 0 1px 1px rgba(0,0,0,0.075);"+
            "-webkit-transition: border-color ease-in-out .15s, box-shadow ease-in-out .15s;"+
            "transition: border-color ease-in-out .15s, box-shadow ease-in-out .15s;"+
            "-webkit-border-radius: 2px;"+
            "-moz-border-radius: 2px;"+
            "border-radius: 2px;"+
        "}"+
        ".form-control:focus {"+
            "outline: none;"+
            "border-color: #539ae6;"+
            "-webkit-box-shadow: inset 0 1px 2px rgba(0,0,0,0.3);"+
            "box-shadow: inset 0 1px 2px rgba(0,0,0,0.3);"+
        "}"+
        ".form-buttons {"+
            "margin-top: 15px;"+
            "text-align: right;"+
        "}"+
        ".user-link {"+
            "color: #5aa9e6;"+
            "font-weight: bold;"+
        "}"+
        ".hide {"+
            "display: none;"+
        "}" +
        "button,html input[type=\"button\"],input[type=\"reset\"],input[type=\"submit\"] {"+
            "-webkit-appearance: button;"+
            "cursor: pointer;"+
        "}"+
        ".pagination li {"+
            "float: left;"+
        "}"+
        ".pagination {"+
            "margin-bottom: 20px;"+
        "}"+
        ".pagination li + .pagination li {"+
            "margin-left: 2px;"+
        "}"+
        ".pagination .btn {"+
            "border-radius:0px;"+
        "}"+
        ".pagination li:first-child .btn {"+
            "border-radius:3px 0px 0px 3px;"+
        "}"+
        ".pagination li:last-child .btn {"+
            "border-radius:0px 3px 3px 0px;"+
        "}"+
        ".btn {"+
            "display: inline-block;"+
            "margin-bottom: 0;"+
            "padding: 8px 15px;"+
            "font-family: 'Oswald',sans-serif;"+
            "font-size: 14px;"+
            "text-transform: uppercase;"+
            "color: #666;"+
            "background-color: #eee;"+
            "background-image: linear-gradient(to bottom,#f3f3f3,#e6e6e6);"+
            "background-image: -webkit-linear-gradient(top,#f3f3f3 0,#e6e6e6 100%);"+
            "background-image: linear-gradient(to bottom,#f3f3f3 0,#e6e6e6 100%);"+
            "background-repeat: repeat-x;"+
            "filter: progid:DXImageTransform.Microsoft.gradient(startColorstr='#fff3f3f3',endColorstr='#ffe6e6e6',GradientType=0);"+
            "border: 1px solid transparent;"+
            "border-color: #e6e6e6 #e6e6e6 #c0c0c0;"+
            "border-color: rgba(0,0,0,0.1) rgba(0,0,0,0.1) rgba(0,0,0,0.35);"+
            "box-shadow: 0 1px 2px rgba(0,0,0,0.2);"+
            "border-radius: 3px;"+
            "font-weight: normal;"+
            "text-align: center;"+
            "vertical-align: middle;"+
            "cursor: pointer;"+
            "white-space: nowrap;"+
            "font-size: 14px;"+
            "line-height: 1.42857143;"+
            "-webkit-user-select: none;"+
            "-moz-user-select: none;"+
            "-ms-user-select: none;"+
            "user-select: none;"+
        "}"+
        ".btn-transp {"+
            "padding-top: 10px;"+
            "font-family: inherit;"+
            "text-transform: inherit;"+
            "border: 0;"+
            "background: transparent;"+
            "box-shadow: none;"+
        "}"+
        ".btn:focus, .btn:active:focus, .btn.active:focus {"+
            "outline: none;"+
            "outline-offset: -2px;"+
        "}"+
        ".btn:focus {"+
            "outline: none!important;"+
            "box-shadow: 0 1px 2px rgba(0,0,0,0.2),inset 0 0 1px 1px #fff;"+
        "}"+
        ".btn:hover, .btn:focus, .btn:active, .btn.active, .btn.disabled, .btn[disabled] {"+
            "color: #666;"+
            "background-color: #e6e6e6;"+
        "}"+
        ".btn:active {"+
            "outline: 0;"+
            "box-shadow: inset 0 2px 4px 0 rgba(0,0,0,0.4)!important;"+
        "}"+
        ".btn + .btn {"+
            "margin-left: 10px;"+
        "}"+
        "/* ESTILS DE LA CAIXA */"+
        ".box {"+
            "background-color: #fff;"+
            "border-radius: 3px;"+
            "-webkit-box-shadow: 0 2px 2px rgba(0,0,0,0.1),0 0 0 1px rgba(0,0,0,0.04);"+
            "box-shadow: 0 2px 2px rgba(0,0,0,0.1),0 0 0 1px rgba(0,0,0,0.04);"+
            "margin-bottom: 15px;"+
            "color: #555;"+
        "}"+
        ".box .header {"+
            "padding: 10px 10px 10px;"+
            "margin: 0;"+
            "border-radius: 3px 3px 0 0;"+
            "border-bottom: 2px solid #e8e8e8;"+
            "color: #999;"+
        "}"+
        ".box .content {"+
            "display: block;"+
            "padding: 10px;"+
            "font-size: 13px;"+
            "border-bottom: 1px solid #e8e8e8;"+
        "}"+
        ".box .content:last-child {"+
            "border-bottom: none;"+
        "}"+
        ".box .footer {"+
            "padding: 15px;"+
            "border-radius: 0 0 3px 3px;"+
            "font-size: 12px;"+
            "color: #a9a9a9;"+
            "background-color: #f3f3f3;"+
        "}"+
        "/* ESTILS DEL HEADER D'UN POST */"+
        ".post {"+
            "font-family: 'lucida grande',tahoma,verdana,arial,sans-serif;"+
        "}"+
        ".post .post-user-profile {"+
            "float: left;"+
        "}"+
        ".post .post-user-profile a {"+
            "margin: 0 10px 0 0;"+
            "display: block;"+
            "overflow: hidden;"+
            "height: 35px;"+
            "border-radius: 3px;"+
        "}"+
        ".post .post-user-profile img {"+
            "width: 35px;"+
            "border-radius: 3px;"+
        "}"+
        ".post > .header {"+
            "position: relative;"+
            "font-size: 12px;"+
            "color: #999;"+
            "padding: 10px 10px;"+
            "border-bottom-width: 1px;"+
        "}"+
        ".post > .header .user-body {"+
            "display: inline-block;"+
        "}"+
        ".post > .header .user-body p {"+
            "margin: 0px;"+
        "}"+
        ".post > .header .user-date {"+
            "float: right;"+
            "display: inline;"+
            "color: #a9a9a9;"+
            "font-size: 11px;"+
        "}"+
        "/* ESTILS DEL CONTENT D'UN POST */"+
        ".post > .content {"+
            "min-height: 80px;"+
            "overflow-x: auto;"+
        "}"+
        ".post > .content img {"+
            "max-width: 100%;"+
		"}"+
        "/* ESTILS DEL FOOTER D'UN POST */"+
        ".post > .footer {"+
            "padding: 0;"+
            "border-radius: 0 0 3px 3px;"+
        "}"+
        ".post > .footer .post-actions {"+
            "text-align: right;"+
        "}"+
        ".post > .footer .post-actions a {"+
            "display: inline-block;"+
            "margin: 0;"+
            "padding: 10px 15px;"+
            "font-weight: bold;"+
            "font-size: 12px;"+
            "color: #666;"+
        "}"+
        ".post > .footer .post-form {"+
            "padding: 0 15px 15px;"+
        "}"+
        "</style>";
        
        String fonts = "<link href=\"https://fonts.googleapis.com/css?family=Oswald:400,700,300\" rel=\"stylesheet\" type=\"text/css\">";
        
        String jqueryLib = "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.0/jquery.min.js\"></script>";
        
        // Each post is wrapped in a .widget_post box, the class the jQuery handlers below use to
        // find the post's own form.
        String postHTML = "<div data-post-id=\"4037795\" class=\"widget_post box post\">"+
            "<div class=\"header\">";
        
                // Tapping either the avatar or the name calls startProfile with the escaped id.
                postHTML += 
                    "<div class=\"post-user-profile\">"+
                        "<a title=\""+encodeHtml(username)+"\" >"+
                            "<img src=\""+encodeHtml(avatar)+"\" onClick=\"startProfile("+userIdArg+")\" >"+
                        "</a>"+
                    "</div>";
                
            // The name, post count and date are HTML-encoded so their text is shown literally.
            postHTML += 
                "<div class=\"user-info\">"+
                    "<div class=\"user-body\">"+
                        "<b><font color=#248ed4><a onClick=\"startProfile("+userIdArg+")\" >"+
                            encodeHtml(username)+
                        "</a></font></b>"+
                        "<p>"+encodeHtml(posts_count)+" "+getString(R.string.posts)+"</p>"+
                    "</div>"+
				"<div class=\"user-date\">"+
                   encodeHtml(date)+
                "</div>";
	                    
            // Unlike the author fields, the body is inserted unchanged, so its markup is rendered
            // as HTML.
            postHTML += 
                "</div>"+
            "</div>"+
            "<div class=\"app_post_content content\">"+
            body+
            "</div>";
            
            postHTML += "</div>";
        
        // When the page is ready, the jQuery handlers toggle the .app_forum_form inside the same
        // post and focus its textarea; submit only shows the textarea value in an alert, and
        // nothing is sent from there.
        String html = "<html>"+
            "<head>"+
                fonts+
                style+
                jqueryLib+
                "<script>"+
                    "$(document).ready(function(){"+
                        "$(\".app_forum_form_open\").on(\"click\",function(){"+
                            "$(this).parents(\".widget_post\").find(\".app_forum_form\").toggle().find(\".app_forum_textarea\").focus();"+
                        "});"+
                        "$(\".app_forum_cancel\").on(\"click\",function(){"+
                            "$(this).parents(\".widget_post\").find(\".app_forum_form\").toggle();"+
                        "});"+
                        "$(\".app_forum_submit\").on(\"click\",function(){"+
                            "var msg = $(this).parents(\".widget_post\").find(\".app_forum_textarea\").val();"+
                            "alert(msg);"+
                        "});"+
                    "});"+
                "</script>"+
            "</head>"+
            "<body>"+
            postHTML+
            "</body>"+
        "</html>";
        
        return html;
    }
    
    /**
     * Created in onCreate and registered on postsContainer under the name Android.
     */
    JavaScriptInterface jsInterface;
    
    public class JavaScriptInterface
    {
    private Context mContext;

    JavaScriptInterface(Context c) {
    mContext = c;
            }

            @JavascriptInterface
            public void startProfileActivity(final String userId) {
            runOnUiThread(new Runnable() {
                public void run() { 
                // "-1" is the marker getWebString puts in place of a missing user id.
                if (userId.equalsIgnoreCase("-1")) {
                        Toast.makeText(mContext,R.string.api_status_code_internal,Toast.LENGTH_LONG).show();
                } else  {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    // The id arrives as it was written into the onClick argument, after the
                    // browser has undone the HTML and JS escaping.
                    intent.putExtra("userID", userId);
                    startActivityForResult(intent, REQUEST_LOGOUT);
                }
            }
              });
            }
            
            @JavascriptInterface
            public void loadThisPage(final int page) {
            runOnUiThread(new Runnable() {
                public void run() {
                    loadPage(page);
            }
              });
            }
            
            @JavascriptInterface
            public void postAnswer() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // topicClosed is read when the reply link is tapped; a closed topic only
                        // gets a toast.
                        if (topicClosed) {
                            Toast.makeText(mContext,R.string.topic_is_closed,Toast.LENGTH_LONG).show();
                        } else {
                            createNewPost();
                        }
                }
                  });
            }

        }

    /**
     * Handles the GetPosts answer. It renders the posts on success and shows the empty view on any
     * error or empty result.
     */
    private class GetPostsListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method apiMethod, JSONObject jsonObject) {
        	
        	progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            
            int statusCode = ResponseParser.getStatusCode(jsonObject);
            
            // Any status other than 200 hides the posts and shows the empty view. Status 1003 goes
            // to invalidTokenGoToLogin; any other status shows the message that ResponseParser
            // maps for it.
            if (statusCode != 200) {
            	
                emptyView.setVisibility(View.VISIBLE);
                postsContainer.setVisibility(View.GONE);
                
                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    String message = ResponseParser.getStatusCodeString(ForumPostsActivity.this, statusCode);
                    Toast.makeText(ForumPostsActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                JSONArray jsonArray = ResponseParser.getJSONArrayDataOrToastError(getBaseContext(), jsonObject);

                // A null array and an array with no parsed posts both end on the empty view.
                boolean succeed = (jsonArray != null);

                if (succeed) {
                    ArrayList<ForumPost> posts = ForumPost.getPosts(jsonArray);
                    String webData;
                    
                    postsContainer.setVisibility(View.VISIBLE);

                    succeed = (posts != null && posts.size() != 0);
                    
                    if (succeed) {
                        webData = "";
                        int size = posts.size();
                        
                        if (pag==0 && size > maxPageLength) {
                            // Agafem el nombre màxim de missatges per plana per fer la paginació
                            // (a short first page, the topic's only one, keeps the topic's page length)
                            maxPageLength = size;
                        }
                        
                        if (size>0)
                        {
                            // The bridge script goes first, then one full HTML document per post,
                            // then the pagination links. All of it is loaded as one string.
                            webData = addScriptToWebView();
                        }
                        
                        for (int i=0; i<size; i++)
                        {
                            ForumPost post = posts.get(i);
                            // The post count is converted to text here; getWebString HTML-encodes
                            // it with the other author fields.
                            webData += getWebString(post.userId, post.postUserName, post.postUserPhoto, post.postContent, post.postDate, Integer.toString(post.postUserPosts));
                        }
                        
                        webData += addPagination();
                        
                        // No base URL is given, so the page loads the font, the jQuery library and
                        // the avatars from the absolute addresses written into the markup.
                        postsContainer.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null);
                        
                        // Loading runs asynchronously, so the scroll back to the top is delayed
                        // half a second instead of running at once, which would act on the old
                        // content.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                postsContainer.scrollTo(0,0);
                            }
                        }, 500);
                        
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        postsContainer.setVisibility(View.GONE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    postsContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handles the InsertPost answer. It hides the progress bar and shows the container again,
     * which createNewPost had hidden, then reports errors the same way as GetPostsListener.
     */
    private class InsertPostListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method apiMethod, JSONObject jsonObject) {

            int statusCode = ResponseParser.getStatusCode(jsonObject);

            progressBar.setVisibility(View.GONE);
            postsContainer.setVisibility(View.VISIBLE);

            if (statusCode != 200) {
                // A token error sends the user to login; no reload happens and totalRecords is
                // left unchanged.
                if (statusCode == 1003) {
                    invalidTokenGoToLogin();
                } else {
                    String message = ResponseParser.getStatusCodeString(ForumPostsActivity.this, statusCode);
                    Toast.makeText(ForumPostsActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // the new post may open a new last page
                totalRecords++;
                // Example: 40 posts at 20 per page make 2 pages; after the increment 41 make 3, so
                // the reload lands on the new last page that holds the new post.
                loadPage(getPages());
            }
        }
    }
    
}
