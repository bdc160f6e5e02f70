/*
 * Boolean NpProperty whose get unboxes the stored value, which convert never leaves null.
 */
package org.op.tools.properties;

/**
 * boolean property
 */
public class NpPropertyBoolean extends NpProperty
{
	public NpPropertyBoolean(NpPropertyListener listener, boolean initial)
	{
		super(listener, initial);
	}

	public boolean get()
	{
		return (Boolean) getValue();
	}

	public void set(boolean v)
	{
		super.set(v);
	}

	@Override
	protected Object convert(Object v)
	{
		if (v == null) return false;
		// Strings parse ignoring case, so "TRUE" gives true and "yes" gives false.
		return v instanceof String ? Boolean.valueOf((String) v) : (Boolean) v;
	}
}
