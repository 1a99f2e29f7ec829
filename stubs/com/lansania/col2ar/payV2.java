package com.lansania.col2ar;

/**
 * Stand-in for the game's IGG account and payment bridge. The IGG id comes from IGG's sign-in,
 * which the run plays: it sets the id the player signed in with.
 */
public class payV2
{
	public static String s_strIggID = null;

	public static String getIggID()
	{
		return s_strIggID;
	}
}
