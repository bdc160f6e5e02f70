package org.op.tools.fx;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyListener;

/**
 * Two-way binding between JavaFX properties and the model's Np properties. Binding first gives
 * the JavaFX property the model's value; afterwards a change on either side is copied to the
 * other.
 */
public class PropertyBinding {
	/**
	 * Weak keys: an entry goes once its FX property is no longer referenced. Each FX property
	 * holds at most one binding.
	 */
	private static final Map<Property<?>, Object[]> bindings = new WeakHashMap<>();

	public static void bindBidirectional(final StringProperty p, final NpPropertyDouble m, final DoubleStringConverter c) {
		// Shared by both listeners to stop the echo: copying a change to the other side fires that
		// side's listener, which sees the flag and does nothing.
		final boolean[] updating = { false };
		// When binding, the model's value wins over the FX property's value.
		p.set(c.toString(m.get()));
		ChangeListener<String> fxl = (o, oldV, newV) -> {
			if (!updating[0]) {
				updating[0] = true;
				try {
					m.set(c.fromString(newV).doubleValue());
				} catch (Exception e) {
					// text that is no number leaves the model as it is
				}
				updating[0] = false;
			}
		};
		NpPropertyListener npl = (prop, newV) -> {
			if (!updating[0]) {
				updating[0] = true;
				FxTools.runInUiThread(() -> p.set(c.toString((Number) newV)));
				updating[0] = false;
			}
		};
		bind(p, fxl, m, npl);
	}

	/**
	 * Binds the field's value to the number through a TextFormatter with the converter: text set
	 * by the code, or committed by the user (Enter, leaving the field), sets the number; text the
	 * converter refuses keeps the number, and the field shows it again.
	 */
	public static void bindBidirectional(final TextField f, final Property<Number> m, final StringConverter<Number> c) {
		TextFormatter<Number> tf = new TextFormatter<>(c);
		f.setTextFormatter(tf);
		tf.valueProperty().bindBidirectional(m);
	}

	public static void bindBidirectional(final BooleanProperty p, final NpPropertyBoolean m) {
		final boolean[] updating = { false };
		p.set(m.get());
		ChangeListener<Boolean> fxl = (o, oldV, newV) -> {
			if (!updating[0]) {
				updating[0] = true;
				m.set(newV.booleanValue());
				updating[0] = false;
			}
		};
		NpPropertyListener npl = (prop, newV) -> {
			if (!updating[0]) {
				updating[0] = true;
				FxTools.runInUiThread(() -> p.set((Boolean) newV));
				updating[0] = false;
			}
		};
		bind(p, fxl, m, npl);
	}

	public static void unbindBidirectional(StringProperty p, NpPropertyDouble m) {
		unbind(p, m);
	}

	public static void unbindBidirectional(BooleanProperty p, NpPropertyBoolean m) {
		unbind(p, m);
	}

	private static synchronized <T> void bind(Property<T> p, ChangeListener<T> fxl, NpProperty m, NpPropertyListener npl) {
		// Rebinding the same pair removes its old listeners first, so they are never attached
		// twice.
		unbind(p, m);
		p.addListener(fxl);
		m.addListener(npl);
		bindings.put(p, new Object[] { fxl, m, npl });
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static synchronized void unbind(Property p, NpProperty m) {
		Object[] b = bindings.get(p);
		// Nothing is removed unless p is bound to exactly this model property.
		if (b != null && b[1] == m) {
			p.removeListener((ChangeListener) b[0]);
			m.removeListener((NpPropertyListener) b[2]);
			bindings.remove(p);
		}
	}
}
