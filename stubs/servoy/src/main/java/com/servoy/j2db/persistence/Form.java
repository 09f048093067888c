/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.persistence;

public class Form
{
	private final String name;
	private final Solution solution;

	Form(String name, Solution solution)
	{
		this.name = name;
		this.solution = solution;
	}

	public String getName()
	{
		return name;
	}

	public Solution getSolution()
	{
		return solution;
	}
}
