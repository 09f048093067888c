/*
 * Tests the read-only mail service against a mailbox built from .eml files. Before sign-in, four
 * messages are written into the MAIL directory of the test base: plain text, HTML, a multipart
 * alternative, and a reply with attachments that include an embedded TNEF file. The tests then
 * check profile counts, headers, bodies and parts, thread grouping, and paging of message and
 * thread lists with their query parameters kept. History is checked after two more files are
 * written. Query parameters are built as JavaScript objects with Rhino, in the form a script would
 * pass them.
 */
package de.velnetro.plugin.google2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.velnetro.plugin.google2.constants.AUTHENTICATION_SCOPE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class GmailTest extends GoogleTestBase
{
	private static MailService mail;

	private static void eml(String name, String headers, String body) throws Exception
	{
		// Every message gets the same From, To and MIME-Version headers; CRLF line ends and a
		// blank line separate the header block from the body.
		Files.write(new File(MAIL, name).toPath(), ("From: Ann Smith <ann@example.com>\r\nTo: user@example.com\r\nMIME-Version: 1.0\r\n" + headers + "\r\n\r\n" + body).getBytes());
	}

	/** A TNEF stream (as winmail.dat) with one attached file. */
	private static String tnef(String fileName, String content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header: a 4-byte little-endian value followed by a 2-byte value of 1.
		out.writeBytes(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(0x223E9F78).putShort((short)1).array());
		// Each row is a level, an attribute id and the data; the file name is null-terminated and
		// the content is taken as its bytes.
		Object[][] attributes = { { 1, 0x00089006, new byte[] { 0, 0, 1, 0 } }, { 2, 0x00069002, new byte[14] }, { 2, 0x00018010, (fileName + "\0").getBytes() },
			{ 2, 0x0006800F, content.getBytes() } };
		for (Object[] attribute : attributes)
		{
			byte[] data = (byte[])attribute[2];
			int checksum = 0;
			// The checksum is the sum of the unsigned byte values, kept to its low 16 bits by the
			// short cast below.
			for (byte b : data)
			{
				checksum += b & 0xff;
			}
			// Each attribute is one level byte, a 4-byte id and a 4-byte length, all
			// little-endian, followed by the data and the 2-byte checksum.
			out.writeBytes(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(((Integer)attribute[0]).byteValue()).putInt((Integer)attribute[1]).putInt(data.length).array());
			out.writeBytes(data);
			out.writeBytes(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)checksum).array());
		}
		// The MIME Base64 encoder wraps lines, so the result fits into the multipart body as the
		// winmail.dat part.
		return Base64.getMimeEncoder().encodeToString(out.toByteArray());
	}

	@BeforeClass
	public static void mailbox() throws Exception
	{
		// Clears files left by earlier runs so the counts of four messages and three threads hold.
		for (File old : MAIL.listFiles())
		{
			old.delete();
		}
		// Its Message-ID is the one 04.eml names in In-Reply-To, which puts the two messages in
		// one thread and gives three threads for four messages.
		eml("01.eml", "Subject: Quarterly report\r\nCc: carl@example.com\r\nReply-To: ann.reply@example.com\r\nDate: Mon, 3 Jun 2024 09:00:00 +0000\r\n" +
			"Message-ID: <plain-1@example.com>\r\nContent-Type: text/plain", "Hello,\r\n\r\n\r\nthe report comes next week.\r\n");
		eml("02.eml", "Subject: Newsletter\r\nDate: Tue, 4 Jun 2024 10:00:00 +0000\r\nContent-Type: text/html", "<p>Our <b>newsletter</b></p>");
		eml("03.eml", "Subject: Meeting\r\nDate: Wed, 5 Jun 2024 11:00:00 +0000\r\nContent-Type: multipart/alternative; boundary=b1",
			"--b1\r\nContent-Type: text/plain\r\n\r\nAt noon.\r\n--b1\r\nContent-Type: text/html\r\n\r\n<p>At <i>noon</i>.</p>\r\n--b1--\r\n");
		eml("04.eml", "Subject: Re: Quarterly report\r\nDate: Thu, 6 Jun 2024 12:00:00 +0000\r\nIn-Reply-To: <plain-1@example.com>\r\n" +
			"Content-Type: multipart/mixed; boundary=b2", "--b2\r\nContent-Type: text/plain\r\n\r\nHere it is.\r\n" +
			"--b2\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=report.txt\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
			Base64.getEncoder().encodeToString("the report".getBytes()) + "\r\n" +
			"--b2\r\nContent-Type: application/rtf\r\nContent-Disposition: attachment; filename=note.rtf\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
			Base64.getEncoder().encodeToString("{\\rtf1 Hello}".getBytes()) + "\r\n" +
			"--b2\r\nContent-Type: application/ms-tnef\r\nContent-Disposition: attachment; filename=winmail.dat\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
			tnef("inside.txt", "from winmail") + "\r\n--b2--\r\n");
		Google2Provider provider = new Google2Provider();
		// Sign-in comes after the files are written, so the mailbox already holds them.
		mail = provider.js_getMailService(signIn(provider, AUTHENTICATION_SCOPE.GMAIL_READONLY));
	}

	private static String ids(MessageList list)
	{
		// A list with no matches gives null ids, shown here as an empty string.
		return list.js_getMessageIds() == null ? "" : String.join(",", list.js_getMessageIds());
	}

	private static Scriptable parameters(String object)
	{
		// Evaluates the text in a fresh Rhino scope. The parentheses make braces an object literal
		// rather than a block, and exit in finally matches the enter even if evaluation fails.
		Context cx = Context.enter();
		try
		{
			return (Scriptable)cx.evaluateString(cx.initStandardObjects(), "(" + object + ")", "parameters", 1, null);
		}
		finally
		{
			Context.exit();
		}
	}

	@Test
	public void userProfileCountsMessagesAndThreads()
	{
		UserProfile profile = mail.js_getUserProfile();
		assertEquals("user@example.com", profile.js_getEmailAddress());
		assertEquals(Integer.valueOf(4), profile.js_getMessagesTotal());
		assertEquals(Integer.valueOf(3), profile.js_getThreadsTotal());
	}

	@Test
	public void messagesWithTheirHeadersBodiesAndParts() throws Exception
	{
		Message[] messages = mail.js_getMessageList().js_getMessages();
		// The list is newest first, so index 3 is 01.eml and index 0 is the 04.eml reply.
		Message plain = messages[3];
		assertArrayEquals(new String[] { "INBOX", "UNREAD" }, plain.js_getLabels());
		assertEquals("Quarterly report", plain.js_getSubject());
		assertEquals("ann.reply@example.com", plain.js_getReplyTo()[0]);
		assertEquals("carl@example.com", plain.js_getCC()[0]);
		// The snippet joins the body lines with single spaces and drops the blank lines.
		assertEquals("Hello, the report comes next week.", plain.js_getSnippet());
		// 1717405200000 ms is 3 June 2024 09:00:00 UTC, the Date header of 01.eml.
		assertEquals(1717405200000L, plain.js_getInternalDate().getTime());
		assertEquals("Hello,\r\n\r\n\r\nthe report comes next week.\r\n", plain.js_getText());
		// With true, line ends become LF and the empty lines after Hello, are dropped.
		assertEquals("Hello,\nthe report comes next week.\n", plain.js_getText(true));
		assertTrue(messages[2].js_isHtml());
		assertFalse(messages[2].js_isText());
		assertEquals("<p>Our <b>newsletter</b></p>", messages[2].js_getHtml());

		MessagePart[] alternative = messages[1].js_getMessageParts();
		// The alternative's parts keep body order, plain text first and HTML second; trim removes
		// the CRLF before each boundary.
		assertEquals("At noon.", alternative[0].js_getText().trim());
		assertEquals("<p>At <i>noon</i>.</p>", alternative[1].js_getHtml().trim());

		MessagePart[] parts = messages[0].js_getMessageParts();
		String files = Arrays.stream(parts).map(MessagePart::js_getFileName).map(String::valueOf).collect(Collectors.joining(","));
		// The first part has no file name and becomes null through String.valueOf; the file inside
		// winmail.dat is listed in place of winmail.dat itself.
		assertEquals("null,report.txt,note.rtf,inside.txt", files);
		assertEquals("the report", new String(parts[1].js_getBytes()));
		assertEquals("{\\rtf1 Hello}", parts[2].js_getRtf());
		assertEquals("from winmail", new String(parts[3].js_getBytes()));
		File target = File.createTempFile("report", ".txt");
		// The export writes the decoded bytes, not the Base64 text.
		assertTrue(parts[1].js_exportToFile(target.getPath()));
		assertEquals("the report", new String(Files.readAllBytes(target.toPath())));
		target.delete();
	}

	@Test
	public void threadsHoldTheirReplies()
	{
		Message reply = mail.js_getMessageList(parameters("{q: 'subject:re'}")).js_getMessages()[0];
		Thread thread = mail.js_getThreadById(reply.js_getThreadId());
		assertEquals(Arrays.asList("Quarterly report", "Re: Quarterly report"),
			Arrays.stream(thread.js_getMessages()).map(Message::js_getSubject).collect(Collectors.toList()));
		assertEquals(3, mail.js_getThreadList().js_getThreads().length);
		// A query with no matches gives null threads, not an empty array.
		assertNull(mail.js_getThreadList(parameters("{q: 'nothing-like-this'}")).js_getThreads());
	}

	@Test
	public void listsKeepTheirParametersOverEveryPage()
	{
		MessageList all = mail.js_getMessageList();
		assertFalse(all.js_hasMore());
		// maxResults 1 puts one message on each page, and only 01.eml and 04.eml match the label
		// and query.
		MessageList first = mail.js_getMessageList(parameters("{maxResults: 1, labelIds: ['INBOX'], q: 'from:ann subject:quarterly'}"));
		MessageList second = first.js_getNextMessageList();
		// The next page must reuse the label and query, so it gives the older match, index 3 of
		// the full list, and not simply the next message overall.
		assertEquals(all.js_getMessageIds()[0] + "|" + all.js_getMessageIds()[3], ids(first) + "|" + ids(second));
		assertFalse(second.js_hasMore());
		assertNull(mail.js_getMessageList(parameters("{labelIds: ['SENT']}")).js_getMessageIds());
		ThreadList threads = mail.js_getThreadList(parameters("{maxResults: 1, q: 'subject:r'}"));
		// With one thread per page, the first page holds the Newsletter thread and the next page
		// the Quarterly report thread, whose first message is the original.
		assertEquals("Newsletter", threads.js_getThreads()[0].js_getMessages()[0].js_getSubject());
		Thread[] next = threads.js_getNextThreadList().js_getThreads();
		assertEquals(1, next.length);
		assertEquals("Quarterly report", next[0].js_getMessages()[0].js_getSubject());
	}

	@Test
	public void historyFromAnIdAndNewMail() throws Exception
	{
		// History from id 1 serves only to get the current history id as the starting point.
		String start = mail.js_getHistoryList("1").js_getHistoryId();
		eml("05.eml", "Subject: Late news\r\nContent-Type: text/plain", "arrived later");
		eml("06.eml", "Subject: Later news\r\nContent-Type: text/plain", "arrived even later");
		// One item per page, limited to INBOX, so each added message lands on its own page.
		HistoryList history = mail.js_getHistoryList(start, parameters("{maxResults: 1, labelId: 'INBOX'}"));
		HistoryChange added = history.js_getHistoryItems()[0].js_getMessagesAdded()[0];
		assertEquals("Late news", added.js_getMessage().js_getSubject());
		// Whitespace is stripped so the JSON compares regardless of formatting; the type value is
		// written as Messageadded.
		assertEquals("{\"messageId\":\"" + added.js_getMessageId() + "\",\"type\":\"Messageadded\"}", added.js_getJSON().replaceAll("\\s", ""));
		HistoryList next = history.js_getNextHistoryList();
		assertEquals("Later news", next.js_getHistoryItems()[0].js_getMessagesAdded()[0].js_getMessage().js_getSubject());
		// The second page is the last, so asking for a further page returns null.
		assertNull(next.js_getNextHistoryList());
		// The extra files are removed so the mailbox holds only the first four messages again.
		new File(MAIL, "05.eml").delete();
		new File(MAIL, "06.eml").delete();
	}
}
