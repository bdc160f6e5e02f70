package np.app.fixflick.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A camera profile row of the settings list: its name and whether it is on.
 */
public class ProfileListItem {

    private final String name;

    /**
     * An observable property, so a list cell can bind to it.
     */
    private final BooleanProperty on = new SimpleBooleanProperty();

    public ProfileListItem(String name, boolean on) {
        this.name = name;
        this.on.set(on);
    }

    public BooleanProperty onProperty() {
        return on;
    }

    /**
     * The name is the text a list shows for the row.
     */
    @Override
    public String toString() {
        return name;
    }

}
