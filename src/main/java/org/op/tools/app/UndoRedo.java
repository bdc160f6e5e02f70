package org.op.tools.app;

/**
 * Undo/redo of the user's edits; the app supplies it through {@link JavaApplication#getUndoRedo()}
 */
public interface UndoRedo
{
	/**
	 * Neither method reports whether there was anything to undo or redo.
	 */
	void undo();

	void redo();
}
