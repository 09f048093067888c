/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.http;

public class Response
{
	private final int statusCode;
	private final String responseBody;

	Response(int statusCode, String responseBody)
	{
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public int js_getStatusCode()
	{
		return statusCode;
	}

	public String js_getResponseBody()
	{
		return responseBody;
	}
}
