package de.velnetro.plugin.google2;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.gmail.Gmail;
import com.google.gdata.client.contacts.ContactsService;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.IReturnedTypesProvider;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import de.velnetro.plugin.google2.constants.AUTHENTICATION_SCOPE;
import de.velnetro.plugin.google2.constants.EMAIL_TYPE;
import de.velnetro.plugin.google2.constants.EVENT_STATUS;
import de.velnetro.plugin.google2.constants.EVENT_VISIBILITY;
import de.velnetro.plugin.google2.constants.HISTORY_TYPE;
import de.velnetro.plugin.google2.constants.IM_PROTOCOL;
import de.velnetro.plugin.google2.constants.IM_TYPE;
import de.velnetro.plugin.google2.constants.PERMISSION_ROLE;
import de.velnetro.plugin.google2.constants.PERMISSION_TYPE;
import de.velnetro.plugin.google2.constants.PHONE_NUMBER_TYPE;
import de.velnetro.plugin.google2.constants.POSTAL_ADDRESS_TYPE;
import de.velnetro.plugin.google2.constants.RECURRENCE_FREQUENCY;
import de.velnetro.plugin.google2.constants.REMINDER_METHOD;
import de.velnetro.plugin.google2.constants.RESPONSE_STATUS;
import de.velnetro.plugin.google2.constants.WEBSITE_TYPE;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Google2 plugin
 *
 */
@ServoyDocumented(publicName = "Google2", scriptingName = "plugins.Google2")
public class Google2Provider implements IReturnedTypesProvider, IScriptable
{
	private String APPLICATION_NAME = "Google plugin for Servoy";
	private String CLIENT_ID = "YOUR_CLIENT_ID";
	private String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String CALLBACK_URI = "urn:ietf:wg:oauth:2.0:oob";
	private GoogleAuthorizationCodeFlow flow;
	private final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private final JsonFactory JSON_FACTORY = new JacksonFactory();
	private ArrayList<String> SCOPES;

	private static String lastErrorMessage;
	private static Exception lastException;

	private String stateToken;

	private static final String PLUGIN_VERSION = "1.3.0";

	/**
	 * Creates a new {@code Google2Provider}.
	 */
	public Google2Provider()
	{
	}

	/**
	 * This is the contructor that will be called by Servoy client.
	 */
	public Google2Provider(IClientPluginAccess app)
	{
	}

	/**
	 * Converts a Google DateTime to a Date. A date without time is moved to midnight in the JVM
	 * default zone; a time keeps its instant. Returns null for null input.
	 */
	protected static Date createDateFromDateTime(DateTime dateTime) {
		if(dateTime == null)
			return null;

		boolean timeZone= !dateTime.isDateOnly();
		long ms = dateTime.getValue();
		Date result = new Date(ms);

		if(!timeZone)
		{
			// The offset is looked up at the instant itself, so daylight saving time at that date
			// is used. Example: value 0 ms with a default zone of UTC+2 gives an offset of 7200000
			// and a result of -7200000 ms, which reads as 00:00 local time on 1970-01-01.
			int defaultTimeZoneOffset = TimeZone.getDefault().getOffset(result.getTime());
			result = new Date(result.getTime() - defaultTimeZoneOffset);
		}

		return result;
	}

	/**
	 * Same conversion as createDateFromDateTime, but for an event start or end. A timed value is
	 * preferred, and the all-day date is used only when no date-time is set.
	 */
	protected static Date createDateFromEventDateTime(EventDateTime dateTime)
	{
		if(dateTime == null)
			return null;

		DateTime dt;
		// All-day events carry only a date, so without this fallback dt would be null for them.
		if(dateTime.getDateTime() == null)
			dt = dateTime.getDate();
		else
			dt = dateTime.getDateTime();

		// All-day dates land on local midnight after the correction below. isDateOnly relies on
		// that.
		boolean timeZone= !dt.isDateOnly();
		long ms = dt.getValue();
		Date result = new Date(ms);

		if(!timeZone)
		{
			int defaultTimeZoneOffset = TimeZone.getDefault().getOffset(result.getTime());
			result = new Date(result.getTime() - defaultTimeZoneOffset);
		}

		Debug.debug("dateTime " + dateTime + " is calculated as " + result + " (timeZone is " + timeZone + ")");

		return result;
	}

