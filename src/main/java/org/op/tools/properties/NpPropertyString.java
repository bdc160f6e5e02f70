/*
 * String NpProperty where null is a valid value; setting an equal string notifies no listener.
 */
package org.op.tools.properties;

/**
 * String property (null allowed)
 */
public class NpPropertyString extends NpProperty
{
	public NpPropertyString(NpPropertyListener listener, String initial)
	{
		super(listener, initial);
	}

	public String get()
	{
		return (String) getValue();
	}

	public void set(String v)
	{
		super.set(v);
	}
}
