/*
 * Copies a new output height to every job in the bound list, guarded by the binder's updating
 * flag.
 */
package np.app.fixflick.control;

import java.util.Iterator;

import javafx.collections.ObservableList;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;

final class OutHeightListener implements NpPropertyListener {
    private ObservableList jobs;
    private JobsPaneJobsBinder binder=null;

    OutHeightListener(JobsPaneJobsBinder binder,ObservableList jobList) {
        this.binder=binder;
        this.jobs = jobList;
    }

    @Override
    public final void invoke(NpProperty prop, Object t) {
        // A set that notifies listeners re-enters this method, because this listener is on every
        // job; the flag makes such nested calls return at once.
        if(!binder.updating){
            binder.updating=true;
            for (Iterator iterator = this.jobs.iterator(); iterator.hasNext(); ) {
                Job job=(Job)iterator.next();
                job.metaProps.outHeight.set(t);
            }
            binder.updating=false;
        }
    }
}
