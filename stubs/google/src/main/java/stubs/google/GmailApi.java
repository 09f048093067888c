/* Stand-in for the Gmail API v1 (gmail.googleapis.com/gmail/v1), read-only: the mailbox is the .eml
 * files of a folder, each file one message with the labels INBOX and UNREAD, threaded by
 * References/In-Reply-To; each message that appears in the folder is a history record. */
package stubs.google;

import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.Profile;
import com.google.api.services.gmail.model.Thread;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class GmailApi implements GoogleServer.Api
{
	private static final String PREFIX = "/gmail/v1/users/";
	private final File folder;
	/** The messages by id, oldest first, with what searches read of them. */
	private final Map<String, Message> messages = new LinkedHashMap<String, Message>();
	private final Map<String, String> searchText = new LinkedHashMap<String, String>();
	private final Map<String, String> files = new LinkedHashMap<String, String>();
	private final Map<String, String> messageIds = new LinkedHashMap<String, String>();
	private final List<History> history = new ArrayList<History>();
	private long historyId = 1000;

	public GmailApi(File folder)
	{
		this.folder = folder;
	}

	/**
	 * Takes the folder's new .eml files into the mailbox, in the order of their names.
	 */
	private void scan() throws IOException
	{
		File[] emls = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".eml"));
		if (emls == null) return;
		Arrays.sort(emls);
		for (File eml : emls)
		{
			if (files.containsKey(eml.getName())) continue;
			try
			{
				add(eml.getName(), Files.readAllBytes(eml.toPath()), eml.lastModified());
			}
			catch (Exception e)
			{
				throw new IOException("Cannot read " + eml, e);
			}
		}
	}

	private void add(String fileName, byte[] raw, long fileTime) throws Exception
	{
		MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
		String id = String.format("%016x", 0x18c0000000000000L + messages.size());
		String threadId = id;
		String references = String.valueOf(mime.getHeader("References", " ")) + " " + mime.getHeader("In-Reply-To", " ");
		for (Map.Entry<String, String> known : messageIds.entrySet())
		{
			if (references.contains(known.getKey())) threadId = messages.get(known.getValue()).getThreadId();
		}
		String text = text(mime);
		String snippet = text.replaceAll("\\s+", " ").trim();
		BigInteger historyNumber = BigInteger.valueOf(++historyId);
		Message message = new Message().setId(id).setThreadId(threadId).setLabelIds(new ArrayList<String>(Arrays.asList("INBOX", "UNREAD")))
			.setSnippet(snippet.length() > 100 ? snippet.substring(0, 100) : snippet).setHistoryId(historyNumber)
			.setInternalDate(mime.getSentDate() != null ? mime.getSentDate().getTime() : fileTime).setSizeEstimate(raw.length).encodeRaw(raw);
		messages.put(id, message);
		searchText.put(id, "from:" + String.valueOf(mime.getHeader("From", ",")).toLowerCase() + "\nto:" + String.valueOf(mime.getHeader("To", ",")).toLowerCase() +
			"\nsubject:" + String.valueOf(mime.getSubject()).toLowerCase() + "\n" + text.toLowerCase());
		files.put(fileName, id);
		if (mime.getMessageID() != null) messageIds.put(mime.getMessageID(), id);
		Message reference = new Message().setId(id).setThreadId(threadId).setLabelIds(message.getLabelIds());
		history.add(new History().setId(historyNumber).setMessages(Arrays.asList(reference)).setMessagesAdded(Arrays.asList(new HistoryMessageAdded().setMessage(reference))));
	}

	/**
	 * The first text part, HTML without its tags when there is no plain text.
	 */
	private static String text(Part part) throws Exception
	{
		if (part.isMimeType("text/plain")) return String.valueOf(part.getContent());
		if (part.isMimeType("multipart/*"))
		{
			Multipart multipart = (Multipart)part.getContent();
			String html = null;
			for (int i = 0; i < multipart.getCount(); i++)
			{
				BodyPart child = multipart.getBodyPart(i);
				String text = text(child);
				if (child.isMimeType("text/html") && html == null) html = text;
				else if (!text.isEmpty() && !child.isMimeType("text/html")) return text;
			}
			return html == null ? "" : html;
		}
		if (part.isMimeType("text/html")) return String.valueOf(part.getContent()).replaceAll("<[^>]*>", " ").replace("&nbsp;", " ");
		return "";
	}

	/**
	 * Every label of labelIds and every term of q: from:, to:, subject: or a word anywhere.
	 */
	private boolean matches(String id, GoogleServer.Call call)
	{
		Message message = messages.get(id);
		String labels = call.query.get("labelIds");
		if (labels != null && !message.getLabelIds().containsAll(Arrays.asList(labels.split(",")))) return false;
		if (!"true".equals(call.query.get("includeSpamTrash")) && (message.getLabelIds().contains("SPAM") || message.getLabelIds().contains("TRASH"))) return false;
		String text = searchText.get(id);
		// Terms are split on whitespace only, so quoted phrases and Gmail's OR, minus and
		// parentheses are not understood as operators and are searched for as text.
		for (String term : call.query.getOrDefault("q", "").toLowerCase().split("\\s+"))
		{
			if (term.isEmpty()) continue;
			int colon = term.indexOf(':');
			// A bare word matches any substring of the headers or text, where Gmail matches whole
			// words.
			if (colon > 0 ? !text.matches("(?s).*(^|\\n)" + java.util.regex.Pattern.quote(term.substring(0, colon + 1)) + "[^\\n]*" +
				java.util.regex.Pattern.quote(term.substring(colon + 1)) + ".*") : !text.contains(term)) return false;
		}
		return true;
	}

	public synchronized boolean handle(GoogleServer.Call call) throws IOException
	{
		if (!call.host.equals("gmail.googleapis.com") || !call.path.startsWith(PREFIX) || !call.method.equals("GET")) return false;
		String[] path = call.path.substring(PREFIX.length()).split("/");
		if (!path[0].equals("me") && !path[0].equals(GoogleServer.USER))
		{
			call.error(403, "Delegation denied for " + GoogleServer.USER);
			return true;
		}
		scan();
		String resource = path.length > 1 ? path[1] : "";
		if (resource.equals("profile"))
		{
			call.json(200, new Profile().setEmailAddress(GoogleServer.USER).setMessagesTotal(messages.size()).setThreadsTotal(threads().size())
				.setHistoryId(BigInteger.valueOf(historyId)));
		}
		else if (resource.equals("messages") && path.length == 2)
		{
			List<Message> found = new ArrayList<Message>();
			for (String id : messages.keySet())
			{
				if (matches(id, call)) found.add(0, new Message().setId(id).setThreadId(messages.get(id).getThreadId()));
			}
			ListMessagesResponse response = new ListMessagesResponse();
			List<Message> page = page(call, found, token -> response.setNextPageToken(token));
			call.json(200, response.setMessages(page).setResultSizeEstimate((long)found.size()));
		}
		else if (resource.equals("messages") && path.length == 3)
		{
			Message message = messages.get(path[2]);
			if (message == null) call.error(404, "Requested entity was not found.");
			else call.json(200, "raw".equals(call.query.get("format")) ? message : message.clone().setRaw(null));
		}
		else if (resource.equals("threads") && path.length == 2)
		{
			List<Thread> found = new ArrayList<Thread>();
			for (List<Message> thread : threads().values())
			{
				boolean matches = false;
				for (Message message : thread)
				{
					matches |= matches(message.getId(), call);
				}
				Message last = thread.get(thread.size() - 1);
				if (matches) found.add(0, new Thread().setId(last.getThreadId()).setSnippet(last.getSnippet()).setHistoryId(last.getHistoryId()));
			}
			ListThreadsResponse response = new ListThreadsResponse();
			List<Thread> page = page(call, found, token -> response.setNextPageToken(token));
			call.json(200, response.setThreads(page).setResultSizeEstimate((long)found.size()));
		}
		else if (resource.equals("threads") && path.length == 3)
		{
			List<Message> thread = threads().get(path[2]);
			if (thread == null)
			{
				call.error(404, "Requested entity was not found.");
				return true;
			}
			List<Message> full = new ArrayList<Message>();
			for (Message message : thread)
			{
				// The thread's messages also come without a payload, unlike Gmail's threads.get in
				// its default full format.
				full.add(message.clone().setRaw(null));
			}
			Message last = full.get(full.size() - 1);
			call.json(200, new Thread().setId(path[2]).setHistoryId(last.getHistoryId()).setSnippet(last.getSnippet()).setMessages(full));
		}
		else if (resource.equals("history"))
		{
			if (!call.query.containsKey("startHistoryId"))
			{
				call.error(400, "Invalid startHistoryId");
				return true;
			}
			long start = Long.parseLong(call.query.get("startHistoryId"));
			String label = call.query.get("labelId");
			List<History> found = new ArrayList<History>();
			for (History record : history)
			{
				if (record.getId().longValue() > start && (label == null || record.getMessages().get(0).getLabelIds().contains(label))) found.add(record);
			}
			ListHistoryResponse response = new ListHistoryResponse().setHistoryId(BigInteger.valueOf(historyId));
			List<History> page = page(call, found, token -> response.setNextPageToken(token));
			call.json(200, response.setHistory(page));
		}
		else return false;
		return true;
	}

	/**
	 * The messages of each thread, oldest first, by thread id.
	 */
	private Map<String, List<Message>> threads()
	{
		Map<String, List<Message>> threads = new LinkedHashMap<String, List<Message>>();
		for (Message message : messages.values())
		{
			threads.computeIfAbsent(message.getThreadId(), id -> new ArrayList<Message>()).add(message);
		}
		return threads;
	}

	/**
	 * A page of the list; Gmail leaves an empty list out.
	 */
	private static <T> List<T> page(GoogleServer.Call call, List<T> all, java.util.function.Consumer<String> nextPageToken)
	{
		List<T> page = call.page(all, 100, nextPageToken);
		return page.isEmpty() ? null : page;
	}
}
