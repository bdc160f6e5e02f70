package org.op.tools.fx;

/**
 * The result of loading an FXML file: its root node and its controller.
 */
public class FxRootControl<T> {
	/**
	 * Object, since the root element of an FXML file can be of any type.
	 */
	public Object root;
	public T controller;

	public FxRootControl(Object root, T controller) {
		this.root = root;
		this.controller = controller;
	}
}
