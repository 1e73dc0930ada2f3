/*
 * Exercises the match tabs of a team page, the match screen they open and its comment wall,
 * starting from a stored login or a guest. The row helper reads the texts of a visible row, and
 * tapRow clicks it as the ListView's item listener would and then returns whatever activity is
 * current. The poll tests also count server calls to confirm which taps reach the server.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import device.Device;

/** The team tabs 4-7 (matchday, standings, results, poll), the match screen and its comment wall. */
public class MatchesTest extends AppTest {

	/** The texts of a row of the list shown with this id. */
	private List<String> row(String listId, int position) {
		// getChildAt takes a child index, not an adapter position, so only rows currently laid out
		// can be read; position 0 is the first visible row.
		ListView list = (ListView) device.find(listId);
		return Device.texts(list.getChildAt(position));
	}

	private Activity tapRow(String listId, int position) {
		ListView list = (ListView) device.find(listId);
		// performItemClick hands the row view, position and id to the list's item listener;
		// waiting for idle lets the opened screen become current before it is returned.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		device.waitIdle();
		return device.current();
	}

	@Test
	public void theMatchdayTabListsTheTeamsNextRoundAndATapOpensTheMatch() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("MATCHDAY");
		assertEquals("Matchday 3", ((TextView) device.find("match_list_title")).getText().toString());
		assertEquals("[Blue Harbour, vs, Green Valley]", row("match_list", 0).subList(0, 3).toString());
		List<String> redLions = row("match_list", 1);
		assertEquals("[Red Lions, vs, Golden Eagles]", redLions.subList(0, 3).toString());

		assertTrue(tapRow("match_list", 1) instanceof MatchActivity);
		// The match header must show exactly the same texts as the tapped row, in the same order.
		assertEquals(redLions, Device.texts(device.find("match_header")));
	}

	@Test
	public void theResultsTabOfATeamPageListsItsPlayedMatchesNewestFirst() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Teams");
		device.tap("Blue Harbour");
		device.tap("RESULTS");
		List<String> newest = row("match_list", 0);
		assertEquals("[Golden Eagles, 1 - 3, Full time, Blue Harbour]", newest.subList(0, 4).toString());
		// Newest first: the 1 - 3 result comes before the 2 - 1 one, and the count shows no other
		// played match is listed.
		assertEquals("[Red Lions, 2 - 1, Full time, Blue Harbour]", row("match_list", 1).subList(0, 4).toString());
		assertEquals(2, ((ListView) device.find("match_list")).getCount());

		assertTrue(tapRow("match_list", 0) instanceof MatchActivity);
		assertEquals(newest, Device.texts(device.find("match_header")));
	}

	@Test
	public void theStandingsTabRanksTheFansByPointsWithTheUsersOwnRowFirstAndHighlighted() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("STANDINGS");
		// The user's own row (rank 2, 12 points) is put on top ahead of the ranking, so it appears
		// both at position 0 and again at position 2.
		assertEquals("[2, jdoe, 12]", row("classification_list", 0).toString());
		assertEquals("[1, ann, 20]", row("classification_list", 1).toString());
		assertEquals("[2, jdoe, 12]", row("classification_list", 2).toString());
		ListView list = (ListView) device.find("classification_list");
		// Only the top copy of the own row gets the highlight background; ranked rows stay white.
		assertEquals(0xfffff8d5, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.layoutContainer).getBackground()).getColor());
		assertEquals(0xffffffff, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.layoutContainer).getBackground()).getColor());
	}

	@Test
	public void aVoteInThePollTabShowsTheCountsOnceAndForAll() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("POLL");
		assertTrue(texts().contains("Who is the player of the month?"));
		assertFalse(texts().contains("1 votes (50%)"));
		device.tap("Bruno Vidal");
		// Once voted, the counts appear: the text occurs more than once, with its first and last
		// places two texts apart.
		assertEquals(2, texts().lastIndexOf("1 votes (50%)") - texts().indexOf("1 votes (50%)"));

		// the vote stays: a new start shows the counts, and the options no longer vote
		device.launch();
		device.tap("POLL");
		assertEquals(2, texts().lastIndexOf("1 votes (50%)") - texts().indexOf("1 votes (50%)"));
		device.tap("Alex Stone");
		// The earlier vote stays recorded, so tapping another option sends nothing and the vote
		// endpoint has still been called only once.
		assertEquals(1, server.calls("poll/votePollFanscup"));
	}

	@Test
	public void aGuestWhoVotesGetsTheLoginDialogAndNoVoteIsCounted() {
		storeGuest("7", "Red Lions");
		device.launch();
		device.tap("POLL");
		device.tap("Bruno Vidal");
		assertTrue(dialog().contains("Login required"));
		// A guest's tap is stopped before any request is made.
		assertEquals(0, server.calls("poll/votePollFanscup"));
	}

	@Test
	@Config(qualifiers = "h640dp") // a phone's height: the replies list shows below the scoreboard and the comment
	public void theMatchWallTakesACommentOnTheFavouriteTeamsSideAndCountsIt() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("RESULTS");
		// Green Valley - Red Lions: the user's team plays away
		assertTrue(tapRow("match_list", 0) instanceof MatchActivity);
		assertTrue(texts().contains("0 comments"));
		device.type("comment", "Great game");
		device.tap("send");
		assertTrue(texts().contains("1 comments"));
		assertTrue(texts().contains("Great game"));

		// a tapped comment shows its replies and takes one
		device.tap("Great game");
		device.type("comment", "Agreed");
		device.tap("send");
		// The reply lists below its comment, and the counter of the replies view reads 1.
		assertTrue(texts().indexOf("Great game") < texts().indexOf("Agreed"));
		assertEquals("1", ((TextView) device.find("comments")).getText().toString());
		device.back();

		// a match comment names its author by user_id
		device.tap("jdoe");
		assertTrue(device.current() instanceof ProfileActivity);
		// The author tap passes user id 42 to the profile in the userID extra.
		assertEquals("42", device.current().getIntent().getStringExtra("userID"));
	}
}
