/*
 * Sends a GET on its own thread and only logs the outcome: the reply body is read to its end and
 * dropped, then the status code or the failure message is logged, and the connection is released.
 */
package com.lansania.col2ar;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ColNotify
{
	private static final String s_Tag = "ColNotify";

	// Sends a GET of strUrl on a new thread; the reply is read and dropped.
	public static void httpGetNewThread(final String strUrl)
	{
		// A separate thread keeps the network call off the caller's thread, since Android refuses
		// network work on the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpURLConnection urlConn = null;
				try
				{
					urlConn = (HttpURLConnection) new URL(strUrl).openConnection();
					InputStream in = urlConn.getInputStream();
					byte[] buffer = new byte[1024];
					while (in.read(buffer) != -1)
					{
					}
					in.close();
					Log.v(s_Tag, "httpGet " + urlConn.getResponseCode() + ": " + strUrl);
				}
				catch (IOException e)
				{
					Log.v(s_Tag, "httpGet fail: " + e.getMessage());
				}
				finally
				{
					if (urlConn != null)
					{
						urlConn.disconnect();
					}
				}
			}
		}).start();
	}
}
