/*
 * Drives the comment screens end to end. Each test stores a login or guest session, launches the
 * app, opens an item's comments from a feed row and acts through the Device. It then checks both
 * the screen and the server's stored comments through GetCommentsFanscup. Set-up comments are
 * written through InsertCommentFanscup before launch, so the app's first load already sees them.
 * Helpers find the shown CommentsFragment and its list, post through the comment field and send
 * button, and read the activity's result code.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.InsertCommentFanscup;
import com.elvovel.api.profile.GetUserFeed;
import com.elvovel.widget.CommentsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import device.Device;

/** Issue 8: the comment screens of news, photos and wall messages, replies, and their rules. */
public class CommentsTest extends AppTest {

	/** Opens the comments of the shown feed's row with this text by its comment button. */
	private void commentsOf(String rowText) {
		HomeTest.tapInRow(device, rowText, R.id.feed_comment_layout);
	}

	/** The server's first page of comments on the item. */
	private JSONObject stored(String area, String itemId) {
		Answer answer = new Answer();
		// Always asks for page 1, so only the records total and the first page's collection can be
		// checked through it.
		return call(new GetCommentsFanscup(area, answer, token(), itemId, "7", 1), answer).optJSONObject("data");
	}

	private CommentsFragment commentsFragment() {
		// Returns the first CommentsFragment the current activity's fragment manager holds, or
		// null when none is shown, in which case commentsList throws.
		for (Fragment f : ((FanscupActivity) device.current()).getSupportFragmentManager().getFragments()) {
			if (f instanceof CommentsFragment) return (CommentsFragment) f;
		}
		return null;
	}

	private RecyclerView commentsList() {
		return (RecyclerView) commentsFragment().getView().findViewById(R.id.list);
	}

