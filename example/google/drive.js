// Drive jobs against the Google stand-in: ./servoy --google example/google/drive.js
eval(String(new java.lang.String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("example/google/signin.js")))));
var drive = g.getDriveService(refresh);
var JSFile = Packages.com.servoy.extensions.plugins.file.JSFile;
var tmp = java.nio.file.Files.createTempDirectory("drive");
var notes = tmp.resolve("notes.txt"); java.nio.file.Files.write(notes, new java.lang.String("hello drive").getBytes());
// 1. folders
var root = drive.getRootFolder();
var projects = drive.createFolder("Projects"), archive = drive.createFolder("Archive 'old'");
var sub = projects.createSubfolder("Specs"); projects.createSubfolder("Drafts");
application.output("root " + root.name + " folders " + drive.getFolders().map(function(f) { return f.name; }) + " byName " + drive.getFolder("Archive 'old'").id.equals(archive.id) + " byId " + drive.getFolderById(sub.id).name);
application.output("subfolders " + projects.getSubfolders().map(function(f) { return f.name; }) + " subfolder " + projects.getSubfolder("Drafts").name + " missing " + projects.getSubfolder("None"));
// 2. uploads
var fromPath = drive.uploadFile("notes.txt", notes.toString());
var converted = drive.uploadFile("notes-doc.txt", notes.toString(), true);
var fromFile = drive.uploadFile("file.bin", new JSFile(notes.toFile()));
var fromBytes = drive.uploadFile("bytes.bin", new java.lang.String("some bytes").getBytes(), false);
var doc = drive.getDocumentById(fromPath.id);
application.output("doc " + doc.name + " quota " + doc.quota + " created " + (doc.created instanceof Date) + " modified by " + doc.lastModifiedBy + " link " + doc.alternateLink + " converted export " + converted.exportContent());
// 3. content
application.output("content " + new java.lang.String(doc.exportContent()) + " / " + new java.lang.String(fromBytes.exportContent()) + " / file " + new java.lang.String(fromFile.exportContent()));
var out = tmp.resolve("out.txt");
application.output("exportToFile " + doc.exportToFile(out.toString()) + " " + new java.lang.String(java.nio.file.Files.readAllBytes(out)) + " JSFile " + doc.exportToFile(new JSFile(tmp.resolve("out2.txt").toFile())));
// 4. moving and renaming
doc.addToFolder(projects);
application.output("in projects " + projects.list().map(function(d) { return d.name; }) + " in root " + root.list().map(function(d) { return d.name; }));
doc.moveToFolder(sub);
application.output("after a move: projects " + projects.list().length + " specs " + sub.list().map(function(d) { return d.name; }));
drive.moveToFolder(doc, archive);
application.output("after moves: projects " + projects.list().length + " specs " + sub.list().length + " archive " + archive.list().map(function(d) { return d.name; }));
doc.setName("renamed.txt");
application.output("renamed " + drive.getDocumentById(doc.id).name);
// 5. permissions
application.output("add " + doc.addPermission(g.PERMISSION_TYPE.USER, g.PERMISSION_ROLE.WRITER, "ann@example.com") + " " + doc.addPermission(g.PERMISSION_TYPE.USER, g.PERMISSION_ROLE.WRITER, "bob@example.com") + " public " + doc.addPublicAccess() + " link " + fromBytes.addAnyoneWithTheLinkAccess(g.PERMISSION_ROLE.WRITER) + " " + fromFile.addAnyoneWithTheLinkAccess());
application.output("remove bob " + doc.removePermission(g.PERMISSION_TYPE.USER, g.PERMISSION_ROLE.WRITER, "bob@example.com") + " again " + doc.removePermission(g.PERMISSION_TYPE.USER, g.PERMISSION_ROLE.WRITER, "bob@example.com") + " anyone " + doc.removePermission(g.PERMISSION_TYPE.ANYONE, g.PERMISSION_ROLE.READER, null) + " ann kept " + doc.removePermission(g.PERMISSION_TYPE.USER, g.PERMISSION_ROLE.WRITER, "ann@example.com"));
application.exit();
