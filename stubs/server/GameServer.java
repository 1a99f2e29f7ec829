package server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's server that records the invites players send: an HTTP server on this
 * machine at the address of col's setting facebook_request_url. It keeps and logs the query
 * values (iggid, fb_id, invite_arr) of each report it receives.
 */
public class GameServer implements HttpHandler
{
	private static final String s_Tag = "GameServer";
	public final List<Map<String, String>> m_listReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public GameServer(String strRequestUrl) throws IOException
	{
		URL url = new URL(strRequestUrl);
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), this);
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> report = FacebookServer.parseQuery(exchange.getRequestURI().getRawQuery());
		m_listReports.add(report);
		Log.v(s_Tag, "invite report: " + report);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
