/*
 * Turns the mode number from the launching intent into a camera or gallery request, copies what
 * comes back into one fixed cache file, previews it, and uploads it with a title and the team
 * chosen in the spinner. Control runs from onCreate to startPicker, then onActivityResult and
 * copyToCache, then showPreview. The send button then calls upload, and UploadListener closes the
 * screen after a good reply. Only the cache file's path survives recreation, so a rotated screen
 * shows the preview again instead of reopening the picker. isVideo() decides the picker, the cache
 * file name, the preview method and which upload request is built.
 */
package com.elvovel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.photos.UploadPhotoFanscup;
import com.elvovel.api.videos.UploadVideoFanscup;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.TeamSpinnerAdapter;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Publishes a photo or a video on a team page. The "mode" extra picks the source: 1 take a photo,
 * 2 a photo from the gallery, 3 record a video, 4 a video from the gallery. The picked media is
 * copied to the cache, shown, given a title and a team, and uploaded.
 */
public class UploadActivity extends FanscupActivity {

	/**
	 * Request code that onActivityResult checks, so results for any other request go on to the
	 * superclass.
	 */
	private static final int REQUEST_MEDIA = 1;
	private static final String STATE_FILE = "upload file";

	/**
	 * Defaults to 1 when the extra is missing. Any value other than 1, 3 or 4 takes the
	 * gallery-photo branch in startPicker, and isVideo() is true only for 3 and 4.
	 */
	private int mode;
	/**
	 * Null until a pick has been copied. upload() does nothing while it is null.
	 */
	private File file;
	private Spinner teamSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload, true);
		mode = getIntent().getIntExtra("mode", 1);
		getSupportActionBar().setTitle(isVideo() ? R.string.upload_video_title : R.string.upload_photo_title);

		// Destination: the favourite team first, then the followed ones.
		ArrayList<Team> teams = new ArrayList<Team>();
		UserProfile profile = session.getUserProfile();
		if (session.getFavoriteTeam() != null) {
			teams.add(session.getFavoriteTeam());
		}
		if (profile != null && profile.favoriteTeams != null) {
			for (Team team : profile.favoriteTeams) {
				// contains relies on Team.equals, so the favourite is left out of the followed
				// list only as far as that equality recognises it as the same team.
				if (!teams.contains(team)) {
					teams.add(team);
				}
			}
		}
		teamSpinner = (Spinner) findViewById(R.id.upload_team);
		teamSpinner.setAdapter(new TeamSpinnerAdapter(this, teams));

		findViewById(R.id.upload_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		findViewById(R.id.upload_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// There are three cases. A saved path shows its preview without the picker. A saved state
		// without a path (recreated while the picker was open) does nothing and waits for
		// onActivityResult. A fresh start opens the picker.
		if (savedInstanceState != null && savedInstanceState.getString(STATE_FILE) != null) {
			file = new File(savedInstanceState.getString(STATE_FILE));
			showPreview();
		} else if (savedInstanceState == null) {
			startPicker();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (file != null) {
			outState.putString(STATE_FILE, file.getPath());
		}
	}

	private boolean isVideo() {
		return mode == 3 || mode == 4;
	}

	private void startPicker() {
		Intent intent;
		switch (mode) {
		case 1:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			break;
		case 3:
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			break;
		case 4:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			break;
		default:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			break;
		}
		try {
			// ActivityNotFoundException is thrown when no installed app handles the intent. With
			// nothing to upload, the screen closes after the toast.
			startActivityForResult(intent, REQUEST_MEDIA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_MEDIA) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A cancelled or failed pick also closes the screen, since there is no media to work with.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		file = copyToCache(data);
		if (file == null) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		showPreview();
	}

	/**
	 * The media the camera or gallery returned (a content or file Uri, or a camera's small
	 * picture) as a file of our own, or null.
	 */
	private File copyToCache(Intent data) {
		// The name is fixed per media type, so each pick overwrites the previous copy in the cache
		// directory.
		File copy = new File(getCacheDir(), isVideo() ? "upload.mp4" : "upload.jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			out = new FileOutputStream(copy);
			// A returned Uri takes priority over the "data" extra. A camera app that returns only
			// a small bitmap there has it compressed to JPEG at quality 90 instead.
			Uri uri = data == null ? null : data.getData();
			Object thumbnail = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
			if (uri != null) {
				in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} else if (thumbnail instanceof Bitmap) {
				((Bitmap) thumbnail).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				return null;
			}
			return copy;
		} catch (Exception e) {
			return null;
		} finally {
			// Both streams are closed whichever path was taken, and errors on close are ignored.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void showPreview() {
		Bitmap preview;
		if (isVideo()) {
			preview = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size into options; its null return value is
			// ignored.
			options.inJustDecodeBounds = true;
			decode(options);
			options.inSampleSize = 1;
			// The sample size doubles until both sides fit within 1024. Example: 3000x2000 goes 1
			// → 2 (1500 still too wide) → 4 (750x500), so the decoder returns about 750x500. If
			// the size pass failed, width and height are not above 1024 and the loop does not run.
			while (options.outWidth / options.inSampleSize > 1024 || options.outHeight / options.inSampleSize > 1024) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			preview = decode(options);
		}
		ImageView imageView = (ImageView) findViewById(R.id.upload_preview);
		// A null preview, from a failed video thumbnail or image decode, shows the placeholder
		// drawable.
		if (preview != null) {
			imageView.setImageBitmap(preview);
		} else {
			imageView.setImageResource(R.drawable.empty);
		}
	}

	private Bitmap decode(BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void upload() {
		// Nothing happens before a file exists, or when the spinner is empty because the user has
		// neither a favourite nor a followed team.
		if (file == null || teamSpinner.getSelectedItem() == null) {
			return;
		}
		String title = ((EditText) findViewById(R.id.upload_title)).getText().toString().trim();
		// The chosen team's item_id is sent as the page the media is published on.
		String pageFanscupId = ((Team) teamSpinner.getSelectedItem()).item_id;
		String token = session.getToken(getBaseContext());
		showActionProgresDialog(getString(R.string.please_wait_ellipsis));
		Method method;
		if (isVideo()) {
			method = new UploadVideoFanscup(new UploadListener(), token, file, title, pageFanscupId);
		} else {
			method = new UploadPhotoFanscup(new UploadListener(), token, file, title, pageFanscupId);
		}
		AsyncTaskHelper.startMyTask(method);
	}

	private class UploadListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			hideActionProgresDialog();
			// Once the screen is closing, the reply is ignored apart from dismissing the dialog
			// above.
			if (isFinishing()) {
				return;
			}
			int status = ResponseParser.getStatusCode(response);
			// Status 1003 is handled by invalidTokenGoToLogin instead of a toast.
			if (status == 1003) {
				invalidTokenGoToLogin();
				return;
			}
			// On any other failure the helper shows the error and returns null, and the screen
			// stays open so the user can send again.
			if (ResponseParser.getJSONObjectDataOrToastError(UploadActivity.this, response) != null) {
				Toast.makeText(UploadActivity.this, isVideo() ? R.string.video_successfully_uploaded
						: R.string.photo_successsfully_uploaded, Toast.LENGTH_LONG).show();
				// Open feeds reload and show the new item.
				LocalBroadcastManager.getInstance(UploadActivity.this).sendBroadcast(new Intent("event-message_send"));
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
