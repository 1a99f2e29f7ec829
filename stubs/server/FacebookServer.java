package server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's servers (Graph API v2.2): an HTTPS server on this machine that the real
 * SDK reaches once Settings.setFacebookDomain names getDomain(). Every reply is worked out from
 * the data file (the app, its users with their tokens, permissions, friends and invitable friends)
 * for the access token and the query of the request, or of each request of a batch.
 */
public class FacebookServer implements HttpHandler
{
	private static final String s_Tag = "FacebookServer";
	private static final String s_Version = "/v2.2/";
	private final JSONObject m_data;
	private final HttpsServer m_server;

	public FacebookServer(String strDataFile, String strKeystore, String strPassword) throws Exception
	{
		m_data = new JSONObject(new String(Files.readAllBytes(Paths.get(strDataFile)), StandardCharsets.UTF_8));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(strKeystore))
		{
			keyStore.load(in, strPassword.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, strPassword.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(context));
		m_server.createContext("/", this);
		m_server.start();
	}

	public String getDomain()
	{
		return "localhost:" + m_server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST"))
		{
			InputStream body = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			{
				body = new GZIPInputStream(body);
			}
			query.putAll(parseQuery(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
		}
		String strPath = exchange.getRequestURI().getPath();
		Log.v(s_Tag, exchange.getRequestMethod() + " " + strPath + " " + query);
		String strHost = "https://" + exchange.getRequestHeaders().getFirst("Host");
		int nStatus = 500;
		String strBody = "{}";
		try
		{
			JSONObject answer;
			if (query.containsKey("batch"))
			{
				// A batch is answered with the answer of each of its requests, in order.
				JSONArray batch = new JSONArray(query.get("batch"));
				JSONArray answers = new JSONArray();
				for (int i = 0; i < batch.length(); i++)
				{
					URI uri = URI.create("/" + batch.getJSONObject(i).getString("relative_url"));
					answers.put(answer(strHost, uri.getPath(), parseQuery(uri.getRawQuery())));
				}
				answer = new JSONObject().put("code", 200).put("body", answers.toString());
			}
			else
			{
				answer = answer(strHost, strPath, query);
			}
			nStatus = answer.getInt("code");
			strBody = answer.getString("body");
		}
		catch (JSONException e)
		{
			// Data the request needs is missing from the data file: the reply stays a 500.
		}
		byte[] body = strBody.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(nStatus, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	// The status code and the body of the reply to one request, as a batch gives them.
	private JSONObject answer(String strHost, String strPath, Map<String, String> query) throws JSONException
	{
		int nStatus = 200;
		JSONObject reply;
		JSONObject user = findUser("token", query.get("access_token"));
		String strNode = strPath.startsWith(s_Version) ? strPath.substring(s_Version.length()) : strPath;
		if (strNode.equals(m_data.getJSONObject("app").getString("id")))
		{
			reply = pick(m_data.getJSONObject("app"), query.get("fields"));
		}
		else if (user == null)
		{
			nStatus = 400;
			reply = error("Invalid OAuth access token.", 190);
		}
		else if (strNode.equals("me"))
		{
			reply = pick(user, query.get("fields"));
		}
		else if (strNode.equals("me/permissions"))
		{
			JSONArray granted = user.getJSONArray("permissions");
			JSONArray permissions = new JSONArray();
			for (int i = 0; i < granted.length(); i++)
			{
				permissions.put(new JSONObject().put("permission", granted.getString(i)).put("status", "granted"));
			}
			reply = new JSONObject().put("data", permissions);
		}
		else if (strNode.equals("me/friends"))
		{
			JSONArray friendIds = user.getJSONArray("friends");
			JSONArray friends = new JSONArray();
			for (int i = 0; i < friendIds.length(); i++)
			{
				friends.put(findUser("id", friendIds.getString(i)));
			}
			reply = page(friends, strHost + strPath, query);
		}
		else if (strNode.equals("me/invitable_friends"))
		{
			reply = page(user.getJSONArray("invitable"), strHost + strPath, query);
		}
		else
		{
			nStatus = 400;
			reply = error("Unknown path components: /" + strNode, 2500);
		}
		return new JSONObject().put("code", nStatus).put("body", reply.toString());
	}

	// The user whose strKey is strValue, or null.
	private JSONObject findUser(String strKey, String strValue) throws JSONException
	{
		JSONArray users = m_data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
		{
			if (users.getJSONObject(i).getString(strKey).equals(strValue))
			{
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	// The id and each asked field that the object has; with no fields asked, the id and the name.
	private static JSONObject pick(JSONObject object, String strFields) throws JSONException
	{
		JSONObject picked = new JSONObject().put("id", object.get("id"));
		for (String strField : (strFields == null ? "name" : strFields).split(","))
		{
			if (object.has(strField))
			{
				picked.put(strField, object.get(strField));
			}
		}
		return picked;
	}

	// One page of items, with the asked fields, from the "after" cursor, of at most "limit" and the
	// data's page size, and the link to the next page while items remain.
	private JSONObject page(JSONArray items, String strUrl, Map<String, String> query) throws JSONException
	{
		int nLimit = m_data.getInt("page_size");
		if (query.containsKey("limit"))
		{
			nLimit = Math.min(nLimit, Integer.parseInt(query.get("limit")));
		}
		int nAfter = query.containsKey("after") ? Integer.parseInt(query.get("after")) : 0;
		JSONArray data = new JSONArray();
		for (int i = nAfter; i < items.length() && i < nAfter + nLimit; i++)
		{
			data.put(pick(items.getJSONObject(i), query.get("fields")));
		}
		JSONObject reply = new JSONObject().put("data", data);
		if (nAfter + nLimit < items.length())
		{
			query.put("after", String.valueOf(nAfter + nLimit));
			StringBuilder next = new StringBuilder(strUrl);
			char separator = '?';
			for (Map.Entry<String, String> entry : query.entrySet())
			{
				next.append(separator).append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
				separator = '&';
			}
			JSONObject cursors = new JSONObject().put("after", query.get("after"));
			reply.put("paging", new JSONObject().put("cursors", cursors).put("next", next.toString()));
		}
		return reply;
	}

	private static JSONObject error(String strMessage, int nCode) throws JSONException
	{
		JSONObject error = new JSONObject().put("message", strMessage).put("type", "OAuthException").put("code", nCode);
		return new JSONObject().put("error", error);
	}

	public static Map<String, String> parseQuery(String strRawQuery)
	{
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (strRawQuery != null)
		{
			for (String strPair : strRawQuery.split("&"))
			{
				int nEquals = strPair.indexOf('=');
				if (nEquals > 0)
				{
					query.put(URLDecoder.decode(strPair.substring(0, nEquals), StandardCharsets.UTF_8),
							URLDecoder.decode(strPair.substring(nEquals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
