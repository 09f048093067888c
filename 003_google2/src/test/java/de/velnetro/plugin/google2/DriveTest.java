/*
 * Tests the Drive document service against a signed-in account. Folders and subfolders are created
 * and found by name and id. Files are uploaded from a path, a JSFile and bytes, then read back.
 * Documents are moved, renamed and shared, and listings are checked across pages and on errors.
 * All tests share one service created in signIn with the DRIVE scope, while each test gets its own
 * temporary folder for local files.
 */
package de.velnetro.plugin.google2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.servoy.extensions.plugins.file.JSFile;

import de.velnetro.plugin.google2.constants.AUTHENTICATION_SCOPE;
import de.velnetro.plugin.google2.constants.PERMISSION_ROLE;
import de.velnetro.plugin.google2.constants.PERMISSION_TYPE;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriveTest extends GoogleTestBase
{
	private static DocumentService drive;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void signIn() throws Exception
	{
		Google2Provider provider = new Google2Provider();
		drive = provider.js_getDriveService(signIn(provider, AUTHENTICATION_SCOPE.DRIVE));
	}

	/**
	 * Joins document names with commas so that a whole listing can be compared in one assertion.
	 */
	private static String names(DocumentBase[] documents)
	{
		return Arrays.stream(documents).map(DocumentBase::js_getName).collect(Collectors.joining(","));
	}

	@Test
	public void foldersAndSubfolders()
	{
		Folder projects = drive.js_createFolder("Projects");
		// The name holds an apostrophe and a backslash, so a lookup by name must cope with both
		// characters.
		Folder quoted = drive.js_createFolder("It's \\ here");
		Folder specs = projects.js_createSubfolder("Specs");
		projects.js_createSubfolder("Drafts");
		assertEquals("My Drive", drive.js_getRootFolder().js_getName());
		assertEquals(quoted.js_getId(), drive.js_getFolder("It's \\ here").js_getId());
		assertEquals("Specs", drive.js_getFolderById(specs.js_getId()).js_getName());
		// contains is used because the account also holds folders from other tests; these four
		// appear in creation order.
		assertTrue(names(drive.js_getFolders()).contains("Projects,It's \\ here,Specs,Drafts"));
		assertEquals("Specs,Drafts", names(projects.js_getSubfolders()));
		assertEquals("Drafts", projects.js_getSubfolder("Drafts").js_getName());
		assertNull(projects.js_getSubfolder("None"));
		// Subfolders do not count in js_list, so a folder holding only subfolders lists zero
		// entries.
		assertEquals(0, projects.js_list().length);
	}

	@Test
	public void uploadsAndTheirContent() throws Exception
	{
		File notes = folder.newFile("notes.txt");
		Files.write(notes.toPath(), "hello drive".getBytes());
		Document fromPath = drive.js_uploadFile("notes.txt", notes.getPath());
		Document fromFile = drive.js_uploadFile("file.bin", new JSFile(notes), false);
		Document fromBytes = drive.js_uploadFile("bytes.bin", "some bytes".getBytes());
		// With true as the third argument the upload yields a document with no binary content, as
		// the check below expects.
		Document converted = drive.js_uploadFile("doc.txt", notes.getPath(), true);
		Document document = drive.js_getDocumentById(fromPath.js_getId());
		assertEquals("notes.txt", document.js_getName());
		// Quota is the byte size: hello drive is 11 ASCII characters, so 11 bytes.
		assertEquals(11L, document.js_getQuota());
		assertEquals("user@example.com", document.js_getLastModifiedBy());
		assertTrue(Math.abs(document.js_getCreated().getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(document.js_getAlternateLink().contains(document.js_getId()));
		assertEquals("hello drive", new String(document.js_exportContent()));
		assertEquals("hello drive", new String(fromFile.js_exportContent()));
		assertEquals("some bytes", new String(fromBytes.js_exportContent()));
		assertNull("a Google document has no binary content", converted.js_exportContent());
		File out = new File(folder.getRoot(), "out.txt");
		assertTrue(document.js_exportToFile(new JSFile(out)));
		assertEquals("hello drive", new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void movingAndRenaming()
	{
		Document document = drive.js_uploadFile("move.bin", new byte[] { 1, 2 });
		Folder first = drive.js_createFolder("First"), second = drive.js_createFolder("Second"), third = drive.js_createFolder("Third");
		document.js_addToFolder(first);
		assertEquals("move.bin", names(first.js_list()));
		// Adding to a folder keeps other parents, while a move leaves only the target; the empty
		// listings of first and second show this.
		document.js_moveToFolder(second);
		assertEquals(0, first.js_list().length);
		// The service-level move gives the same result as the document's own move.
		drive.js_moveToFolder(document, third);
		assertEquals(0, second.js_list().length);
		assertEquals("move.bin", names(third.js_list()));
		document.js_setName("moved.bin");
		// The fresh read by id shows the new name was stored.
		assertEquals("moved.bin", drive.js_getDocumentById(document.js_getId()).js_getName());
	}

	@Test
	public void permissionsAreAddedAndRemovedByValue() throws Exception
	{
		Document document = drive.js_uploadFile("shared.bin", new byte[] { 1 });
		// Each add returns the document's alternate link.
		assertEquals(document.js_getAlternateLink(), document.js_addPermission(PERMISSION_TYPE.USER, PERMISSION_ROLE.WRITER, "ann@example.com"));
		document.js_addPermission(PERMISSION_TYPE.USER, PERMISSION_ROLE.WRITER, "bob@example.com");
		assertEquals(document.js_getAlternateLink(), document.js_addPublicAccess());
		assertTrue(document.js_removePermission(PERMISSION_TYPE.USER, PERMISSION_ROLE.WRITER, "bob@example.com"));
		// Removing the same permission a second time returns false, so removal matches on type,
		// role and value.
		assertFalse(document.js_removePermission(PERMISSION_TYPE.USER, PERMISSION_ROLE.WRITER, "bob@example.com"));
		assertTrue(document.js_removePermission(PERMISSION_TYPE.USER, PERMISSION_ROLE.WRITER, "ann@example.com"));
		// Public access is removed as an anyone permission with reader role and a null value.
		assertTrue(document.js_removePermission(PERMISSION_TYPE.ANYONE, PERMISSION_ROLE.READER, null));
		assertEquals(document.js_getAlternateLink(), document.js_addAnyoneWithTheLinkAccess(PERMISSION_ROLE.WRITER));
		// Reads the permissions through the raw Drive client with the service's token to check
		// that a with-link permission exists.
		assertTrue("link only", drive.getClient().permissions().list(document.js_getId()).setOauthToken(drive.getOAuthToken()).execute().getItems().stream().anyMatch(p -> Boolean.TRUE.equals(p.getWithLink())));
		assertTrue(document.js_removePermission(PERMISSION_TYPE.ANYONE, PERMISSION_ROLE.WRITER, null));
	}

	@Test
	public void listingsGoOverEveryPage()
	{
		Folder many = drive.js_createFolder("Many");
		// The counts below only pass if listings follow every page instead of stopping after the
		// first.
		for (int i = 0; i < 101; i++)
		{
			many.js_createSubfolder("sub" + i);
		}
		assertEquals(101, many.js_getSubfolders().length);
		assertTrue(drive.js_getFolders().length > 101);
	}

	@Test
	public void listingErrorsAreReported()
	{
		// A folder wrapper for an id that does not exist on the server.
		Folder gone = new Folder(new com.google.api.services.drive.model.File().setId("missing"), drive);
		assertArrayEquals(new Folder[0], gone.js_getSubfolders());
		// The failed listing does not throw; it returns an empty array. A new provider reports a
		// message starting with the 404 status, so the last error is kept across provider
		// instances.
		assertTrue(new Google2Provider().js_getLastErrorMessage().startsWith("404"));
	}
}
