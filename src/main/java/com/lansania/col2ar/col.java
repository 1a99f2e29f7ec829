/*
 * Activity that owns the Facebook bridge. onCreate reads the request URL from resources and builds
 * a new bridge from this activity, the saved state and a jniCallback. Each later lifecycle
 * callback, the state save and each activity result then go to the bridge after the framework's
 * own handling. Both fields are static, so other code reaches them through the class.
 */
package com.lansania.col2ar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class col extends Activity
{
	// The one Facebook bridge, whose public methods the game's native side calls.
	static Facebook s_Facebook = null;
	private static String s_strFacebookRequestUrl = null;

	/**
	 * Null until the first onCreate has run.
	 */
	public static String getFacebookRequestUrl()
	{
		return s_strFacebookRequestUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		s_strFacebookRequestUrl = getString(R.string.facebook_request_url);
		// Each onCreate replaces the static bridge, so a recreated activity gets a fresh one.
		s_Facebook = new Facebook();
		s_Facebook.onCreate(this, savedInstanceState, new jniCallback());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		s_Facebook.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		s_Facebook.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		s_Facebook.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		s_Facebook.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		s_Facebook.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		s_Facebook.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The activity is passed along so the bridge can hand the login result to the SDK for it.
		s_Facebook.onActivityResult(this, requestCode, resultCode, data);
	}
}
