/*
 * Double NpProperty that stores only Doubles; convert maps null to 0.0 and accepts strings or any
 * Number.
 */
package org.op.tools.properties;

/**
 * double property
 */
public class NpPropertyDouble extends NpProperty
{
	public NpPropertyDouble(NpPropertyListener listener, double initial)
	{
		super(listener, initial);
	}

	public double get()
	{
		return (Double) getValue();
	}

	public void set(double v)
	{
		super.set(v);
	}

	@Override
	protected Object convert(Object v)
	{
		if (v == null) return 0.0;
		// A malformed string throws NumberFormatException, and the old value stays.
		return v instanceof String ? Double.valueOf(((String) v).trim()) : Double.valueOf(((Number) v).doubleValue());
	}
}
