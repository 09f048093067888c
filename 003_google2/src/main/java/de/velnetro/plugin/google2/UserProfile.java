/*
 * Wraps a Gmail user profile so scripts can read its email address, its message and thread totals,
 * and its JSON form, each taken from the Profile given to the constructor.
 */
package de.velnetro.plugin.google2;

import com.google.api.services.gmail.model.Profile;
import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

import java.io.IOException;

/**
 * Mail user profile object.
 *
 */
@ServoyDocumented(scriptingName = "UserProfile")
public class UserProfile implements IScriptable, IJavaScriptType
{
	private Profile profile;
	
	public UserProfile()
	{
	}

	public UserProfile(Profile profile)
	{
		this.profile = profile;
	}
	
	public String js_getEmailAddress()
	{
		return this.profile.getEmailAddress();
	}
	
	public Integer js_getMessagesTotal()
	{
		return this.profile.getMessagesTotal();
	}
	
	public Integer js_getThreadsTotal()
	{
		return this.profile.getThreadsTotal();
	}
	
	public String js_getJSON()
	{
		try
		{
			return this.profile.toPrettyString();
		}
		catch (IOException e)
		{
			// An IOException from serialising goes to Google2Provider.handleError, and null is
			// returned.
			Google2Provider.handleError(e);
		}
		return null;
	}
	
}
