package np.app.fixflick.control;

/**
 * Jobs view that hosts an editor for its jobs; the editors refresh their previews only while it
 * is showing.
 */
public class JobsViewAdvanced extends JobsView {

}
