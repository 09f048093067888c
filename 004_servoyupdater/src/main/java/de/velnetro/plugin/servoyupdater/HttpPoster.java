/*
 * Sends a solution file to the local Servoy admin import page as a multipart POST and reports
 * whether the import worked. The caller supplies the file path, a Properties object holding
 * "updater.option.*" entries, and the Update that receives the server's answer. performUpdate
 * turns the options into form parameters, posts with the admin credentials held in
 * ServoyUpdaterServer, and writes the response body into the Update. It returns true only when
 * that body contains the import success text.
 */
package de.velnetro.plugin.servoyupdater;

import com.servoy.extensions.plugins.http.HttpClient;
import com.servoy.extensions.plugins.http.PostRequest;
import com.servoy.extensions.plugins.http.Response;
import com.servoy.j2db.server.shared.ApplicationServerRegistry;

import java.io.File;
import java.util.Properties;

/**
 * Handles the sending of the servoy solution update as well as the update options.
 * 
 */
public class HttpPoster {

	/**
	 * Each poster owns its own client, built with a null argument and used for the single request
	 * in performUpdate.
	 */
	private final HttpClient client;
	/**
	 * Read once, when the class is first loaded, so URL keeps the port the web server had at that
	 * moment.
	 */
	private final static int SERVER_PORT = ApplicationServerRegistry.get().getWebServerPort();
	private final static String URL = "http://localhost:" + SERVER_PORT + "/servoy-admin/solutions/import";
	private String file;
	private Update update;
	private Properties description;

	public HttpPoster(String importFile, Properties description, Update update) {
		client = new HttpClient(null);
		this.file = importFile;
		this.description = description;
		this.update = update;
	}

	/**
	 * Builds the request in a fixed order: file, then options, then the submit field. It then
	 * executes the request and judges the result. No exception handling is done here, so anything
	 * the client throws reaches the caller.
	 */
	public boolean performUpdate() {
		// upload new solution file
		PostRequest request = client.js_createPostRequest(URL);
		File f = new File(file);
		// The form field "if" carries the file; a relative importFile resolves against the process
		// working directory.
		request.js_addFile("if", f.getName(), f.getAbsolutePath());

		// add options specified in the servoy update description
		String propertyValue = description.getProperty("updater.option.ac");
		// Flag options are sent only when the value equals "true" in any case, and the value is
		// sent as written. For example, "TRUE" is sent as "TRUE", while "yes" or "false" leaves
		// the parameter out.
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("ac", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.os");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("os", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.om");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("om", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.og");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("og", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.clean");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("clean", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.newname");
		// Unlike the flags, this option is passed through whenever the key exists, even with an
		// empty value; the same holds for "up", "ms" and "ul".
		if (propertyValue != null) {
			request.js_addParameter("newname", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.md");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("md", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.emm");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("emm", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.fs");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("fs", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.fd");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("fd", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.ak");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("ak", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.dm");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("dm", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.dmc");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("dmc", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.sd");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("sd", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.id");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("id", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.io");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("io", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.up");
		if (propertyValue != null) {
			request.js_addParameter("up", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.aa");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("aa", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.ms");
		if (propertyValue != null) {
			request.js_addParameter("ms", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.ul");
		if (propertyValue != null) {
			request.js_addParameter("ul", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.of");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("of", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.df");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("df", propertyValue);
		}
		propertyValue = description.getProperty("updater.option.useq");
		if (propertyValue != null && propertyValue.equalsIgnoreCase("true")) {
			request.js_addParameter("useq", propertyValue);
		}
		// Always added, whatever options were set, as the final form field.
		request.js_addParameter("submit", "Import!");

		// send data to servoy server
		Response response = request.js_executeRequest(ServoyUpdaterServer.USER_NAME, ServoyUpdaterServer.PASSWORD);

		// read and set response result
		if (response != null && response.js_getStatusCode() == 200) {
			String responseBody = response.js_getResponseBody();
			update.setResult(responseBody);
			// Success is detected by this substring anywhere in the page. A 200 page without it
			// still records the body but returns false.
			if (responseBody.indexOf("Import successful...") >= 0) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

}
