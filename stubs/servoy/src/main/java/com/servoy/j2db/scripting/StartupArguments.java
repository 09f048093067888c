/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.scripting;

import java.util.HashMap;

/**
 * The arguments a solution method is started with: the method name, the first argument and
 * named arguments.
 */
public class StartupArguments extends HashMap<String, Object>
{
	private String methodName;
	private Object firstArgument;

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	public Object getFirstArgument()
	{
		return firstArgument;
	}

	public void setFirstArgument(Object firstArgument)
	{
		this.firstArgument = firstArgument;
	}
}
