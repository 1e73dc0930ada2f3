/*
 * Shows a user's profile screen. onCreate reads the "userID" extra, decides whether the profile is
 * the signed-in user's own or another user's, and requests the profile with GetUserFanscup.
 * GetUserFanscupListener then fills the header, the follow and chat controls and a tabbed
 * ViewPager. For the user's own profile, changePhoto opens a camera or gallery chooser that stores
 * a mode from 1 to 4 in the field mode, onActivityResult puts the chosen image into fileUri, and
 * upload() sends it. A successful upload reloads the profile through RefreshAvatarListener, which
 * updates the session and the images and broadcasts "event-avatar-changed".
 */
package com.elvovel;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.SetProfileView;
import com.elvovel.api.profile.ChangeBackgroundUser;
import com.elvovel.api.profile.ChangePhotoUser;
import com.elvovel.api.profile.GetUserFanscup;
import com.elvovel.model.UserData;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.LinearLayoutPicassoTarget;
import com.elvovel.util.RoundedImageView;
import com.elvovel.widget.GetHeaderHeightListener;
import com.elvovel.widget.ProfileAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends FanscupActivity implements GetHeaderHeightListener {

	/**
	 * The image to upload. It is set before the camera is launched, since the camera writes there,
	 * or from the gallery path in onActivityResult. upload() reads it.
	 */
	private Uri fileUri = null;
	/**
	 * 1 = camera avatar, 2 = gallery avatar, 3 = camera background, 4 = gallery background. The
	 * same value is the request code, so onActivityResult and upload both switch on it and must
	 * keep the same numbering.
	 */
	private int mode;
	private ImageView shieldFavorite;
	private ImageView rankicon;
	private FrameLayout premiumLayout;
	/**
	 * changeAvatarIcon stays hidden until the profile data arrives, and it is shown only on the
	 * user's own profile.
	 */
	private TextView premiumLaurel, changeAvatarIcon;
	private LinearLayoutPicassoTarget imageView;
	private RoundedImageView avatar;
	/**
	 * These stay null until onCreate finds them, which is why headerHasChatLayout checks
	 * chatLayout for null.
	 */
	private LinearLayout followprofile_layout = null;
	private TextView tickorplus = null;
	private TextView userFollow = null;
	private LinearLayout chatLayout = null;
	/**
	 * Comes from the intent extra "userID" and is null if that key is absent from the bundle.
	 */
	private String userId;
	private TextView nick;
	private ProfileAdapter profileAdapter;
	private Typeface fansicon;
	/**
	 * Null until GetUserFanscupListener parses the response. getActualViewingUsername and
	 * changePhoto both guard on it.
	 */
	private UserData userData;
	private CollapsingToolbarLayout collapsingToolbar;
	/**
	 * Holds a Type value. This activity assigns only OWN or USER, and the value is passed on to
	 * ProfileAdapter.
	 */
	private int profileType;
	/**
	 * Full-size overlay of the avatar. Clicking the avatar opens it, and clicking the overlay or
	 * pressing back closes it.
	 */
	private ImageView bigUserPhoto;
	
	// Profile types enumeration
	public enum Type
	{
		USER(0), TEAM(1), PLAYER(2), OWN(3);

		private final int value;

		Type(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	public String getProfileUserId() {
		return userId;
	}

	/**
	 * Returns an empty string until the profile data has loaded.
	 */
	public String getActualViewingUsername() {
		return userData == null? "":userData.username;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		UserProfile userProfile = session.getUserProfile();
		if (userId != null && userProfile != null && userProfile.userId != null && userProfile.userId.equalsIgnoreCase(userId)) {
			getMenuInflater().inflate(R.menu.profile_options, menu);
		} else {
			getMenuInflater().inflate(R.menu.reload_options, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the three items handled here report true; any other item is delegated
		// to the superclass.
		boolean handled = true;
		int resId = item.getItemId();
		if (resId == R.id.update) {
			// profileAdapter is null until the profile data arrives, so a reload before then does
			// nothing.
			if (profileAdapter != null)
				profileAdapter.notifyDataSetChanged();
		}
		else if (resId == R.id.change_avatar) {
			if (!session.isRealUserLoggedIn()) {
				// Even for a logged-in user, changePhoto returns silently unless the loaded
				// profile's username matches the session username.
				showLoginDialog();
			}
			else {
				changePhoto(getString(R.string.change_photo_user), false);
			}
		}
		else if (resId == R.id.change_background) {
			if (!session.isRealUserLoggedIn()) {
				showLoginDialog();
			}
			else {
				changePhoto(getString(R.string.change_profile_background), true);
			}
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	@Override
	public void onBackPressed() {
		// Back closes the enlarged photo first; only a second press leaves the screen.
		if (bigUserPhoto.getVisibility() == View.VISIBLE) {
			bigUserPhoto.setVisibility(View.GONE);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_update);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getString("userID");

			Typeface fontRobotoCondensedRegular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");

			fansicon = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_profile);
			setSupportActionBar(toolbar);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			bigUserPhoto = (ImageView) findViewById(R.id.photouser_big);

			changeAvatarIcon = (TextView) findViewById(R.id.changeAvatarIconProfile);
			changeAvatarIcon.setVisibility(View.GONE);

			collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
			collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
			collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);

			collapsingToolbar.setContentScrimColor(session.getHeadersColor());

			// Equal ids make this the OWN profile. Any other id is a USER profile, and for a
			// logged-in user the visit is recorded through SetProfileView, whose listener only
			// logs failures.
			if (session.getUserProfile() != null) {
				if (userId != null && userId.equals(session.getUserProfile().userId)) {
					profileType = Type.OWN.getValue();
				} else {
					profileType = Type.USER.getValue();
					if (session.isRealUserLoggedIn()) {
						SetProfileView setProfileView = new SetProfileView(new WhoSawProfileListener(),
								session.getToken(getBaseContext()), userId);
						AsyncTaskHelper.startMyTask(setProfileView);
					}
				}
			}
			else {
				finish();
				return;
			}

			// No profile request can be made without a token, so an error toast is shown and the
			// screen closes.
			if (session.getToken(getBaseContext()) == null) {
				Toast.makeText(this, getString(R.string.api_status_code_1003), Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			followprofile_layout = (LinearLayout) findViewById(R.id.follow_profile);
			tickorplus = (TextView) findViewById(R.id.tickOrPlus);
			userFollow = (TextView) findViewById(R.id.follow_user);
			chatLayout = (LinearLayout) findViewById(R.id.chat_profile);
			TextView chatIcon = (TextView) findViewById(R.id.chat_profile_icon);
			chatIcon.setTypeface(fansicon);
			chatIcon.setText("\ue801");
			TextView chatText = (TextView) findViewById(R.id.chat_profile_text);
			chatText.setTypeface(fontRobotoCondensedRegular);
			chatText.setText(getString(R.string.chat).toUpperCase());

			avatar = (RoundedImageView) findViewById(R.id.profile_avatar_new);
			nick = (TextView) findViewById(R.id.name_profile);
			nick.setTypeface(fontRobotoCondensedRegular);

			imageView = (LinearLayoutPicassoTarget) findViewById(R.id.profile_toolbar);
			imageView.setBackgroundColor(session.getHeadersColor());
			shieldFavorite = (ImageView) findViewById(R.id.shield_favorite);
			rankicon = (ImageView) findViewById(R.id.rank_icon);

			premiumLayout = (FrameLayout) findViewById(R.id.premium_layout_profile);
			premiumLaurel = (TextView) findViewById(R.id.premium_laurel_profile);
			premiumLaurel.setTypeface(fansicon);
			premiumLaurel.setText("\ue869");

			// Every path of GetUserFanscupListener hides this dialog while the activity is not
			// finishing, on success and on each failure before it finishes.
			showActionProgresDialog(getString(R.string.please_wait_ellipsis));
			GetUserFanscup getUserFanscup = new GetUserFanscup(new GetUserFanscupListener(), session.getToken(getBaseContext()), userId);
			AsyncTaskHelper.startMyTask(getUserFanscup);
			tickorplus.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/fansicon.ttf"));
			userFollow.setTypeface(fontRobotoCondensedRegular);
		}
		else {
			Toast.makeText(this, getString(R.string.api_status_code_1708), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes equal the mode values set in showMultimediaOptionsList: 1 and 3 are camera
		// results, 2 and 4 are gallery results.
		switch (requestCode) {
		case 1:
		case 3:
			// The camera has already written to the fileUri set in
			// startImageCaptureActivityForResult, so upload can read it directly.
			if (resultCode == RESULT_OK) {
				// Image captured and saved to fileUri
				upload();
			}
			break;
		case 2:
		case 4:
			if (resultCode == RESULT_OK) {

				if (data == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					break;
				}
				Uri selectedImage = data.getData();
				if (selectedImage == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					break;
				}
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// A null cursor ends the branch with no toast and no upload.
				if (cursor != null) {
					boolean found = cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// Null when the cursor has no rows or lacks the DATA column.
					String imgDecodableString = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					cursor.close();

					if (imgDecodableString == null) {
						Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
						break;
					}

					fileUri = Uri.parse("file://"+imgDecodableString);

					upload();
				}
			}
			break;

		default: 
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}     
	}

	@Override
	public boolean onFragmentAction(FanscupFragment fragment, int id) {
		boolean handled = true;

		if (fragment == null) {
			handled = false;
		}
		else {
			switch (id) {

			case 131:

				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName()
						+ "/" + fragment.getClass().getSimpleName()
						+ "/photos");

				break;

			case 133:

				trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName()
						+ "/" + fragment.getClass().getSimpleName()
						+ "/videos");

				break;

			default:
				handled = super.onFragmentAction(fragment, id);
				break;
			}
		}

		return handled;
	}

	private void upload() {

		// Returns early, showing the login dialog, when no real user is logged in or when a
		// progress dialog is already showing. The second case keeps a new upload from starting
		// while another request runs.
		if ( ! session.isRealUserLoggedIn() || isActionProgresDialog()) {
			showLoginDialog();
			return;
		}

		if (fileUri == null) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			return;
		}

		showActionProgresDialog(getString(R.string.please_wait_ellipsis));

		// Modes 1 and 2 upload an avatar and modes 3 and 4 a background. Both use the session
		// user's id and name, not the viewed userId, and the listener title is used for the
		// success dialog.
		switch(mode) {
		case 1:
		case 2:
			File file = new File(fileUri.getPath());

			UploadListener uploadAvatarListener = new UploadListener(getString(R.string.change_photo_user));

			ChangePhotoUser uploadPhoto = new ChangePhotoUser(uploadAvatarListener, session.getToken(getBaseContext()),
					file, session.getUserProfile().userId,session.getUsername());
			AsyncTaskHelper.startMyTask(uploadPhoto);
			break;
		case 3:
		case 4:
			File fileBackground = new File(fileUri.getPath());

			UploadListener uploadBackgroundListener = new UploadListener(getString(R.string.change_profile_background));

			ChangeBackgroundUser changeBackgroundUser = new ChangeBackgroundUser(
					uploadBackgroundListener, session.getToken(getBaseContext()),
					fileBackground, session.getUserProfile().userId, session.getUsername());
			AsyncTaskHelper.startMyTask(changeBackgroundUser);
			break;
		default:
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			break;
		}
	}

	private void changePhoto(String title, boolean background) {
		// Only the owner gets past this: userData must be loaded and the session username must
		// match the viewed username, ignoring case.
		if (userData == null)
			return;
		UserProfile userProfile = session.getUserProfile();
		if (userProfile == null || userProfile.userName == null || ! userProfile.userName.equalsIgnoreCase(userData.username))
			return;

		// A background change by a non-premium user opens MoveToPremiumActivity instead of the
		// chooser.
		if (background && ! userProfile.isPremium) {
			startActivity(MoveToPremiumActivity.class, Boolean.valueOf(true));
		}
		else {
			// The order matters: showMultimediaOptionsList treats position 0 as camera and
			// position 1 as gallery.
			String[] list = new String[] {getString(R.string.image_from_camera), getString(R.string.image_from_gallery)};
			showMultimediaOptionsList(title, list, background);
		}
	}

	/**
	 * Stores mode in the field before launching, so that after the result returns, upload can tell
	 * avatar from background.
	 */
	private void showMultimediaOptionsList(String title, String[] list, final boolean background) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.add_multimedia_list, null);
		builder.setView(convertView);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);

		final AlertDialog alertDialog = builder.create();

		ListView lv = (ListView) convertView.findViewById(R.id.list_multimedia);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {

				// The two checks are independent. Any other position only dismisses the dialog.
				if (position == 0) {
					if (!background)
						mode = 1;
					else mode = 3;
					startImageCaptureActivityForResult(mode);
				}

				if (position == 1) {
					if(!background)
						mode = 2;
					else mode = 4;
					startPickImageStoredActivityForResult(mode);
				}

				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Creates an empty .jpg in the external storage root, named JPEG_ plus a yyyyMMdd_HHmmss stamp
	 * and an underscore, followed by the random suffix createTempFile adds. An IOException is
	 * caught here and null is returned, so callers check for null.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStorageDirectory();
		File image = null;

		try {
			image = File.createTempFile(imageFileName, ".jpg", storageDir);
		} 
		catch (IOException e) {
		}

		return image;
	}

	public void startImageCaptureActivityForResult(int mode) {

		// Requires mounted external storage, because the capture file is created there.
		if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			return;
		}

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException e) {
				Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
				return;
			}
			if (photoFile != null) {
				// Continue only if the File was successfully created
				fileUri = Uri.fromFile(photoFile);
				// EXTRA_OUTPUT makes the camera write the full image to fileUri, which
				// onActivityResult then passes to upload.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(takePictureIntent, mode);
			}
			else {
				Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void startPickImageStoredActivityForResult(int mode) {
		Intent i = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// Any exception from launching the picker becomes a toast instead of a crash.
		try {
			startActivityForResult(i, mode);
		}
		catch (Exception e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The dialog is skipped if the activity is finishing, but the profile reload below is
	 * requested either way. The OK button only closes the dialog.
	 */
	private void showUploadCompleteAlertDialog(String title) {
		if ( ! isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(getString(R.string.photo_successsfully_uploaded));
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		// The response arrives in RefreshAvatarListener, which refreshes the session profile and
		// the displayed images.
		getProfileData(new RefreshAvatarListener());
	}

	////////////////////// LISTENERS ///////////////////////////////

	private class GetUserFanscupListener implements Method.OnMethodResponseListener {

		/**
		 * Turns the profile response into the screen. A non-200 status, missing data or a JSON
		 * error closes the activity. On success it builds userData, configures the own-profile or
		 * other-user views, loads images and the tabs, and only then hides the progress dialog.
		 */
		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			// Responses that arrive after the activity started finishing are ignored.
			if ( ! isFinishing()) {
				int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode != 200) {
					hideActionProgresDialog();
					finish();
				}

				else {
					JSONObject userdata = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
					JSONObject data = null;

					if (userdata != null) {

						try {
							data = userdata.getJSONObject("user_data");
						} catch (JSONException e) {
							e.printStackTrace();
							hideActionProgresDialog();
							finish();
							return;
						}

						userData = new UserData(data);

						if (data == null) {
							hideActionProgresDialog();
							finish();
						}
						else {
							// A one-element array lets the anonymous click listener flip the flag.
							// The toggle only swaps the icon and label text; this listener sends
							// no request.
							final boolean [] clicked = {false};

							// On the own profile, follow and chat are hidden, the change icon is
							// shown, and the title comes from the session username.
							if (profileType == Type.OWN.getValue()) {
								chatLayout.setVisibility(View.GONE);
								followprofile_layout.setVisibility(View.GONE);
								changeAvatarIcon.setTypeface(fansicon);
								changeAvatarIcon.setText("\ue844");
								nick.setText(session.getUsername());
								collapsingToolbar.setTitle(session.getUsername());
								collapsingToolbar.setContentScrimColor(session.getHeadersColor());
								changeAvatarIcon.setVisibility(View.VISIBLE);
							}
							else {
								nick.setText(userData.username);
								collapsingToolbar.setTitle(userData.username);
								collapsingToolbar.setContentScrimColor(session.getHeadersColor());
								tickorplus.setText("\ue81b");
								userFollow.setText(getString(R.string.follow));
								followprofile_layout.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {					
										if(!clicked[0]){
											tickorplus.setText("\ue805");
											userFollow.setText(getString(R.string.following));
											clicked[0]=true;
										}else{
											tickorplus.setText("\ue857");
											userFollow.setText(getString(R.string.follow));
											clicked[0]=false;
										}
									}
								});

								UserProfile userProfile = session.getUserProfile();
								// Chat is offered only when the viewed user's favorite team id
								// matches the session user's favorite team id, ignoring case.
								// headerHasChatLayout reports the resulting visibility.
								if (userProfile != null && userProfile.favoriteTeam != null && userData.favoriteTeamId.equalsIgnoreCase(userProfile.favoriteTeam.item_id)) {
									chatLayout.setVisibility(View.VISIBLE);
									chatLayout.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											if( ! session.isRealUserLoggedIn()) {
												showLoginDialog();
											}
											else {
												Intent intentMessages = new Intent(ProfileActivity.this, MessagesActivity.class);
												intentMessages.putExtra("EXTRA OTHER USER NAME", userData.username);
												intentMessages.putExtra("EXTRA USER ID RECEIVER", userId);
												startActivityForResult(intentMessages, REQUEST_LOGOUT);
											}
										}
									});
								}
								else {
									chatLayout.setVisibility(View.GONE);
								}
							}
							// An empty photo path shows the default drawable. In that case the
							// avatar is also not wired to open the enlarged photo further down.
							if (!userData.photoPath.isEmpty()) {
								Picasso.with(getBaseContext()).load(userData.photoPath).error(R.drawable.user).placeholder(R.drawable.user).into(avatar);
								Picasso.with(getBaseContext()).load(userData.photoPath).error(R.drawable.user).placeholder(R.drawable.user).into(bigUserPhoto);
							}
							else {
								avatar.setImageResource(R.drawable.user);
								bigUserPhoto.setImageResource(R.drawable.user);
							}

							if (!userData.teamShield.isEmpty())
								Picasso.with(getBaseContext()).load(userData.teamShield).error(R.drawable.shield).placeholder(R.drawable.shield).into(shieldFavorite);
							else
								shieldFavorite.setImageResource(R.drawable.shield);

							// The shield is hidden entirely when the user has no favorite team id.
							if (userData.favoriteTeamId.isEmpty()) 
								shieldFavorite.setVisibility(View.GONE);

							// A custom header image is used only for premium users who have a
							// background path; otherwise the header keeps the session header
							// color.
							if (userData.isPremium && ! userData.backgroundPath.isEmpty() ) {
								Picasso.with(getBaseContext()).load(userData.backgroundPath).into(imageView);
							} else {
								imageView.setBackgroundColor(session.getHeadersColor());
							}
							if (userData.isPremium) 
								premiumLayout.setVisibility(View.VISIBLE);
							else premiumLayout.setVisibility(View.GONE);
							
			                // The adapter exists only from this point, so the "update" menu item
			                // and the tabs depend on a successful load.
			                profileAdapter = new ProfileAdapter(getSupportFragmentManager(), getBaseContext(), profileType, userId, userData.favoriteTeamId);

			                ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_profile);
			                viewPager.setAdapter(profileAdapter);
			                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			                	@Override
			                	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			                	}

			                	@Override
			                	public void onPageSelected(int position) {
			                	}

			                	@Override
			                	public void onPageScrollStateChanged(int state) {
			                	}
			                });

							PagerSlidingTabStrip tabLayout = (PagerSlidingTabStrip) findViewById(R.id.tabs_profile);
							tabLayout.setBackgroundColor(session.getHeadersColor());
							tabLayout.setViewPager(viewPager);

							hideActionProgresDialog();
							// The chooser maps position 0 to an avatar change and position 1 to a
							// background change. At position 1 a user who is not logged in gets
							// the login dialog, and changePhoto is still called afterwards.
							changeAvatarIcon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
									LayoutInflater inflater = getLayoutInflater();
									View convertView = inflater.inflate(R.layout.add_multimedia_list, null);
									builder.setView(convertView);
									builder.setInverseBackgroundForced(true);

									final AlertDialog alertDialog = builder.create();

									String [] list = new String[] {getString(R.string.change_photo_user), getString(R.string.change_profile_background)};
									ListView lv = (ListView) convertView.findViewById(R.id.list_multimedia);
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.simple_list_item_1, list);
									lv.setAdapter(adapter);
									lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view, 
												int position, long id) {

											if (position == 0) {
												changePhoto(getString(R.string.change_photo_user), false);
											}

											if (position == 1) {
												if (!session.isRealUserLoggedIn()) {
													showLoginDialog();
												} 
												changePhoto(getString(R.string.change_profile_background), true);
											}
											alertDialog.dismiss();
										}
									});

									alertDialog.show();
								}
							});
							if (!userData.photoPath.isEmpty()) {
								avatar.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										bigUserPhoto.setVisibility(View.VISIBLE);
									}
								});
								bigUserPhoto.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										bigUserPhoto.setVisibility(View.GONE);
									}
								});
							}		
						}
					} else {
						hideActionProgresDialog();
						finish();
					}
				}
			}
		}	
	}

	/**
	 * Carries the title used for the success dialog, so one listener class serves both avatar and
	 * background uploads.
	 */
	private class UploadListener implements Method.OnMethodResponseListener {

		private String dialogTitle;

		public UploadListener(String dialogTitle) {
			this.dialogTitle = dialogTitle;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if ( ! isFinishing()) {
				hideActionProgresDialog();

				ResponseParser.getJSONObjectDataOrToastError(ProfileActivity.this, response);					
				int statusCode = ResponseParser.getStatusCode(response);

				// A 200 sets result 1 for the caller, shows the success dialog and triggers a
				// profile reload. A 1003 sends the user to login. Any other code only ends the
				// progress dialog, which was hidden above.
				switch (statusCode) {
				case 200:
					setResult(1);					
					showUploadCompleteAlertDialog(dialogTitle);
					break;
				case 1003:
					invalidTokenGoToLogin();
					break;
				}
			}
		}
	}

	private class WhoSawProfileListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A failure to record the profile view is only logged; the user sees nothing.
			int statusCode = ResponseParser.getStatusCode(response);
			if (statusCode != 200) {
				Log.d("ProfileActivity", "ERROR setting who saw profile");
			}
		}

	}

	private class RefreshAvatarListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A 1003 status sends the user to login. Otherwise a parsed profile replaces the
			// session avatar and profile, and the images reload only when the paths are not null,
			// "" or "null". The local broadcast lets other components refresh the avatar.
			if (! isFinishing()) {
				int statusCode = ResponseParser.getStatusCode(response);

				if (statusCode == 1003) {					
					invalidTokenGoToLogin();
				}
				else {
					UserProfile userProfile = ResponseParser.getUserProfileOrToastError(ProfileActivity.this, response);
					if (userProfile != null) {
						session.setUserAvatar(userProfile.userPathPhoto);
						session.setUserProfile(userProfile);
						if (userProfile.userPathPhoto != null && ! userProfile.userPathPhoto.equalsIgnoreCase("") && ! userProfile.userPathPhoto.equalsIgnoreCase("null")) {
							Picasso.with(getBaseContext()).load(userProfile.userPathPhoto).error(R.drawable.user).placeholder(R.drawable.user).into(avatar);
							Picasso.with(getBaseContext()).load(userProfile.userPathPhoto).error(R.drawable.user).placeholder(R.drawable.user).into(bigUserPhoto);
						}
						// The background is reloaded only for premium users, matching the premium
						// check in GetUserFanscupListener.
						if(userProfile.isPremium && userProfile.userPathBakground != null 
								&& !userProfile.userPathBakground.equalsIgnoreCase("") && !userProfile.userPathBakground.equalsIgnoreCase("null"))
							Picasso.with(getBaseContext()).load(userProfile.userPathBakground).into(imageView);
						LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(new Intent("event-avatar-changed"));
					}
				}
			}
		}
	}

	@Override
	public boolean headerHasChatLayout() {
		return chatLayout != null && chatLayout.getVisibility() == View.VISIBLE;
	}

}
