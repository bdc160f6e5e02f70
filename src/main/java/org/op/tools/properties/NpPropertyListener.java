package org.op.tools.properties;

/**
 * Called by an {@link NpProperty} when its value changes
 */
public interface NpPropertyListener
{
	/**
	 * @param property  the property that changed
	 * @param newValue  its new (boxed) value
	 */
	void invoke(NpProperty property, Object newValue);
}
