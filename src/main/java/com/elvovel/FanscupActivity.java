/*
 * Abstract base activity for the app's screens. It installs a shared layout with toolbar,
 * navigation drawer and floating publish buttons, keeps the process-wide user session, and runs
 * banner and interstitial ads. On resume it requests server constants through GetConstants. That
 * listener picks an ad server per format and country, then replays any banner or interstitial
 * request made before the constants arrived. Most navigation uses startActivityForResult with
 * REQUEST_LOGOUT, so a CODE_LOGOUT or CODE_ONLY_HOME result unwinds the stack of screens through
 * onActivityResult. Much of the state is static and shared by all screens of the process: the
 * session, the ad servers, interstitial timing and the unread counters.
 */
package com.elvovel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comscore.Analytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.Logout;
import com.elvovel.api.main.GetConstants;
import com.elvovel.api.main.GetInteractionPhrase;
import com.elvovel.api.profile.CreateTransaction;
import com.elvovel.api.profile.GetDataProfile;
import com.elvovel.api.profile.GetNumMessageForUserFanscup;
import com.elvovel.api.profile.SetMessageReadFanscup;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.model.Viralization;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.RoundedImageView;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.software.shell.fab.ActionButton;
import com.squareup.picasso.Picasso;

import es.jalremex.android.graphics.BitmapDownloadManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses build their UI after super.onCreate: setContentViewWithNavigationDrawer inflates
 * their layout into the activity_main frame that onCreate installs. The class implements the
 * fragment delegate so FanscupFragment instances can ask for progress, login or tracking with
 * numeric codes. It also listens for bitmap cache cleanup, but only to log how many files were
 * removed.
 */
