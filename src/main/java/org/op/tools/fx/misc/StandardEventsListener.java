/*
 * Runs one shared callback whenever the value of any of a set of JavaFX controls or properties
 * changes. initStandardEvents checks each control's type and adds a ChangeListener to the property
 * holding its value, and the Property overload does the same for bare properties. setEventFilter
 * adds one event filter to each control. Listeners are only added, never removed, so wiring the
 * same controls twice runs the action twice per change.
 */
package org.op.tools.fx.misc;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextInputControl;

import org.op.tools.fx.controls.controlsfx.RangeSlider3;

public class StandardEventsListener 
{
	/**
	 * Attaches a standard modified listener: runs the given action whenever the
	 * value of one of the controls changes
	 * 
	 * @param controls
	 * @param action
	 */
	public static void initStandardEvents(Control[] controls,final Runnable action)
	{
		// Controls of any type not tested below, and null elements (instanceof is false for null),
		// are skipped without error.
		for (Control control:controls)
		{
			// This check is separate from the else-if chain below, so a text control is still
			// tested against the other types; it fires on each change of the text.
			if (control instanceof TextInputControl)
			{
				((TextInputControl)control).textProperty().addListener(new ChangeListener<Object>() {
					public final void changed(ObservableValue observable, Object oldValue, Object newValue) 
					{
						action.run();
					}
				});
			}

			// CheckBox and RadioButton both report through selectedProperty, so the action runs
			// once per change of the selected state.
			if (control instanceof CheckBox)
			{
				((CheckBox)control).selectedProperty().addListener(new ChangeListener<Object>() {
					public final void changed(ObservableValue observable, Object oldValue, Object newValue) 
					{
						action.run();
					}
				});
			}
			else if (control instanceof RadioButton)
			{
				((RadioButton)control).selectedProperty().addListener(new ChangeListener<Object>() {
					public final void changed(ObservableValue observable, Object oldValue, Object newValue) 
					{
						action.run();
					}
				});
			}
			else if (control instanceof Slider)
			{
				((Slider)control).valueProperty().addListener(new ChangeListener<Object>(){
					public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			}
			else if (control instanceof RangeSlider3)
			{
				((RangeSlider3)control).lowValueProperty().addListener(new ChangeListener<Object>(){
					// Each of the three value properties gets its own listener, so a change to two
					// of them runs the action twice.
					public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
				((RangeSlider3)control).midValueProperty().addListener(new ChangeListener<Object>(){
					public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
				((RangeSlider3)control).highValueProperty().addListener(new ChangeListener<Object>(){
					public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			}
			else if (control instanceof ChoiceBox)
			{
				((ChoiceBox)control).getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>(){
					// Listens to the selected item rather than the index; clearing the selection
					// also fires, with a null new value.
					public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			}
			else if (control instanceof ListView)
			{
				((ListView)control).getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>(){
					public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			}
			else if (control instanceof ColorPicker)
			{
				((ColorPicker)control).valueProperty().addListener(new ChangeListener<Object>(){
					public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
						action.run();
					}
				});
			}
			
		}
	}
	/**
	 * Every element must be non-null, since addListener is called on each one without a check.
	 */
	public static void initStandardEvents(Property[] properties,final Runnable action)
	{
		for (Property property:properties)
		{
			property.addListener(new ChangeListener<Object>() {
				public final void changed(javafx.beans.value.ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
					action.run();
				}
			});
		}
	}

	/**
	 * Allows attaching another EventFilter to the indicated controls
	 * @param controls
	 * @param type
	 * @param eventFilter
	 */
	public static <T> void setEventFilter(Control[] controls,EventType type,EventHandler eventFilter)
	{
		// addEventFilter adds rather than replaces, so filters already on a control stay active,
		// and all controls share the same handler instance.
		for (Control control:controls)
		{
			control.addEventFilter(type,eventFilter);
		}
	}
	

}
