package org.op.tools.properties;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value plus listeners; each listener is called once per actual change of the value
 */
public class NpProperty
{
	private final CopyOnWriteArrayList<NpPropertyListener> listeners = new CopyOnWriteArrayList<NpPropertyListener>();

	private Object value;

	/**
	 * @param listener  first listener, may be null
	 * @param initial   initial value (no listener is called)
	 */
	public NpProperty(NpPropertyListener listener, Object initial)
	{
		this.value = convert(initial);
		if (listener != null) listeners.add(listener);
	}

	public void addListener(NpPropertyListener l)
	{
		if (l != null) listeners.add(l);
	}

	public void removeListener(NpPropertyListener l)
	{
		listeners.remove(l);
	}

	/**
	 * Gets the boxed value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Sets the value (converted to the property's type); listeners are called only when it differs
	 * from the current one
	 */
	public void set(Object newValue)
	{
		Object v = convert(newValue);
		synchronized (this)
		{
			// Compare and assign under the lock, so that of two threads setting the same value
			// only one notifies.
			if (Objects.equals(v, value)) return;
			value = v;
		}
		// Listeners run outside the lock over a copy-on-write snapshot, so a listener may add or
		// remove listeners while the loop runs.
		for (NpPropertyListener l : listeners)
		{
			l.invoke(this, v);
		}
	}

	/**
	 * Converts a value given to set into the property's type
	 */
	protected Object convert(Object v)
	{
		return v;
	}
}
