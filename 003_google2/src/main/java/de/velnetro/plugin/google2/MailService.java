/*
 * Wraps a Gmail client, a credential and a user id, and turns script calls into Gmail requests for
 * the profile, for single messages and threads, and for paged lists of threads, messages and
 * history. Script parameter objects are first flattened into Java maps by getMapFromScriptable,
 * and the protected list methods read that map. Each list result keeps the map, and HistoryList
 * also keeps the start id, so it can later ask for the next page through these same methods.
 * Failures go to Google2Provider.handleError and the method returns null, so scripts must check
 * for null. The needAccessToken flag decides whether each request also carries the credential's
 * current access token.
 */
package de.velnetro.plugin.google2;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.Profile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;
import com.servoy.j2db.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ServoyDocumented(scriptingName = "MailService")
public class MailService implements IScriptable, IJavaScriptType
{
	/**
	 * Number of bytes sink moves per read and write.
	 */
	private static final int CHUNK_BUFFER_SIZE = 2048;

	private Gmail service;

	private Credential credential;

	/**
	 * Gmail user the requests are made for; the constructor turns null into "me", which the Gmail
	 * API reads as the authenticated user.
	 */
	private String userId;

	/**
	 * Checked before every request except the profile call; the constructor sets it to false.
	 */
	private boolean needAccessToken;

	public MailService()
	{

	}

	public MailService(Gmail service, Credential credential, List<String> scopes, String userId)
	{
		this.service = service;
		this.credential = credential;
		if (userId == null)
		{
			userId = "me";
		}
		this.userId = userId;
		needAccessToken = false;
	}

