/*
 * Checks login as the game sees it through jniCallback. A granted login reports the token with the
 * profile JSON served for it. A missing permission is asked for again before any login is
 * reported. A closed login screen reports failure code 0, a cached token logs in at start without
 * a screen, switching clears that cache, and a refused profile reports nothing.
 */
package com.lansania.col2ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.Test;

public class LoginTest extends AppHost
{
	/**
	 * Call name, token and the profile JSON the server gives for the TOKEN-ANN user.
	 */
	private static final Object[] s_LoginAnn = {"facebookLogin", "TOKEN-ANN", "{\"id\":\"101\",\"name\":\"Ann Lee\"}"};

	@Test
	public void logInGivesTheTokenAndTheProfileServedForIt()
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		assertArrayEquals(s_LoginAnn, calls("facebookLogin").get(0));
	}

	@Test
	public void aPermissionNotGrantedIsAskedAgainAloneThenLogsIn()
	{
		col activity = login("TOKEN-ANN", "public_profile");
		// With user_friends withheld, no login is reported yet.
		assertTrue(calls("facebookLogin").isEmpty());

		String strPage = answerLogin(activity, granted("TOKEN-ANN", "public_profile,user_friends"));
		// The second login page asks only for the scope still missing.
		assertEquals("user_friends", Uri.parse(strPage).getQueryParameter("scope"));
		assertArrayEquals(s_LoginAnn, calls("facebookLogin").get(0));
	}

	@Test
	public void aClosedLoginScreenIsALoginFail()
	{
		col activity = launch(null).get();
		col.s_Facebook.onClickLogin(activity);
		answerLogin(activity, null);
		// Failure code 0 is the first call of all, so nothing was reported before it.
		assertArrayEquals(new Object[] {"facebookLoginFail", 0}, jniCallback.s_listCalls.get(0));
	}

	@Test
	public void aClosedRequestForAMissingPermissionIsALoginFail()
	{
		col activity = login("TOKEN-ANN", "public_profile");
		answerLogin(activity, null);
		// Closing the permission request starts no further login screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertArrayEquals(new Object[] {"facebookLoginFail", 0}, jniCallback.s_listCalls.get(0));
	}

	@Test
	public void aCachedTokenLogsInAtStartWithNoLoginScreen()
	{
		login("TOKEN-ANN", "public_profile,user_friends");
		// endProcess keeps the cached token, which the next launch uses.
		endProcess();
		jniCallback.s_listCalls.clear();

		col activity = launch(null).get();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertArrayEquals(s_LoginAnn, calls("facebookLogin").get(0));
	}

	@Test
	public void switchClearsTheCachedToken()
	{
		col activity = login("TOKEN-ANN", "public_profile,user_friends");
		col.s_Facebook.onClickSwitch(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertArrayEquals(new Object[] {"facebookSwitch"}, jniCallback.s_listCalls.get(jniCallback.s_listCalls.size() - 1));

		endProcess();
		launch(null);
		// Only CREATED, not opened, in the new process, so no cached token was left to open it.
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
	}

	@Test
	public void aProfileRefusedIsNoLogin()
	{
		login("TOKEN-NOBODY", "public_profile,user_friends");
		// The server refuses this token's profile request, so the game gets no login.
		assertTrue(calls("facebookLogin").isEmpty());
	}
}
