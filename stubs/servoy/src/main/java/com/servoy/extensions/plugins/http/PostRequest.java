/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.http;

import com.servoy.j2db.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A multipart/form-data POST of files and parameters.
 */
public class PostRequest
{
	private static final String BOUNDARY = "----PostRequestBoundary";
	private final String url;
	private final List<String[]> files = new ArrayList<String[]>();
	private final List<String[]> parameters = new ArrayList<String[]>();

	PostRequest(String url)
	{
		this.url = url;
	}

	public boolean js_addFile(String parameterName, String fileName, String filePath)
	{
		return files.add(new String[] { parameterName, fileName, filePath });
	}

	public boolean js_addParameter(String name, String value)
	{
		return parameters.add(new String[] { name, value });
	}

	/**
	 * Sends the request with HTTP basic authentication; null when it could not be sent.
	 */
	public Response js_executeRequest(String userName, String password)
	{
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (String[] parameter : parameters)
			{
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parameter[0] + "\"\r\n\r\n" + parameter[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			for (String[] file : files)
			{
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file[0] + "\"; filename=\"" + file[1] +
					"\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				body.write(Files.readAllBytes(Paths.get(file[2])));
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			if (userName != null)
			{
				String credentials = userName + ":" + (password == null ? "" : password);
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			connection.getOutputStream().write(body.toByteArray());
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String responseBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new Response(status, responseBody);
		}
		catch (IOException e)
		{
			Debug.error(e);
			return null;
		}
	}
}
