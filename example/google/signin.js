// signs in as a user would and leaves the refresh token in `refresh`; the other examples include it,
// it is not run alone (it does not exit)
var g = plugins.Google2;
g.setupApplication("Back end", "client-1.apps", "secret-1");
var scopes = [g.AUTHENTICATION_SCOPE.CALENDAR, g.AUTHENTICATION_SCOPE.DRIVE, g.AUTHENTICATION_SCOPE.GMAIL_READONLY, g.AUTHENTICATION_SCOPE.CONTACTS];
var page = new java.lang.String(new java.net.URL(g.getAuthorizationUrl(scopes)).openStream().readAllBytes());
var refresh = g.authorize(/<textarea id="code">([^<]*)</.exec(page)[1], "me", scopes);
