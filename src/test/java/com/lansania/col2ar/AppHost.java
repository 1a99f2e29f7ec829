package com.lansania.col2ar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.FacebookServer;
import server.GameServer;

/**
 * Android's part, played by Robolectric: starts the stand-ins of Facebook's servers and of the
 * game server, points the real SDK at them, launches col and plays the person in Facebook's web
 * dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRequest.class)
public abstract class AppHost
{
	static FacebookServer s_facebookServer = null;
	static GameServer s_gameServer = null;
	private final List<ActivityController<?>> m_listControllers = new ArrayList<ActivityController<?>>();
	private ShadowActivity.IntentForResult m_started;
	private ActivityController<LoginActivity> m_login;

	@Before
	public void startHost() throws Exception
	{
		if (s_facebookServer == null)
		{
			s_facebookServer = new FacebookServer("stubs/server/facebook-users.json",
					System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
			s_gameServer = new GameServer(RuntimeEnvironment.getApplication().getString(R.string.facebook_request_url));
		}
		Settings.setFacebookDomain(s_facebookServer.getDomain());
		Settings.setExecutor(Runnable::run);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		payV2.s_strIggID = "IGG-7";
		jniCallback.s_listCalls.clear();
		s_gameServer.m_listReports.clear();
	}

	@After
	public void stopHost()
	{
		Session session = Session.getActiveSession();
		endProcess();
		if (session != null)
		{
			session.closeAndClearTokenInformation();
		}
	}

	// Ends the activities and the active session, as the end of the app's process does; the
	// cached token stays.
	protected void endProcess()
	{
		for (ActivityController<?> controller : m_listControllers)
		{
			if (!controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
		}
		m_listControllers.clear();
		Session.setActiveSession(null);
	}

	protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller)
	{
		m_listControllers.add(controller);
		return controller;
	}

	protected ActivityController<col> launch(Bundle savedInstanceState)
	{
		ActivityController<col> controller = track(Robolectric.buildActivity(col.class));
		return savedInstanceState == null ? controller.setup() : controller.setup(savedInstanceState);
	}

	// Logs in as the game does, the person answering Facebook's login page with strRedirect.
	protected col login(String strRedirect)
	{
		col activity = launch(null).get();
		col.s_Facebook.onClickLogin(activity);
		answerLogin(activity, strRedirect);
		return activity;
	}

	protected col login(String strToken, String strScopes)
	{
		return login(granted(strToken, strScopes));
	}

	// The redirect of Facebook's login page when the person grants strScopes with strToken.
	protected static String granted(String strToken, String strScopes)
	{
		return "fbconnect://success#access_token=" + strToken + "&expires_in=3600&granted_scopes=" + strScopes;
	}

	// Starts the login screen that activity asked for; returns the address of its login page.
	protected String showLogin(Activity activity)
	{
		m_started = shadowOf(activity).getNextStartedActivityForResult();
		m_login = track(Robolectric.buildActivity(LoginActivity.class, m_started.intent));
		shadowOf(m_login.get()).setCallingPackage(activity.getPackageName());
		m_login.setup();
		return dialogUrl();
	}

	// The address of the page in the newest web dialog.
	protected static String dialogUrl()
	{
		return shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
	}

	// Answers the login screen that activity asked for with strRedirect (null closes it), and
	// hands its result back to activity; returns the address of its login page.
	protected String answerLogin(Activity activity, String strRedirect)
	{
		String strPage = showLogin(activity);
		answerDialog(strRedirect);
		shadowOf(activity).receiveResult(m_started.intent, shadowOf(m_login.get()).getResultCode(), shadowOf(m_login.get()).getResultIntent());
		idle();
		return strPage;
	}

	// The WebView in view, the web dialog's page.
	protected static WebView findWebView(View view)
	{
		if (view instanceof WebView)
		{
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	// Plays the person in the newest web dialog: Facebook's page redirects to strRedirect, or the
	// dialog is closed when strRedirect is null.
	protected static void answerDialog(String strRedirect)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (strRedirect == null)
		{
			dialog.cancel();
		}
		else
		{
			WebView view = findWebView(dialog.getWindow().getDecorView());
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, strRedirect);
		}
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The calls the game got under strName so far.
	protected static List<Object[]> calls(String strName)
	{
		List<Object[]> listCalls = new ArrayList<Object[]>();
		synchronized (jniCallback.s_listCalls)
		{
			for (Object[] call : jniCallback.s_listCalls)
			{
				if (call[0].equals(strName))
				{
					listCalls.add(call);
				}
			}
		}
		return listCalls;
	}

	// Waits, looping the main thread, until the game has got nCount calls under strName.
	protected static List<Object[]> await(String strName, int nCount) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + 20000;
		while (calls(strName).size() < nCount)
		{
			if (System.currentTimeMillis() > lEnd)
			{
				fail("the game did not get " + strName);
			}
			idle();
			Thread.sleep(20);
		}
		return calls(strName);
	}
}
