/*
 * Immutable description of one input field: its label, whether it is multiline, its starting text
 * and whether it can be edited.
 */
package org.op.tools.fx.dialogs;

/**
 * One field of FxDialogs.input.
 */
public class InputDescriptor {
	public final String label;
	public final boolean multiline;
	public final String value;
	public final boolean editable;

	public InputDescriptor(int id, String label, boolean multiline, String value, boolean editable) {
		this.label = label;
		this.multiline = multiline;
		this.value = value;
		this.editable = editable;
	}
}
