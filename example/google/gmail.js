// Gmail jobs against the Google stand-in, with the .eml files of GOOGLE_MAIL as the mailbox, here the
// messages that its steps read: GOOGLE_MAIL=example/google/mail ./servoy --google example/google/gmail.js
eval(String(new java.lang.String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("example/google/signin.js")))));
var mail = g.getMailService(refresh);
var profile = mail.getUserProfile();
application.output("profile " + profile.emailAddress + " messages " + profile.messagesTotal + " threads " + profile.threadsTotal);
var list = mail.getMessageList();
application.output("messages " + list.messageIds + " more " + list.hasMore());
list.getMessages().forEach(function(m) {
	application.output("- " + m.id + " thread " + m.threadId + " labels " + m.labels + " '" + m.subject + "' from " + m.from + " to " + m.to + " cc " + m.CC + " replyTo " + m.replyTo + " sent " + (m.sentDate && m.sentDate.toISOString()) + " internal " + m.internalDate.toISOString());
	application.output("  snippet '" + m.snippet + "' text " + m.isText() + " html " + m.isHtml() + " multipart " + m.isMultipart() + " text '" + m.getText(true) + "' html '" + m.html + "'");
	if (m.isMultipart()) m.messageParts.forEach(function(p) {
		application.output("  part " + p.contentType.split(";")[0] + " file " + p.fileName + " attachment " + p.isAttachment() + " rtf " + (p.isRtf() ? p.rtf : "-") + (p.isAttachment() && !p.isRtf() ? " bytes '" + new java.lang.String(p.bytes).trim() + "'" : ""));
	});
});
var reply = mail.getMessageList({ q: "subject:quarterly" }).getMessages()[0];
application.output("headers " + JSON.stringify(reply.headers).substring(0, 80));
var part = reply.messageParts.filter(function(p) { return p.isAttachment(); })[0];
var target = java.io.File.createTempFile("report", ".txt");
application.output("exportToFile " + part.exportToFile(target.getPath()) + " " + new java.lang.String(java.nio.file.Files.readAllBytes(target.toPath())).trim());
var thread = mail.getThreadById(reply.threadId);
application.output("thread " + thread.id + " messages " + thread.messages.map(function(m) { return m.subject; }) + " snippet " + thread.snippet);
var first = mail.getMessageList({ maxResults: 2, labelIds: ["INBOX"], q: "example.com" });
var second = first.getNextMessageList();
application.output("pages " + first.messageIds + " / " + second.messageIds + " / " + second.getNextMessageList().messageIds + " more " + second.getNextMessageList().hasMore());
application.output("from ann " + mail.getMessageList({ q: "from:ann" }).messageIds + " none " + mail.getMessageList({ q: "from:nobody" }).messageIds + " unknown label " + mail.getMessageList({ labelIds: ["SENT"] }).messageIds + " sent and inbox " + mail.getMessageList({ labelIds: ["SENT", "INBOX"] }).messageIds);
var threads = mail.getThreadList({ maxResults: 3 });
application.output("threads " + threads.threads.map(function(t) { return t.id; }) + " next " + threads.getNextThreadList().threads.map(function(t) { return t.id; }) + " none " + mail.getThreadList({ q: "nothing-like-this" }).threads);
var history = mail.getHistoryList("1000", { maxResults: 2 });
application.output("history " + history.historyItems.map(function(h) { return h.id; }) + " next " + history.getNextHistoryList().historyItems.map(function(h) { return h.id; }) + " change " + history.historyItems[0].allChanges[0].JSON.replace(/\s+/g, " "));
application.exit();
