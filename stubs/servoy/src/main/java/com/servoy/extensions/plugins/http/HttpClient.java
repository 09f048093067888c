/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.extensions.plugins.http;

import com.servoy.j2db.plugins.IClientPluginAccess;

public class HttpClient
{
	public HttpClient(IClientPluginAccess access)
	{
	}

	public PostRequest js_createPostRequest(String url)
	{
		return new PostRequest(url);
	}
}
