/* Stand-in for Google's services (sign-in and the Calendar, Drive, Gmail and Contacts APIs): one
 * HTTPS server on loopback port 443 that answers for their host names. Sign-in is a plain stand-in. */
package stubs.google;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server: it makes its certificate with keytool, signs in the one user of the stand-in and hands
 * every other call to the API whose host and path it names.
 */
public class GoogleServer
{
	public static final JsonFactory JSON = new JacksonFactory();
	/** The signed-in account. */
	public static final String USER = "user@example.com";
	private static final String PASSWORD = "changeit";
	private static GoogleServer running;

	/** A code's or a refresh token's client id, scope, redirect URI and whether it is for offline access. */
	private static class Grant
	{
		String clientId;
		String scope;
		String redirectUri;
		boolean offline;
	}

	private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();
	private final Map<String, String> clientSecrets = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final List<Api> apis = new ArrayList<Api>(java.util.Arrays.asList(new CalendarApi(), new DriveApi()));
	private HttpsServer server;

	private GoogleServer(File mailFolder)
	{
		apis.add(new GmailApi(mailFolder));
		apis.add(new ContactsApi());
	}

	/**
	 * An API: answers the calls it knows, false for others.
	 */
	public interface Api
	{
		public boolean handle(Call call) throws IOException;
	}

	/**
	 * Starts the stand-in: java stubs.google.GoogleServer [certificate folder] [mail folder].
	 */
	public static void main(String[] args) throws Exception
	{
		start(new File(args.length > 0 ? args[0] : "target/google-stub"), args.length > 1 ? new File(args[1]) : null);
		System.out.println("Google stand-in listening on 127.0.0.1:443");
	}

	/**
	 * Starts the server once in this JVM; the certificate folder gets keystore.p12 and the trust
	 * store truststore.p12 (password changeit).
	 */
	public static synchronized GoogleServer start(File certificates, File mailFolder) throws Exception
	{
		if (running == null)
		{
			running = new GoogleServer(mailFolder);
			running.listen(certificates);
		}
		return running;
	}

	private void listen(File certificates) throws Exception
	{
		File keystore = new File(certificates, "keystore.p12");
		if (!keystore.exists())
		{
			certificates.mkdirs();
			String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
			keytool(keytool, "-genkeypair", "-alias", "google", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.googleapis.com",
				"-ext", "SAN=dns:accounts.google.com,dns:oauth2.googleapis.com,dns:www.googleapis.com,dns:gmail.googleapis.com,dns:www.google.com",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD);
			keytool(keytool, "-exportcert", "-rfc", "-alias", "google", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-file", new File(certificates, "google.cer").getPath());
			keytool(keytool, "-importcert", "-noprompt", "-alias", "google", "-file", new File(certificates, "google.cer").getPath(), "-storetype", "PKCS12",
				"-keystore", new File(certificates, "truststore.p12").getPath(), "-storepass", PASSWORD);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore))
		{
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::dispatch);
		server.start();
	}

	private static void keytool(String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
	}

	private void dispatch(HttpExchange exchange) throws IOException
	{
		Call call = new Call(exchange);
		try
		{
			if (call.is("accounts.google.com", "GET", "/o/oauth2/auth")) authorizationPage(call);
			else if (call.is("oauth2.googleapis.com", "POST", "/token")) token(call);
			else if (!call.host.equals("accounts.google.com") && !call.host.equals("oauth2.googleapis.com") && !authorized(call)) call.error(401, "Invalid Credentials");
			else
			{
				boolean handled = false;
				for (Api api : apis)
				{
					if (!handled) handled = api.handle(call);
				}
				if (!handled) call.error(404, "Not Found");
			}
		}
		catch (Exception | LinkageError e)
		{
			e.printStackTrace();
			call.error(400, "Bad Request: " + e);
		}
	}

	/**
	 * The page a user opens to sign in: it shows a one-time code for the client and scope.
	 */
	private void authorizationPage(Call call) throws IOException
	{
		String clientId = call.query.get("client_id");
		if (clientId == null || call.query.get("redirect_uri") == null || !"code".equals(call.query.get("response_type")))
		{
			call.send(400, "text/html", "<html><body><h1>400. That's an error.</h1><p>Error: invalid_request</p></body></html>");
			return;
		}
		Grant grant = new Grant();
		grant.clientId = clientId;
		grant.scope = call.query.get("scope");
		grant.redirectUri = call.query.get("redirect_uri");
		grant.offline = "offline".equals(call.query.get("access_type"));
		String code = "4/" + UUID.randomUUID();
		codes.put(code, grant);
		// The code is always shown on this page and redirect_uri is only stored, neither checked
		// nor redirected to; Google rejects a redirect URI not registered for the client and
		// otherwise redirects there with the code.
		call.send(200, "text/html", "<html><body><p>" + USER + " allowed " + clientId + " access to " + grant.scope +
			".</p><p>Please copy this code, switch to your application and paste it there:</p><textarea id=\"code\">" + code + "</textarea></body></html>");
	}

