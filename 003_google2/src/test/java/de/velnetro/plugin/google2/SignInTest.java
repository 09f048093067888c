/*
 * Signs in against the Google stub server that GoogleTestBase starts, and checks the provider's
 * OAuth steps one by one. The first test checks the authorization URL, the second exchanges a code
 * for a refresh token, and the third turns that refresh token into an access token and service
 * objects. A provider is set up with js_setupApplication before any of its URL, token or service
 * calls is made, except in the last assertion, which checks what an unset provider gives.
 */
package de.velnetro.plugin.google2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.velnetro.plugin.google2.constants.AUTHENTICATION_SCOPE;

import org.junit.Test;

public class SignInTest extends GoogleTestBase
{
	@Test
	public void authorizationUrlCarriesClientScopesAndRedirect() throws Exception
	{
		Google2Provider provider = new Google2Provider();
		provider.js_setupApplication("app", "client-1.apps", "secret-1");
		String url = provider.js_getAuthorizationUrl(new String[] { AUTHENTICATION_SCOPE.CALENDAR, AUTHENTICATION_SCOPE.DRIVE });
		// The parameters come in a fixed order: offline access, forced approval, the client id,
		// the out-of-band redirect and response_type=code. Scope is checked separately at the end
		// because it varies.
		assertTrue(url, url.startsWith("https://accounts.google.com/o/oauth2/auth?access_type=offline&approval_prompt=force&client_id=client-1.apps&redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code"));
		// The scopes are joined by an encoded space (%20) in the order they were passed.
		assertTrue(url, url.endsWith("scope=https://www.googleapis.com/auth/calendar%20https://www.googleapis.com/auth/drive"));
		// code(url) reads the code that the stub's consent page shows, so a non-null result means
		// the stub accepted this URL.
		assertNotNull(code(url));

		// Changing only the client id, with no new setup, already changes the client_id of the
		// next URL.
		provider.js_setClientId("client-2.apps");
		url = provider.js_getAuthorizationUrl(new String[] { AUTHENTICATION_SCOPE.GMAIL_READONLY });
		assertTrue(url, url.contains("client_id=client-2.apps") && url.endsWith("scope=https://www.googleapis.com/auth/gmail.readonly"));
	}

	@Test
	public void codeGivesRefreshTokenOnce() throws Exception
	{
		Google2Provider provider = new Google2Provider();
		String[] scopes = new String[] { AUTHENTICATION_SCOPE.CALENDAR };
		provider.js_setupApplication("app", "client-1.apps", "secret-1");
		String code = code(provider.js_getAuthorizationUrl(scopes));
		assertTrue(provider.js_authorize(code, "me", scopes).startsWith("1//"));
		// A code works once. The second exchange gives null, and the provider keeps the server's
		// invalid_grant error as its last message.
		assertNull(provider.js_authorize(code, "me", scopes));
		assertTrue(provider.js_getLastErrorMessage(), provider.js_getLastErrorMessage().contains("invalid_grant"));
		assertNull(provider.js_authorize("4/wrong", "me", scopes));
	}

	@Test
	public void refreshTokenGivesAccessTokenAndServices() throws Exception
	{
		String refreshToken = signIn(new Google2Provider(), AUTHENTICATION_SCOPE.CALENDAR);
		Google2Provider fresh = new Google2Provider();
		fresh.js_setupApplication("app", "client-1.apps", "secret-1");
		assertTrue(fresh.js_getAccessToken(refreshToken).startsWith("ya29."));
		assertNull(fresh.js_getAccessToken("1//unknown"));
		assertNotNull(fresh.js_getCalendarService(refreshToken));
		assertNotNull(fresh.js_getDriveService(refreshToken));
		assertNotNull(fresh.js_getMailService(refreshToken));
		assertNotNull(fresh.js_getContactService(refreshToken, "default"));
		// With a client secret the server does not know, building a service gives null, and the
		// last message starts with the HTTP status 401.
		fresh.js_setClientSecret("other");
		assertNull(fresh.js_getDriveService(refreshToken));
		assertTrue(fresh.js_getLastErrorMessage(), fresh.js_getLastErrorMessage().startsWith("401"));
		// A provider that was never set up also gives null rather than throwing.
		assertEquals(null, new Google2Provider().js_getCalendarService("1//bad"));
	}
}
