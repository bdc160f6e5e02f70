package org.op.video.job.copypaste;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.w3c.dom.Node;

/**
 * A SettingsCopyChoice as XML: one element per flag, named like the flag.
 */
public class SettingsCopyChoiceXml extends BaseXml {
	public static final String S_CHOICE = "copychoice";

	public String getXml(SettingsCopyChoice choice) {
		StringBuilder b = new StringBuilder();
		b.append(open(S_CHOICE));
		// Only public non-static boolean fields become elements. Class.getFields gives no fixed
		// order, so the element order may vary; parse looks flags up by name.
		for (Field f : SettingsCopyChoice.class.getFields()) {
			if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers())) {
				try {
					b.append(openClose(f.getName(), f.getBoolean(choice)));
				} catch (IllegalAccessException e) {
				}
			}
		}
		b.append(close(S_CHOICE));
		return b.toString();
	}

	/**
	 * Reads the flags from the children of the element; flags missing there stay off.
	 */
	public SettingsCopyChoice parse(Node root) throws Exception {
		SettingsCopyChoice choice = new SettingsCopyChoice();
		for (Field f : SettingsCopyChoice.class.getFields()) {
			if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers())) {
				// The element name is the field name, so renaming a field makes XML written before
				// the rename lose that flag.
				f.setBoolean(choice, getChildNodeValueBool(root, f.getName()));
			}
		}
		return choice;
	}
}
