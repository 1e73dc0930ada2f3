/*
 * Tests photo and video albums on team, player and profile pages, the swipeable detail screen,
 * likes, sharing and uploads. Set-up uploads photos through the API with the logged-in user's
 * token, so storeLogin must run before uploadPhotos, and results are checked both on screen and by
 * reading the newest photo back from the server. Helpers count grid cells, reach the detail pager
 * and flatten all window texts into one string for substring checks.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.elvovel.api.ResponseParser;
import com.elvovel.api.photos.UploadPhotoFanscup;
import com.elvovel.api.profile.GetPhotosUserFanscup;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** Photos and videos: the team and player tabs, a profile's grids, the detail screen and the upload. */
public class MultimediaTest extends AppTest {

	/** Set-up: the logged-in user uploads photos "Photo 1".."Photo n" to the Red Lions (the last is the newest). */
	private void uploadPhotos(int count) {
		String token = token();
		for (int i = 1; i <= count; i++) {
			Answer answer = new Answer();
			// Every upload must answer status 200; titles run from Photo 1 upward, each sent to
			// site 7.
			assertEquals(200, ResponseParser.getStatusCode(call(new UploadPhotoFanscup(answer, token, Device.MEDIA, "Photo " + i, "7"), answer)));
		}
	}

	/** jdoe's newest photo as the server now gives it. */
	private JSONObject newestPhotoOfJdoe() {
		Answer answer = new Answer();
		String token = token();
		// Asks for user 42's photos with no paging value and takes the first item, the newest.
		return call(new GetPhotosUserFanscup(answer, token, "42", null), answer).optJSONObject("data")
				.optJSONArray("collection").optJSONObject(0);
	}

	private int cells() {
		// Counts how often square_relative_layout occurs among what Device.pictures reports for
		// the whole window; it falls to 0 once no grid is shown.
		return Collections.frequency(Device.pictures(device.current().getWindow().getDecorView()), "square_relative_layout");
	}

	private ViewPager detailPager() {
		assertTrue(device.describe(), device.current() instanceof MultimediaDetailActivity);
		return (ViewPager) device.find("multimedia_pager");
	}

	private String shown() {
		// The list's toString joins texts with a comma and a space, so a check such as Training, 2
		// photos matches two adjacent texts, an album title followed by its count.
		return Device.texts(device.current().getWindow().getDecorView()).toString();
	}

	@Test
	public void teamPhotosTabGoesFromAlbumsToThePagedItemsToTheDetailAndBackToTheAlbums() {
		storeLogin("jdoe", "secret1");
		uploadPhotos(11);
		device.launch();
		device.tap("PHOTOS");
		device.tap("Uploads");
		assertEquals(11, cells());
		// Cell 10 is the eleventh; the pager opens on item 10 and holds all 11.
		device.tap("square_relative_layout", 10);
		assertEquals(10, detailPager().getCurrentItem());
		assertEquals(11, detailPager().getAdapter().getCount());
		device.back();
		assertEquals(11, cells());
		device.back();
		assertTrue(device.current() instanceof HomeActivity);
		// Two backs return from the detail to the grid and then from the grid to the album list,
		// where no cell remains.
		assertEquals(0, cells());
		assertTrue(shown().contains("Training, 2 photos"));
	}

