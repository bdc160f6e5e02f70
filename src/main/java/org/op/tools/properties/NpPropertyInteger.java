/*
 * Integer NpProperty; convert maps null to 0 and parses strings after trimming.
 */
package org.op.tools.properties;

/**
 * int property
 */
public class NpPropertyInteger extends NpProperty
{
	public NpPropertyInteger(NpPropertyListener listener, int initial)
	{
		super(listener, initial);
	}

	public int get()
	{
		return (Integer) getValue();
	}

	public void set(int v)
	{
		super.set(v);
	}

	@Override
	protected Object convert(Object v)
	{
		if (v == null) return 0;
		// Other Numbers are truncated by intValue, so 2.9 gives 2 and -2.9 gives -2.
		return v instanceof String ? Integer.valueOf(((String) v).trim()) : Integer.valueOf(((Number) v).intValue());
	}
}
