package de.velnetro.plugin.google2;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;

import stubs.google.GoogleServer;

/**
 * Starts the Google stand-in and signs a client in as a user would.
 */
public abstract class GoogleTestBase
{
	protected static final File MAIL = new File("target/test-mail");

	@BeforeClass
	public static void startGoogle() throws Exception
	{
		MAIL.mkdirs();
		GoogleServer.start(new File(System.getProperty("google.stub.certificates")), MAIL);
	}

	/**
	 * Opens the authorization URL and reads the code the page shows.
	 */
	protected static String code(String authorizationUrl) throws Exception
	{
		try (InputStream in = new URL(authorizationUrl).openStream())
		{
			// Only the text up to the first '<' is taken. A page without the code textarea gives
			// null, so a failed sign-in shows as a null code.
			Matcher matcher = Pattern.compile("<textarea id=\"code\">([^<]*)<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return matcher.find() ? matcher.group(1) : null;
		}
	}

	/**
	 * A provider of a set-up application and a refresh token for the scopes.
	 */
	protected static String signIn(Google2Provider provider, String... scopes) throws Exception
	{
		// The client id and secret are the same ones the tests use with fresh providers.
		provider.js_setupApplication("Back end test", "client-1.apps", "secret-1");
		return provider.js_authorize(code(provider.js_getAuthorizationUrl(scopes)), "me", scopes);
	}
}
