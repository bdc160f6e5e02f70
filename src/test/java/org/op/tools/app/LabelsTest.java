package org.op.tools.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.op.tools.db.options.AppOptionsStore;

/** The labels come in the language stored as option 55; a key that language lacks comes in English. */
class LabelsTest {

	@Test
	void labelsOfTheStoredLanguage() {
		AppOptionsStore options = AppOptionsStore.getInstance();
		// The stored value is put back in finally, so later tests still see the language they had.
		String before = options.getOption(55);
		options.setOption(55, "de");
		try {
			Properties labels = JavaApplication.readLabels();
			assertEquals("Einstellungen", labels.getProperty("cset"));
			// With the German entry removed, getProperty falls back to the English defaults.
			labels.remove("cset");
			assertEquals("Settings", labels.getProperty("cset"));
		} finally {
			options.setOption(55, before);
		}
	}
}
