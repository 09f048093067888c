package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

/**
 * Instant messaging address object.
 */
@ServoyDocumented(scriptingName = "Im")
public class Im implements IScriptable, IJavaScriptType
{
	private com.google.gdata.data.extensions.Im im;

	public Im()
	{
		// The default type is work, with no address or protocol, and it is not primary.
		this("http://schemas.google.com/g/2005#work", null, null, false);
	}
	
	/**
	 * Wraps the given gdata object directly without copying it, so setters change that object.
	 */
	public Im(com.google.gdata.data.extensions.Im im)
	{
		this.im = im;
	}

	public Im(String address, String protocol, Boolean isPrimary)
	{
		this("http://schemas.google.com/g/2005#work", address, protocol, isPrimary);
	}
	
	public Im(String address, String protocol)
	{
		this("http://schemas.google.com/g/2005#work", address, protocol, false);
	}
	
	public Im(String address)
	{
		this("http://schemas.google.com/g/2005#work", address, null, false);
	}

	/**
	 * Null arguments are skipped, so those fields stay unset on the new gdata object rather than
	 * being cleared.
	 */
	public Im(String type, String address, String protocol, Boolean isPrimary)
	{
		com.google.gdata.data.extensions.Im im = new com.google.gdata.data.extensions.Im();
		if (type != null)
		{
			im.setRel(type);
		}
		if (protocol != null)
		{
			im.setProtocol(protocol);
		}
		if (address != null)
		{
			im.setAddress(address);
		}
		if (isPrimary != null)
		{
			im.setPrimary(isPrimary);
		}
		this.im = im;
	}
	
    protected com.google.gdata.data.extensions.Im getIm()
    {
		return im;
    }
    
	/**
	 * Returns the address associated with this Im object.
	 * 
	 * @sample var address = im.getAddress();
	 * 
	 * @return The address associated with this Im object.
	 */
    public String js_getAddress()
    {
    	return im.getAddress();
    }
    
	/**
	 * Returns wether or not this address is the primary address for the user with this type.
	 * 
	 * @sample var isPrimary = im.getIsPrimary();
	 * 
	 * @return True if this address is the primary address for the user with this type.
	 */
    public boolean js_getIsPrimary()
    {
    	// When no primary flag was ever set, false is returned instead of reading an absent value.
    	if (!im.hasPrimary())
    	{
    		return false;
    	}
    	return im.getPrimary();
    }
    
    
	/**
	 * Returns the label string for this Im object.
	 * 
	 * @sample var label = im.getLabel();
	 * 
	 * @return The label string for this Im object.
	 */
    public String js_getLabel()
    {
    	return im.getLabel();
    }
    
	/**
	 * Returns the messaging protocol represented by this Im object.
	 * 
	 * @sample var protocol = im.getProtocol();
	 * 
	 * @return The messaging protocol represented by this Im object.
	 */
    public String js_getProtocol()
    {
    	return im.getProtocol();
    }
    
	/**
	 * Returns the type for this Im object.
	 * 
	 * @sample var type = im.getType();
	 * 
	 * @return The type for this Im object.
	 */
    public String js_getType()
    {
    	return im.getRel();
    }
    
	/**
	 * Sets the address associated with this Im object.
	 * 
	 * @sample im.setAddress(address);
	 * 
	 * @param address The address associated with this Im object.
	 */
    public void js_setAddress(String address)
    {
    	im.setAddress(address);
    }
    
	/**
	 * Sets wether or not this address is the primary address for the user with this type.
	 * 
	 * @sample im.setIsPrimary(isPrimary);
	 * 
	 * @param primary True if this address is the primary address for the user with this type.
	 */
    public void js_setIsPrimary(boolean primary)
    {
    	im.setPrimary(primary);
    }
    
