package org.op.tools.fx.controls;

import javafx.scene.control.CheckBox;

import org.op.tools.db.options.AppOptionsStore;

/**
 * Keeps a control's value across runs in the application options, under an option id made from
 * the key.
 */
public class ValueRestore {
	/**
	 * Restores the box's stored state (if any) and stores every change.
	 */
	public static void bind(final CheckBox cb, String key) {
		// The option id is the key's hash; two keys with equal hashes share one stored option.
		final int id = key.hashCode();
		final AppOptionsStore store = AppOptionsStore.getInstance();
		// With no stored option the box keeps its current state.
		if (!"null".equals(String.valueOf(store.getOption(id)))) {
			cb.setSelected(store.getOptionBool(id));
		}
		// Added after the restore, so restoring writes nothing back.
		cb.selectedProperty().addListener((o, oldV, newV) -> store.setOption(id, newV.booleanValue()));
	}
}