	/**
	 * Returns the profile of this user.
	 * 
	 * @sample var userProfile = mailService.getUserProfile();
	 * 
	 * @return the user profile of this user.
	 */
	public UserProfile js_getUserProfile()
	{
		// An IOException from the request is reported and the method falls through to return null.
		try
		{
			Gmail.Users.GetProfile request = service.users().getProfile(userId);
			Profile profile = request.execute();
			return new UserProfile(profile);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns the message identified by messageId.
	 * 
	 * @sample var message = mailService.getMessageById("15426593cb1930de");
	 * 
	 * @param messageId The id of the message to be returned.
	 * 
	 * @return The message identified by messageId.
	 */
	@SuppressWarnings("boxing")
	public Message js_getMessageById(String messageId)
	{
		try
		{
			// The "raw" format has Gmail return the whole message as one encoded string in its raw
			// field, rather than as parsed parts; the Message wrapper also gets this service.
			Gmail.Users.Messages.Get request = service.users().messages().get(userId, messageId).setFormat("raw");
			if (needAccessToken)
			{
				request.setOauthToken(credential.getAccessToken());
			}
			com.google.api.services.gmail.model.Message message = request.execute();

			return new Message(message, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns the thread identified by threadId.
	 * 
	 * @sample var thread = mailService.getThreadById("15426593cb1930de");
	 * 
	 * @param threadId The id of the thread to be returned.
	 * 
	 * @return The thread identified by threadId.
	 */
	public Thread js_getThreadById(String threadId)
	{
		try
		{
			Gmail.Users.Threads.Get request = service.users().threads().get(userId, threadId);
			if (needAccessToken)
			{
				request.setOauthToken(credential.getAccessToken());
			}
			com.google.api.services.gmail.model.Thread thread = request.execute();

			return new Thread(thread, this);
		}
		catch (IOException e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns a list of all threads.
	 * 
	 * @sample var threadList = mailService.getThreadList();
	 * 
	 * @return The list of all threads.
	 */
	public ThreadList js_getThreadList()
	{
		return js_getThreadList(null);
	}

	/**
	 * Returns a list of threads with optional parameters.
	 * 
	 * @sample 
	 * var parameter = {
	 * 		q: 'label:inbox label:unread',
	 * 		maxResults: 5
	 * };
	 * 
	 * var threadList = mailService.getThreadList(parameter);
	 * 
	 * @param parameters (optional)
	 * @AllowToRunInFind
	 * @return The list with optional parameters.
	 */
	public ThreadList js_getThreadList(Scriptable parameters)
	{
		Map<String, Object> map = getMapFromScriptable(parameters);
		return getThreadList(map);
	}

	protected ThreadList getThreadList(Map<String, Object> map)
	{
		try
		{
			// Values come from the script map as plain objects, so a labelIds that is not a List,
			// or a maxResults that is not a Number, throws a ClassCastException; the broad catch
			// below reports it like a request failure.
			Gmail.Users.Threads.List liste = service.users().threads().list(userId);
			List<String> labels = (List<String>)map.get("labelIds");
			if (labels != null)
			{
				liste.setLabelIds(labels);
			}
			// Script numbers arrive as Number (usually Double), so they are narrowed with
			// longValue; for example, 5 arrives as 5.0 and is sent as 5.
			Number maxResults = (Number)map.get("maxResults");
			if (maxResults != null)
			{
				liste.setMaxResults(Long.valueOf(maxResults.longValue()));
			}
			Boolean includeSpamTrash = (Boolean)map.get("includeSpamTrash");
			if (includeSpamTrash != null)
			{
				liste.setIncludeSpamTrash(includeSpamTrash);
			}
			// Page token and query go through toString, so any value type the script passes is
			// accepted.
			Object pageToken = map.get("pageToken");
			if (pageToken != null)
			{
				liste.setPageToken(pageToken.toString());
			}
			Object q = map.get("q");
			if (q != null)
			{
				liste.setQ(q.toString());
			}
			if (needAccessToken)
			{
				liste.setOauthToken(credential.getAccessToken());
			}
			ListThreadsResponse response = liste.execute();

			// The response is wrapped together with the map, so a later page request can reuse the
			// same filters with a new page token, as HistoryList does.
			ThreadList result = new ThreadList(response, this);
			result.parameters = map;
			return result;
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns a list of all messages.
	 * 
	 * @sample var messageList = mailService.getMessageList();
	 * 
	 * @return The list of all messages.
	 */
	public MessageList js_getMessageList()
	{
		return js_getMessageList(null);
	}

	/**
	 * Returns a list of messages with optional parameters.
	 * 
	 * @sample 
	 * var parameter = {
	 * 		q: 'label:inbox label:unread',
	 * 		maxResults: 5
	 * };
	 * 
	 * var messageList = mailService.getMessageList(parameter);
	 * 
	 * @param parameters
	 * 
	 * @AllowToRunInFind
	 * 
	 * @return The list of messages.
	 */
	public MessageList js_getMessageList(Scriptable parameters)
	{
		Map<String, Object> map = getMapFromScriptable(parameters);
		return getMessageList(map);
	}

	protected MessageList getMessageList(Map<String, Object> map)
	{
		try
		{
			// Same parameter handling as the thread list, but against the messages endpoint.
			Gmail.Users.Messages.List liste = service.users().messages().list(userId);
			List<String> labels = (List<String>)map.get("labelIds");
			if (labels != null)
			{
				liste.setLabelIds(labels);
			}
			Number maxResults = (Number)map.get("maxResults");
			if (maxResults != null)
			{
				liste.setMaxResults(Long.valueOf(maxResults.longValue()));
			}
			Boolean includeSpamTrash = (Boolean)map.get("includeSpamTrash");
			if (includeSpamTrash != null)
			{
				liste.setIncludeSpamTrash(includeSpamTrash);
			}
			Object pageToken = map.get("pageToken");
			if (pageToken != null)
			{
				liste.setPageToken(pageToken.toString());
			}
			Object q = map.get("q");
			if (q != null)
			{
				liste.setQ(q.toString());
			}
			if (needAccessToken)
			{
				liste.setOauthToken(credential.getAccessToken());
			}
			ListMessagesResponse response = liste.execute();

			MessageList result = new MessageList(response, this);
			result.parameters = map;
			return result;
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Returns the history of all changes to the given mailbox since the given history record.
	 * 
	 * @sample var historyList = mailService.getHistoryList("255030");
	 * 
	 * @param historyId
	 * 
	 * @return The history of all changes to the given mailbox since the given history record.
	 */
	public HistoryList js_getHistoryList(String historyId)
	{
		return js_getHistoryList(historyId, null);
	}

	/**
	 * Same as getHistoryList with optional parameters.
	 * 
	 * @sample 
	 * var parameter = {
	 * 		maxResults: 5
	 * };
	 * 
	 * var historyList = mailService.getHistoryList("255030", parameter);
	 * 
	 * @param historyId
	 * @param parameters
	 * @return same as getHistoryList with optional paramters.
	 */
	public HistoryList js_getHistoryList(String historyId, Scriptable parameters)
	{
		Map<String, Object> map = getMapFromScriptable(parameters);
		return getHistoryList(historyId, map);
	}

	protected HistoryList getHistoryList(String historyId, Map<String, Object> map)
	{
		try
		{
			Gmail.Users.History.List liste = service.users().history().list(userId);
			// Without a start id the request is sent with none; a non-numeric id makes new
			// BigInteger throw, and the catch below reports it. For example, "255030" becomes
			// 255030.
			if (historyId != null)
			{
				BigInteger startHistoryId = new BigInteger(historyId);
				liste.setStartHistoryId(startHistoryId);
			}
			// History takes a single label under the key "labelId", sent as a string, while
			// threads and messages take a list under "labelIds".
			Object labels = map.get("labelId");
			if (labels != null)
			{
				liste.setLabelId(labels.toString());
			}
			Number maxResults = (Number)map.get("maxResults");
			if (maxResults != null)
			{
				liste.setMaxResults(Long.valueOf(maxResults.longValue()));
			}
			Object pageToken = map.get("pageToken");
			if (pageToken != null)
			{
				liste.setPageToken(pageToken.toString());
			}
			if (needAccessToken)
			{
				liste.setOauthToken(credential.getAccessToken());
			}
			ListHistoryResponse response = liste.execute();

			HistoryList result = new HistoryList(response, this);
			// Kept so HistoryList.js_getNextHistoryList can repeat this request: it copies the
			// map, adds "pageToken" and passes this same start id.
			result.startHistoryId = historyId;
			result.parameters = map;
			return result;
		}
		catch (Exception e)
		{
			Google2Provider.handleError(e);
		}
		return null;
	}

	/**
	 * Always returns a map, which is empty for null or non-Scriptable input, so the list methods
	 * can call get on it without a null check. Each property of the script object is copied under
	 * its id's string form, and wrapped Java objects are unwrapped first.
	 */
	protected Map<String, Object> getMapFromScriptable(Object object)
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (object != null && object instanceof Scriptable)
		{
			Scriptable obj = (Scriptable)object;
			Object[] ids = obj.getIds();
			if (ids != null && ids.length > 0)
			{
				for (Object id : ids)
				{
					String key = id.toString();
					Object value = obj.get(key, obj);
					if (value instanceof NativeJavaObject)
					{
						value = unwrapNativeJavaObject(value);
					}
					parameters.put(key, value);
				}
			}
		}
		return parameters;
	}

	protected Object unwrapNativeJavaObject(Object o)
	{
		if (o != null && o instanceof NativeJavaObject)
		{
			return ((NativeJavaObject)o).unwrap();
		}
		return o;
	}

	protected Scriptable createScriptableFromMap(Map<String, ?> map)
	{
		return createScriptableFromMap(map, true);
	}

	private Scriptable createScriptableFromMap(Map<String, ?> map, boolean listToArray)
	{
		// A Rhino context must be entered before the scope and objects are built; the finally
		// block exits it even when conversion throws. Errors are logged through Debug.error and
		// null is returned.
		Context cx = Context.enter();
		Scriptable scope = new ImporterTopLevel(cx);

		try
		{
			return getScriptableFromMap(map, new MapObject(), listToArray, scope);
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
		finally
		{
			Context.exit();
		}
		return null;
	}

	@SuppressWarnings({"unchecked", "boxing"})
	private Scriptable getScriptableFromMap(Map map, ScriptableObject object, boolean listToArray, Scriptable scope)
	{
		// Converts one level and recurses: nested maps become new MapObjects, lists become native
		// arrays only when listToArray is set, Java arrays always do, and Dates go through
		// javaToJS. Each property is defined PERMANENT, so scripts cannot delete it.
		for (Object obj : map.keySet())
		{
			Object value = map.get(obj);
			if (value instanceof Map)
			{
				value = getScriptableFromMap((Map)value, new MapObject(), listToArray, scope);
			}
			else if (listToArray && value instanceof List)
			{
				value = getNativeArray((List)value, listToArray, scope);
			}
			else if (value instanceof Object[])
			{
				value = getNativeArray((Object[])value, listToArray, scope);
			}
			else if (value instanceof Date)
			{
				value = Context.javaToJS(value, scope);
			}
			object.defineProperty(obj.toString(), value, ScriptableObject.PERMANENT);
		}
		return object;
	}

	@SuppressWarnings("unchecked")
	private Serializable getNativeArray(List value, boolean listToArray, Scriptable scope)
	{
		// Elements are converted in place with set, so the caller's list is changed. A nested List
		// is converted here even if listToArray is false. The list must accept set.
		for (int i = 0; i < value.size(); i++)
		{
			Object v = value.get(i);
			if (v instanceof Map)
			{
				v = getScriptableFromMap((Map)v, new MapObject(), listToArray, scope);
			}
			else if (v instanceof List)
			{
				v = getNativeArray((List)v, listToArray, scope);
			}
			else if (v instanceof Object[])
			{
				v = getNativeArray((Object[])v, listToArray, scope);
			}
			value.set(i, v);
		}
		// The converted elements are copied into a Serializable array, and javaToJS wraps that
		// array for the given scope.
		Object o = Context.javaToJS(value.toArray(new Serializable[value.size()]), scope);
		return (Serializable)o;
	}

	private Serializable getNativeArray(Object[] value, boolean listToArray, Scriptable scope)
	{
		// Converts each element in place in the caller's array, with the same rules as the List
		// version, before the array itself is wrapped.
		for (int i = 0; i < value.length; i++)
		{
			Object v = value[i];
			if (v instanceof Map)
			{
				v = getScriptableFromMap((Map<?, ?>)v, new MapObject(), listToArray, scope);
			}
			else if (v instanceof List)
			{
				v = getNativeArray((List<?>)v, listToArray, scope);
			}
			else if (v instanceof Object[])
			{
				v = getNativeArray((Object[])v, listToArray, scope);
			}
			value[i] = v;
		}
		Object o = Context.javaToJS(value, scope);
		return (Serializable)o;
	}

	protected static boolean sink(InputStream is, OutputStream os) throws IOException
	{
		// Null streams return false at once without closing anything. Otherwise it copies chunks
		// until read returns -1, flushes, and returns true.
		if (is != null && os != null)
		{
			try
			{
				byte[] buf = new byte[CHUNK_BUFFER_SIZE];
				int bytesRead;
				while ((bytesRead = is.read(buf)) != -1)
				{
					os.write(buf, 0, bytesRead);
				}
				os.flush();
				return true;
			}
			catch (Exception e)
			{
				// A failure while copying is reported instead of thrown, and the method then
				// returns false.
				Google2Provider.handleError(e);
			}
			finally
			{
				// Both streams are closed whether the copy worked or not; errors on close are
				// ignored so that both close calls are made.
				try
				{
					is.close();
				}
				catch (IOException ignore)
				{
					;
				}
				try
				{
					os.close();
				}
				catch (IOException ignore)
				{
					;
				}
			}
		}
		return false;
	}

	/**
	 * Script object built from a map; it reports the class name "Object", so scripts treat it as a
	 * plain object.
	 */
	private class MapObject extends ScriptableObject
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getClassName()
		{
			return "Object";
		}

		/**
		 * Renders properties as key:value pairs, comma-separated, in braces and without quotes. A
		 * null value leaves nothing after the colon, for example {a:1,b:}.
		 */
		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append('{');
			Object[] ids = getIds();
			if (ids != null && ids.length > 0)
			{
				boolean first = true;
				for (Object id : ids)
				{
					if (!first)
					{
						buffer.append(',');
					}
					else
					{
						first = false;
					}
					String key = id.toString();
					buffer.append(key).append(':');
					Object value = get(key, this);
					if (value != null)
					{
						buffer.append(value.toString());
					}
				}
			}
			buffer.append('}');
			return buffer.toString();
		}
	}
}
