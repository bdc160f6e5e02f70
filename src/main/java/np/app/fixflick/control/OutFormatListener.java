/*
 * Fans a changed output format out to every job in the given list, calling setOutFormatIfSupported
 * on each instead of setting the format directly.
 */
package np.app.fixflick.control;

import java.util.Iterator;

import javafx.collections.ObservableList;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;

final class OutFormatListener implements NpPropertyListener {
    private ObservableList jobs;

    OutFormatListener(ObservableList jobList) {
        this.jobs = jobList;
    }

    @Override
    public final void invoke(NpProperty prop, Object newValue) {
        for (Iterator iterator = this.jobs.iterator(); iterator.hasNext(); ) {
            Job job=(Job)iterator.next();
            job.metaProps.setOutFormatIfSupported((String) newValue);
        }
    }
}
