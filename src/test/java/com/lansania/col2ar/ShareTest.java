/*
 * Checks sharing through Facebook's feed dialog. The game gets shareCallback with type 0 and
 * result 1 only when the redirect carries a post id, and 0 otherwise. A closed dialog or an error
 * redirect also closes the session, and a closed dialog clears the cached token too. A share with
 * no session logs in first, and a failed login there is reported only as not posted. The key hash
 * is logged as the Base64 SHA-1 of each signing certificate.
 */
package com.lansania.col2ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.net.Uri;

import com.facebook.Session;
import com.facebook.SessionState;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ShareTest extends AppHost
{
	private static final Object[] s_Posted = {"shareCallback", 0, 1};
	private static final Object[] s_NotPosted = {"shareCallback", 0, 0};

	/**
	 * Sets all four share fields before sharing; idle lets the posted dialog open before it is
	 * read.
	 */
	private static void share()
	{
		col.s_Facebook.setLink("http://localhost/col2ar");
		col.s_Facebook.setCaption("Cap");
		col.s_Facebook.setDesc("Desc");
		col.s_Facebook.setPic("http://localhost/pic.png");
		col.s_Facebook.shareToFacebook();
		idle();
	}

	@Test
	public void aShareOpensTheFeedDialogAndAPostIsReported() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		share();
		Uri dialog = Uri.parse(dialogUrl());
		assertTrue(dialog.getPath().endsWith("/dialog/feed"));
		assertEquals("Cap", dialog.getQueryParameter("caption"));
		assertEquals("Desc", dialog.getQueryParameter("description"));
		// A randdata parameter holding an integer, possibly negative, is appended to the link and
		// to the picture.
		assertTrue(dialog.getQueryParameter("link").matches("http://localhost/col2ar\\?randdata=-?\\d+"));
		assertTrue(dialog.getQueryParameter("picture").matches("http://localhost/pic.png\\?randdata=-?\\d+"));

		// A post_id in the redirect is what counts as posted.
		answerDialog("fbconnect://success?post_id=101_9");
		assertArrayEquals(s_Posted, calls("shareCallback").get(0));
	}

	@Test
	public void noPostIsNotPostedAndACancelAlsoLogsOut() throws Exception
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		share();
		// A success redirect without post_id is not posted, yet the session stays open.
		answerDialog("fbconnect://success");
		assertArrayEquals(s_NotPosted, calls("shareCallback").get(0));
		assertTrue(Session.getActiveSession().isOpened());

		share();
		answerDialog(null);
		assertArrayEquals(s_NotPosted, calls("shareCallback").get(1));
		assertTrue(Session.getActiveSession().isClosed());
		endProcess();
		launch(null);
		// Only CREATED after a new process, so the cancel also cleared the cached token.
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
	}

	@Test
	public void anErrorIsNotPostedAndLogsOut()
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		share();
		// An error in the redirect is not posted and closes the session.
		answerDialog("fbconnect://success?error=server_error&error_code=2&error_message=down");
		assertArrayEquals(s_NotPosted, calls("shareCallback").get(0));
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void aShareWithNoSessionLogsInThenOpensTheFeedDialog()
	{
		col activity = launch(null).get();
		share();
		answerLogin(activity, granted("TOKEN-ANN", "public_profile,user_friends"));
		// After the login, the feed dialog opens without a second call to share.
		assertTrue(dialogUrl().contains("/dialog/feed?"));
		// A login made for a share does not report facebookLogin.
		assertTrue(calls("facebookLogin").isEmpty());
	}

	@Test
	public void aFailedLoginWhileSharingIsNotPosted()
	{
		col activity = launch(null).get();
		share();
		answerLogin(activity, null);
		// The whole call list is this one not-posted callback, so the failed login itself reports
		// nothing.
		assertArrayEquals(new Object[][] {s_NotPosted}, jniCallback.s_listCalls.toArray());
	}

	@Test
	public void theKeyHashIsTheSha1OfEachSigningCertificate() throws Exception
	{
		col activity = launch(null).get();
		// Any bytes serve here, as only their digest is compared.
		byte[] certificate = {0x30, 0x03, 0x02, 0x01, 0x07};
		// Installs these bytes as the package's only signature.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature(certificate)};
		col.s_Facebook.createKey(activity);
		String strHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
		// The first line under tag "facebook" is the hash with a trailing newline.
		assertEquals("hash key: " + strHash + "\n", ShadowLog.getLogsForTag("facebook").get(0).msg);
	}
}
