/*
 * Checks that launching col creates an active session in CREATED state for the app's id. When
 * col's state is saved while its login screen is up and the process ends, a recreated col restores
 * a new session that is already OPENING.
 */
package com.lansania.col2ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppHost
{
	@Test
	public void startGivesAnActiveSessionThatARecreatedColGetsBack()
	{
		ActivityController<col> controller = launch(null);
		Session session = Session.getActiveSession();
		assertEquals("1234567890", session.getApplicationId());
		assertEquals(SessionState.CREATED, session.getState());

		// the login screen is up when Android saves col's state and ends the process
		col.s_Facebook.onClickLogin(controller.get());
		Bundle state = new Bundle();
		controller.pause().saveInstanceState(state).stop().destroy();
		// Clears the active session as the end of the process does, so only the saved Bundle can
		// carry it over.
		Session.setActiveSession(null);

		launch(state);
		assertNotSame(session, Session.getActiveSession());
		// The restored session resumes the opening that was under way when the state was saved.
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
	}
}
