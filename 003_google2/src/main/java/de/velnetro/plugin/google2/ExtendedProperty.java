package de.velnetro.plugin.google2;

import com.servoy.j2db.documentation.ServoyDocumented;
import com.servoy.j2db.scripting.IJavaScriptType;
import com.servoy.j2db.scripting.IScriptable;

@ServoyDocumented(scriptingName = "ExtendedProperty")
public class ExtendedProperty implements IScriptable, IJavaScriptType
{
    private String name;
    private String value;

    public ExtendedProperty()
    {
    }

    /**
     * A property with a name only; its value stays null until set.
     */
    public ExtendedProperty(String name)
    {
        this(name, null);
    }

    public ExtendedProperty(String name, String value)
    {
        this.name = name;
        this.value = value;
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
        this.name = name;
    }

    public void js_setValue(String value)
    {
        this.value = value;
    }

    /**
     * Builds a new gdata property on each call, setting only the fields that are not null.
     */
    protected com.google.gdata.data.extensions.ExtendedProperty getProperty()
    {
        com.google.gdata.data.extensions.ExtendedProperty property = new com.google.gdata.data.extensions.ExtendedProperty();
        if (name != null)
            property.setName(name);
        if (value != null)
            property.setValue(value);
        return property;
    }

    @Override
    public String toString()
    {
        // The value part is left out when the value is null.
        return "[ExtendedProperty: " + name + (value != null ? ", value=" + value : "") + "]";
    }

    protected String getName()
    {
        return name;
    }

    protected String getValue()
    {
        return value;
    }

}
