package np.app.fixflick.control;

import org.op.video.job.Job;

/**
 * Gives the toolbar the jobs its copy, paste and reset buttons work on; implemented by the root
 * view.
 */
public interface IToolbarDataProvider {

    /**
     * @return the single selected job whose settings are copied
     */
    Job getSelectedJobForCopy();

    /**
     * @return the selected jobs that paste and reset change
     */
    Job[] getSelectedJobsForPasteReset();

    /**
     * @return the editor showing the selected job, or null
     */
    IEditor getActiveEditor();

}