	/**
	 * The token endpoint: a code or a refresh token for tokens. A client's secret is the one it
	 * first exchanged a code with.
	 */
	private void token(Call call) throws IOException
	{
		Map<String, String> form = Call.parameters(new String(call.body, StandardCharsets.UTF_8));
		String clientId = form.get("client_id");
		String secret = form.get("client_secret");
		Grant grant = null;
		if ("authorization_code".equals(form.get("grant_type")))
		{
			grant = codes.remove(String.valueOf(form.get("code")));
			if (grant != null && (!grant.clientId.equals(clientId) || !grant.redirectUri.equals(form.get("redirect_uri")))) grant = null;
		}
		else if ("refresh_token".equals(form.get("grant_type")))
		{
			grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
			if (grant != null && !grant.clientId.equals(clientId)) grant = null;
		}
		// A request with no client_secret passes this check; Google requires the registered secret
		// from a client that has one.
		if (grant != null && secret != null && !secret.equals(clientSecrets.computeIfAbsent(clientId, id -> secret)))
		{
			call.json(401, map("error", "invalid_client", "error_description", "Unauthorized"));
			return;
		}
		if (grant == null)
		{
			call.json(400, map("error", "invalid_grant", "error_description", "Bad Request"));
			return;
		}
		String accessToken = "ya29." + UUID.randomUUID();
		accessTokens.put(accessToken, USER);
		// Nothing removes an access token, so it keeps working past the 3599 seconds reported
		// here, unlike Google's, which stop working when they expire.
		Map<String, Object> response = map("access_token", accessToken, "expires_in", 3599, "scope", grant.scope, "token_type", "Bearer");
		// a refresh token only for a code of offline access
		if ("authorization_code".equals(form.get("grant_type")) && grant.offline)
		{
			String refreshToken = "1//" + UUID.randomUUID();
			refreshTokens.put(refreshToken, grant);
			response.put("refresh_token", refreshToken);
		}
		call.json(200, response);
	}

	private boolean authorized(Call call)
	{
		String authorization = call.headers.getFirst("Authorization");
		String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : call.query.get("oauth_token");
		return token != null && accessTokens.containsKey(token);
	}

	public static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			map.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * One request and its answer.
	 */
	public static class Call
	{
		public final HttpExchange exchange;
		public final String host;
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final com.sun.net.httpserver.Headers headers;
		public final byte[] body;

		Call(HttpExchange exchange) throws IOException
		{
			this.exchange = exchange;
			headers = exchange.getRequestHeaders();
			host = String.valueOf(headers.getFirst("Host")).replaceFirst(":\\d+$", "");
			String override = headers.getFirst("X-HTTP-Method-Override");
			method = override != null ? override : exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = parameters(exchange.getRequestURI().getRawQuery());
			// Google's clients compress what they send
			InputStream in = exchange.getRequestBody();
			body = ("gzip".equals(headers.getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
		}

		public boolean is(String host, String method, String path)
		{
			return this.host.equals(host) && this.method.equals(method) && this.path.equals(path);
		}

		/**
		 * The parameters of a query or form; of a repeated one its values joined by commas.
		 */
		public static Map<String, String> parameters(String encoded)
		{
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			if (encoded == null || encoded.isEmpty()) return parameters;
			for (String pair : encoded.split("&"))
			{
				int equals = pair.indexOf('=');
				String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
				parameters.merge(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8), (first, next) -> first + "," + next);
			}
			return parameters;
		}

		/**
		 * A page of maxResults (or the default size) items from pageToken on; the token of the
		 * next page, if there is one, goes to nextPageToken.
		 */
		public <T> List<T> page(List<T> all, int defaultSize, java.util.function.Consumer<String> nextPageToken)
		{
			int size = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : defaultSize;
			int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
			// The page token is the offset of the next item: maxResults 10 from pageToken 20 gives
			// items 20 to 29, and token 30 only when more than 30 items exist. Google's tokens are
			// opaque strings and its APIs cap maxResults, which has no limit here.
			if (from + size < all.size()) nextPageToken.accept(String.valueOf(from + size));
			return new ArrayList<T>(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size)));
		}

		public void send(int status, String contentType, byte[] content) throws IOException
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
			if (content.length > 0) exchange.getResponseBody().write(content);
			exchange.close();
		}

		public void send(int status, String contentType, String content) throws IOException
		{
			send(status, contentType + "; charset=UTF-8", content.getBytes(StandardCharsets.UTF_8));
		}

		public void json(int status, Object content) throws IOException
		{
			send(status, "application/json", JSON.toString(content));
		}

		/**
		 * Google's JSON error.
		 */
		public void error(int status, String message) throws IOException
		{
			// Every status but 404 gets the reason invalid, with no domain or location; Google's
			// 401 for a bad token gives the reason authError and the Authorization header as its
			// location.
			json(status, map("error", map("code", status, "message", message, "errors", new Object[] { map("message", message, "reason", status == 404 ? "notFound" : "invalid") })));
		}
	}
}
