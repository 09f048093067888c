/* Test helper for the Servoy stand-in host. */
package com.servoy.j2db.host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Scripts
{
	/**
	 * Runs a solution script on a new host, as the start command does, and returns what it printed.
	 */
	public static String run(String script) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			ServoyHost host = new ServoyHost("test");
			host.start();
			host.run(script, "test.js");
		}
		finally
		{
			System.setOut(console);
		}
		System.out.print(out.toString("UTF-8"));
		return out.toString("UTF-8");
	}
}