	private static int rowOf(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows attached as children are searched, so a matching row scrolled out of view
			// gives -1. The result is an adapter position, not a child index.
			if (Device.texts(list.getChildAt(i)).contains(text)) return list.getChildAdapterPosition(list.getChildAt(i));
		}
		return -1;
	}

	private void post(String text) {
		device.type("comment", text);
		device.tap("send");
	}

	private boolean dialogShows(int title) {
		Dialog dialog = device.shownDialog();
		// This is false when no dialog is shown, so a test can tell a silent refusal apart from a
		// shown one.
		return dialog != null && Device.texts(dialog.getWindow().getDecorView()).contains(RuntimeEnvironment.getApplication().getString(title));
	}

	private static int resultOf(Activity activity) {
		return shadowOf(activity).getResultCode();
	}

	@Test
	public void photoCommentsAreReadAndPosted() {
		storeLogin("jdoe", "secret1");
		device.launch();
		commentsOf("Warm up");
		assertTrue(texts().containsAll(Arrays.asList("Warm up", "Nice shot")));
		post("Great photo");
		// The posted comment appears above the older one, so the list shows the newest first.
		assertTrue(texts().indexOf("Great photo") < texts().indexOf("Nice shot"));
		// Three on the server after posting shows the comment was stored, not only shown.
		assertEquals(3, stored(GetCommentsFanscup.AREA_PHOTOS, "200").optInt("records"));
		// After a post, the comment screen's activity holds result code 1. The other posting tests
		// end with the same check.
		assertEquals(1, resultOf(device.current()));
	}

	@Test
	public void aWallMessageCommentIsReadAndPosted() {
		storeLogin("jdoe", "secret1");
		device.launch();
		Answer answer = new Answer();
		JSONObject wall = call(new GetUserFeed(answer, token(), "42", true, null), answer).optJSONObject("data")
				.optJSONObject("feed").optJSONObject("feed");
		String messageId = null;
		// Scans the feed's keys for one starting with "message". If several match, the one
		// iterated last wins, since each match overwrites messageId.
		for (java.util.Iterator<String> keys = wall.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (key.startsWith("message")) messageId = wall.optJSONArray(key).optJSONObject(0).optString("o_id");
		}
		device.tap("textViewSlidingMenuHeaderTitle"); // ann's message on the own profile's wall
		commentsOf("See you at the derby!");
		post("See you there");
		assertTrue(texts().contains("See you there"));
		assertEquals(1, stored(GetCommentsFanscup.AREA_PROFILE, messageId).optInt("records"));
		assertEquals(1, resultOf(device.current()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRowReboundToAnAuthorWithNoPhotoShowsTheDefaultAvatar() throws Exception {
		storeLogin("jdoe", "secret1");
		device.launch();
		commentsOf("Warm up"); // ann's "Nice shot", then "Lovely light" by an account now gone
		RecyclerView list = commentsList();
		RecyclerView.ViewHolder annsRow = list.findViewHolderForAdapterPosition(rowOf(list, "Nice shot"));
		ImageView avatar = (ImageView) annsRow.itemView.findViewById(R.id.avatar);
		Drawable.ConstantState noPhoto = RuntimeEnvironment.getApplication().getDrawable(R.drawable.user).getConstantState();
		// Waits up to 50 rounds of 100 ms for the author's photo to replace the default user
		// drawable, since the photo loads asynchronously.
		for (int i = 0; i < 50 && avatar.getDrawable().getConstantState() == noPhoto; i++) {
			Thread.sleep(100);
			device.waitIdle();
		}
		// Drawables from the same resource share a ConstantState, so comparing identity with
		// noPhoto tells the default avatar apart from a loaded photo.
		assertNotSame(noPhoto, avatar.getDrawable().getConstantState());
		((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(annsRow, rowOf(list, "Lovely light"));
		// After the same holder is rebound to the photo-less row, the avatar must fall back to the
		// default drawable. The earlier photo must neither stay nor arrive late.
		Thread.sleep(300);
		device.waitIdle();
		assertTrue(Device.texts(annsRow.itemView).contains("Lovely light"));
		assertSame(noPhoto, avatar.getDrawable().getConstantState());
	}

	@Test
	public void aTappedCommentShowsItsRepliesAndTakesOne() {
		storeLogin("jdoe", "secret1");
		device.launch();
		commentsOf("STONE SIGNS A NEW CONTRACT");
		// Tapping a comment's text opens its replies. A new reply is added below the existing
		// ones, the reverse of the comment list's order.
		device.tap("Great news!");
		assertTrue(texts().containsAll(Arrays.asList("Great news!", "Indeed")));
		post("Agreed");
		assertTrue(texts().indexOf("Indeed") < texts().indexOf("Agreed"));
		// The counter shows 2 after one existing reply and one new one.
		assertEquals("2", ((TextView) device.find("comments")).getText().toString());
		// Entry 1 of the first page is the same entry the guest test checks, where it holds 1
		// reply. One more reply makes it 2.
		assertEquals(2, stored(GetCommentsFanscup.AREA_NEWS, "100").optJSONArray("collection").optJSONObject(1).optInt("num_subcomments"));
		assertEquals(1, resultOf(device.current()));
		// Going back leaves the replies and shows the item's comment list again, including another
		// of its comments.
		device.back();
		assertTrue(texts().contains("He is overrated"));
	}

	@Test
	public void commentsLoadPageByPageAndStopAtTheLast() {
		storeLogin("jdoe", "secret1");
		commentOnTicketSale(11);
		device.launch();
		commentsOf("TICKET SALE OPENS");
		RecyclerView list = commentsList();
		// 11 comments give a first page of 10 plus two ad rows, leaving "Comment 1", the oldest,
		// for the next page.
		assertEquals(12, list.getAdapter().getItemCount()); // 10 comments and 2 ad rows
		// Requests are counted from here, so the first load is not included.
		int requests = server.calls("news/getCommentsFanscup");
		// Scrolling to the end three times must trigger only one more load. The second page holds
		// the last comment, and no further page may be asked for.
		for (int i = 0; i < 3; i++) {
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			device.waitIdle();
		}
		// 12 + 1 = 13, so the second page adds exactly the one remaining comment and no extra ad
		// row.
		assertEquals(13, list.getAdapter().getItemCount());
		assertTrue(Device.texts(list).contains("Comment 1"));
		assertEquals(requests + 1, server.calls("news/getCommentsFanscup"));
	}

	/** Set-up: the session's user writes "Comment 1".."Comment n" on the news "Ticket sale opens" (the last is the newest). */
	private void commentOnTicketSale(int count) {
		for (int i = 1; i <= count; i++) {
			Answer answer = new Answer();
			call(new InsertCommentFanscup(GetCommentsFanscup.AREA_NEWS, answer, token(), "101", "7", "Comment " + i), answer);
		}
	}

	/** The comment bodies the shown comments list holds, loaded pages included. */
	private List<String> loadedComments() {
		List<String> bodies = new ArrayList<>();
		JSONArray rows = ((CommentsAdapter) commentsList().getAdapter()).getArray();
		for (int i = 0; i < rows.length(); i++) {
			// Only rows with a comment_body count, so ad rows are left out.
			if (rows.optJSONObject(i).has("comment_body")) bodies.add(rows.optJSONObject(i).optString("comment_body"));
		}
		return bodies;
	}

	@Test
	public void aPostedCommentKeepsEveryLoadedComment() {
		storeLogin("jdoe", "secret1");
		commentOnTicketSale(11);
		device.launch();
		commentsOf("TICKET SALE OPENS");
		// Loads the second page first, so the post happens with all 11 comments loaded.
		commentsList().scrollToPosition(commentsList().getAdapter().getItemCount() - 1);
		device.waitIdle();
		post("Comment 12");
		// 11 loaded comments plus the new one make 12. Reloading only the first page would instead
		// hold Comment 12 down to Comment 3 and drop "Comment 2".
		assertEquals(12, loadedComments().size());
		assertTrue(loadedComments().contains("Comment 2"));
	}

	@Test
	public void anAnswerForTheItemShownBeforeIsDropped() {
		storeLogin("jdoe", "secret1");
		commentOnTicketSale(1);
		device.launch();
		commentsOf("STONE SIGNS A NEW CONTRACT");
		// update with no arguments reloads the item shown now, and its answer arrives only after
		// the switch below.
		commentsFragment().update(); // its answer comes after the item changed
		commentsFragment().update("101", "7");
		device.waitIdle();
		// Only the newly shown item's single comment may be listed. The late answer for the
		// earlier item must neither replace it nor join it.
		assertEquals(Arrays.asList("Comment 1"), loadedComments());
	}

	@Test
	public void aGuestIsAskedToLogInToCommentOrReply() {
		storeGuest("7", "Red Lions");
		device.launch();
		commentsOf("STONE SIGNS A NEW CONTRACT");
		post("Hello");
		// A guest's comment is refused with the login dialog, and the same holds for the reply
		// attempted below.
		assertTrue(dialogShows(R.string.login_required));
		device.back();
		device.tap("Great news!");
		post("Hello");
		assertTrue(dialogShows(R.string.login_required));
		JSONObject stored = stored(GetCommentsFanscup.AREA_NEWS, "100");
		// The server still holds 2 comments and 1 reply, so neither refused post was sent.
		assertEquals(2, stored.optInt("records"));
		assertEquals(1, stored.optJSONArray("collection").optJSONObject(1).optInt("num_subcomments"));
	}

	@Test
	public void aNonGoldUserSendsNoEmptyCommentAndJoinsOnlyHisTeamsTalk() {
		storeLogin("marco", "secret3");
		device.launch();
		commentsOf("REYES TOP SCORER"); // his team's news, on his Home
		// A comment on the user's own team's news, reached from Home, is accepted and shown.
		post("Go Harbour");
		assertTrue(texts().contains("Go Harbour"));
		device.back();
		device.drawer("Teams");
		device.tap("Red Lions");
		commentsOf("STONE SIGNS A NEW CONTRACT");
		// Sending with an empty field shows no dialog at all, and the final count shows nothing
		// was stored.
		device.tap("send");
		assertNull(device.shownDialog());
		post("Meh");
		// A non-empty comment on another team's news is refused with the participate dialog, and
		// the count of 2 below shows it was not stored.
		assertTrue(dialogShows(R.string.participate_in_your_team));
		assertEquals(2, stored(GetCommentsFanscup.AREA_NEWS, "100").optInt("records"));
	}
}
