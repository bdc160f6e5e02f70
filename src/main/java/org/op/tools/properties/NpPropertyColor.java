/*
 * Color NpProperty without conversion, so null is stored and passed to listeners unchanged.
 */
package org.op.tools.properties;

import java.awt.Color;

/**
 * Color property
 */
public class NpPropertyColor extends NpProperty
{
	public NpPropertyColor(NpPropertyListener listener, Color initial)
	{
		super(listener, initial);
	}

	public Color get()
	{
		return (Color) getValue();
	}

	public void set(Color v)
	{
		super.set(v);
	}
}
