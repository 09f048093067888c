/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db;

import com.servoy.j2db.persistence.Form;
import com.servoy.j2db.persistence.Solution;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's solution with its modules, the main solution first.
 */
public class FlattenedSolution
{
	private final List<Solution> solutions = new ArrayList<Solution>();

	public FlattenedSolution(Solution main)
	{
		solutions.add(main);
	}

	public void addModule(Solution module)
	{
		solutions.add(module);
	}

	public Solution[] getModules()
	{
		return solutions.toArray(new Solution[solutions.size()]);
	}

	public Form getForm(String name)
	{
		for (Solution solution : solutions)
		{
			Form form = solution.getForm(name);
			if (form != null) return form;
		}
		return null;
	}
}
