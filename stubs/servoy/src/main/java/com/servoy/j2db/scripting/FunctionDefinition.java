/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.scripting;

import com.servoy.j2db.host.ServoyHost;
import com.servoy.j2db.plugins.IClientPluginAccess;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;

/**
 * A script function that a plugin calls back.
 */
public class FunctionDefinition
{
	private final Function function;

	public FunctionDefinition(Function function)
	{
		this.function = function;
	}

	/**
	 * Fixed here; Servoy names the function's defining scope or form.
	 */
	public String getContextName()
	{
		return "globals";
	}

	public String getMethodName()
	{
		return function instanceof BaseFunction ? ((BaseFunction)function).getFunctionName() : null;
	}

	/**
	 * Calls the function at once and returns its result.
	 */
	public Object executeSync(IClientPluginAccess access, Object[] arguments)
	{
		return ServoyHost.call(function, arguments);
	}

	/**
	 * Queues the call for the client's script thread.
	 */
	public void executeAsync(IClientPluginAccess access, Object[] arguments)
	{
		ServoyHost.invokeLater(() -> ServoyHost.call(function, arguments));
	}
}