@SuppressLint("InlinedApi")
public abstract class FanscupActivity extends BaseActivity implements FanscupFragment.OnFragmentActionDelegate,
        BitmapDownloadManager.OnBitmapCacheDirCleanListener {

    /**
     * Key names for a pending premium purchase. CreateTransactionListener stores
     * PENDING_SET_PREMIUM in the PreferencesForDialogs file, so a purchase the server did not
     * confirm can be sent again on a later resume.
     */
    protected static String PENDING_SET_PREMIUM = "PENDING_SET_PREMIUM";
    protected static String PENDING_PREMIUM_TRANSACTION = "PENDING_PREMIUM_TRANSACTION";
    protected static String PENDING_PREMIUM_PRODUCT_ID = "PENDING_PREMIUM_PRODUCT_ID";
    protected static String PENDING_JSON_INFO = "PENDING_JSON_INFO";
    protected static String PENDING_PREMIUM_PRICE = "PENDING_PREMIUM_PRICE";

    /**
     * Fallback for countryCode when no country is stored. It selects a per-country ad server only
     * if a server list has an entry named DEFAULT, matched ignoring case.
     */
    protected static String DEFAULT_COUNTRY_CODE = "DEFAULT";
    protected static String TYPE_DIALOG_SHARE_OR_RATE = "TYPE_DIALOG_SHARE_OR_RATE";
    /**
     * Preference key for the time a rate or share dialog was last shown. setLastTimeDialogShown
     * writes it and isTimeToShowViralization reads it.
     */
    private static String LAST_TIME_DIALOG_SHOWN = "LAST_TIME_DIALOG_SHOWN";
    protected static String SHOW_ADGAGE_INTERSTITIAL_EXTRA = "Show Adgage Interstitial Extra";
    /**
     * Fifteen days in milliseconds: 15 × 24 × 60 × 60 × 1000 = 1,296,000,000. This is computed in
     * int arithmetic and still fits below the int limit of 2,147,483,647 before it is widened to
     * long.
     */
    private static final long TIME_TO_DIALOG = 15 * 24 * 60 * 60 * 1000;

    private static int INTERSTITIAL_PAGES_STEPS = 0;

    /**
     * Number of tracked screen views since counting was last allowed. interstitialCounter raises
     * it only while countInterstitial is true; the ad code sets countInterstitial to false when an
     * attempt starts and back to true when the attempt ends.
     */
    public static int actionsForShowInterstitial;
    public static int interstitialCount;

    public static boolean countInterstitial;
    /**
     * Wall-clock time of the last interstitial that closed or that the SAS interstitial reported.
     * showInterstitialAndStartActivity skips ads for 30 seconds after this time.
     */
    protected static long lastInterstitial;

    public static int phantomSessionCounter;
    public static int MAX_PHANTOM_SESSIONS = 5;

    /**
     * Ad step and refresh values filled from the constants response. Each falls back to 0 when its
     * key is missing or is not an int.
     */
    protected static int PHOTO_PAGES_STEPS = 0;
    protected static int HOME_AD_REFRESH = 0;
    protected static int homeAdCounter = 0;
    protected static int NEWS_AD_REFRESH = 0;

    protected static String MOBILE_CORE_DEV_HASH = "YOUR_MOBILE_CORE_DEV_HASH";

    /**
     * REQUEST_LOGOUT is the request code for most screens started from here. This lets
     * onActivityResult see CODE_LOGOUT or CODE_ONLY_HOME coming back from any child and pass it
     * further up.
     */
    public static int REQUEST_LOGOUT = 17;
    public static int CODE_LOGOUT = 106;
    public static int CODE_ONLY_HOME = 107;

    /**
     * Decides which viralization dialog the next GetInteractionPhrase reply may show. Each of the
     * two dialogs flips it to the other type before showing.
     */
    protected static ViralizationDialogType dialogType;

    /**
     * Session singleton shared by every instance of this class and its subclasses. onCreate
     * restores it and onPause saves it to preferences.
     */
    protected static Session session = Session.getInstance();

    /**
     * Object stored from the constants key block, or null when the reply has none.
     */
    protected static JSONObject packages;

    /**
     * Kept so showLoginDialog shows at most one login dialog per screen, and so onPause can
     * dismiss it.
     */
    private AlertDialog loginDialog = null;
    private AlertDialog participateDialog = null;

    /**
     * Viralization settings from GetInteractionPhrase. onResume counts resumes of non-clean
     * screens in viralizationCount and shows the share message when the count reaches
     * viralization.times while showViralization is set.
     */
    protected static boolean showViralization;
    public static Viralization viralization;
    public static int viralizationCount;

    /**
     * Resource flags read once when the class loads. A value of 1 makes the app banner-free or
     * interstitial-free whatever the user's premium state.
     */
    protected static final int appBannerAndRobaFree = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.this_app_is_banner_free);

    protected static final int appInterstitialFree = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.this_app_is_add_free);

    /**
     * Every static final read from FanscupApplication.getContext() is resolved when this class is
     * initialised. The application context must therefore be available before any screen class
     * loads.
     */
    protected static final String CONFIG_SITE_ID = FanscupApplication.getContext().getString(R.string.siteId_register);
    protected static final String CONFIG_PAGE_FANSCUP_ID = FanscupApplication.getContext().getString(R.string.config_siteId);
    protected static final String CONFIG_SITE_NAME = FanscupApplication.getContext().getString(R.string.config_sitename);

    public static final String CUSTOM_TARGETING_TEAM_KEY = FanscupApplication.getContext().getString(R.string.config_custom_targeting_team_key);
    public static final String CUSTOM_TARGETING_TEAM_VALUE = FanscupApplication.getContext().getString(R.string.config_custom_targeting_team_value);

    /**
     * Ad unit ids for each format and server. The choice among them is made at run time from
     * interstitialServer, bannerServer and robaServer, which come from the constants.
     */
    private static final String INTERSTITIAL_MEDIATION_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_interstitial_google);
    private static final String INTERSTITIAL_DFP_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_interstitial_dfp);
    private static final String INTERSTITIAL_REVMOB_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_interstitial_revmob);

    protected static final String BANNER_MEDIATION_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_banner_google);
    protected static final String BANNER_DFP_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_banner_dfp);
    protected static final String BANNER_REVMOB_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_banner_revmob);

    protected static final String ROBA_MEDIATION_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_roba_google);
    protected static final String ROBA_DFP_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_roba_dfp);
    protected static final String ROBA_REVMOB_ID = FanscupApplication.getContext().getResources().getString(R.string.config_ad_id_roba_revmob);

    /**
     * Site, page and format ids passed to the SAS views, which serve AdServer.ADGAGE.
     */
    protected static final int ADGAGE_INTERSTITIAL_SITE_ID = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.adgage_interstitial_siteId);
    protected static final String ADGAGE_INTERSTITIAL_PAGE_ID = FanscupApplication.getContext().getResources()
            .getString(R.string.adgage_interstitial_pageId);
    protected static final int ADGAGE_INTERSTITIAL_FORMAT_ID = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.adgage_interstitial_formatId);

    protected static final int ADGAGE_ROBA_SITE_ID = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.adgage_roba_siteId);
    protected static final String ADGAGE_ROBA_PAGE_ID = FanscupApplication.getContext().getResources()
            .getString(R.string.adgage_roba_pageId);
    protected static final int ADGAGE_ROBA_FORMAT_ID = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.adgage_roba_formatId);

    protected static final int ADGAGE_BANNER_SITE_ID = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.adgage_banner_siteId);
    protected static final String ADGAGE_BANNER_PAGE_ID = FanscupApplication.getContext().getResources()
            .getString(R.string.adgage_banner_pageId);
    protected static final int ADGAGE_BANNER_FORMAT_ID = FanscupApplication.getContext().getResources()
            .getInteger(R.integer.adgage_banner_formatId);

    /**
     * Read from the Country code extra preference each time constants arrive. It is matched
     * against the per-country ad server lists.
     */
    protected static String countryCode;

    /**
     * Set when the constants report an android_version above this build's versionCode.
     */
    protected static boolean newAppVersionAvailable;
    /**
     * True until the first screen that is not a login, wizard or splash screen resumes and
     * requests the constants.
     */
    public static boolean isFirstScreen = true;

    /**
     * Becomes true once GetConstantsListener has chosen the ad servers. Before that, an
     * interstitial request is parked in pendingIntent and replayed by the listener.
     */
    protected static boolean INTERSTITIAL_API_LOADED;
    private static boolean tryedToLoadRoba = false;

    /**
     * Banner placement from the constants key banner_pos. 1, the default, uses adViewBottom and
     * moves the floating buttons above it. 0 uses the container the caller passes to initAdBanner.
     * -1 makes initAdBanner return without a banner.
     */
    protected static int POSITION_BANNER = 1;
    /**
     * Stays set when initAdBanner returned early at position -1, so GetConstantsListener calls it
     * again with the cached tag and layout.
     */
    private static boolean tryedToLoadBanner = false;
    /**
     * Set while an interstitial request waits for the constants, and cleared once it is handled.
     */
    private static boolean tryedToLoadInterstitial = false;

    protected static boolean showMenuCommentsNumber;

    /**
     * Unread counts from GetNumMessageForUserFanscup. The drawer header badge shows
     * numCommentsUnread and the Messages row shows numChatsUnread.
     */
    protected static int numCommentsUnread = 0;
    protected static int numChatsUnread = 0;

    protected static boolean hasRascado;
    protected static boolean dontShowAgainRascaYGanaInThisSession;
    protected static boolean showRascaYGanaPopUp;

    /**
     * Data of a premium purchase that still has to be registered with the server.
     * checkAndSetUserAsPremium sends it while pendingSetPremium is true.
     */
    protected String pendingJSONInfo;
    protected String pendingPremiumPrice;
    protected String pendingPremiumProductId;
    protected String pendingPremiumTransaction;
    protected boolean pendingSetPremium;
    /**
     * Ad server per format, null until GetConstantsListener sets it. The banner code falls through
     * to its default Google branch when bannerServer is null.
     */
    protected static AdServer robaServer;
    protected static AdServer bannerServer;
    private static AdServer interstitialServer = null;

    /**
     * Last fused location, set when the API client connects. It may stay null and is passed
     * unchanged into Google ad requests.
     */
    protected static Location mLastLocation;
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Guards the static showInterstitialTimer so that only one three-minute post is pending across
     * screens. onDestroy clears it when it drops the post owned by the screen being destroyed.
     */
    protected static boolean handlerIsStarted = false;
    protected static final Handler handler = new Handler();
    protected static boolean stopGoingToReLogin;
    /**
     * Set to true in onPause and to false in onStart. The next screen's onStart runs before the
     * previous screen's onStop, so the value stays false while moving between screens.
     */
    private static boolean isAppInBackground = true;

    /**
     * Intent and finish flag of an interstitial request made before the constants loaded.
     * GetConstantsListener replays them. Only the latest request is kept.
     */
    protected static Intent pendingIntent;
    protected static boolean pendingFinishAfterInterstitial;
    private Typeface fansicon;
    private Typeface fontRobotoCondensedBold;
    private Typeface fontRobotoCondensedRegular;
    private Typeface fontRobotoMedium;
    /**
     * Handler holding the one-shot interstitial post. onCreate replaces it whenever no post is
     * pending.
     */
    private static Handler showInterstitialTimer;

    /**
     * Elemento que me permite insertar anuncios de Google
     */
    private AdRequest adRequest;
    /**
     * Container found once per screen by initAdBanner. While it is set, later initAdBanner calls
     * on the same screen only record their arguments.
     */
    private LinearLayout adContainerView;
    private NativeExpressAdView adView;
    private InterstitialAd googleInterstitial;

    /**
     * Elementos que me permite insertar anuncios de Adgage
     */
    private SASBannerView adGageBanner;
    private SASInterstitialView adGageInterstitial;

    /**
     * Overlay shown behind the open publish buttons. Tapping it closes them.
     */
    protected FrameLayout backgroundLayout;
    private ActionButton actionButton;
    private ActionButton actionButtoncamera;
    private ActionButton actionButtonshouts;

    /**
     * Whether the camera and shout buttons are currently shown. It decides the main button's
     * toggle and what back does first.
     */
    private boolean publishButtonsShowing = false;

    /**
     * Tab height in dp, converted to pixels once in onCreate. At density 3 the value 46 becomes
     * 138.
     */
    protected int tabsHeight = 46;
    protected float scaleTab = 1f;

    private Toolbar mToolbar;
    private UserProfile profile;
    private DrawerLayout mDrawerLayout;
    /**
     * Arguments of the last initAdBanner call, kept so GetConstantsListener can repeat it once the
     * banner position allows.
     */
    private static int cacheBannerLayout;
    private static String cacheTAGBanner;
    /**
     * Set before logging out from the drawer and saved under the Ask for favorite team preference.
     */
    protected static boolean askForFavoriteTeam;

    /**
     * Listens for the local event-user-logged-in broadcast, which onResume sends when it has to
     * reload the profile. If the user now counts as ad-free, the receiver tears down this screen's
     * ads and resets the layout.
     */
    private BroadcastReceiver mLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Caso particular necesitamos redimensionar los layout si es necesario
            // No mostrar publicidad
            if (thisAppIsBannerAndRobaFree()) {
                if (adView != null) {
                    adView.destroy();
                }
                if (adGageBanner != null) {
                    adGageBanner.onDestroy();
                }
                // Hides the banner container and pins the floating buttons back to the bottom.
                layoutsReorderOnAdFailed();
            }
            if (thisAppIsInterstitialFree()) {
                if (adGageInterstitial != null) {
                    adGageInterstitial.onDestroy();
                }
            }
        }
    };

    /**
     * Stores the enum name with a synchronous commit, so a read right afterwards sees the new
     * type.
     */
    public void setViralizationDialogTypeToSharedPreferences(ViralizationDialogType type) {
        SharedPreferences sp = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TYPE_DIALOG_SHARE_OR_RATE, type.toString());
        editor.commit();
    }

    /**
     * Returns RATE when nothing is stored; toViralizationDialogType also maps an unknown name to
     * RATE.
     */
    public ViralizationDialogType getViralizationDialogTypeFromSharedPreferences() {
        SharedPreferences sp = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
        String type = sp.getString(TYPE_DIALOG_SHARE_OR_RATE, ViralizationDialogType.RATE.toString());
        return ViralizationDialogType.toViralizationDialogType(type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the shared activity_main layout with toolbar, drawer and floating buttons.
        // Subclasses add their own views into its activity_content frame.
        super.setContentView(R.layout.activity_main);

        // Typefaces
        if (fansicon == null) fansicon = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
        if (fontRobotoCondensedBold == null)
            fontRobotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        if (fontRobotoCondensedRegular == null)
            fontRobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        if (fontRobotoMedium == null)
            fontRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        // A screen recreated from saved state restores the session from its bundle. A fresh screen
        // loads the session from preferences only when getModified reports 0, then touches it.
        if (savedInstanceState != null) {
            session.restoreFromBundle(savedInstanceState);
        } else {
            if (session.getModified() == 0) {
                session.restoreFromSharedPreferences(this);
                session.touch();
            }
        }

        // The shared layout's global progress bar starts hidden.
        if (findViewById(R.id.globalProgressBar) != null) {
            findViewById(R.id.globalProgressBar).setVisibility(View.GONE);
        }
        setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
        // Must run before tabsHeight is used, because it converts the dp value into pixels.
        supportingDifferentDensityScreens();

        backgroundLayout = (FrameLayout) findViewById(R.id.background_layout);

        actionButton = (ActionButton) findViewById(R.id.action_button);
        actionButtoncamera = (ActionButton) findViewById(R.id.action_button_camera);
        actionButtonshouts = (ActionButton) findViewById(R.id.action_button_shouts);

        // Sets colours and animations and hides the two secondary buttons, so that
        // publishButtonsShowing being false matches what is on screen.
        startFABS(actionButton, actionButtoncamera, actionButtonshouts);

        backgroundLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
                    }
                }
        );
        // ActionButton Click Listener
        actionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The main button opens or closes the publish menu depending on
                        // publishButtonsShowing.
                        if (publishButtonsShowing) {
                            hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
                        } else {
                            showFABS(actionButton, actionButtoncamera, actionButtonshouts);
                        }
                    }
                }
        );

        actionButtoncamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFABS(actionButton, actionButtoncamera, actionButtonshouts);
                // Tracking here also counts one interstitial action, through the overridden
                // tracking method.
                trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/publishTabSelected/publishPhoto");

                String[] list = { getString(R.string.image_from_camera), getString(R.string.image_from_gallery) };
                // Two entries, camera then gallery. Because isPhoto is true,
                // showMultimediaOptionsList maps positions 0 and 1 to upload modes 1 and 2.
                showMultimediaOptionsList(list, true);
            }
        });

        actionButtonshouts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/publishTabSelected/publishShout");

                hideFABS(actionButton, actionButtoncamera, actionButtonshouts);

                // On the shouts map screen the shout is sent in place. Elsewhere the map screen is
                // opened with extraShowPublishShout set.
                if (FanscupActivity.this instanceof ShoutsMapActivity) {
                    ((ShoutsMapActivity) FanscupActivity.this).shoutsMapFragment.sendShout();
                } else {
                    Intent showSHoutsIntent = new Intent(getBaseContext(), ShoutsMapActivity.class);
                    showSHoutsIntent.putExtra("extraShowPublishShout", true);
                    startActivity(showSHoutsIntent);
                }
                return;

            }
        });

        // Asks for the viralization phrase only when three things hold: 15 days have passed since
        // the last dialog, the screen is not a login, wizard or splash screen, and a token exists.
        if (isTimeToShowViralization() && isNotACleanActivity()) {
            String hash = Session.getInstance().getToken(getBaseContext());
            if (hash != null) {
                GetInteractionPhrase method = new GetInteractionPhrase(new ViralizationListener(), hash);
                AsyncTaskHelper.startMyTask(method);
            }
        }

        // The client is static and built once with the application as its context. Each
        // activity connects it in onStart; onStop disconnects it only when no other screen started.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }

                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // getLastLocation can return null when no fix is known. Here the value
                        // only feeds the Google ad request.
                        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    }
                })

                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult result) {
                        Log.d("mGoogleApiClient", "onConnectionFailed");
                    }
                })

                .addApi(LocationServices.API).build();
        }

        // Inicializar el timer
        if (!handlerIsStarted) {
            // Forzar limpieza del callback y resetear
            if (showInterstitialTimer != null) {
                // A handler left over from a previous post is cleared before a new one is created,
                // so at most one timer callback is pending.
                showInterstitialTimer.removeCallbacksAndMessages(null);
                showInterstitialTimer = null;
            }

            showInterstitialTimer = new Handler();
            // This is a one-shot post, not a repeating timer. If the app is in the background when
            // it fires, showInterstitial does nothing and the interstitial is not retried. It is
            // posted with this screen as its token, so onDestroy can drop it with the screen.
            showInterstitialTimer.postAtTime(
                new Runnable() {
                    @Override
                    public void run() {
                        showInterstitial();
                    }
                },
                this, SystemClock.uptimeMillis() + 180000);
            // 180000 milliseconds (3min)
            handlerIsStarted = true;
        }
        // Each screen registers in onCreate and unregisters in onDestroy, so every live screen
        // reacts to a login broadcast.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(mLogin,
                new IntentFilter("event-user-logged-in"));
    }

    /**
     * With no stored time, the default of 0 makes the difference huge and the first check returns
     * true. After a dialog it stays false until more than 1,296,000,000 ms have passed.
     */
    private boolean isTimeToShowViralization() {
        SharedPreferences sp = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
        long lastTime = sp.getLong(LAST_TIME_DIALOG_SHOWN, 0);
        long now = System.currentTimeMillis();
        return (now - lastTime) > TIME_TO_DIALOG;
    }

    /**
     * Hides the secondary buttons and the overlay, restores the plus icon and marks the menu
     * closed.
     */
    private void hideFABS(ActionButton actionButton, ActionButton actionButtoncamera, ActionButton actionButtonshouts) {
        actionButtonshouts.hide();
        actionButtoncamera.hide();
        actionButton.setImageResource(R.drawable.ic_action_new);
        backgroundLayout.setVisibility(View.GONE);
        publishButtonsShowing = false;
    }

    /**
     * Shows both secondary buttons and the overlay, swaps in the close icon and marks the menu
     * open.
     */
    private void showFABS(ActionButton actionButton, ActionButton actionButtoncamera, ActionButton actionButtonshouts) {
        actionButtoncamera.show();
        actionButtonshouts.show();
        actionButton.setImageResource(R.drawable.ic_action_remove);
        backgroundLayout.setVisibility(View.VISIBLE);
        publishButtonsShowing = true;
    }

    /**
     * The main button takes the session header colour; the others are white. All three get the
     * same shadow colour and jump-in animation, and the main button plays its show animation at
     * once.
     */
    private void startFABS(ActionButton actionButton, ActionButton actionButtoncamera, ActionButton actionButtonshouts) {
        // ActionButtons Define Colors
        actionButton.setButtonColor(session.getHeadersColor());
        actionButtoncamera.setButtonColor(getResources().getColor(R.color.white_white));
        actionButtonshouts.setButtonColor(getResources().getColor(R.color.white_white));
        actionButton.setShadowColor(getResources().getColor(R.color.black_black_alpha30));
        actionButtoncamera.setShadowColor(getResources().getColor(R.color.black_black_alpha30));
        actionButtonshouts.setShadowColor(getResources().getColor(R.color.black_black_alpha30));
        actionButton.setShadowRadius(5f);
        actionButton.setShadowXOffset(0f);
        actionButton.setShadowYOffset(3f);

        // ActionButtons DefineAnimations
        actionButtoncamera.setShowAnimation(ActionButton.Animations.JUMP_FROM_DOWN);
        actionButtonshouts.setShowAnimation(ActionButton.Animations.JUMP_FROM_DOWN);
        actionButton.setShowAnimation(ActionButton.Animations.JUMP_FROM_DOWN);
        actionButton.setHideAnimation(ActionButton.Animations.JUMP_TO_DOWN);

        actionButton.playShowAnimation();
        // ActionButton Define Icons
        actionButton.setImageResource(R.drawable.ic_action_new);
        actionButtoncamera.setImageResource(R.drawable.ic_camera_alt_grey600_24dp);
        actionButtonshouts.setImageResource(R.drawable.ic_bullhorn_grey600_36dp);
        actionButtoncamera.hide();
        actionButtonshouts.hide();
        actionButtoncamera.setHideAnimation(ActionButton.Animations.JUMP_TO_DOWN);
        actionButtonshouts.setHideAnimation(ActionButton.Animations.JUMP_TO_DOWN);
    }

    /**
     * Replaces the content view set in onCreate with the given layout and paints the action bar in
     * the session header colour. It optionally turns on the up arrow.
     */
    public void setContentView(int layoutResId, boolean showActionBarHomeAsBack) {
        super.setContentView(layoutResId);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(session.getHeadersColor()));

        if (showActionBarHomeAsBack) {
            showActionBarHomeAsBack();
        }
    }

    /**
     * Este método muestra el comportamiento personalizado de la Action Bar y el layout de
     * navegación lateral (Drawer) con la opción de visualizar el menú o comportarse
     * como un icono de "Volver"
     */
    @SuppressLint("InflateParams")
    protected void setContentViewWithNavigationDrawer(int layoutResId, boolean showActionBarHomeAsBack) {
        // Works on the toolbar from activity_main, so it must be called after onCreate has set
        // that layout. The subclass layout is added into activity_content rather than replacing
        // the whole view.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(R.string.app_name);

        mToolbar.setBackgroundColor(session.getHeadersColor());
        mToolbar.bringToFront();

        // In back mode the navigation icon finishes the screen. In menu mode, the
        // ActionBarDrawerToggle built with this toolbar installs its own navigation listener,
        // which opens and closes the drawer instead.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Definir posteriormente al toolbar
        initDrawer();

        // initDrawer has to run first, because showActionBarMenuIcon needs mDrawerLayout.
        if (showActionBarHomeAsBack) {
            showActionBarHomeAsBack();
        } else {
            showActionBarMenuIcon();
        }

        // Inflating with the frame as root attaches the subclass layout to activity_content.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup frame = (ViewGroup) findViewById(R.id.activity_content);
        inflater.inflate(layoutResId, frame);
    }

    /**
     * False for login, wizard, registration, add-players, add-teams and splash screens.
     * Viralization, the first-screen constants request, the daily profile refresh and the renewal
     * prompt only run where it is true.
     */
    private boolean isNotACleanActivity() {
        return
        // Descartamos las pantallas de login
        !(this instanceof LoginActivity) &&
        // Descartamos las pantallas del wizard
        !(this instanceof WizardLoginActivity) &&
            !(this instanceof WizardStartActivity) &&
            !(this instanceof WizardAddPlayersActivity) &&
            !(this instanceof WizardAddTeamsActivity) &&
            // Descartamos nuevos logins, registros
            !(this instanceof AddPlayersActivity) &&
            !(this instanceof AddTeamsActivity) &&
            !(this instanceof RegisterActivity) &&
            // Descartamos las pantallas de splash
            !(this instanceof InitActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with notifyExitForeground in onPause.
        Analytics.notifyEnterForeground();
        // Sends again a premium purchase that the server has not yet confirmed.
        checkAndSetUserAsPremium();

        // Constants are requested on every InitActivity resume, and once on the first other
        // non-clean screen. isFirstScreen is cleared so later screens skip the request.
        if ((this instanceof InitActivity) || (isFirstScreen && isNotACleanActivity())) {
            isFirstScreen = false;
            String siteId = FanscupApplication.getContext().getString(R.string.config_siteId);
            // A siteId resource of -1 falls back to the fanscup site id.
            if (siteId.equalsIgnoreCase("-1")) siteId = "fanscup";
            GetConstants method = new GetConstants(new GetConstantsListener(), siteId);
            AsyncTaskHelper.startMyTask(method);
        }

        // Example with times 3: resumes with count 0, 1 and 2 only increment it. At 3 the message
        // shows if showViralization is set, then the count becomes 4 and this block is skipped
        // from then on.
        if (viralization != null && viralization.enabled == 1 && viralizationCount <= viralization.times &&
                isNotACleanActivity()) {

            if (viralizationCount == viralization.times && showViralization) {
                showViralizationMessage();
            }

            viralizationCount++;
        }

        // The banner follows the screen lifecycle: resume here, pause in onPause, destroy in
        // onDestroy.
        if (!thisAppIsBannerAndRobaFree() && adView != null) {
            adView.resume();
        }

        // Si el perfil es nulo, lo cargamos
        if ((session.getUserProfile() == null || session.getUserProfile().userName == null) && !stopGoingToReLogin) {
            // Fetches the profile and announces a login, so every registered screen can drop its
            // ads if the user turns out to be ad-free. stopGoingToReLogin blocks this once an
            // invalid token has sent the user to login.
            getProfileData(new GetDataProfileListener());
            Intent intent = new Intent("event-user-logged-in");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            setResult(RESULT_OK);
        }

        // Actualiza perfil del usuario si han pasado mas de 24h
        if (isNotACleanActivity() && session != null && session.isRealUserLoggedIn()) {
            // Refreshes the profile at most once per 86,400,000 ms (24 hours). The listener built
            // with true stores the new time and may prompt for premium renewal.
            SharedPreferences sp = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
            long lastTime = sp.getLong("Last day update profile", 0);
            long now = System.currentTimeMillis();
            if (now - lastTime > 86400000L) {
                getProfileData(new GetDataProfileListener(true));
            }
        }

        // Only screens with a drawer refresh the header and the unread counts on each resume.
        if (mDrawerLayout != null) {
            setUserHeader();
            String hash = session.getToken(getBaseContext());

            if (hash != null) {
                UserProfile profile = session.getUserProfile();

                // Without a profile or a user id the counts cannot be requested, so the drawer is
                // built at once with the counts already held.
                if (profile == null) {
                    initDrawer();
                } else {
                    String userId = profile.userId;
                    if (userId == null) {
                        initDrawer();

                    } else {
                        // The unread count is scoped to the favourite team's item id. Its listener
                        // rebuilds the drawer whatever the outcome.
                        String pageFanscupId = session.getFavoriteTeam().item_id;

                        GetNumMessageForUserFanscup method = new GetNumMessageForUserFanscup(new GetNumMessageListener(), hash, userId,
                                pageFanscupId);
                        AsyncTaskHelper.startMyTask(method);
                    }
                }
            } else {
                initDrawer();
            }

        }

    }

    /**
     * True when the banner-free resource flag is 1, or when the logged-in real user is premium. It
     * is evaluated on each call, so a profile change takes effect at the next check.
     */
    protected static boolean thisAppIsBannerAndRobaFree() {
        return appBannerAndRobaFree == 1 || (session.isRealUserLoggedIn() && session.getUserProfile().isPremium);
    }

    protected static boolean thisAppIsInterstitialFree() {
        return appInterstitialFree == 1 || (session.isRealUserLoggedIn() && session.getUserProfile().isPremium);
    }

    @Override
    protected void onStart() {
        // Cleared before connecting, so the previous screen's onStop sees the app as in the
        // foreground and keeps the client connected.
        isAppInBackground = false;
        mGoogleApiClient.connect();
        super.onStart();

        // Google Analytics
        if (!(this instanceof MatchActivity) && !(this instanceof MultimediaDetailActivity) &&
                !(this instanceof ResultsActivity) &&
                !(this instanceof HomeActivity) && !(this instanceof TeamPlayerProfileActivity) &&
                !(this instanceof TeamNewsActivity) && !(this instanceof ProfileActivity)) {
            // Screens tracked here also add one to the interstitial action count, through the
            // overridden tracking method.
            trackActivityAsGoogleAnalyticsScreen();
        }
    }

    @Override
    protected void onStop() {
        // A screen started meanwhile has already cleared isAppInBackground and keeps the client.
        if (isAppInBackground) mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Counts actions only between interstitial attempts. countInterstitial is false from the start
     * of an attempt until it closes or fails.
     */
    protected void interstitialCounter() {
        if (countInterstitial) {
            actionsForShowInterstitial++;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with adView.resume in onResume.
        if (!thisAppIsBannerAndRobaFree() && adView != null) {
            adView.pause();
        }

        // Dismissed so the dialog does not outlive the paused window, and cleared so
        // showLoginDialog builds a fresh one next time.
        if (loginDialog != null) {
            loginDialog.dismiss();
            loginDialog = null;
        }

        // Session state is written to preferences at every pause, so a new process can restore it
        // in onCreate.
        getSession().saveToSharedPreferences(this);
        // Zero animation ids remove the transition for the screen change that caused the pause.
        overridePendingTransition(0, 0);
        // Stays true only if no other screen starts. In that case onStop disconnects the location
        // client, and a timer that fires later does not show an interstitial.
        isAppInBackground = true;

        Analytics.notifyExitForeground();
    }

    /**
     * Back first closes the publish menu, then an open drawer, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // Cancelamos el Drawer
        if (publishButtonsShowing) {
            hideFABS(actionButton, actionButtoncamera, actionButtonshouts);

        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Ad views are released here only when the user is not ad-free. The mLogin receiver
        // releases them itself when the user becomes ad-free.
        if (!thisAppIsBannerAndRobaFree()) {
            if (adView != null) {
                adView.destroy();
            }
            if (adGageBanner != null) {
                adGageBanner.onDestroy();
            }
        }
        if (!thisAppIsInterstitialFree()) {
            if (adGageInterstitial != null) {
                adGageInterstitial.onDestroy();
            }
        }
        // A timer still pending for this screen goes with it; the next screen created posts it anew.
        if (showInterstitialTimer != null && showInterstitialTimer.hasMessages(0, this)) {
            showInterstitialTimer.removeCallbacksAndMessages(this);
            handlerIsStarted = false;
        }
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that ended with CODE_LOGOUT makes this screen finish with the same code, so
        // logout unwinds every screen started with REQUEST_LOGOUT. CODE_ONLY_HOME is passed up the
        // same way until the task root is reached.
        if (requestCode == REQUEST_LOGOUT && resultCode == CODE_LOGOUT) {
            logoutShowWizard();
        } else if (resultCode == CODE_ONLY_HOME) {
            // Si no es la tarea raíz
            if (!isTaskRoot()) {
                setResult(CODE_ONLY_HOME);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops the fragment back stack when it has entries; otherwise it finishes the screen.
        int item_id = item.getItemId();
        if (item_id == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                goBack();
            } else {
                finish();
            }
            return true;
        } else if (item_id == R.id.take_photo) {
            if (!session.isRealUserLoggedIn()) {
                showLoginDialog();
            } else {
                startUploadActivity(1);
            }
            return true;
        } else if (item_id == R.id.pick_photo) {
            if (!session.isRealUserLoggedIn()) {
                showLoginDialog();
            } else {
                startUploadActivity(2);
            }
            return true;
        } else if (item_id == R.id.take_video) {
            if (!session.isRealUserLoggedIn()) {
                showLoginDialog();
            } else {
                startUploadActivity(3);
            }
            return true;
        } else if (item_id == R.id.pick_video) {
            if (!session.isRealUserLoggedIn()) {
                showLoginDialog();
            } else {
                startUploadActivity(4);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onFragmentAction(FanscupFragment fragment, int message_code) {
        if (fragment == null) {
            return false;
        }
        switch (message_code) {
        // Mostrar diálogo de progreso
        case 10:
            showActionProgresDialog(null);
            return true;
        // Ocultar diálogo de progreso
        case 11:
            hideActionProgresDialog();
            return true;
        // Mostrar diálogo de login
        case 21:
            showLoginDialog();
            return true;
        // Registrar la pantalla del fragment en Analytics
        case 31: {
            String siteId = getSession().getCurrentSiteId();
            if (siteId != null) {
                trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName());
            }
            return true;
        }
        }
        return false;
    }

    @Override
    public void onBitmapCacheDirCleanFinished(int total) {
        Log.i("FanscupActivity", total + " bitmap files removed from cache");
    }

    /**
     * The toggle ties the toolbar's navigation icon to the drawer; syncState draws the icon for
     * the drawer's current open or closed state.
     */
    private void showActionBarMenuIcon() {
        // Debe estar colocado justo después del toolbar
        // Cargamos los iconos al ActionBar
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
        mDrawerLayout, /* DrawerLayout object */
        mToolbar, /* nav drawer icon to replace 'Up' caret */
        R.string.app_name, /* "open drawer" description */
        R.string.app_name /* "close drawer" description */
        );

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Shows the up arrow; onOptionsItemSelected handles its android.R.id.home click.
     */
    protected void showActionBarHomeAsBack() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The dialog cannot be cancelled, so the user must pick share or cancel. Share sends
     * viralization.url as plain text and records the time only when a url exists; cancel records
     * the time as well.
     */
    private void showViralizationMessage() {

        new AlertDialog.Builder(this).setMessage(viralization.phrase).setCancelable(false).setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (viralization.url != null) {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, viralization.url);
                    startActivity(share);
                    saveViralizationMessageToSharedPreferences();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveViralizationMessageToSharedPreferences();
            }
        }).show();
    }

    /**
     * Stores the time under the Last viralizator time key, which is separate from
     * LAST_TIME_DIALOG_SHOWN.
     */
    private void saveViralizationMessageToSharedPreferences() {
        long now = System.currentTimeMillis();
        SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
        settings.edit().putLong("Last viralizator time", now).commit();
    }

    /**
     * Requires an active, connected network and then a successful ping. It blocks the calling
     * thread for as long as the ping runs.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return executeCommand();
        }
        return false;
    }

    /**
     * Runs one ping to the configured host. Exit value 0 means a reply arrived and gives true; any
     * other exit value, an interruption or an I/O failure gives false.
     */
    private boolean executeCommand() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + getString(R.string.ping_host));
            int mExitValue = mIpAddrProcess.waitFor();
            mIpAddrProcess.destroy();
            Log.d("FanscupActivity", "PING: mExitValue " + Integer.toString(mExitValue));
            if (mExitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            Log.d("FanscupActivity", "PING: Exception:" + ignore.toString());

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FanscupActivity", "PING: Exception:" + e.toString());
        }
        return false;
    }

    protected Session getSession() {
        return session;
    }

    /**
     * Fallback when no ad is shown. It starts the intent, finishing this screen when asked or
     * otherwise starting it for result with REQUEST_LOGOUT. It always hides the progress dialog,
     * including when the intent is null.
     */
    private void continueWithoutAds(Intent intent, boolean finishActivity) {
        if (intent != null) {
            if (finishActivity) {
                startActivity(intent);
                finish();
            } else {
                startActivityForResult(intent, REQUEST_LOGOUT);
            }
        }
        hideActionProgresDialog();
    }

    /**
     * Target of the three-minute timer. It asks for an interstitial with no follow-up screen, and
     * only while the app is in the foreground.
     */
    private void showInterstitial() {
        if (!isAppInBackground) showInterstitialAndStartActivity(null, false);
    }

    /**
     * Central ad gate. Wizard screens, and requests within 30 seconds of the last interstitial, go
     * straight on. Before the constants load the request is parked; ad-free users skip ads;
     * otherwise the chosen server handles it.
     */
    public void showInterstitialAndStartActivity(Intent intent, boolean finishActivity) {
        if (!(this instanceof WizardAddPlayersActivity) && !(this instanceof WizardFavoriteTeam) && !(this instanceof WizardStartActivity) &&
            !(this instanceof WizardAddTeamsActivity) && !(this instanceof WizardLoginActivity)) {
            long now = System.currentTimeMillis();
            // Example: an interstitial closed 12,000 ms ago gives 12,000 < 30,000, so the intent
            // starts without an ad.
            if (now - lastInterstitial < 30000L) {
                continueWithoutAds(intent, finishActivity);
            } else {
                tryedToLoadInterstitial = true;
                // Significa q la api todavía no ha cargado ninguna preferencia
                if (!INTERSTITIAL_API_LOADED) {
                    // Overwrites any earlier parked request. GetConstantsListener replays this one
                    // once INTERSTITIAL_API_LOADED is set.
                    pendingIntent = intent;
                    pendingFinishAfterInterstitial = finishActivity;
                } else {
                    tryedToLoadInterstitial = false;
                    // Action counting pauses until the ad closes or fails.
                    countInterstitial = false;
                    // El interstitial no se muestra para los usuarios premium
                    if (thisAppIsInterstitialFree()) {
                        continueWithoutAds(intent, finishActivity);
                    } else {
                        // The progress dialog covers the load. continueWithoutAds, or the
                        // delegate's failure and close callbacks, hide it.
                        showActionProgresDialog(getString(R.string.please_wait_ellipsis));
                        if (interstitialServer == AdServer.ADMOB) {
                            showInterstitialGoogle(INTERSTITIAL_MEDIATION_ID, intent, finishActivity);
                        } else if (interstitialServer == AdServer.ADGAGE) {
                            // The SAS path shows nothing here: it hides the dialog at once and
                            // hands the request on.
                            hideActionProgresDialog();
                            showInterstitialAdGage(intent, finishActivity);
                        } else if (interstitialServer == AdServer.DFP) {
                            showInterstitialGoogle(INTERSTITIAL_DFP_ID, intent, finishActivity);
                        } else {
                            // Any other server value uses the AdMob mediation unit.
                            showInterstitialGoogle(INTERSTITIAL_MEDIATION_ID, intent, finishActivity);
                        }
                    }
                }
            }
        } else {
            continueWithoutAds(intent, finishActivity);
        }
    }

    /**
     * The InterstitialAd is created once per screen, with the ad unit id and listener of the first
     * call. Later calls reuse it and load a new ad.
     */
    private void showInterstitialGoogle(String ad_id, Intent intent, boolean finishActivity) {
        if (googleInterstitial == null) {
            googleInterstitial = new InterstitialAd(this);
            googleInterstitial.setAdUnitId(ad_id);
            googleInterstitial.setAdListener(new GoogleInterstitialAdsDelegate(intent, finishActivity));
        }
        // The existing delegate gets the new intent. If the listener is not a
        // GoogleInterstitialAdsDelegate, the cast throws and a new delegate is installed.
        try {
            ((GoogleInterstitialAdsDelegate) googleInterstitial.getAdListener()).setIntent(intent);
        } catch (Exception e) {
            googleInterstitial.setAdListener(new GoogleInterstitialAdsDelegate(intent, finishActivity));
        }
        // Each call loads with a freshly built AdRequest, so the current profile and location are
        // used.
        googleInterstitial.loadAd(getAdRequest());
    }

    /**
     * Listener that shows the interstitial as soon as it loads, and continues to the held intent
     * once the ad closes or fails to load.
     */
    protected class GoogleInterstitialAdsDelegate extends AdListener {
        private Intent intent;
        boolean finishActivity;

        public GoogleInterstitialAdsDelegate(Intent intent, boolean finishActivity) {
            this.intent = intent;
            this.finishActivity = finishActivity;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onAdLoaded() {
            Log.d("Google Interstitial", "onAdLoaded");
            // Because the ad shows right on load, the progress dialog stays up until onAdClosed
            // hides it.
            googleInterstitial.show();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("Google Interstitial", "onAdFailedToLoad with error code: " + errorCode);
            // A failed load resumes action counting but does not set lastInterstitial, so the next
            // request may try again at once.
            countInterstitial = true;
            if (intent != null) {
                continueWithoutAds(intent, finishActivity);
            } else {
                hideActionProgresDialog();
            }
        }

        @Override
        public void onAdOpened() {
            Log.d("Google Interstitial", "onAdOpened");
        }

        @Override
        public void onAdClosed() {
            Log.d("Google Interstitial", "onAdClosed");
            countInterstitial = true;
            if (intent != null) {
                continueWithoutAds(intent, finishActivity);
            } else {
                hideActionProgresDialog();
            }
            // Starts the 30-second gap that showInterstitialAndStartActivity checks.
            lastInterstitial = System.currentTimeMillis();
        }

        @Override
        public void onAdLeftApplication() {
            Log.d("Google Interstitial", "onAdLeftApplication");
        }
    }

    /**
     * Loads the SAS interstitial with the configured site, page and format ids. Success and
     * failure are both recorded the same way by adGageInterstititalShown.
     */
    protected void showInterstitialAdGage() {
        if (adGageInterstitial == null) {
            adGageInterstitial = new SASInterstitialView(this);
        }

        // Location updates are switched on and off by the ad view's state changes.
        setLocationListener(adGageInterstitial);

        adGageInterstitial.loadAd(ADGAGE_INTERSTITIAL_SITE_ID, ADGAGE_INTERSTITIAL_PAGE_ID, ADGAGE_INTERSTITIAL_FORMAT_ID, true, "",
            new SASAdView.AdResponseHandler() {

                @Override
                public void adLoadingFailed(Exception e) {
                    adGageInterstititalShown("adLoadingFailed");
                }

                @Override
                public void adLoadingCompleted(SASAdElement adElement) {
                    adGageInterstititalShown("adLoadingCompleted");
                }
            });
    }

    /**
     * Resumes action counting and starts the 30-second gap whether the load succeeded or failed.
     */
    private void adGageInterstititalShown(String name) {
        Log.i("[AdGageInterstitial]", name);
        countInterstitial = true;
        lastInterstitial = System.currentTimeMillis();
    }

    /**
     * Shows no ad itself. The following screen's intent gets SHOW_ADGAGE_INTERSTITIAL_EXTRA, then
     * the request continues as if without ads.
     */
    private void showInterstitialAdGage(Intent intent, boolean finishActivity) {
        if (intent != null) {
            intent.putExtra(SHOW_ADGAGE_INTERSTITIAL_EXTRA, true);
        } else {
            // No screen follows to show the ad, so counting goes on now.
            countInterstitial = true;
        }
        continueWithoutAds(intent, finishActivity);
    }

    /**
     * Feeds network location into the given SAS view. State event type 0 starts updates and event
     * type 2 removes them; the listener passes each new fix to setLocation.
     */
    protected void setLocationListener(final SASAdView adView) {
        final LocationListener mLocationListener = new LocationListener() {

            public void onLocationChanged(Location location) {
                adView.setLocation(location);
            }

            public void onProviderDisabled(String provider) {}

            public void onProviderEnabled(String provider) {}

            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        final LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        adView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
            // Request or remove location updates upon receiving event specified as parameter.
            public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
                if (stateChangeEvent.getType() == 0) {
                    try {
                        // Updates at most every 10,000 ms with no minimum distance. Without
                        // location permission a SecurityException is thrown and ignored, so the ad
                        // loads without location.
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 0.0F, mLocationListener);
                    } catch (SecurityException e) {
                    }
                } else if (stateChangeEvent.getType() == 2) {
                    try {
                        mLocationManager.removeUpdates(mLocationListener);
                    } catch (SecurityException e) {
                    }
                }
            }
        });
    }

    /**
     * Builds the Google ad request: the team targeting pair goes in as network extras, plus
     * gender, an estimated birthday from the session profile and the last known location.
     */
    private AdRequest getAdRequest() {
        Bundle extras = new Bundle();
        extras.putString(CUSTOM_TARGETING_TEAM_KEY, CUSTOM_TARGETING_TEAM_VALUE);
        AdMobExtras adMobExtras = new AdMobExtras(extras);
        int gender = AdRequest.GENDER_UNKNOWN;
        // Starts at the current year; subtracting the profile age gives the birth year. For
        // example, age 30 gives the current year minus 30, and with no age the current year is
        // kept.
        int age = Calendar.getInstance().get(Calendar.YEAR);
        UserProfile userProfile = session.getUserProfile();

        if (userProfile != null) {
            if (userProfile.userGender != null) {
                // Gender code 1 maps to male and 2 to female; anything else, or no value, stays
                // unknown.
                if (userProfile.userGender.equalsIgnoreCase("1")) {
                    gender = AdRequest.GENDER_MALE;
                } else if (userProfile.userGender.equalsIgnoreCase("2")) {
                    gender = AdRequest.GENDER_FEMALE;
                }
            }

            if (userProfile.age != null && !userProfile.age.isEmpty()) {
                age -= Integer.valueOf(userProfile.age);
            }

        }

        // Only the year carries information; February 1 is a fixed day inside it.
        return new AdRequest.Builder().setBirthday(new GregorianCalendar(age, Calendar.FEBRUARY, 1).getTime()).setGender(gender)
                .setLocation(mLastLocation).addNetworkExtras(adMobExtras).build();
    }

    /**
     * Returns early while a login dialog is showing, so repeated taps do not stack dialogs. A
     * dismissed dialog is replaced by a new one.
     */
    protected void showLoginDialog() {
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                return;
            } else {
                loginDialog = null;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_required);
        builder.setMessage(R.string.login_required_msg);
        builder.setNegativeButton(R.string.close, null);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.putExtra("Extra login from menu", true);
                startActivity(intent);
            }
        });
        loginDialog = builder.create();
        loginDialog.show();
    }

    /**
     * Same single-dialog rule as showLoginDialog; the OK button only closes the dialog.
     */
    protected void showParticipationDialog() {
        if (participateDialog != null) {
            if (participateDialog.isShowing()) {
                return;
            } else {
                participateDialog = null;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.participate_in_your_team);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        participateDialog = builder.create();
        participateDialog.show();
    }

    /**
     * Pops the top fragment transaction. The home handler calls it only when the back stack has
     * entries.
     */
    protected void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * Shows the upload choices in a dialog. The picked position and isPhoto select upload mode 1
     * to 4 for real users, or the login dialog for others, and the path is tracked either way.
     */
    private void showMultimediaOptionsList(String[] list, final boolean isPhoto) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.add_multimedia_list, null);
        builder.setView(convertView);
        builder.setTitle(getString(R.string.upload));
        builder.setInverseBackgroundForced(true);

        final AlertDialog alertDialog = builder.create();

        ListView lv = (ListView) convertView.findViewById(R.id.list_multimedia);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Seguimiento de Google Analytics
                String page = getPackageName() + "/publishTabSelected/";
                // Example: photo, position 1 and a real user give mode 2 and the page
                // .../publishTabSelected/isPhoto/MODE_IMAGE_STORED/RealUser.
                if (isPhoto) {
                    page += "isPhoto/";
                    if (position == 0) { // Para Capturar Foto
                        page += "MODE_IMAGE_CAPTURE/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(1);
                        }
                    }
                    if (position == 1) { // Para Seleccion de la Galeria foto
                        page += "MODE_IMAGE_STORED/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(2);
                        }
                    }
                } else {
                    page += "isVideo/";
                    if (position == 0) { // Para Capturar Video
                        page += "MODE_IMAGE_CAPTURE/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(3);
                        }
                    }
                    if (position == 1) { // Para Seleccion de la Galeria
                        // video
                        page += "MODE_IMAGE_STORED/";
                        if (!session.isRealUserLoggedIn()) {
                            page += "Phantom";
                            showLoginDialog();
                        } else {
                            page += "RealUser";
                            startUploadActivity(4);
                        }
                    }
                }
                // Tracking runs after the choice, so it also counts one interstitial action.
                trackActivityAsGoogleAnalyticsScreen(page);

                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Requests the profile only with a usable token and a username. A null, empty or dummyToken
     * token, or a null username, means nothing is sent and the listener is not called.
     */
    protected void getProfileData(Method.OnMethodResponseListener listener) {
        String hash = session.getToken(getBaseContext());
        String userId = session.getUsername();
        if (hash != null && hash.length() > 0 && !hash.equals("dummyToken") && userId != null) {
            GetDataProfile method = new GetDataProfile(listener, hash, userId);
            AsyncTaskHelper.startMyTask(method);
        }
    }

    /**
     * Closes any active Facebook SDK session and clears its cached token.
     */
    protected void closeFacebookSession() {
        com.facebook.Session face_session = com.facebook.Session.getActiveSession();
        if (face_session != null) {
            face_session.closeAndClearTokenInformation();
        }
    }

    /**
     * The default screen name is the package plus the activity's simple class name.
     */
    protected void trackActivityAsGoogleAnalyticsScreen() {
        String screen = getPackageName() + "/" + getClass().getSimpleName();
        trackActivityAsGoogleAnalyticsScreen(screen);
    }

    /**
     * Every screen tracked through here also feeds interstitialCounter.
     */
    @Override
    protected void trackActivityAsGoogleAnalyticsScreen(String screen) {
        super.trackActivityAsGoogleAnalyticsScreen(screen);
        interstitialCounter();
    }

    /**
     * Started with REQUEST_LOGOUT, so a logout inside the upload flow unwinds through this screen.
     */
    protected void startUploadActivity(int mode) {
        Intent intent = new Intent(this, UploadActivity.class);
        intent.putExtra("mode", mode);
        startActivityForResult(intent, REQUEST_LOGOUT);
    }

    /**
     * Layouts without textViewNoContent are left unchanged.
     */
    protected void showNoContentTextView() {
        TextView textViewNoContent = (TextView) findViewById(R.id.textViewNoContent);
        if (textViewNoContent != null) {
            textViewNoContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Multiplies tabsHeight by the screen density. The field starts at 46 for each new screen and
     * this runs only from onCreate, so one screen scales it once.
     */
    private void supportingDifferentDensityScreens() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scaleTab = metrics.density;
        tabsHeight = (int) (tabsHeight * scaleTab);
    }

    /**
     * Reports SAS banner results to the shared layout code: success shows the SAS view, failure
     * hides the container.
     */
    protected class AdGageBannerAdsDelegate implements SASAdView.AdResponseHandler {

        @Override
        public void adLoadingCompleted(SASAdElement adElement) {
            Log.i("[AdGageBanner]", "adLoadingCompleted");
            layoutsReorderOnAdShown(AdServer.ADGAGE);

        }

        @Override
        public void adLoadingFailed(Exception e) {
            Log.i("[AdGageBanner]", "adLoadingFailed");
            layoutsReorderOnAdFailed();
        }
    }

    /**
     * Google banner listener. Only load success and failure change the layout; the other callbacks
     * just log under the given tag.
     */
    protected class GoogleBannerAdsDelegate extends AdListener {
        private String LOG_TAG;

        public GoogleBannerAdsDelegate(String LOG_TAG) {
            this.LOG_TAG = LOG_TAG;
        }

        @Override
        public void onAdLoaded() {
            Log.d(LOG_TAG, "onAdLoaded");
            layoutsReorderOnAdShown(AdServer.ADMOB);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(LOG_TAG, "onAdFailedToLoad with error code: " + errorCode);
            layoutsReorderOnAdFailed();
        }

        @Override
        public void onAdOpened() {
            Log.d(LOG_TAG, "onAdOpened");
        }

        @Override
        public void onAdClosed() {
            Log.d(LOG_TAG, "onAdClosed");
        }

        @Override
        public void onAdLeftApplication() {
            Log.d(LOG_TAG, "onAdLeftApplication");
        }
    }

    /**
     * Sends the user to login once per process while a token exists. stopGoingToReLogin also stops
     * onResume from reloading the profile afterwards.
     */
    public void invalidTokenGoToLogin() {
        // Para contemplar el caso especial de tokens inválidos
        if (!stopGoingToReLogin && session.getToken(getBaseContext()) != null) {
            stopGoingToReLogin = true;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("Extra from external Log out", true);
            startActivity(intent);
        }

    }

    /**
     * Finishes with CODE_LOGOUT, so the parent's onActivityResult repeats this up the stack.
     */
    protected void logoutShowWizard() {
        setResult(CODE_LOGOUT);
        finish();
    }

    /**
     * setBackground exists from API 16; older versions use setBackgroundDrawable.
     */
    protected void setButtonBackground(View view, int drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(getResources().getDrawable(drawable));
        } else {
            view.setBackground(getResources().getDrawable(drawable));
        }
    }

    /**
     * Rebuilds the drawer list from the session each time it is called. The row order here must
     * match the position switches in the click listener below, which read the session again at
     * click time.
     */
    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        ListView menuList = (ListView) findViewById(R.id.left_drawer);

        MenuActionAdapter adapterActions = new MenuActionAdapter(this);
        adapterActions.clear();
        // Mover a usuario premium
        if (session.isRealUserLoggedIn() && !session.getUserProfile().isPremium) {
            // The premium upsell row comes first only for non-premium real users, which shifts
            // every later position by one.
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.move_to_premium)));
        }
        adapterActions.add(new MenuItemFanscup("\ue82a", getString(R.string.my_team)));
        adapterActions.add(new MenuItemFanscup("\ue855", getString(R.string.feed)));
        adapterActions.add(new MenuItemFanscup("\ue864", getString(R.string.teams)));
        adapterActions.add(new MenuItemFanscup("\ue862", getString(R.string.players)));
        adapterActions.add(new MenuItemFanscup("\ue800", getString(R.string.forum)));
        adapterActions.add(new MenuItemFanscup("\ue851", getString(R.string.users)));
        adapterActions.add(new MenuItemFanscup("\ue802", getString(R.string.messages)));
        // The third argument marks the row as premium, which shows the laurel badge in the
        // adapter.
        adapterActions.add(new MenuItemFanscup("\ue80e", getString(R.string.who_has_seen_my_profile), true));
        adapterActions.add(new MenuItemFanscup(null, getString(R.string.notifications)));
        adapterActions.add(new MenuItemFanscup(null, getString(R.string.shouts_map)));
        adapterActions.add(new MenuItemFanscup(null, getString(R.string.share_this_app)));
        // Contact appears only for real users. Logout appears for real users or for sessions
        // without a default team. The four click maps follow these lists.
        if (session.isRealUserLoggedIn()) {
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.contact_us)));
        }
        if (session.isRealUserLoggedIn() || !session.hasDefaultTeam()) {
            adapterActions.add(new MenuItemFanscup(null, getString(R.string.logout)));
        }

        menuList.setAdapter(adapterActions);

        // There are four position maps: non-premium real user (upsell at 0, logout at 13), premium
        // real user (logout at 12), phantom with a default team (no contact or logout, last
        // position 10), and phantom without a team (logout at 11).
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (session.isRealUserLoggedIn() && !session.getUserProfile().isPremium) {
                    switch (position) {
                    // Mover a premium
                    case 0:
                        checkIfCloseDrawerAndStartActivity(MoveToPremiumActivity.class, false);
                        break;
                    // Mi equipo
                    case 1:
                        checkIfCloseDrawerAndStartActivity(HomeActivity.class, null);
                        break;
                    // Feed
                    case 2:
                        checkIfCloseDrawerAndStartActivity(WhatIFollowActivity.class, null);
                        break;
                    // Equipos
                    case 3:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, true);
                        break;
                    // Jugadores
                    case 4:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, false);
                        break;
                    // Foro
                    case 5:
                        checkIfCloseDrawerAndStartActivity(ForumMainActivity.class, null);
                        break;
                    // Usuarios
                    case 6:
                        checkIfCloseDrawerAndStartActivity(UserSearchFilterActivity.class, true);
                        break;
                    // Mensajes
                    case 7:
                        checkIfCloseDrawerAndStartActivity(MessagesMainListActivity.class, null);
                        break;
                    // Quien ha visto mi perfil
                    case 8:
                        // For non-premium users, the who-has-seen row opens the premium screen
                        // with the premium-section extra instead of the list.
                        checkIfCloseDrawerAndStartActivity(MoveToPremiumActivity.class, true);
                        break;
                    // Notificaciones
                    case 9:
                        checkIfCloseDrawerAndStartActivity(NotificationsTeamsActivity.class, null);
                        break;

                    // Shouts
                    case 10:
                        checkIfCloseDrawerAndStartActivity(ShoutsMapActivity.class, null);
                        break;

                    // Comparter esta app
                    case 11:
                        // Share falls back to the store listing of this package unless an enabled
                        // viralization has a url.
                        mDrawerLayout.closeDrawers();
                        String packageName = getApplicationContext().getPackageName();
                        String shareMessage = "https://play.google.com/store/apps/details?id=" + packageName;

                        if (viralization != null && viralization.enabled == 1 && viralization.url != null) {
                            shareMessage = viralization.url;
                        }

                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivityForResult(share, REQUEST_LOGOUT);
                        return;

                    // Contacto
                    case 12:
                        // Opens a mail chooser for the support address, with the user's name in
                        // the subject.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "contact@sports-community.example", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" +  getString(R.string.user)  + " "  + session.getUsername() +  "]: ");
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        return;

                    // Cambiar equipo
                    case 13:

                        mDrawerLayout.closeDrawers();
                        // Pedir equipo antes de salir de la pantalla de login
                        askForFavoriteTeam = true;
                        // The ask-for-team flag is saved before onLogout, which finishes this
                        // screen.
                        SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
                        // Enviar broadcast antes de destruir...
                        onLogout();
                        break;

                    default:
                        break;
                    }

                } else if (session.isRealUserLoggedIn()) {
                    // Premium real users have the same order without the upsell row, so every
                    // position is one lower than in the map above.
                    switch (position) {
                    // Mi equipo
                    case 0:
                        checkIfCloseDrawerAndStartActivity(HomeActivity.class, null);
                        break;
                    // Feed
                    case 1:
                        checkIfCloseDrawerAndStartActivity(WhatIFollowActivity.class, null);
                        break;
                    // Equipos
                    case 2:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, true);
                        break;
                    // Jugadores
                    case 3:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, false);
                        break;
                    // Foro
                    case 4:
                        checkIfCloseDrawerAndStartActivity(ForumMainActivity.class, null);
                        break;
                    // Usuarios
                    case 5:
                        checkIfCloseDrawerAndStartActivity(UserSearchFilterActivity.class, false);
                        break;
                    // Mensajes
                    case 6:
                        checkIfCloseDrawerAndStartActivity(MessagesMainListActivity.class, null);
                        break;
                    // Quien ha visto mi perfil
                    case 7:
                        // Premium users reach the who-has-seen list directly.
                        checkIfCloseDrawerAndStartActivity(WhoHasSeenMyProfileActivity.class, null);
                        break;
                    // Notificaciones
                    case 8:
                        checkIfCloseDrawerAndStartActivity(NotificationsTeamsActivity.class, null);
                        break;

                    // Shouts
                    case 9:
                        checkIfCloseDrawerAndStartActivity(ShoutsMapActivity.class, null);
                        break;

                    // Compartir esta app
                    case 10:
                        mDrawerLayout.closeDrawers();
                        String packageName = getApplicationContext().getPackageName();
                        String shareMessage = "https://play.google.com/store/apps/details?id=" + packageName;

                        if (viralization != null && viralization.enabled == 1 && viralization.url != null) {
                            shareMessage = viralization.url;
                        }

                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivityForResult(share, REQUEST_LOGOUT);
                        return;

                        // Contacto
                    case 11:
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "contact@sports-community.example", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" +  getString(R.string.user)  + " "  + session.getUsername() +  "]: ");
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        return;

                        // Cambiar equipo
                    case 12:
                        mDrawerLayout.closeDrawers();
                        // Pedir equipo antes de salir de la pantalla de login
                        askForFavoriteTeam = true;
                        SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
                        // Enviar broadcast antes de destruir...
                        onLogout();
                        break;

                    default:
                        break;
                    }
                } else if (session.hasDefaultTeam() && !session.isRealUserLoggedIn()) {

                    // Phantom with a default team: there are no contact or logout rows, so share
                    // at 10 is the last position.
                    switch (position) {
                    // Mi equipo
                    case 0:
                        checkIfCloseDrawerAndStartActivity(HomeActivity.class, null);
                        break;
                    // Feed
                    case 1:
                        checkIfCloseDrawerAndStartActivity(WhatIFollowActivity.class, null);
                        break;
                    // Equipos
                    case 2:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, true);
                        break;
                    // Jugadores
                    case 3:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, false);
                        break;
                    // Foro
                    case 4:
                        checkIfCloseDrawerAndStartActivity(ForumMainActivity.class, null);
                        break;
                    // Usuarios
                    case 5:
                        checkIfCloseDrawerAndStartActivity(UserSearchFilterActivity.class, false);
                        break;
                    // Mensajes
                    case 6:
                    // Messages and who-has-seen need a real user, so both positions open the login
                    // dialog.
                    case 7:
                        // Acceso a Mensajes y Quien ha visto mi perfil
                        showLoginDialog();
                        break;
                    // Notificaciones
                    case 8:
                        checkIfCloseDrawerAndStartActivity(NotificationsTeamsActivity.class, null);
                        break;

                    // Shouts
                    case 9:
                        checkIfCloseDrawerAndStartActivity(ShoutsMapActivity.class, null);
                        break;

                    // Compartir esta app
                    case 10:
                        mDrawerLayout.closeDrawers();
                        String packageName = getApplicationContext().getPackageName();
                        String shareMessage = "https://play.google.com/store/apps/details?id=" + packageName;

                        if (viralization != null && viralization.enabled == 1 && viralization.url != null) {
                            shareMessage = viralization.url;
                        }

                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivityForResult(share, REQUEST_LOGOUT);
                        break;

                    default:
                        break;
                    }
                } else {
                    // Reached for sessions with no real user and no default team; this list ends
                    // with logout at position 11.
                    switch (position) {
                    // Mi equipo
                    case 0:
                        checkIfCloseDrawerAndStartActivity(HomeActivity.class, null);
                        break;
                    // Feed
                    case 1:
                        checkIfCloseDrawerAndStartActivity(WhatIFollowActivity.class, null);
                        break;
                    // Equipos
                    case 2:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, true);
                        break;
                    // Jugadores
                    case 3:
                        checkIfCloseDrawerAndStartActivity(TeamPlayerListsActivity.class, false);
                        break;
                    // Foro
                    case 4:
                        checkIfCloseDrawerAndStartActivity(ForumMainActivity.class, null);
                        break;
                    // Usuarios
                    case 5:
                        checkIfCloseDrawerAndStartActivity(UserSearchFilterActivity.class, false);
                        break;
                    // Mensajes
                    case 6:
                    case 7:
                        // Acceso a Mensajes y Quien ha visto mi perfil
                        showLoginDialog();
                        break;
                    // Notificaciones
                    case 8:
                        checkIfCloseDrawerAndStartActivity(NotificationsTeamsActivity.class, null);
                        break;

                    // Shouts
                    case 9:
                        checkIfCloseDrawerAndStartActivity(ShoutsMapActivity.class, null);
                        break;

                    // Comparter esta app
                    case 10:
                        mDrawerLayout.closeDrawers();
                        String packageName = getApplicationContext().getPackageName();
                        String shareMessage = "https://play.google.com/store/apps/details?id=" + packageName;

                        if (viralization != null && viralization.enabled == 1 && viralization.url != null) {
                            shareMessage = viralization.url;
                        }

                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivityForResult(share, REQUEST_LOGOUT);
                        break;

                    // Cerrar sesión
                    case 11:
                        mDrawerLayout.closeDrawers();
                        // Pedir equipo antes de salir de la pantalla de login
                        askForFavoriteTeam = true;
                        SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
                        // Enviar broadcast antes de destruir...
                        onLogout();
                        break;
                    }
                }
            }
        });

    }

    /**
     * Routes a drawer or header choice. Going home unwinds to the task root; reselecting the
     * current screen or tab does nothing; the feed goes through the interstitial gate. Anything
     * else closes the drawer and starts the screen with startActivity(Class, Boolean).
     */
    private void checkIfCloseDrawerAndStartActivity(Class<?> origin, Boolean extra) {
        // A non-root activity hands CODE_ONLY_HOME to its parent and finishes. Each parent repeats
        // this in onActivityResult until the task root is reached; only the root goes on to the
        // launch below.
        if (origin == HomeActivity.class) {

            // Si no es la tarea raíz
            if (!isTaskRoot()) {

                setResult(CODE_ONLY_HOME);
                finish();
                return;
            }
        }

        // isTeam tells which tab this list screen shows and extra is the tab requested. When they
        // match, the method just returns without closing the drawer.
        if (this instanceof TeamPlayerListsActivity && origin == TeamPlayerListsActivity.class) {
            boolean fromSpecial = ((TeamPlayerListsActivity) this).isTeam;
            // Ya estamos en la pestaña pedida
            if (fromSpecial && extra) {
                return;
            } else if (!fromSpecial && !extra) {
                return;
            }
        } else if (getClass() == origin) {
            // Reselecting the current screen class returns with the drawer still open.
            return;
        } else if (origin == WhatIFollowActivity.class) {
            // The feed is started through the interstitial gate with finishActivity false, so it
            // still ends in startActivityForResult with REQUEST_LOGOUT like the other entries.
            Intent intent = new Intent(getBaseContext(), origin);
            showInterstitialAndStartActivity(intent, false);
            mDrawerLayout.closeDrawers();
            return;
        }

        mDrawerLayout.closeDrawers();
        startActivity(origin, extra);
    }

    /**
     * False when the screen has no drawer.
     */
    protected boolean isDrawerOpen() {
        return mDrawerLayout == null ? false : mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * For a non-phantom session without a loaded profile, it only requests the profile and
     * returns; the listener fills the header when the data arrives.
     */
    private void setUserHeader() {
        LinearLayout backgroundHeaderLayout = (LinearLayout) findViewById(R.id.layoutHeader);
        backgroundHeaderLayout.setBackgroundColor(session.getHeadersColor());

        if (!session.isPhantomSession()) {
            profile = session.getUserProfile();
            if (profile == null || profile.userName == null) {
                getProfileData(new GetDataProfileListener());
                return;
            }

        }

        setHeaderName();
        setHeaderAvatar();
    }

    /**
     * Phantom sessions see a login or complete-profile prompt styled as a padded button; real
     * users see their username and real name. Tapping the title or subtitle leads to the profile,
     * login or registration.
     */
    private void setHeaderName() {
        LinearLayout backgroundHeaderLayout = (LinearLayout) findViewById(R.id.layoutSlidingMenuHeaderInfo);
        TextView textViewTitle = (TextView) findViewById(R.id.textViewSlidingMenuHeaderTitle);
        TextView textViewSubTitle = (TextView) findViewById(R.id.textViewSlidingMenuHeaderSubTitle);

        if (!session.isRealUserLoggedIn()) {
            // Existe equipo
            if (session.hasDefaultTeam()) {
                textViewTitle.setText(R.string.login_uppercase);
            } else {
                textViewTitle.setText(R.string.wizard_complete_profile);
            }
            textViewTitle.setTypeface(fontRobotoCondensedRegular);

            // Padding example: at density 2, dp5 is 10 px and dp2 is 4 px.
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float scale = metrics.density;
            final int dp5 = (int) (5 * scale);
            final int dp2 = (int) (2 * scale);
            setTextBackground(true, dp2, dp5, textViewTitle);

        } else {
            // Uses the profile field, which setUserHeader or the profile listener fills before
            // this runs for a real user.
            textViewTitle.setText(profile.userName);
            textViewTitle.setTypeface(fontRobotoMedium);
            final String name = profile.userRealName + " " + profile.userRealSurname;
            textViewSubTitle.setText(name);
            textViewSubTitle.setVisibility(View.VISIBLE);
            setTextBackground(false, 0, 0, textViewTitle);

        }

        textViewTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                headerClick();
            }
        });

        textViewSubTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                headerClick();
            }
        });

        // The header area reacts only for real users; the title and subtitle cover the other cases
        // through headerClick.
        backgroundHeaderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (session.isRealUserLoggedIn()) {
                    checkIfCloseDrawerAndStartActivity(ProfileActivity.class, true);
                }
            }
        });
    }

    /**
     * Resets the premium badge, avatar and unread badge on each call, so a rebuilt header does not
     * keep stale state.
     */
    private void setHeaderAvatar() {
        FrameLayout premiumIcon = (FrameLayout) findViewById(R.id.premium_layout_header);
        premiumIcon.setVisibility(View.GONE);

        if (profile != null && profile.isPremium) {
            premiumIcon.setVisibility(View.VISIBLE);
            TextView premium_laurel_header = (TextView) findViewById(R.id.premium_laurel_header);
            premium_laurel_header.setTypeface(fansicon);
            premium_laurel_header.setText("\ue869");

            premiumIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showUpdatePremium(profile.endPremium);
                }
            });

        }

        RoundedImageView headerUserAvatar = (RoundedImageView) findViewById(R.id.imageViewSlidingMenuHeaderAvatar);
        headerUserAvatar.setImageResource(R.drawable.user);

        String avatarUrl = session.getUserAvatar();
        // Empty or literal null avatar urls keep the default user image; Picasso also uses that
        // image as placeholder and on error.
        if (avatarUrl != null && !avatarUrl.equalsIgnoreCase("") && !avatarUrl.equalsIgnoreCase("null")) {
            Picasso.with(getBaseContext()).
                load(avatarUrl)
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user)
                    .into(headerUserAvatar);
        }

        RelativeLayout notificationContainer = (RelativeLayout) findViewById(R.id.notification_container);
        notificationContainer.setVisibility(View.GONE);

        // For real users the badge shows the unread comment count, capped as 9+: 12 unread shows
        // 9+ and 7 shows 7.
        if (numCommentsUnread > 0 && session.isRealUserLoggedIn()) {
            notificationContainer.setVisibility(View.VISIBLE);

            RoundedImageView roundedIn = (RoundedImageView) findViewById(R.id.notification_rounded_inner);
            RoundedImageView roundedExt = (RoundedImageView) findViewById(R.id.notification_rounded_ext);
            TextView notificationCount = (TextView) findViewById(R.id.notification_count_menu_number);
            // Each circle image is a 40×40 solid bitmap from getBitmapWithColor.
            Drawable mDrawableHeaderColor = new BitmapDrawable(getResources(), getBitmapWithColor(session.getHeadersColor()));
            Drawable mDrawableInnerColor = new BitmapDrawable(getResources(), getBitmapWithColor(getResources().getColor(R.color.white_white)));
            roundedIn.setImageDrawable(mDrawableInnerColor);
            roundedExt.setImageDrawable(mDrawableHeaderColor);
            notificationCount.setTextColor(session.getHeadersColor());

            if (numCommentsUnread <= 9) {
                notificationCount.setText(Integer.toString(numCommentsUnread));
            } else {
                notificationCount.setText("9+");
            }

        }
        headerUserAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                headerClick();
            }
        });
    }

    /**
     * Shows the remaining premium days in the resting_premium_days text. The extend button opens
     * the premium screen for result.
     */
    private void showUpdatePremium(int endPremium) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.resting_premium_days), Integer.toString(endPremium)));
        builder.setPositiveButton(R.string.extend_premium, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(MoveToPremiumActivity.class, false);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Real users go to their profile, phantoms with a team go to login, and everyone else goes to
     * registration.
     */
    private void headerClick() {
        if (session.isRealUserLoggedIn()) {
            checkIfCloseDrawerAndStartActivity(ProfileActivity.class, true);
        } else if (session.hasDefaultTeam()) {
            checkIfCloseDrawerAndStartActivity(LoginActivity.class, true);
        } else {
            checkIfCloseDrawerAndStartActivity(RegisterActivity.class, false);
        }
    }

    /**
     * True sets the login button drawable and false a transparent background. The view then gets
     * px1 padding left and right and px2 padding top and bottom.
     */
    private void setTextBackground(boolean userLoggedIn, int px2, int px1, TextView textViewTitle) {

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            if (userLoggedIn) {
                textViewTitle.setBackgroundResource(R.drawable.login_header_menu_button);
            } else {
                textViewTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

        } else {
            if (userLoggedIn) {
                textViewTitle.setBackgroundResource(R.drawable.login_header_menu_button);
            } else {
                textViewTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }
        textViewTitle.setPadding(px1, px2, px1, px2);
    }

    /**
     * Inicia la activity indicada pasándole el extra que corresponda a su clase
     */
    protected void startActivity(Class<?> clase, Boolean boolean1) {
        // Adds the extra that each target class is given, then starts it for result with
        // REQUEST_LOGOUT, so logout and go-home results come back here.
        Intent intent = new Intent(this, clase);
        if (clase == ProfileActivity.class) {
            // Opening the profile needs the profile field to be set. It also starts
            // SetMessageReadFanscup for that user id, with no listener for the reply.
            intent.putExtra("userID", profile.userId);
            SetMessageReadFanscup setMessageReadFanscup = new SetMessageReadFanscup(null, session.getToken(this), profile.userId);
            AsyncTaskHelper.startMyTask(setMessageReadFanscup);
        } else if (clase == TeamPlayerListsActivity.class) {
            intent.putExtra("Extra to check if it is team or player activity", boolean1);
        } else if (clase == RegisterActivity.class) {
            intent.putExtra("Extra continue", boolean1);
        } else if (clase == SearchTeamPlayersActivity.class) {
            intent.putExtra("Extra to check if it is team or player activity", boolean1);
        } else if (clase == LoginActivity.class) {
            intent.putExtra("Extra login from menu", boolean1);
        } else if (clase == MoveToPremiumActivity.class) {
            intent.putExtra("EXTRA FROM PREMIUM SECTION", boolean1);
        }
        startActivityForResult(intent, REQUEST_LOGOUT);
    }

    @SuppressLint("InlinedApi")
    private void onLogout() {
        // The broadcast goes out before the session is cleared, while this screen still exists.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event-user-logged-out"));
        String hash = session.getToken(getBaseContext());
        if (hash != null) {
            Logout method = new Logout(null, hash);
            AsyncTaskHelper.startMyTask(method);
        }
        session.logout(getBaseContext());
        closeFacebookSession();

        Intent intent;
        if (!session.hasDefaultTeam()) {
            intent = new Intent(this, WizardStartActivity.class);
        } else {
            intent = new Intent(this, InitActivity.class);
        }
        // FLAG_ACTIVITY_CLEAR_TASK exists from API 11 and removes the older screens from the task.
        // The CODE_LOGOUT result is also set before finishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        setResult(CODE_LOGOUT);
        finish();
    }

    /**
     * Drawer row adapter that styles each row by its title: icon, separator, unread badge, premium
     * marks and a highlight for the row of the current screen.
     */
    private class MenuActionAdapter extends ArrayAdapter<MenuItemFanscup> {

        public MenuActionAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder kept in their tag. Every visibility and colour below
            // is set again for each row, because a reused view keeps the previous row's state.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_actions_item, null);

                holder.background = (LinearLayout) convertView.findViewById(R.id.menu_item_layout);
                holder.premiumButton = (RelativeLayout) convertView.findViewById(R.id.premium_button);
                holder.premiumButtonText = (TextView) convertView.findViewById(R.id.premium_text);
                holder.premiumButtonText.setTypeface(FanscupActivity.this.fontRobotoCondensedBold);
                holder.premiumButtonText.setText(getString(R.string.move_to_premium).toUpperCase());
                holder.titleContainer = (LinearLayout) convertView.findViewById(R.id.title_container);
                holder.icon = (TextView) convertView.findViewById(R.id.textViewMenuActionsIcon);
                holder.icon.setTypeface(FanscupActivity.this.fansicon);
                holder.title = (TextView) convertView.findViewById(R.id.textViewMenuActionsItem);
                holder.title.setTypeface(FanscupActivity.this.fontRobotoMedium);
                holder.topMargin = convertView.findViewById(R.id.top_divider);
                holder.bottomMargin = convertView.findViewById(R.id.bottom_divider);
                holder.separator = (LinearLayout) convertView.findViewById(R.id.separatorColor);
                holder.numCommentsFrameLayout = (FrameLayout) convertView.findViewById(R.id.comments_count_menu_container);
                holder.notificationRounded = (RoundedImageView) convertView.findViewById(R.id.notification_rounded);
                holder.numComments = (TextView) convertView.findViewById(R.id.comments_count_menu_number);
                holder.premiumLayout = (FrameLayout) convertView.findViewById(R.id.premium_layout);
                holder.premiumLaurel = (TextView) convertView.findViewById(R.id.premium_laurel);
                holder.premiumLaurel.setTypeface(FanscupActivity.this.fansicon);
                holder.premiumLaurel.setText("\ue869");
                holder.premiumChar = (TextView) convertView.findViewById(R.id.premium_char);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Compruebo si muestro o no el top margen
            if (position == 0) {
                // Only the first row shows a top divider, except that the My team row also shows
                // one on HomeActivity. Only the last row shows the bottom divider.
                holder.topMargin.setVisibility(View.VISIBLE);
            } else {
                holder.topMargin.setVisibility(View.GONE);
            }

            // Compruebo si muestro o no el bottom margen
            final int count = getCount();
            if (position == count - 1) {
                holder.bottomMargin.setVisibility(View.VISIBLE);
            } else {
                holder.bottomMargin.setVisibility(View.GONE);
            }

            // Compruebo si tiene código fansicon o no
            String code = getItem(position).code;
            // Rows created with a null code hide the icon text view.
            if (code != null) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setText(code);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            // Compruebo el texto del item
            String title = getItem(position).title;
            holder.title.setText(title);

            // Compruebo si muestro el separador o no
            if (title.equalsIgnoreCase(getString(R.string.notifications))) {
                // Rows are matched by their localised title text, so each title string must stay
                // distinct. The Notifications row carries the coloured separator.
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }

            // Compruebo si muestro el número de chats sin leer o no
            holder.numCommentsFrameLayout.setVisibility(View.GONE);
            // Unread chats badge on the Messages row: 0 hides it, 1 to 9 shows the number, and
            // more shows 9+.
            if (title.equalsIgnoreCase(getString(R.string.messages)) && numChatsUnread > 0) {

                Drawable mDrawable = new BitmapDrawable(FanscupActivity.this.getResources(), FanscupActivity.this.getBitmapWithColor(session
                        .getHeadersColor()));
                holder.notificationRounded.setImageDrawable(mDrawable);
                holder.numCommentsFrameLayout.setVisibility(View.VISIBLE);

                if (numChatsUnread <= 9) {
                    holder.numComments.setText(Integer.toString(numChatsUnread));
                } else {
                    holder.numComments.setText("9+");
                }
            }

            // Seteamos los comportamientos generales
            holder.title.setTextColor(FanscupActivity.this.getResources().getColor(R.color.black_black));
            holder.icon.setTextColor(FanscupActivity.this.getResources().getColor(R.color.gray4));

            holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_white));

            // Important estos items deben mostrarse en esta posición
            holder.premiumLayout.setVisibility(View.GONE);
            // Defaults before the special cases: premium marks hidden and the normal title shown.
            holder.premiumButton.setVisibility(View.GONE);
            holder.titleContainer.setVisibility(View.VISIBLE);

            boolean isPremiumOption = getItem(position).premium;
            if (isPremiumOption) {

                holder.premiumLayout.setVisibility(View.VISIBLE);
            }

            // Mover a premium
            if (title.equalsIgnoreCase(getString(R.string.move_to_premium))) {
                // The upsell row shows its button in place of the title.
                holder.premiumButton.setVisibility(View.VISIBLE);
                holder.titleContainer.setVisibility(View.GONE);
            }

            // Seteamos los comportamientos particulares

            // Estamos en notificaciones
            if (title.equalsIgnoreCase(getString(R.string.notifications)) && FanscupActivity.this instanceof NotificationsTeamsActivity) {
                // The row that matches the current screen gets the session header colour on title
                // and icon and a light grey background.
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));

            }
            // Estamos en mi equipo
            else if (title.equalsIgnoreCase(getString(R.string.my_team)) && FanscupActivity.this instanceof HomeActivity) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.topMargin.setVisibility(View.VISIBLE);

                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));

            }
            // Estamos en feed
            else if (title.equalsIgnoreCase(getString(R.string.feed)) && FanscupActivity.this instanceof WhatIFollowActivity) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));

            }
            // Estamos en notificaciones
            else if (title.equalsIgnoreCase(getString(R.string.notifications)) && FanscupActivity.this instanceof NotificationsTeamsActivity) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));

            }
            // Estamos en shouts
            else if (title.equalsIgnoreCase(getString(R.string.shouts_map)) && FanscupActivity.this instanceof ShoutsMapActivity) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));

            }
            // Estamos en equipos
            else if (title.equalsIgnoreCase(getString(R.string.teams)) && FanscupActivity.this instanceof TeamPlayerListsActivity &&
                    ((TeamPlayerListsActivity) FanscupActivity.this).isTeam) {

                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));

            }
            // Estamos en jugadores
            else if (title.equalsIgnoreCase(getString(R.string.players)) && FanscupActivity.this instanceof TeamPlayerListsActivity &&
                    !((TeamPlayerListsActivity) FanscupActivity.this).isTeam) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));

            }
            // Estamos en usuarios
            else if (title.equalsIgnoreCase(getString(R.string.users)) &&
                    (FanscupActivity.this instanceof UserSearchActivity || FanscupActivity.this instanceof UserSearchFilterActivity)) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));
            }
            // Estamos en foro
            else if (title.equalsIgnoreCase(getString(R.string.forum)) &&
                    (FanscupActivity.this instanceof ForumMainActivity || FanscupActivity.this instanceof ForumTopicsActivity || FanscupActivity.this instanceof ForumPostsActivity)) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));
            }
            // Estamos en mensajes
            else if (title.equalsIgnoreCase(getString(R.string.messages)) &&
                    (FanscupActivity.this instanceof MessagesMainListActivity || FanscupActivity.this instanceof MessagesActivity)) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));
            }
            // Estamos en quien ha visto mi perfil
            else if (title.equalsIgnoreCase(getString(R.string.who_has_seen_my_profile)) && FanscupActivity.this instanceof WhoHasSeenMyProfileActivity) {
                holder.title.setTextColor(session.getHeadersColor());
                holder.icon.setTextColor(session.getHeadersColor());
                holder.background.setBackgroundColor(FanscupActivity.this.getResources().getColor(R.color.white_clear_gray));
            } else if (title.equalsIgnoreCase(getString(R.string.logout))) {
                // The logout row's title is drawn in half-transparent black.
                holder.title.setTextColor(FanscupActivity.this.getResources().getColor(R.color.black_alpha50));

            }

            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        private class ViewHolder {
            LinearLayout background;
            TextView icon;
            TextView title;
            View bottomMargin;
            View topMargin;
            LinearLayout titleContainer;
            // Línea de color separadora en el listado del drawer
            LinearLayout separator;

            RelativeLayout premiumButton;
            TextView premiumButtonText;

            FrameLayout numCommentsFrameLayout;
            RoundedImageView notificationRounded;
            TextView numComments;
            FrameLayout premiumLayout;
            TextView premiumLaurel;
            TextView premiumChar;

        }
    }

    /**
     * One drawer entry: an icon glyph code or null, the shown title, and whether it gets the
     * premium badge.
     */
    private class MenuItemFanscup {
        // Carácter
        String code;
        // Título
        String title;

        // Es o no una opción premium.
        boolean premium;

        public MenuItemFanscup(String code, String title) {
            this.code = code;
            this.title = title;
            this.premium = false;
        }

        public MenuItemFanscup(String code, String title, boolean premium) {
            this.code = code;
            this.title = title;
            this.premium = premium;
        }
    }

    /**
     * Handles the unread-count reply. It rebuilds the drawer whatever the outcome; on success it
     * stores both counts first and then refreshes the header badge.
     */
    private class GetNumMessageListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            int statusCode = ResponseParser.getStatusCode(jsonObject);
            if (statusCode != 200) {
                Log.d("GetNumMessageListener", "GetNumMessageListener response error: " + Integer.toString(statusCode));
                initDrawer();
            } else {
                JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), jsonObject);
                if (data == null) {
                    Log.d("GetNumMessageListener", "GetNumMessageListener data null");
                    initDrawer();
                } else {

                    // optInt yields 0 for a missing key, which hides the badges.
                    numCommentsUnread = data.optInt("num_messages");
                    numChatsUnread = data.optInt("num_chats");
                    initDrawer();
                    setHeaderAvatar();
                }

            }
        }
    }

    /**
     * Stores the viralization data. If the server enables the matching phrase, it shows the rate
     * or share dialog selected by dialogType.
     */
    private class ViralizationListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            int statusCode = ResponseParser.getStatusCode(jsonObject);
            if (statusCode != 200) {
                Log.d("Viralization", "viralization response error: " + Integer.toString(statusCode));
            } else {

                JSONObject jsonObjectViralization = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), jsonObject);
                if (jsonObjectViralization == null) {
                    Log.d("Viralization", "viralization data null");
                } else {
                    Viralization viralizationTmp = new Viralization(jsonObjectViralization);
                    viralization = viralizationTmp;

                    // At most one dialog per reply: rate when dialogType is RATE and
                    // show_phrase_to_rate is 1, share when it is SHARE and show_phrase_to_share is
                    // 1.
                    if (viralizationTmp.show_phrase_to_rate == 1 && dialogType == ViralizationDialogType.RATE) {
                        showMessageToEvaluateApp();
                    } else if (viralizationTmp.show_phrase_to_share == 1 && dialogType == ViralizationDialogType.SHARE) {
                        showMessageToShare();
                    }
                }

            }
        }
    }

    /**
     * The type is stored as its name. toViralizationDialogType returns RATE for any string that is
     * not an exact constant name, including null.
     */
    public enum ViralizationDialogType {
        RATE, SHARE;

        public static ViralizationDialogType toViralizationDialogType(String str) {
            try {
                return valueOf(str);
            } catch (Exception ex) {
                return RATE;
            }
        }
    }

    /**
     * Before showing, it flips dialogType to SHARE, saves it and records the time, so the next
     * eligible dialog is the share one.
     */
    private void showMessageToEvaluateApp() {
        dialogType = ViralizationDialogType.SHARE;
        setViralizationDialogTypeToSharedPreferences(dialogType);
        setLastTimeDialogShown(System.currentTimeMillis());
        new AlertDialog.Builder(this).setMessage(R.string.did_you_like_app_rate).setCancelable(false)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = getApplicationContext().getPackageName();

                        // The market scheme opens the store app page for this package.
                        String gpUrl = "market://details?id=" + packageName;

                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
                                .parse(gpUrl));
                        startActivity(goToMarket);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveViralizationMessageToSharedPreferences();
                    }
                }).show();
    }

    /**
     * Mirror of the rate dialog: it flips the type back to RATE and shares the store listing of
     * this package.
     */
    private void showMessageToShare() {
        dialogType = ViralizationDialogType.RATE;
        setViralizationDialogTypeToSharedPreferences(dialogType);
        setLastTimeDialogShown(System.currentTimeMillis());
        new AlertDialog.Builder(this).setMessage(R.string.did_you_like_app_share).setCancelable(false)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = getApplicationContext().getPackageName();
                        String shareMessage = "https://play.google.com/store/apps/details?id=" + packageName;

                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivityForResult(share, REQUEST_LOGOUT);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveViralizationMessageToSharedPreferences();
                    }
                }).show();
    }

    /**
     * Written with a synchronous commit; isTimeToShowViralization compares this time with the
     * 15-day gap.
     */
    public void setLastTimeDialogShown(long now) {
        SharedPreferences sp = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(LAST_TIME_DIALOG_SHOWN, now);
        editor.commit();
    }

    /**
     * Profile reply handler. With fromUpdateProfile true it is the daily refresh, and it also
     * stores the refresh time and may prompt for premium renewal.
     */
    private class GetDataProfileListener implements Method.OnMethodResponseListener {
        boolean fromUpdateProfile;

        public GetDataProfileListener() {

            this.fromUpdateProfile = false;
        }

        public GetDataProfileListener(boolean fromUpdateProfile) {

            this.fromUpdateProfile = fromUpdateProfile;
        }

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            // La activity puede estar finalizando cuando llega la respuesta
            if (!isFinishing()) {
                // Replies that arrive after the screen started finishing are dropped.
                int statusCode = ResponseParser.getStatusCode(jsonObject);
                if (statusCode == 200) {
                    // The parsed profile replaces the field, the session avatar and the session
                    // profile. A null parse leaves all three unchanged.
                    profile = ResponseParser.getUserProfileOrToastError(getBaseContext(), jsonObject);
                    if (profile != null) {
                        session.setUserAvatar(profile.userPathPhoto);
                        session.setUserProfile(profile);
                        // Screens without a drawer skip the header update.
                        if (mDrawerLayout != null) {
                            setHeaderName();
                            setHeaderAvatar();
                        }

                        if (fromUpdateProfile) {
                            // Actualiza fecha última actualización perfil
                            long now = System.currentTimeMillis();
                            SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
                            settings.edit().putLong("Last day update profile", now).commit();

                            if (isNotACleanActivity()) {
                                if (profile.isPremium) {
                                    int rest = profile.endPremium;
                                    // A premium user with 7 or fewer days left sees the renewal
                                    // dialog, for example with endPremium 5. The check runs only
                                    // on the daily refresh of a non-clean screen.
                                    if (rest <= 7) {
                                        showUpdatePremium(profile.endPremium);
                                    }
                                }
                            }
                        }

                    }

                }
            }
        }

    }

    /**
     * toAdServer gives ADMOB for any name that is not an exact constant.
     */
    protected enum AdServer {
        ADGAGE, ADMOB, DFP;

        public static AdServer toAdServer(String str) {
            AdServer p;
            try {
                p = valueOf(str);
            } catch (Exception ex) {
                p = ADMOB;
            }
            return p;
        }
    }

    /**
     * Applies the server constants in order: app version check, ad step values, the ad server per
     * format and country, and the banner position. It then replays any banner or interstitial
     * request that was waiting for them.
     */
    public class GetConstantsListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {
            int statusCode = ResponseParser.getStatusCode(jsonObject);
            if (statusCode == 200) {

                JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), jsonObject);
                if (data != null) {
                    JSONObject type;
                    try {
                        type = data.getJSONObject("type");
                        // A missing type object makes getJSONObject throw; the exception is logged
                        // and the method returns without loading any ad settings.
                        if (type == null) return;
                    } catch (JSONException e) {
                        Log.d("FanscupActivity", e.getMessage());
                        return;
                    }

                    int appVersionFromServer = type.optInt("android_version");

                    try {
                        int appVersion = FanscupActivity.this.getPackageManager().getPackageInfo(FanscupActivity.this.getPackageName(), 0).versionCode;
                        Log.d("VERSION", Integer.toString(appVersion));
                        // Compares the server's android_version with this build's versionCode.
                        // optInt gives 0 when the key is absent, so no update is flagged for a
                        // positive versionCode.
                        if (appVersionFromServer > appVersion) {
                            newAppVersionAvailable = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d("VERSION", "exception");
                    }

                    // INTERSTITIAL_PAGES_STEPS is reset to 0; the photo, home and news values come
                    // from the reply.
                    INTERSTITIAL_PAGES_STEPS = 0;
                    try {
                        PHOTO_PAGES_STEPS = type.getInt("photo_ad_steps");
                    } catch (Exception e1) {
                        PHOTO_PAGES_STEPS = 0;
                    }
                    try {
                        HOME_AD_REFRESH = type.getInt("home_ad_renew");
                    } catch (Exception e1) {
                        HOME_AD_REFRESH = 0;
                    }
                    try {
                        NEWS_AD_REFRESH = type.getInt("news_ad_renew");
                    } catch (Exception e1) {
                        NEWS_AD_REFRESH = 0;
                    }

                    SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
                    // The country code must be read before the per-country lookups below use it.
                    countryCode = settings.getString("Country code extra", DEFAULT_COUNTRY_CODE);

                    try {
                        String tmpServer = type.getString("roba_default");
                        // Each format starts from its default server code, or ADMOB if that is
                        // missing, and is then overridden by its country list.
                        robaServer = updateAdServers(tmpServer);
                    } catch (Exception e) {
                        robaServer = AdServer.ADMOB;
                    }
                    robaServer = updateAdServerFromList(type, "roba_countries", robaServer);

                    String tmpKey = robaServer.toString();
                    // The chosen roba server name is saved under Server roba key.
                    settings.edit().putString("Server roba key", tmpKey).commit();

                    try {
                        String tmpServer = type.getString("banner_default");
                        bannerServer = updateAdServers(tmpServer);
                    } catch (Exception e) {
                        bannerServer = AdServer.ADMOB;
                    }
                    bannerServer = updateAdServerFromList(type, "banners_countries", bannerServer);

                    try {
                        // A missing banner_pos falls back to 1, the bottom position.
                        POSITION_BANNER = type.getInt("banner_pos");
                    } catch (Exception e) {
                        // Abajo
                        POSITION_BANNER = 1;
                    }

                    // A banner request that was deferred is retried now, after the banner server
                    // and position are known.
                    if (tryedToLoadBanner) {
                        initAdBanner(cacheTAGBanner, cacheBannerLayout);
                    }

                    try {
                        String tmpServer = type.getString("interstitial_default");
                        interstitialServer = updateAdServers(tmpServer);
                    } catch (Exception e) {
                        interstitialServer = AdServer.ADMOB;
                    }
                    // The interstitial server is chosen last, just before the replay that needs
                    // it.
                    interstitialServer = updateAdServerFromList(type, "interstitial_countries", interstitialServer);

                    // The flag is set before the replay, so showInterstitialAndStartActivity takes
                    // the server path instead of parking the request again.
                    INTERSTITIAL_API_LOADED = true;
                    if (tryedToLoadInterstitial) {
                        showInterstitialAndStartActivity(pendingIntent, pendingFinishAfterInterstitial);
                    }

                    // The block object goes into packages, or null when the reply has none.
                    packages = type.optJSONObject("block");
                }

            }
        }

    }

    /**
     * Maps server code strings: 1002 to ADGAGE, 1005 to DFP, and 1004 or any other value to ADMOB.
     * A null string makes the switch throw, which the callers catch.
     */
    private AdServer updateAdServers(String tmpServer) {
        AdServer server;
        switch (tmpServer) {
        case "1002":
            server = AdServer.ADGAGE;
            break;
        case "1004":
            server = AdServer.ADMOB;
            break;
        case "1005":
            server = AdServer.DFP;
            break;
        default:
            server = AdServer.ADMOB;
            break;
        }

        return server;
    }

    /**
     * Looks up the country-specific server in the object under key, whose field names are country
     * codes. A missing key, a bad value or no match keeps the server passed in.
     */
    private AdServer updateAdServerFromList(JSONObject jsonObject, String key, AdServer server) {
        try {
            JSONObject robaCountriesObject = jsonObject.getJSONObject(key);
            JSONArray array = robaCountriesObject.names();
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String code = array.getString(i);

                    // Example: countryCode es and an object {ES: 1005} match ignoring case and
                    // yield DFP; the first matching name wins.
                    if (code != null && code.equalsIgnoreCase(countryCode)) {
                        String tmpServer = robaCountriesObject.getString(code);
                        server = updateAdServers(tmpServer);
                        break;
                    }
                }
            }

        } catch (Exception e) {
        }
        return server;
    }

    /**
     * Records the request first so a deferred call can be replayed, and stops at position -1. On
     * the first call per screen it then picks the container and starts the banner of the chosen
     * server.
     */
    protected void initAdBanner(String tag, int layoutId) {

        tryedToLoadBanner = true;
        cacheBannerLayout = layoutId;
        cacheTAGBanner = tag;

        if (POSITION_BANNER == -1) {
            return;
        }

        tryedToLoadBanner = false;

        if (adContainerView == null) {
            // Position 0, or the multimedia detail screen, puts the banner in the caller's layout;
            // other positions use adViewBottom.
            if (POSITION_BANNER == 0 || this instanceof MultimediaDetailActivity) {
                adContainerView = (LinearLayout) findViewById(layoutId);
            } else {
                adContainerView = (LinearLayout) findViewById(R.id.adViewBottom);

            }
            if (bannerServer == AdServer.ADMOB) {
                initGoogleBanner(BANNER_MEDIATION_ID);
            } else if (bannerServer == AdServer.ADGAGE) {
                initAdGageBanner();
            } else if (bannerServer == AdServer.DFP) {
                initGoogleBanner(BANNER_DFP_ID);
            } else
            // Por defecto es Google AdMob
            {
                initGoogleBanner(BANNER_MEDIATION_ID);
            }
        }

    }

    /**
     * Replaces any existing Google view with a new one in the container; for ad-free users it
     * hides the container instead. The request is built once per screen and reused by
     * refreshBanner.
     */
    private void initGoogleBanner(String ad_id) {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (adContainerView != null) {
            // Caso particular necesitamos redimensionar los layout si es
            // necesario
            // No mostrar publicidad
            if (thisAppIsBannerAndRobaFree()) {
                // Ad-free users get no Google view; the container is hidden and the buttons are
                // pinned again.
                layoutsReorderOnAdFailed();
            }

            // Configuración de la publicidad
            else {
                adView = new NativeExpressAdView(this);
                adView.setAdUnitId(ad_id);
                adView.setAdSize(AdSize.BANNER);
                adContainerView.addView(adView);

                if (adRequest == null) {
                    adRequest = getAdRequest();
                }

                adView.setAdListener(new GoogleBannerAdsDelegate("FanscupActivity"));
                adView.loadAd(adRequest);
            }
        }

    }

    private void initAdGageBanner() {
        if (adGageBanner == null) {
            adGageBanner = new SASBannerView(this);
        }

        if (adContainerView != null) {
            // Caso particular necesitamos redimensionar los layout si es
            // necesario
            // No mostrar publicidad
            if (thisAppIsBannerAndRobaFree()) {
                layoutsReorderOnAdFailed();
            }

            // Configuración de la publicidad
            else {
                // Standard 320×50 dp banner converted to pixels; at density 2 that is 640×100 px.
                final int POSITION_BANNER_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources()
                        .getDisplayMetrics());
                final int POSITION_BANNER_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                        .getDisplayMetrics());
                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(POSITION_BANNER_WIDTH, POSITION_BANNER_HEIGHT);
                adGageBanner.setLayoutParams(params);
                setLocationListener(adGageBanner);
                adGageBanner.loadAd(ADGAGE_BANNER_SITE_ID, ADGAGE_BANNER_PAGE_ID, ADGAGE_BANNER_FORMAT_ID, true, "", new AdGageBannerAdsDelegate());

                // The SAS view is created once per screen and added to the container right after
                // loading starts.
                adContainerView.addView(adGageBanner);
            }
        }

    }

    /**
     * Runs on the UI thread because ad callbacks call it. It shows the container and the view of
     * the server that loaded; for a bottom banner it also moves the floating buttons above
     * adViewBottom.
     */
    private void layoutsReorderOnAdShown(final AdServer server) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adContainerView.setVisibility(View.VISIBLE);
                switch (server) {
                case ADMOB:
                    adView.setVisibility(View.VISIBLE);
                    adView.bringToFront();
                    break;
                case ADGAGE:
                    adGageBanner.setVisibility(View.VISIBLE);
                    adGageBanner.bringToFront();
                    break;
                default:
                    break;
                }
                /* Reacomodar los botones */
                // Banner abajo
                if (POSITION_BANNER == 1 && !(FanscupActivity.this instanceof MultimediaDetailActivity)) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ABOVE, R.id.adViewBottom);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.rightMargin = (int) getResources().getDimension(R.dimen.fab_margin);
                    findViewById(R.id.action_buttons_container).setLayoutParams(params);
                }

            }
        });

    }

    /**
     * UI-thread counterpart for failure or ad-free users. It hides the container and, for a bottom
     * banner outside the multimedia detail screen, pins the floating buttons to the parent's
     * bottom right.
     */
    private void layoutsReorderOnAdFailed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Ocultar la publicidad
                if (adContainerView != null) {
                    adContainerView.setVisibility(View.GONE);
                }

                // Reordeno los layout
                LinearLayout actionButtonsContainer = (LinearLayout) findViewById(R.id.action_buttons_container);
                if (actionButtonsContainer != null) {
                    // Banner abajo
                    if (POSITION_BANNER != 1 || FanscupActivity.this instanceof MultimediaDetailActivity) {
                        return;
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.rightMargin = (int) getResources().getDimension(R.dimen.fab_margin);
                        actionButtonsContainer.setLayoutParams(params);
                    }
                }

            }
        });

    }

    /**
     * Reloads the Google banner with the cached request. It does nothing for SAS banners or before
     * a Google banner has been built.
     */
    protected void refreshBanner() {
        if (adView != null && adRequest != null) {
            adView.loadAd(adRequest);
        }

    }

    /**
     * Makes a 40×40 ARGB bitmap filled with the colour, used for the round badge images.
     */
    public Bitmap getBitmapWithColor(final int color) {
        final int width = 40;
        final int height = 40;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        return bitmap;
    }

    /**
     * Records the result of registering a purchase. pendingSetPremium stays true for a non-200
     * status, a missing data object or transaction_ok false. The flag is saved under
     * PENDING_SET_PREMIUM, and then the profile is reloaded so it reflects the premium flag.
     */
    protected class CreateTransactionListener implements Method.OnMethodResponseListener {

        @Override
        public void onMethodResponse(Method method, JSONObject jsonObject) {

            int statusCode = ResponseParser.getStatusCode(jsonObject);
            SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
            if (statusCode == 200) {

                pendingSetPremium = false;
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null) {
                    pendingSetPremium = true;
                } else {
                    pendingSetPremium = !data.optBoolean("transaction_ok");
                }
            } else {

                Log.d("CreateTransaction", "set premium to API FAILED!!!!!" + Integer.toString(statusCode));

                pendingSetPremium = true;
            }

            settings.edit().putBoolean(PENDING_SET_PREMIUM, pendingSetPremium).commit();
            getProfileData(new GetDataProfileListener());
        }

    }

    /**
     * Runs on each resume while a purchase is pending, and needs a logged-in real user with a
     * token, a profile and a favourite team. Any missing piece makes it return and wait for a
     * later resume.
     */
    protected void checkAndSetUserAsPremium() {
        if (pendingSetPremium && session != null && session.isRealUserLoggedIn()) {
            String hash = session.getToken(getBaseContext());

            if (hash != null) {
                UserProfile userProfile = session.getUserProfile();

                if (userProfile == null) {
                    return;
                }
                Team team = userProfile.favoriteTeam;
                if (team == null) {
                    return;
                }

                CreateTransaction method = new CreateTransaction(new CreateTransactionListener(), hash, pendingPremiumTransaction,
                        pendingPremiumProductId, pendingJSONInfo, pendingPremiumPrice, team.item_id);
                AsyncTaskHelper.startMyTask(method);
            }
        }
    }

}
