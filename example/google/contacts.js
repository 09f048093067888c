// Contacts jobs against the Google stand-in: ./servoy --google example/google/contacts.js
eval(String(new java.lang.String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("example/google/signin.js")))));
var cs = g.getContactService(refresh, "default");
// 1. contacts
var start = new Date();
var c = cs.createContact();
c.givenName = "Ann"; c.familyName = "Smith"; c.namePrefix = "Dr."; c.additionalName = "B."; c.nameSuffix = "Jr.";
c.addEmailAddress("ann@example.com", "Ann Smith").type = g.EMAIL_TYPE.WORK;
c.addPhoneNumber("+49 30 1234", g.PHONE_NUMBER_TYPE.MOBILE, true);
c.addPostalAddress("Main Street 1", "Berlin", "10115");
c.addOrganization("Acme", "Sales", "Manager");
c.addImAddress("ann@jabber.example.com", g.IM_PROTOCOL.JABBER);
c.addWebsite("https://ann.example.com", "blog", true);
c.addWebsite(cs.createWebsite("https://acme.example.com", g.WEBSITE_TYPE.WORK));
c.addExtendedProperty(cs.createExtendedProperty("crmId", "42"));
var shoe = c.addExtendedProperty("shoe"); shoe.value = "41";
c.addUserDefinedField("shoe size", "38");
c.addHobby("chess");
c.setBirthdayFromValues(5, 17, 1985);
c.gender = "female"; c.occupation = "Engineer"; c.billingInformation = "Invoice monthly";
var saved = cs.addContact(c);
application.output("saved " + saved.id + " " + saved.fullName + " / " + saved.givenName + " " + saved.familyName + " birthday " + saved.birthdayMonth + "/" + saved.birthdayDay + " " + saved.birthday);
application.output("fields email " + saved.emailAddresses[0].address + " phone " + saved.phoneNumbers[0].number + ":" + saved.phoneNumbers[0].type + " address " + saved.postalAddresses[0].city + " org " + saved.organizationNames + "/" + saved.organizations[0].department + " im " + saved.imAddresses[0].protocol + " web " + saved.websites.map(function(w) { return w.URL + ":" + w.type + ":" + w.isPrimary; }) + " ext " + saved.extendedProperties.map(function(p) { return p.name + "=" + p.value; }) + " hobbies " + saved.hobbies + " gender " + saved.gender + " occupation " + saved.occupation + " billing " + saved.billingInformation);
var bob = cs.createContact(); bob.addEmailAddress("bob@example.com"); bob = cs.addContact(bob);
var nameless = cs.getContactById(bob.id.substring(bob.id.lastIndexOf("/") + 1));
nameless.givenName = "Bob"; nameless = cs.updateContact(nameless);
application.output("bob named " + nameless.givenName + " contacts " + cs.getContacts().map(function(x) { return x.givenName; }) + " modifiedAfter " + cs.getContactsModifiedAfter(start).length);
// 2. groups
var vip = cs.createContactGroup("VIP");
application.output("groups " + cs.getContactGroups().map(function(x) { return x.title + (x.isSystemGroup ? "*" : ""); }) + " byName " + cs.getContactGroupByName("VIP").title + " byId " + cs.getContactGroupById(vip.id.substring(vip.id.lastIndexOf("/") + 1)).title);
saved.addGroup(vip); saved = cs.updateContact(saved);
application.output("in group " + cs.getContactsInGroup(vip).map(function(x) { return x.givenName; }) + " / " + vip.getContacts().length + " contact groups " + saved.groups.map(function(x) { return x.title; }));
vip.title = "Very important"; vip = cs.updateContactGroup(vip);
var system = cs.getContactGroups().filter(function(x) { return x.isSystemGroup; })[0];
system.title = "Changed"; application.output("group renamed " + vip.title + " system update " + cs.updateContactGroup(system));
saved.removeGroup(vip); saved = cs.updateContact(saved);
application.output("left group " + cs.getContactsInGroup(vip).length + " delete group " + cs.deleteContactGroup(vip) + " groups " + cs.getContactGroups().length);
// 3. photos
var png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
application.output("photo bytes " + saved.setPhoto(png, "png") + " back " + saved.photo.length);
var file = java.io.File.createTempFile("photo", ".png"); java.nio.file.Files.write(file.toPath(), png);
application.output("photo file " + saved.setPhoto(new Packages.com.servoy.extensions.plugins.file.JSFile(file), "png") + " back " + cs.getContactById(saved.id.substring(saved.id.lastIndexOf("/") + 1)).photo.length);
var server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
server.createContext("/photo.png", function(exchange) { exchange.sendResponseHeaders(200, 0); exchange.getResponseBody().write(png); exchange.close(); });
server.start();
application.output("photo url " + saved.setPhoto("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png", "png") + " back " + saved.photo.length);
server.stop(0);
application.output("clear photo " + saved.clearPhoto() + " now " + cs.getContactById(saved.id.substring(saved.id.lastIndexOf("/") + 1)).photo);
// deleting
application.output("delete " + cs.deleteContact(nameless) + " contacts " + cs.getContacts().length + " with deleted " + cs.getContacts(true).length + " deleted flag " + cs.getContacts(true).filter(function(x) { return x.deleted; }).length);
application.exit();
