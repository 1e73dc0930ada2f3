/*
 * Checks the own profile and other users' profiles: header, tabs, following and chat, the enlarged
 * avatar, and changing the avatar or the background through the gallery or camera. tab taps a tab
 * title and then returns the first fragment of the wanted class from the activity's fragment
 * manager, and items counts that fragment's RecyclerView rows. userData and download read back
 * what the server stored, so an upload can be compared byte for byte with Device.MEDIA.
 */
package com.elvovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elvovel.api.profile.GetUserFanscup;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** Own and other users' profiles: header, tabs, photo, avatar and background, chat. */
public class ProfileTest extends AppTest {

	private String text(String id) {
		return ((TextView) device.find(id)).getText().toString();
	}

	private String shown() {
		return Device.texts(device.current().getWindow().getDecorView()).toString();
	}

	/** The profile's tab of this class, once its tab title was tapped. */
	private Fragment tab(String title, Class<? extends Fragment> cls) {
		device.tap(title);
		// The first fragment of the class in the manager's list is returned, whether or not it
		// belongs to the tab just tapped.
		for (Fragment fragment : ((FragmentActivity) device.current()).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(fragment)) {
				return fragment;
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	private int items(Fragment tab, int listId) {
		// The tab must already have its view created.
		return ((RecyclerView) tab.getView().findViewById(listId)).getAdapter().getItemCount();
	}

	/** The user's data as the server serves it now. */
	private JSONObject userData(String userId) {
		Answer answer = new Answer();
		String token = token();
		return call(new GetUserFanscup(answer, token, userId), answer).optJSONObject("data").optJSONObject("user_data");
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// try-with-resources closes the stream even when reading fails.
			return in.readAllBytes();
		}
	}

	@Test
	public void ownProfileShowsTheUsersFeedPhotosVideosNewsAndInformation() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("textViewSlidingMenuHeaderTitle");
		assertTrue(device.current() instanceof ProfileActivity);
		assertEquals("jdoe", text("name_profile"));
		// The tab titles appear as adjacent texts, so they match as one comma-joined string.
		assertTrue(shown(), shown().contains("FEED, PHOTOS, VIDEOS, NEWS, INFORMATION"));
		assertTrue(shown(), shown().contains("STONE SIGNS A NEW CONTRACT"));
		// On the own profile neither the chat nor the follow button is shown.
		assertFalse(device.find("chat_profile").isShown() || device.find("follow_profile").isShown());
		assertEquals(2, items(tab("PHOTOS", MultimediaGridFragmentUser.class), R.id.grid));
		assertTrue(Device.texts(tab("NEWS", NewsListFragment.class).getView()).containsAll(
				java.util.Arrays.asList("Stone signs a new contract", "Vidal back in training")));
		// The information tab's texts must equal this list exactly and in order.
		assertEquals("[Birthday, 21/05/1990, WHY DO YOU LIKE RED LIONS?, My father took me to North Park]",
				Device.texts(tab("INFORMATION", AboutFragment.class).getView()).toString());
	}

	@Test
	public void anotherFanOfTheSameTeamCanBeChattedWithOthersCannot() {
		storeLogin("jdoe", "secret1");
		device.launch();
		HomeTest.tapInRow(device, "STONE SIGNS A NEW CONTRACT", R.id.feed_comment_layout); // marco and ann commented
		device.tap("marco");
		assertEquals("marco", text("name_profile"));
		// Reached from a comment, this commenter's profile shows no chat button.
		assertFalse(device.find("chat_profile").isShown());
		device.back();
		device.tap("ann");
		assertEquals("ann", text("name_profile"));
		device.tap("Follow");
		// Follow switches the button text to Following.
		assertEquals("Following", text("follow_user"));
		device.tap("CHAT");
		assertTrue(device.current() instanceof MessagesActivity);
		// CHAT opens the existing conversation with this user.
		assertTrue(shown(), shown().contains("Hi John, going to the match?"));
	}

	@Test
	public void aProfileThatCannotBeShownCloses() {
		storeLogin("jdoe", "secret1");
		device.launch();
		// No tap opens a profile without a user id or with an unknown one: both are started directly.
		device.start(new Intent(device.current(), ProfileActivity.class));
		assertTrue(device.current() instanceof HomeActivity);
		assertEquals("This profile is not available", ShadowToast.getTextOfLatestToast());
		device.start(new Intent(device.current(), ProfileActivity.class).putExtra("userID", "999"));
		// An unknown id such as 999 also closes the profile and leaves home current.
		assertTrue(device.current() instanceof HomeActivity);
	}

	@Test
	public void tappingTheAvatarEnlargesItAndBackClosesIt() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("textViewSlidingMenuHeaderTitle");
		device.tap("profile_avatar_new");
		assertTrue(device.find("photouser_big").isShown());
		device.back();
		// Back first closes the enlarged avatar instead of leaving the profile.
		assertFalse(device.find("photouser_big").isShown());
		assertTrue(device.current() instanceof ProfileActivity);
	}

	/** A photo app whose pictures have no file path (no DATA column), as cloud galleries give. */
	public static class CloudGallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A single row with only a display name and no DATA column, so the caller gets no file
			// path whatever it asks for.
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"media.png"});
			return cursor;
		}

		/**
		 * The other methods return fixed values and change nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private void chooseAvatarFromGallery() {
		device.tap("changeAvatarIconProfile");
		device.tap("Change profile photo");
		device.tap("Choose from gallery");
	}

	@Test
	public void aPictureFromTheGalleryBecomesTheAvatarOneWithoutAFilePathIsRefused() throws Exception {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("textViewSlidingMenuHeaderTitle");
		String before = userData("42").getString("photo");
		chooseAvatarFromGallery();
		assertTrue(shown(), dialog().contains("Photo uploaded successfully"));
		String avatar = userData("42").getString("photo");
		assertNotEquals(before, avatar);
		// The new avatar downloaded from its URL matches Device.MEDIA byte for byte, and the
		// session keeps the same URL.
		assertArrayEquals(Files.readAllBytes(Device.MEDIA.toPath()), download(avatar));
		assertEquals(avatar, Session.getInstance().getUserProfile().userPathPhoto);

		device.dialog("OK");
		// Registers CloudGallery under the media store authority, so the second pick gets a
		// picture without a file path.
		Robolectric.buildContentProvider(CloudGallery.class).create(MediaStore.AUTHORITY);
		chooseAvatarFromGallery();
		assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(device.current() instanceof ProfileActivity);
		// The refused pick shows an error toast, keeps the profile open and leaves the server's
		// photo unchanged.
		assertEquals(avatar, userData("42").getString("photo"));
	}

	@Test
	public void onlyAPremiumUserChangesTheBackground() throws Exception {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("textViewSlidingMenuHeaderTitle");
		device.item("change_background");
		// A user who is not premium is sent to MoveToPremiumActivity instead of changing the
		// background.
		assertTrue(device.current() instanceof MoveToPremiumActivity);
		assertEquals("", userData("42").getString("user_path_background"));

		server.setPremium("43", 120);
		// Switches the stored login to user 43, now premium, and relaunches.
		storeLogin("ann", "secret2");
		device.launch();
		device.tap("textViewSlidingMenuHeaderTitle");
		device.item("change_background");
		device.tap("Take a photo");
		assertTrue(dialog().contains("Photo uploaded successfully"));
		// The stored background downloads as the same bytes as Device.MEDIA.
		assertArrayEquals(Files.readAllBytes(Device.MEDIA.toPath()), download(userData("43").getString("user_path_background")));
	}
}
