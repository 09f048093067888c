/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db;

public class J2DBGlobals
{
	private static IServiceProvider serviceProvider;

	public static IServiceProvider getSingletonServiceProvider()
	{
		return serviceProvider;
	}

	public static void setSingletonServiceProvider(IServiceProvider provider)
	{
		serviceProvider = provider;
	}
}
