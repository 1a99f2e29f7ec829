/*
 * Checks the invite flows. A filtered request opens a dialog whose suggestions are the user's
 * friends outside the filter, and a completed dialog is reported to the game server with the IGG
 * id, the Facebook id and the invited ids. A user with no friends gets no dialog, and a closed
 * dialog sends no report. Inviting chosen friends reports 1 when sent and 2 when cancelled.
 */
package com.lansania.col2ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InviteTest extends AppHost
{
	/**
	 * Wraps one id in the Vector the bridge takes; idle runs the posted work so the dialog exists
	 * before it is read.
	 */
	private static void sendFilteredRequest(String strFilter)
	{
		Vector<String> vectFilter = new Vector<String>();
		vectFilter.add(strFilter);
		col.s_Facebook.sendFilteredRequest(vectFilter, "Play with me");
		idle();
	}

	@Test
	public void aFilteredInviteSuggestsTheOtherFriendsAndIsReported() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		sendFilteredRequest("102");
		Uri dialog = Uri.parse(dialogUrl());
		assertEquals("Play with me", dialog.getQueryParameter("message"));
		// The TOKEN-ANN user's friends are 102 and 103, so filtering out 102 leaves 103.
		assertEquals("103", dialog.getQueryParameter("suggestions"));

		// The ids come back as to[0] and to[1], URL-encoded; the report keeps their order, giving
		// "103,102".
		answerDialog("fbconnect://success?request=123&to%5B0%5D=103&to%5B1%5D=102");
		// The report reaches the game server asynchronously, so this polls for up to 20 seconds.
		long lEnd = System.currentTimeMillis() + 20000;
		while (s_gameServer.m_listReports.isEmpty() && System.currentTimeMillis() < lEnd)
		{
			Thread.sleep(20);
		}
		// iggid is the one startHost sets, and 101 is the id of the TOKEN-ANN user.
		assertEquals(Map.of("iggid", "IGG-7", "fb_id", "101", "invite_arr", "103,102"), s_gameServer.m_listReports.get(0));
	}

	@Test
	public void aUserWithNoFriendsGetsNoDialog() throws Exception
	{
		login("TOKEN-IDA", "public_profile,user_friends");
		// If the newest dialog is still the login one afterwards, no invite dialog was opened.
		Dialog loginDialog = ShadowDialog.getLatestDialog();
		sendFilteredRequest("102");
		assertSame(loginDialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aClosedDialogSendsNoReport() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		sendFilteredRequest("102");
		answerDialog(null);
		// An absence cannot be awaited, so a fixed pause gives any report time to arrive.
		Thread.sleep(500);
		assertTrue(s_gameServer.m_listReports.isEmpty());
	}

	@Test
	public void invitingChosenFriendsIsSentOrAnErrorWhenCancelled() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		col.s_Facebook.setInvateMsg("Come");
		col.s_Facebook.setInvateIds("102,103");
		col.s_Facebook.inviteFbFriends();
		Uri dialog = Uri.parse(dialogUrl());
		assertEquals("Come", dialog.getQueryParameter("message"));
		assertEquals("102,103", dialog.getQueryParameter("to"));
		answerDialog("fbconnect://success?request=55&to%5B0%5D=102&to%5B1%5D=103");
		assertArrayEquals(new Object[] {"inviteFbFriendsCallBack", 1}, calls("inviteFbFriendsCallBack").get(0));

		col.s_Facebook.inviteFbFriends();
		answerDialog(null);
		// The second call, from the cancelled dialog, reports 2.
		assertArrayEquals(new Object[] {"inviteFbFriendsCallBack", 2}, calls("inviteFbFriendsCallBack").get(1));
	}

	@Test
	public void noInviteDialogOpensWithoutAnOpenSession()
	{
		launch(null);
		col.s_Facebook.inviteFbFriends();
		// No login ran in this test, so no dialog of any kind was ever shown.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