	/**
	 * Records the failure in static fields, so the last error is shared by every provider instance
	 * in the JVM and is overwritten by the next failure. It is never cleared on success.
	 */
	protected static void handleError(Exception e) {
		lastErrorMessage = e.getMessage();
		lastException = e;
		e.printStackTrace();
		System.out.println(e.getMessage());
	}

	/**
	 * Reports whether the event time falls exactly on local midnight, judged in the JVM default
	 * zone after conversion. Null input gives false. A timed event that starts at 00:00:00.000
	 * local time also counts as date-only.
	 */
	protected static Boolean isDateOnly(EventDateTime dateTime)
	{
		if(dateTime == null)
			return false;

		java.util.Calendar c = java.util.Calendar.getInstance();
		Date d = createDateFromEventDateTime(dateTime);
		c.setTimeInMillis(d.getTime());
		if( c.get(java.util.Calendar.HOUR_OF_DAY) == 0 &&
				c.get(java.util.Calendar.MINUTE) == 0 &&
				c.get(java.util.Calendar.SECOND) == 0 &&
				c.get(java.util.Calendar.MILLISECOND) == 0) {
			return true;
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * Returns an array of classes which should be registered as prototypes in Rhino
	 * @see com.servoy.j2db.scripting.IReturnedTypesProvider#getAllReturnedTypes()
	 */
	public Class< ? >[] getAllReturnedTypes()
	{
		// Every scripting type that Google2 methods hand back to scripts must be listed here, or
		// it cannot be used from the script side.
		return new Class< ? >[] {

			// Constant types
			AUTHENTICATION_SCOPE.class,
			EMAIL_TYPE.class,
			EVENT_STATUS.class,
			EVENT_VISIBILITY.class,
			IM_PROTOCOL.class,
			IM_TYPE.class,
			POSTAL_ADDRESS_TYPE.class,
			RECURRENCE_FREQUENCY.class,
			REMINDER_METHOD.class,
			RESPONSE_STATUS.class,
			PERMISSION_ROLE.class,
			PERMISSION_TYPE.class,
			PHONE_NUMBER_TYPE.class,

			// Calendar types
			CalendarService.class,
			Calendar.class,
			Event.class,
			Participant.class,
			ExtendedProperty.class,
			RecurrenceRule.class,
			Reminder.class,

			// Drive types
			DocumentService.class,
			Document.class,
			Folder.class,

			// Contact types
			ContactService.class,
			Contact.class,
			ContactGroup.class,
			Email.class,
			Im.class,
			Organization.class,
			PhoneNumber.class,
			PostalAddress.class,
			Website.class,
			WEBSITE_TYPE.class,

			// Gmail types
			MailService.class,
			Message.class,
			MessageList.class,
			MessagePart.class,
			Thread.class,
			ThreadList.class,
			UserProfile.class,
			HistoryList.class,
			History.class,
			HistoryChange.class,
			HISTORY_TYPE.class
		};
	}

	/**
	 * The parameter holds a refresh token, not JSON. A new offline flow is built on every call and
	 * replaces the stored flow, so a later getAuthorizationUrl reuses these client id, secret and
	 * scopes.
	 */
	public Credential getCredentials(String json) throws IOException
	{
		// A refresh sends no scope, but the flow needs one: a fresh provider has none set yet.
		flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, CLIENT_ID, CLIENT_SECRET, SCOPES == null ? Collections.singletonList(AUTHENTICATION_SCOPE.CALENDAR) : SCOPES).setAccessType("offline").setApprovalPrompt("force").build();
		// Only the refresh token is set and no user id is given, so the credential has no access
		// token until refreshToken() is called.
		return flow.createAndStoreCredential(new TokenResponse().setRefreshToken(json), null);
	}

	/**
	 * @clonedesc js_getAuthorizationUrl(String[])
	 *
	 * @sample var authorize = plugins.Google2.authorize(authorizationString, "me", scopes);
	 *
	 * @param code the code entered by the user in the Google OAuth page
	 *
	 * @param userId (lets you overwrite your user id - if not used use "me")
	 *
	 * @param scopes the same scope array used to generate the authorization URL
	 *
	 * @return the refresh token to store on your side
	 */
	public String js_authorize(String code, String userId, String[] scopes)
	{
		// Scopes must be set before authorize runs, because the flow may be built from them there.
		// A null array throws a NullPointerException here.
		SCOPES = new ArrayList<String>();
		for(int i = 0; i < scopes.length; i++) {
			SCOPES.add(scopes[i]);
		}

		try
		{
			// Fails with an IOException, reported as null plus lastException, when the code was
			// not issued for CALLBACK_URI or the client id and secret differ from the ones used
			// for the URL.
			return authorize(code, userId);
		}
		catch(IOException e)
		{
			handleError(e);
			return null;
		}
	}

	@Deprecated
	public Contact js_Contact()
	{
		return new Contact();
	}

	@Deprecated
	public Email js_Email()
	{
		return new Email();
	}

	@Deprecated
	public Email js_Email(String address)
	{
		return new Email(address);
	}

	@Deprecated
	public Email js_Email(String address, String name)
	{
		return new Email(address, name);
	}

	@Deprecated
	public Event js_Event()
	{
		return js_Event(null, null, null, null, null);
	}

	@Deprecated
	public Event js_Event(String title)
	{
		return js_Event(null, title, null, null, null);
	}

	@Deprecated
	public Event js_Event(String title, Date start)
	{
		return js_Event(null, title, start, null, null);
	}

	@Deprecated
	public Event js_Event(String title, Date start, Date end)
	{
		return js_Event(null, title, start, end, null);
	}

	@Deprecated
	public Event js_Event(String title, Date start, Date end, String description)
	{
		return js_Event(null, title, start, end, description);
	}

	@Deprecated
	public Event js_Event(String id, String title, Date start, Date end, String description) {
		com.google.api.services.calendar.model.Event ev = new com.google.api.services.calendar.model.Event();
		if(id != null)
		{
			ev.setId(id);
		}
		if(title != null)
		{
			ev.setSummary(title);
		}
		if(description != null)
		{
			ev.setDescription(description);
		}
		// A start at exactly local midnight keeps the library's default-zone DateTime. Any other
		// time is stored with the UTC zone. Milliseconds are not checked.
		if (start != null) {
			DateTime startDt;
			if (start.getHours()==0 && start.getMinutes()==0 && start.getSeconds()==0) {
				startDt = new DateTime(start);
			} else {
				startDt = new DateTime(start, TimeZone.getTimeZone("UTC"));
			}
			// Even the midnight case is stored as a date-time, not an all-day date.
			ev.setStart(new EventDateTime().setDateTime(startDt));
		}
		if (end != null) {
			DateTime endDt;
			if (end.getHours()==0 && end.getMinutes()==0 && end.getSeconds()==0) {
				endDt = new DateTime(end);
			} else {
				endDt = new DateTime(end, TimeZone.getTimeZone("UTC"));
			}
			ev.setEnd(new EventDateTime().setDateTime(endDt));
		}

		return new Event(ev);
	}

	@Deprecated
	public ExtendedProperty js_ExtendedProperty()
	{
		return new ExtendedProperty();
	}

	@Deprecated
	public ExtendedProperty js_ExtendedProperty(String name)
	{
		return new ExtendedProperty(name);
	}

	@Deprecated
	public ExtendedProperty js_ExtendedProperty(String name, String value)
	{
		return new ExtendedProperty(name, value);
	}

	/**
	 * Returns a new access token for client-authorized operations (see {@link #getCredentials(String)}).
	 *
	 * @sample
	 * var accessToken = plugins.Google2.getAccessToken(refresh_token);
	 * application.output("Access Token: " + accessToken);
	 *
	 * @param refreshToken the refresh token to be used
	 *
	 * @return new access token
	 */
	public String js_getAccessToken(String refreshToken)
	{
		try {
			Credential credential = getCredentials(refreshToken);
			boolean success = credential.refreshToken();

			// A false result means the token could not be refreshed. Null is returned without
			// setting lastException.
			if(!success) {
				return null;
			}

			return credential.getAccessToken();

		} catch (IOException e) {
			handleError(e);
		}

		return null;
	}

	/**
	 * Returns the application name.
	 *
	 * @return the application name
	 */
	public String js_getApplicationName() {
		return APPLICATION_NAME;
	}

	/**
	 * Generates the authorization URL for a set of client-authorized API scopes.
	 *
	 * @deprecated Use {@link #js_getAuthorizationUrl(String[])}
	 *
	 * @sample
	 * var url = plugins.Google2.getAuthorizationUrl("client_id", "client_secret", new Array("https://mail.google.com/"));
	 * application.output("Authorization Url: " + url);
	 *
	 * @param clientId client id
	 * @param clientSecret client secret
	 * @param scopes the scopes that the user should allow
	 *
	 * @return the URL to be used client-side to obtain user's authorization
	 */
	@Deprecated
	public String js_getAuthorizationUrl(String clientId, String clientSecret, String[] scopes) {
		SCOPES = new ArrayList<String>();
		for(int i = 0; i < scopes.length; i++) {
			SCOPES.add(scopes[i]);
		}

		// Null arguments keep the current id or secret instead of clearing them.
		if(clientId != null) CLIENT_ID = clientId;
		if(clientSecret != null) CLIENT_SECRET = clientSecret;

		// The flow is built anew, so the client id, secret and scopes passed here are in the URL.
		// Offline access with a forced prompt, as authorize needs, so the code gives a refresh token.
		flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, CLIENT_ID, CLIENT_SECRET, SCOPES)
			.setAccessType("offline").setApprovalPrompt("force").build();

		GoogleAuthorizationCodeRequestUrl url = flow.newAuthorizationUrl();
		// CALLBACK_URI is the out-of-band redirect, so the user copies the code from the Google
		// page and passes it to authorize. The exchange must use the same redirect URI.
		return url.setRedirectUri(CALLBACK_URI).setState(this.stateToken).build();
	}