	/**
	 * Sets the label string for this Im object.
	 * 
	 * @sample im.setLabel(label);
	 * 
	 * @param label The label string for this Im object.
	 */
    public void js_setLabel(String label)
    {
    	if (label == null)
    	{
    		im.setLabel(null);
    	}
    	else
    	{
    		// Rel and label are treated as mutually exclusive: setting a label clears the type,
    		// and js_setType clears the label.
    		im.setRel(null);
    		im.setLabel(label);
    	}
    }
    
	/**
	 * Sets the messaging protocol represented by this Im object.
	 * 
	 * @sample 
	 * <ul>
	 * 		<li><code>im.setProtocol("MSN")</code></li>
	 * 		<li><code>im.setProtocol("Yahoo")</code></li>
	 * 		<li><code>im.setProtocol("Skype")</code></li>
	 * 		<li><code>im.setProtocol("QQ")</code></li>
	 * 		<li><code>im.setProtocol("Google Talk")</code></li>
	 * 		<li><code>im.setProtocol("ICQ")</code></li>
	 * 		<li><code>im.setProtocol("JABBER")</code></li>
	 * 		<li><code>im.setProtocol("NetMeeting")</code></li>
	 * </ul>
	 * 
	 * @param protocol
	 */
    public void js_setProtocol(String protocol)
    {
    	if (protocol == null)
    	{
    		im.setProtocol(null);
    	}
    	else if (protocol.toLowerCase().contains("google")) // Google Talk
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#GOOGLE_TALK");
    	}
    	else if (protocol.equalsIgnoreCase("aim")) // AOL
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#AIM");
    	}
    	else if (protocol.equalsIgnoreCase("icq")) // ICQ
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#ICQ");
    	}
    	else if (protocol.equalsIgnoreCase("jabber"))
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#JABBER");
    	}
    	else if (protocol.equalsIgnoreCase("msn")) // Windows Live
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#MSN");
    	}
    	else if (protocol.equalsIgnoreCase("netmeeting"))
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#NETMEETING");
    	}
    	else if (protocol.equalsIgnoreCase("qq"))
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#QQ");
    	}
    	else if (protocol.equalsIgnoreCase("skype"))
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#SKYPE");
    	}
    	else if (protocol.equalsIgnoreCase("yahoo")) // Yahoo Messenger
    	{
    		im.setProtocol("http://schemas.google.com/g/2005#YAHOO");
    	}
    	else
    	{
    		// Unrecognized names are stored unchanged, which lets full schema URIs pass through.
    		im.setProtocol(protocol);
    	}
    }
    
	/**
	 * Sets the type for this Im  object. The type must be "home", "work", "other" or one of the standardized
	 * schemes.
	 * You can also use the corresponding full standardized URI:
	 * <ul>
	 * 		<li>"http://schemas.google.com/g/2005#home"</li>
	 * 		<li>"http://schemas.google.com/g/2005#work"</li>
	 * 		<li>"http://schemas.google.com/g/2005#other"</li>
	 * </ul>
	 * 
	 * @sample im.setType("work");
	 * 
	 * @param type One of the following strings: "home", "work", "other".
	 */
    public void js_setType(String type)
    {
    	// Null leaves both type and label untouched.
    	if (type == null)
    	{
    		return;
    	}
    	// Clearing the label first keeps only the rel, including when an arbitrary string or URI
    	// is stored below.
    	im.setLabel(null);
    	if (type.equalsIgnoreCase("home"))
    	{
    		im.setRel("http://schemas.google.com/g/2005#home");
    	}
    	else if (type.equalsIgnoreCase("work"))
    	{
    		im.setRel("http://schemas.google.com/g/2005#work");
    	}
    	else if (type.equalsIgnoreCase("other"))
    	{
    		im.setRel("http://schemas.google.com/g/2005#other");
    	}
    	else
    	{
    		im.setRel(type);
    	}
    }
    
	/**
	 * String representation of this object.
	 * 
	 * @return The String representation of this object with it's address as info.
	 */
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("[Im: ");
    	sb.append(im.getAddress() != null ? im.getAddress() : "no address set");
    	sb.append("]");
    	return sb.toString();
    }
}
