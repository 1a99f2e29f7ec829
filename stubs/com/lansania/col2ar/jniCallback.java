package com.lansania.col2ar;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's native (C++) side, which gets Facebook's results over JNI. It keeps
 * every call, in order, as its name followed by its arguments, and logs it.
 */
public class jniCallback
{
	private static final String s_Tag = "jniCallback";
	public static final List<Object[]> s_listCalls = Collections.synchronizedList(new ArrayList<Object[]>());

	private void keep(Object... call)
	{
		s_listCalls.add(call);
		Log.v(s_Tag, Arrays.toString(call));
	}

	public void facebookLogin(String strToken, String strUser)
	{
		keep("facebookLogin", strToken, strUser);
	}

	public void facebookLoginFail(int nCode)
	{
		keep("facebookLoginFail", nCode);
	}

	public void facebookSwitch()
	{
		keep("facebookSwitch");
	}

	public void facebookFriends(String strFriends)
	{
		keep("facebookFriends", strFriends);
	}

	public void fbPlayerFriends(String strFriends)
	{
		keep("fbPlayerFriends", strFriends);
	}

	public void fbPlayerFriendsFail()
	{
		keep("fbPlayerFriendsFail");
	}

	public void getfbFriendList(String strPage, boolean bLast)
	{
		keep("getfbFriendList", strPage, bLast);
	}

	public void getfbFriendListFail()
	{
		keep("getfbFriendListFail");
	}

	public void inviteFbFriendsCallBack(int nResult)
	{
		keep("inviteFbFriendsCallBack", nResult);
	}

	public void shareCallback(int nType, int nResult)
	{
		keep("shareCallback", nType, nResult);
	}
}
