/*
 * Wraps one gdata extended property as a scripting object. The constructors and the js_ setters
 * write the name and value straight into the held property, the js_ getters read back from it, and
 * getProperty hands that same instance to package code.
 */
package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented(scriptingName = "ExtendedProperty")
public class ExtendedProperty implements IScriptable, IJavaScriptType
{
    /**
     * The gdata property that the setters write and a contact holds.
     */
    private final com.google.gdata.data.extensions.ExtendedProperty property = new com.google.gdata.data.extensions.ExtendedProperty();

    public ExtendedProperty()
    {
    }

    public ExtendedProperty(String name)
    {
        // Delegates with a null value, so the property starts with a name only.
        this(name, null);
    }

    public ExtendedProperty(String name, String value)
    {
        property.setName(name);
        property.setValue(value);
    }

    public String js_getName()
    {
        return getName();
    }

    public String js_getValue()
    {
        return getValue();
    }

    public void js_setName(String name)
    {
        property.setName(name);
    }

    public void js_setValue(String value)
    {
        property.setValue(value);
    }

    protected com.google.gdata.data.extensions.ExtendedProperty getProperty()
    {
        return property;
    }

    @Override
    public String toString()
    {
        // Omits the value part when it is null, e.g. name "a" with no value gives
        // "[ExtendedProperty: a]", and with value "b" gives "[ExtendedProperty: a, value=b]".
        return "[ExtendedProperty: " + getName() + (getValue() != null ? ", value=" + getValue() : "") + "]";
    }

    protected String getName()
    {
        return property.getName();
    }

    protected String getValue()
    {
        return property.getValue();
    }

}
