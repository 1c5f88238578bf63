package stubs.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the HTTP authentication service (the sign-in servlet) that
 * com.zalvavio.foundation.utils.UserAuthenticator asks, which can't be had here.
 * <BR>
 * It listens on 127.0.0.1 and holds a small user list given at start. A GET carrying
 * "Authorization: Basic ..." for a listed user and password gets "200 OK", the cookie
 * AUTHUSER=&lt;user&gt; and the headers userDesc, userPerms ({1,3,5}), groupName, groupDesc,
 * groupId, homeId, plus a new token when "?Token=true" is asked. Anything else gets
 * "401 Unauthorized".
 * <BR>
 * A user is given as one argument of colon-separated fields:
 * <pre>user:password:description:groupNames:groupDescs:groupIds:permissions:homeId</pre>
 * where the lists are comma-separated, e.g.
 * <pre>alice:secret:Alice Smith:admins,users:Administrators,All users:1,2:1,3,5:home1</pre>
 * <pre>java -cp target/classes stubs.auth.StubAuthService &lt;port&gt; &lt;user&gt;...</pre>
 * Port 0 takes any free port; the port in use is printed.
 */
public class StubAuthService
{
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private final HttpServer server;

	/**
	 * @param port Port to listen on, 0 for any free port
	 * @param userSpecs Users in the form user:password:description:groupNames:groupDescs:groupIds:permissions:homeId
	 */
	public StubAuthService(int port, String... userSpecs) throws IOException
	{
		for (String spec : userSpecs)
		{
			String[] fields = spec.split(":", -1);
			if (fields.length != 8)
				throw new IllegalArgumentException("Expected user:password:description:groupNames:groupDescs:groupIds:permissions:homeId, got " + spec);
			users.put(fields[0], fields);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String[] user = check(exchange.getRequestHeaders().getFirst("Authorization"));
		if (user == null)
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"auth\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		String query = exchange.getRequestURI().getQuery();
		Map<String, List<String>> headers = exchange.getResponseHeaders();
		headers.put("Set-Cookie", List.of("AUTHUSER=" + user[0] + "; Path=/"));
		if (query != null && query.contains("Token=true"))
			headers.put("token", List.of(UUID.randomUUID().toString()));
		headers.put("userDesc", List.of(user[2]));
		headers.put("userPerms", List.of("{" + user[6] + "}"));
		headers.put("groupName", List.of(user[3]));
		headers.put("groupDesc", List.of(user[4]));
		headers.put("groupId", List.of(user[5]));
		headers.put("homeId", List.of(user[7]));
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	/**
	 * @return The listed user whose name and password the Basic credentials carry, else null
	 */
	private String[] check(String authorization)
	{
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String credentials;
		try
		{
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		int colon = credentials.indexOf(':');
		if (colon == -1)
			return null;
		String[] user = users.get(credentials.substring(0, colon));
		if (user == null || !user[1].equals(credentials.substring(colon + 1)))
			return null;
		return user;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.out.println("Usage: StubAuthService <port> <user:password:description:groupNames:groupDescs:groupIds:permissions:homeId>...");
			return;
		}
		String[] specs = new String[args.length - 1];
		System.arraycopy(args, 1, specs, 0, specs.length);
		StubAuthService service = new StubAuthService(Integer.parseInt(args[0]), specs);
		service.start();
		System.out.println("Authentication stand-in on http://127.0.0.1:" + service.getPort() + "/servlet");
	}
}
