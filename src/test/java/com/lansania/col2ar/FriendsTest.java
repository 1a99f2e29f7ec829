/*
 * Checks that friend data reaches the game as jniCallback calls. Each test logs in with a token
 * that the local Facebook server maps to a user, calls one bridge method, then waits on the main
 * looper for the callback named after it. The friend list arrives as several calls, one per page,
 * each flagged whether it is the last.
 */
package com.lansania.col2ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FriendsTest extends AppHost
{
	/**
	 * The game must get this body exactly as the server serves it for the friends of the TOKEN-ANN
	 * user.
	 */
	private static final String s_FriendsOfAnn = "{\"data\":[{\"id\":\"102\",\"name\":\"Bob Ray\"},{\"id\":\"103\",\"name\":\"Cid Moe\"}]}";

	@Test
	public void friendsAreTheTokenUsersFriends() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		col.s_Facebook.getfriends();
		assertArrayEquals(new Object[] {"facebookFriends", s_FriendsOfAnn}, await("facebookFriends", 1).get(0));
	}

	@Test
	public void playerFriendsAreTheFirstPageServed() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		col.s_Facebook.getPlayerFriends();
		assertArrayEquals(new Object[] {"fbPlayerFriends", s_FriendsOfAnn}, await("fbPlayerFriends", 1).get(0));
	}

	// A session opened with a token that the server refuses (no profile is asked for it, as
	// user_friends is not granted) makes every Graph request fail.
	@Test
	public void aServerErrorFailsPlayerFriendsAndTheFriendList() throws Exception
	{
		login("TOKEN-NOBODY", "public_profile");
		col.s_Facebook.getPlayerFriends();
		await("fbPlayerFriendsFail", 1);

		// Ends the first col and its session before logging in again, so the friend list request
		// starts from a fresh activity and session.
		endProcess();
		login("TOKEN-NOBODY", "public_profile");
		col.s_Facebook.getFriendList();
		await("getfbFriendListFail", 1);
	}

	@Test
	public void theFriendListComesPageByPageWithEveryInvitableFriendOnce() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		col.s_Facebook.getFriendList();
		// The invitable friends of this user span three pages, so three calls are awaited.
		List<Object[]> listPages = await("getfbFriendList", 3);
		List<String> listIds = new ArrayList<String>();
		for (int i = 0; i < listPages.size(); i++)
		{
			// The boolean third argument is true only on the third page.
			assertEquals(i == 2, listPages.get(i)[2]);
			JSONArray data = new JSONObject((String) listPages.get(i)[1]).getJSONArray("data");
			for (int j = 0; j < data.length(); j++)
			{
				listIds.add(data.getJSONObject(j).getString("id"));
				// The server returns only the id plus the fields a request asks for, so a picture
				// on every entry shows the request asked for it.
				assertTrue(data.getJSONObject(j).has("picture"));
			}
		}
		// Five ids in order across the pages, with none repeated or skipped.
		assertEquals(List.of("AVinv1", "AVinv2", "AVinv3", "AVinv4", "AVinv5"), listIds);
	}

	@Test
	public void aNextPageThatCannotBeFetchedEndsTheList() throws Exception
	{
		launch(null);
		// A next-page link built by hand with a token the server refuses, so the fetch gets a 400.
		col.s_Facebook.executeHttpGet("https://graph." + com.facebook.Settings.getFacebookDomain() + "/v2.2/me/invitable_friends?access_token=TOKEN-NOBODY");
		// A failed page is reported as an empty page marked last, not as a failure.
		assertArrayEquals(new Object[] {"getfbFriendList", "", true}, await("getfbFriendList", 1).get(0));
	}
}