	@Test
	public void playerVideosTabOpensTheDetailWhosePlayButtonPlaysTheVideo() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Players");
		device.tap("Alex Stone");
		device.tap("VIDEOS");
		device.tap("Stone skills");
		device.tap("square_relative_layout", 0);
		assertEquals(1, detailPager().getAdapter().getCount());
		device.tap("detail_play");
		// Play starts an ACTION_VIEW intent that leaves the app, read through device.outside(),
		// whose data ends with the video's path.
		assertEquals(Intent.ACTION_VIEW, device.outside().getAction());
		assertTrue(device.outside().getDataString().endsWith("/video/301.mp4"));
		device.back();
		device.back();
		assertTrue(device.current() instanceof TeamPlayerProfileActivity);
		assertEquals(0, cells());
		assertTrue(shown().contains("Stone skills, 1 videos"));
	}

	@Test
	public void aLikeInTheDetailOpenedFromTheFeedIsStoredAndShownOnTheFeedRowAndUndone() {
		storeLogin("jdoe", "secret1");
		uploadPhotos(1);
		device.launch();
		device.tap("card_view_multimedia");
		device.tap("multimedia_like");
		assertEquals("1", newestPhotoOfJdoe().optString("numlikes"));
		device.back();
		assertTrue(shown().contains("Photo 1, 1 likes"));
		device.tap("card_view_multimedia");
		// Once liked, the detail offers Unlike, and tapping it returns the server's count to 0.
		device.tap("Unlike");
		assertEquals("0", newestPhotoOfJdoe().optString("numlikes"));
		device.back();
		assertFalse(shown().contains("1 likes"));
	}

	@Test
	public void theDetailOpensTheItemsCommentsAndSharesItsLink() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("PHOTOS");
		device.tap("Training");
		device.tap("square_relative_layout", 1);
		device.tap("multimedia_share");
		// The outgoing intent carries the text intent in EXTRA_INTENT, and its text is photo 201's
		// share link.
		Intent shared = device.outside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://127.0.0.1:8089/share/photos/201", shared.getStringExtra(Intent.EXTRA_TEXT));
		device.tap("multimedia_comments");
		assertTrue(device.current() instanceof MultimediaCommentsActivity);
		Intent intent = device.current().getIntent();
		// The comments screen gets the photo id, the site and the photo's title as extras.
		assertEquals("201", intent.getStringExtra("photoId"));
		assertEquals("7", intent.getStringExtra("pageFanscupId"));
		assertEquals("Set pieces", intent.getStringExtra("title"));
	}

	@Test
	public void aGuestLikingInTheDetailGetsTheLoginDialogAndNothingIsSent() {
		storeGuest("7", "Red Lions");
		device.launch();
		device.tap("PHOTOS");
		device.tap("Training");
		device.tap("square_relative_layout", 0);
		device.tap("multimedia_like");
		assertNotNull(device.shownDialog());
		// The guest's like changes nothing on the server: the newest photo of user 42 still has 0
		// likes.
		assertEquals("0", newestPhotoOfJdoe().optString("numlikes"));
	}

	@Test
	public void aProfilesPhotoGridPagesByLastUpToTheLastPageAndOpensTheDetail() {
		storeLogin("jdoe", "secret1");
		uploadPhotos(6);
		device.launch();
		device.tap("textViewSlidingMenuHeaderTitle");
		device.tap("PHOTOS");
		device.tap("square_relative_layout", 7);
		// The six uploads plus the two photos the profile already had make 8; cell 7 opens item 7,
		// the last.
		assertEquals(7, detailPager().getCurrentItem());
		assertEquals(8, detailPager().getAdapter().getCount());
		assertTrue(shown().contains("Stone celebrates"));
	}

	@Test
	public void aTapInAnotherUsersGridOpensOneDetailThoughTheOwnProfileBelowHasAGridToo() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("textViewSlidingMenuHeaderTitle");
		HomeTest.tapInRow(device, "See you at the derby!", R.id.feed_user_name); // ann's message on the wall
		device.tap("PHOTOS");
		device.tap("square_relative_layout", 0);
		assertTrue(shown().contains("Set pieces"));
		device.back();
		// One back returns to a profile, so a single detail opened even though the own profile's
		// grid lies below in the stack.
		assertTrue(device.current() instanceof ProfileActivity);
	}

	@Test
	public void aTakenPhotoIsUploadedToTheChosenTeamAndShowsInItsFeedAndAlbum() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.item("take_photo");
		Activity upload = device.current();
		assertNotNull(((ImageView) device.find("upload_preview")).getDrawable());
		device.type("upload_title", "Derby day");
		device.tap("upload_send");
		assertEquals("Photo uploaded successfully", ShadowToast.getTextOfLatestToast());
		// The upload screen finishes with RESULT_OK, and the feed below then shows the new post.
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		assertTrue(shown().contains("uploaded a photo"));
		assertTrue(shown().contains("Derby day"));
		device.tap("PHOTOS");
		device.tap("Uploads");
		assertEquals(1, cells());
	}

	@Test
	public void aVideoFromTheGalleryIsUploadedToTheTeamsVideosWhichReloadItsAlbums() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("VIDEOS");
		// No Uploads album exists before, so its appearance afterwards comes from the new video.
		assertFalse(shown().contains("Uploads"));
		device.item("pick_video");
		device.tap("upload_send");
		assertEquals("Video uploaded successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(device.current() instanceof HomeActivity);
		assertTrue(shown().contains("Uploads, 1 videos"));
	}

	@Test
	public void cancelClosesTheUploadWithoutSending() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.item("pick_photo");
		device.tap("upload_cancel");
		assertTrue(device.current() instanceof HomeActivity);
		device.tap("PHOTOS");
		assertFalse(shown().contains("Uploads"));
	}
}
