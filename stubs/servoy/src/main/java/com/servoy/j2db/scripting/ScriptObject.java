/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.scripting;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * A Java object as scripts see it: js_foo is called as foo(), js_getFoo and js_setFoo read and
 * write the property foo; other public members keep their names.
 */
public class ScriptObject extends NativeJavaObject
{
	private final Map<String, Object> extras = new HashMap<String, Object>();

	public ScriptObject(Scriptable scope, Object javaObject, Class<?> staticType)
	{
		super(scope, javaObject, staticType);
	}

	/**
	 * Adds a member that the Java object does not have, as constants or constructors.
	 */
	public void defineExtra(String name, Object value)
	{
		extras.put(name, value);
	}

	private static String capitalized(String name)
	{
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	@Override
	public boolean has(String name, Scriptable start)
	{
		return extras.containsKey(name) || super.has("js_" + name, start) || super.has("js_get" + capitalized(name), start) || super.has(name, start);
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		Object extra = extras.get(name);
		if (extras.containsKey(name) && !(extra instanceof Function && super.has("js_" + name, start))) return extra;
		if (super.has("js_" + name, start))
		{
			Function method = (Function)super.get("js_" + name, start);
			if (extra == null) return method;
			// a js_ factory with a returned type's name: called it is the factory, with new the type's constructor
			return new BaseFunction()
			{
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
				{
					return method.call(cx, scope, ScriptObject.this, args);
				}

				@Override
				public Scriptable construct(Context cx, Scriptable scope, Object[] args)
				{
					return ((Function)extra).construct(cx, scope, args);
				}
			};
		}
		String getter = "js_get" + capitalized(name);
		if (super.has(getter, start))
		{
			return ((Function)super.get(getter, start)).call(Context.getCurrentContext(), getParentScope(), this, new Object[0]);
		}
		return super.get(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		String setter = "js_set" + capitalized(name);
		if (super.has(setter, start))
		{
			((Function)super.get(setter, start)).call(Context.getCurrentContext(), getParentScope(), this, new Object[] { value });
		}
		else
		{
			super.put(name, start, value);
		}
	}

	/**
	 * Wraps Java objects as ScriptObjects, arrays (but bytes) as script arrays and dates as script dates.
	 */
	public static class Factory extends WrapFactory
	{
		public Factory()
		{
			setJavaPrimitiveWrap(false);
		}

		@Override
		public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType)
		{
			if (obj != null && obj.getClass().isArray() && !(obj instanceof byte[]))
			{
				Object[] elements = new Object[Array.getLength(obj)];
				for (int i = 0; i < elements.length; i++)
				{
					elements[i] = wrap(cx, scope, Array.get(obj, i), null);
				}
				return cx.newArray(scope, elements);
			}
			if (obj instanceof Date) return cx.newObject(scope, "Date", new Object[] { Double.valueOf(((Date)obj).getTime()) });
			return super.wrap(cx, scope, obj, staticType);
		}

		@Override
		public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType)
		{
			return new ScriptObject(scope, javaObject, staticType);
		}
	}
}
