package org.op.tools.observers;

/**
 * Holder of the simple callback types
 */
public class Delegs
{
	/**
	 * Every type here has one method, so a lambda fits any of them.
	 */
	public interface VoidObserver
	{
		void invoke();
	}

	/**
	 * A no-argument action; usable wherever a VoidObserver is expected
	 */
	public interface Action0 extends VoidObserver
	{
	}

	public interface BooleanObserver
	{
		void invoke(boolean value);
	}

	public interface IntObserver
	{
		void invoke(int value);
	}

	public interface IntIntObserver
	{
		void invoke(int x, int y);
	}

	public interface StringObserver
	{
		void invoke(String value);
	}
}