	/**
	 * Generates the authorization URL for a set of client-authorized API scopes.
	 *
	 * @sample
	 * var url = plugins.Google2.getAuthorizationUrl(new Array("https://mail.google.com/"));
	 * application.output("Authorization Url: " + url);
	 *
	 * @param scopes the scopes that the user should allow
	 *
	 * @return the URL to be used client-side to obtain user's authorization
	 */
	public String js_getAuthorizationUrl(String[] scopes)
	{
		SCOPES = new ArrayList<String>();
		for(int i = 0; i < scopes.length; i++) {
			SCOPES.add(scopes[i]);
		}

		// The flow is built anew, so the URL carries these scopes and the current client id, and
		// asks for offline access, so that authorize gets a refresh token.
		this.flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, CLIENT_ID, CLIENT_SECRET, SCOPES).setAccessType("offline").setApprovalPrompt("force").build();

		GoogleAuthorizationCodeRequestUrl url = flow.newAuthorizationUrl();
		return url.setRedirectUri(CALLBACK_URI).setState(this.stateToken).build();
	}

	/**
	 * Creates a Calendar service that allows to execute operations on one or more calendars.
	 *
	 * @sample
	 * var service = plugins.Google2.getCalendarService(refreshToken);
	 * if(service == null) {
	 * 	  application.output("ERROR: " + plugins.Google2.getLastException().getMessage());
	 * } else {
	 * 	  application.output('SUCCESS!');
	 * }
	 *
	 * @param refreshToken the refresh token to be used
	 *
	 * @return the calendar service
	 */
	public CalendarService js_getCalendarService(String refreshToken) {
		try {
			// Default scope used only if no scopes were set before. Scopes from an earlier
			// authorize or getAuthorizationUrl call, or from another service getter, take
			// priority.
			if(SCOPES == null) {
				SCOPES = new ArrayList<String>();
				SCOPES.add(AUTHENTICATION_SCOPE.CALENDAR);
			}

			Credential credential = getCredentials(refreshToken);
			boolean success = credential.refreshToken();

			if(!success) {
				return null;
			}

			com.google.api.services.calendar.Calendar client = new com.google.api.services.calendar.Calendar.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
					.setApplicationName(APPLICATION_NAME)
					.build();

			return new CalendarService(client, credential.getAccessToken());

		} catch (IOException e) {
			handleError(e);
		}

		return null;
	}

	/**
	 * Returns the client id.
	 *
	 * @return the client id.
	 */
	public String js_getClientId() {
		return CLIENT_ID;
	}

	/**
	 * Returns the client secret.
	 *
	 * @return the client secret
	 */
	public String js_getClientSecret() {
		return CLIENT_SECRET;
	}

	/**
	 * Creates a Contact service that allows to execute operations on one or more contacts/contact groups.
	 *
	 * @sample
	 * var service = plugins.Google2.getContactService(refreshToken, "default");
	 * if(service == null) {
	 * 	  application.output("ERROR: " + plugins.Google2.getLastException().getMessage());
	 * } else {
	 * 	  application.output('SUCCESS!');
	 * }
	 *
	 * @param refreshToken the refresh token to be used
	 * @param userId (lets you overwrite your user id - if not used use "default")
	 *
	 * @return the contact service
	 */
	public ContactService js_getContactService(String refreshToken, String userId) {
		try {
			// Same rule as for the calendar: any earlier scope list wins over this contacts
			// default.
			if(SCOPES == null) {
				SCOPES = new ArrayList<String>();
				SCOPES.add(AUTHENTICATION_SCOPE.CONTACTS);
			}

			Credential credential = getCredentials(refreshToken);
			boolean success = credential.refreshToken();

			if(!success) {
				return null;
			}

			ContactsService contactsService = new ContactsService(APPLICATION_NAME);
			// The GData contacts client is given the access token as a fixed header. It is not
			// refreshed automatically, so the service stops working once the token expires.
			contactsService.setHeader("Authorization", "Bearer " + credential.getAccessToken());

			return new ContactService(contactsService, userId);

		} catch (IOException e) {
			handleError(e);
		}

		return null;
	}

	/**
	 * Creates a Drive service that allows to execute operations on one or more folders/files.
	 *
	 * @sample
	 * var service = plugins.Google2.getDriveService(refreshToken);
	 * if(service == null) {
	 * 	  application.output("ERROR: " + plugins.Google2.getLastException().getMessage());
	 * } else {
	 * 	  application.output('SUCCESS!');
	 * }
	 *
	 * @param refreshToken the refresh token to be used
	 *
	 * @return the drive service
	 */
	public DocumentService js_getDriveService(String refreshToken) {
		try {
			// Drive default scope, used only when no scope list exists yet.
			if(SCOPES == null) {
				SCOPES = new ArrayList<String>();
				SCOPES.add(AUTHENTICATION_SCOPE.DRIVE);
			}

			Credential credential = getCredentials(refreshToken);
			boolean success = credential.refreshToken();

			if(!success) {
				return null;
			}

			Drive client = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
					.setApplicationName(APPLICATION_NAME)
					.build();

			return new DocumentService(client, credential.getAccessToken());

		} catch (IOException e) {
			handleError(e);
		}

		return null;
	}

	/**
	 * Creates a Gmail service for the default user.
	 *
	 * @sample
	 * var service = plugins.Google2.getMailService(refreshToken);
	 * if(service == null) {
	 * 	  application.output("ERROR: " + plugins.Google2.getLastException().getMessage());
	 * } else {
	 * 	  application.output('SUCCESS!');
	 * }
	 *
	 * @param refreshToken the refresh token to be used
	 *
	 * @return the gmail service
	 */
	public MailService js_getMailService(String refreshToken) {
		// A null user id is passed on, and MailService decides what that means.
		return js_getMailService(refreshToken, null);
	}

	/**
	 * Creates a Gmail service with the provided user email.
	 *
	 * @sample
	 * var service = plugins.Google2.getMailService(refreshToken, emailAddress);
	 * if(service == null) {
	 * 	  application.output("ERROR: " + plugins.Google2.getLastException().getMessage());
	 * } else {
	 * 	  application.output('SUCCESS!');
	 * }
	 *
	 * @param refreshToken the refresh token to be used
	 * @param userId (lets you overwrite your user id - if not used use "me")
	 *
	 * @return the gmail service
	 */
	public MailService js_getMailService(String refreshToken, String userId) {
		try {
			// Read-only Gmail scope is the default only when nothing was set earlier. MailService
			// receives whatever list is current.
			if(SCOPES == null) {
				SCOPES = new ArrayList<String>();
				SCOPES.add(AUTHENTICATION_SCOPE.GMAIL_READONLY);
			}

			Credential credential = getCredentials(refreshToken);
			boolean success = credential.refreshToken();

			if(!success) {
				return null;
			}

			Gmail client = new Gmail.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
					.setApplicationName(APPLICATION_NAME)
					.build();

			return new MailService(client, credential, SCOPES, userId);

		} catch (IOException e) {
			handleError(e);
		}

		return null;
	}

	/**
	 * Returns the last plugin exception generated.
	 *
	 * @sample
	 * Debug.error(plugins.Google2.getLastException());
	 *
	 * @return the last plugin exception generated
	 */
	public Exception js_getLastException() {
		return lastException;
	}

	/**
	 * Returns the last plugin error message generated.
	 *
	 * @sample
	 * Debug.error(plugins.Google2.getLastErrorMessage());
	 *
	 * @return the last plugin error message generated
	 */
	public String js_getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Returns the plugin version.
	 *
	 * @sample
	 * application.output(plugins.Google2.getVersion());
	 *
	 * @return the plugin version
	 */
	public String js_getVersion() {
		return PLUGIN_VERSION;
	}

	@Deprecated
	public Im js_Im()
	{
		return new Im();
	}

	@Deprecated
	public Im js_Im(String address)
	{
		return new Im(address);
	}

	@Deprecated
	public Im js_Im(String address, String protocol)
	{
		return new Im(address, protocol);
	}

	@Deprecated
	public Im js_Im(String address, String protocol, boolean isPrimary)
	{
		return new Im(address, protocol, isPrimary);
	}

	@Deprecated
	public Organization js_Organization()
	{
		return new Organization();
	}

	@Deprecated
	public Organization js_Organization(String name)
	{
		return new Organization(name);
	}

	@Deprecated
	public Organization js_Organization(String name, String department)
	{
		return new Organization(name, department);
	}

	@Deprecated
	public Organization js_Organization(String name, String department, String title)
	{
		return new Organization(name, department, title);
	}

	@Deprecated
	public PhoneNumber js_PhoneNumber()
	{
		return new PhoneNumber();
	}

	@Deprecated
	public PhoneNumber js_PhoneNumber(String number)
	{
		return new PhoneNumber(number);
	}

	@Deprecated
	public PhoneNumber js_PhoneNumber(String number, String type)
	{
		return new PhoneNumber(number, type);
	}

	@Deprecated
	public PhoneNumber js_PhoneNumber(String number, String type, Boolean isPrimary)
	{
		return new PhoneNumber(number, type, isPrimary);
	}

	@Deprecated
	public PostalAddress js_PostalAddress()
	{
		return new PostalAddress();
	}

	@Deprecated
	public PostalAddress js_PostalAddress(String formattedAddress)
	{
		return new PostalAddress(formattedAddress);
	}

	@Deprecated
	public PostalAddress js_PostalAddress(String street, String city)
	{
		return new PostalAddress(street, city);
	}

	@Deprecated
	public PostalAddress js_PostalAddress(String street, String city, String postalCode)
	{
		return new PostalAddress(street, city, postalCode);
	}

	/**
	 * Creates a new instance of {@link RecurrenceRule} from an ICAL string.
	 *
	 * @sample
	 * var rule = plugins.Google2.RecurrenceRule("RRULE:FREQ=WEEKLY;COUNT=24;WKST=MO;BYDAY=TU,FR;BYHOUR=10");
	 *
	 * @param rule the ICAL recurrence rule
	 *
	 * @return the new instance of RecurrenceRule
	 */
	public RecurrenceRule js_RecurrenceRule(String rule)
	{
		return new RecurrenceRule(rule);
	}

	/**
	 * Creates a new instance of {@link RecurrenceRule}.
	 *
	 * @sample
	 * var rule = plugins.Google2.RecurrenceRule(RECURRENCE_FREQUENCY.DAILY, new Date(2020, 0, 1));
	 *
	 * @param frequency the repeat frequency
	 * @param until the date until which the event repeats (null to not use this option)
	 *
	 * @return the new instance of RecurrenceRule
	 */
	public RecurrenceRule js_RecurrenceRule(String frequency, Date until)
	{
		// A null until date falls back to the count form with 0, which the count constructor
		// documents as "not used".
		if(until == null) return new RecurrenceRule(frequency, 0);

		return new RecurrenceRule(frequency, until);
	}

	/**
	 * Creates a new instance of {@link RecurrenceRule}.
	 *
	 * @sample
	 * var rule = plugins.Google2.RecurrenceRule(RECURRENCE_FREQUENCY.DAILY, 3);
	 *
	 * @param frequency the repeat frequency
	 * @param count the number of repetitions (provide 0 to not use this option)
	 *
	 * @return the new instance of RecurrenceRule
	 */
	public RecurrenceRule js_RecurrenceRule(String frequency, Number count)
	{
		// A null count is treated as 0, meaning no repeat limit.
		if(count == null) return new RecurrenceRule(frequency, 0);

		return new RecurrenceRule(frequency, count.intValue());
	}

	@Deprecated
	public Reminder js_Reminder(Date reminderDate)
	{
		return new Reminder(reminderDate);
	}

	@Deprecated
	public Reminder js_Reminder(Number days, Number hours, Number minutes)
	{
		// Missing parts of the offset count as zero, so Reminder(null, 1, null) means one hour
		// before.
		if(days == null) days = 0;
		if(hours == null) hours = 0;
		if(minutes == null) minutes = 0;

		return new Reminder(days.intValue(), hours.intValue(), minutes.intValue());
	}

	/**
	 * Creates a new instance of {@link Reminder}.
	 *
	 * @sample
	 * var reminder = plugins.Google2.Reminder(REMINDER_METHOD.EMAIL, 10);
	 *
	 * @param method the reminder method defined by the {@link REMINDER_METHOD} set
	 * @param minutesBefore minutes before the event
	 *
	 * @return the new instance of Reminder
	 */
	public Reminder js_Reminder(String method, Number minutesBefore)
	{
		// A null value becomes 0 minutes, meaning at the time of the event.
		if(minutesBefore == null) minutesBefore = 0;

		return new Reminder(method, minutesBefore.intValue());
	}

	/**
	 * Set the application name.
	 */
	public void js_setApplicationName(String name)
	{
		this.APPLICATION_NAME = name;
	}

	/**
	 * Set the client id to be used client-side.
	 */
	public void js_setClientId(String clientID) {
		CLIENT_ID = clientID;
	}

	/**
	 * Set the client secret to be used client-side.
	 */
	public void js_setClientSecret(String clientSecret) {
		CLIENT_SECRET = clientSecret;
	}

	/**
	 * Use this to set up the application. Optional, the default is "originally provided" configuration.
	 *
	 * @sample plugins.Google2.setupApplication("newApplicationName", "newClientId", "newClientSecret");
	 *
	 * @param applicationName the application name
	 * @param clientID client id
	 * @param clientSecret client secret
	 *
	 */
	public void js_setupApplication(String applicationName, String clientID, String clientSecret)
	{
		// Only new flows use these values. A flow that already exists keeps the old client id and
		// secret until getCredentials replaces it.
		this.APPLICATION_NAME = applicationName;
		this.CLIENT_ID = clientID;
		this.CLIENT_SECRET = clientSecret;
	}

	@Deprecated
	public Website js_Website()
	{
		return new Website();
	}

	@Deprecated
	public Website js_Website(String url)
	{
		return new Website(url);
	}

	@Deprecated
	public Website js_Website(String url, String type)
	{
		return new Website(url, type);
	}

	@Deprecated
	public Website js_Website(String url, String type, Boolean isPrimary)
	{
		return new Website(url, type, isPrimary);
	}

	/**
	 * Exchanges the user's code for tokens. If no flow exists yet, an offline flow with a forced
	 * approval prompt is built, so Google returns a refresh token, as the authorization URL's flow
	 * does.
	 */
	private String authorize(String authorizationKey, String userId) throws IOException {
		// Build flow and exchange the authorization code for tokens.
		if(flow == null) {
			flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, CLIENT_ID, CLIENT_SECRET, SCOPES).setAccessType("offline").setApprovalPrompt("force").build();
		}

		// The redirect URI must match the one in the authorization URL, or Google rejects the
		// exchange.
		TokenResponse response = flow.newTokenRequest(authorizationKey).setRedirectUri(CALLBACK_URI).execute();
		String refreshToken = response.getRefreshToken();

		return refreshToken;
	}

}
