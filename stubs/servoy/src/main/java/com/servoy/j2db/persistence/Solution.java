/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * A solution or module with its forms.
 */
public class Solution
{
	private final String name;
	final List<Form> forms = new ArrayList<Form>();

	public Solution(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Form createNewForm(String formName)
	{
		Form form = new Form(formName, this);
		forms.add(form);
		return form;
	}

	public Form getForm(String formName)
	{
		for (Form form : forms)
		{
			if (form.getName().equals(formName)) return form;
		}
		return null;
	}
}
