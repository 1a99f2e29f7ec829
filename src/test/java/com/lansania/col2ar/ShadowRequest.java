package com.lansania.col2ar;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK's connection as Android's HttpURLConnection takes it: the JDK's refuses the chunked
 * streaming mode that the SDK sets on a GET, so this opens it the same way without that call.
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowRequest
{
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
