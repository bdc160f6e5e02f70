package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

/**
 * Counterpart of JobsPaneJobsBinder for the cut sections: while two or more jobs are listed, a
 * filter switched on or off in the own settings of one job's section is switched the same way in
 * the sections of every listed job.
 */
public class JobsPaneSectionsBinder {

	/**
	 * The bound properties, with the listener each got, so the next binding can detach them.
	 */
	private final List<NpProperty> bound = new ArrayList<NpProperty>();
	private final List<NpPropertyListener> listeners = new ArrayList<NpPropertyListener>();

	/**
	 * Set while a change is copied, so the copies do not start another round.
	 */
	private volatile boolean updating = false;

	private static NpPropertyBoolean[] getSwitches(JobParts jp) {
		// Listeners keep only an index into this array and copy() looks the same index up again,
		// so the order must stay the same for every call.
		return new NpPropertyBoolean[] { jp.getColor().enabledProperty(), jp.getSharpen().enabledProperty(),
				jp.getFisheye().enabledProperty(), jp.getRotateCrop().enabledProperty(), jp.getNoise().enabledProperty(),
				jp.getShake().enabledProperty(), jp.getTiltShift().enabledProperty(), jp.getSpeed().enabledProperty(),
				jp.getEffect().enabledProperty(), jp.getFlicker().enabledProperty(), jp.getWatermark().enabledProperty() };
	}

	public void doBinding(final ObservableList<Job> jobList) {
		// bound and listeners are parallel lists: the i-th listener was added to the i-th
		// property.
		for (int i = 0; i < bound.size(); i++)
			bound.get(i).removeListener(listeners.get(i));
		bound.clear();
		listeners.clear();
		// With fewer than two jobs, the old bindings are gone and nothing new is bound.
		if (jobList.size() < 2)
			return;
		for (Job job : jobList) {
			if (job == null)
				continue;
			for (CutSection cs : job.getCutSections().getList()) {
				NpPropertyBoolean[] switches = getSwitches(cs.getJobParts());
				for (int i = 0; i < switches.length; i++) {
					final int index = i;
					NpPropertyListener l = new NpPropertyListener() {
						@Override
						public void invoke(NpProperty prop, Object value) {
							// The listener holds the list given at binding time, and copies go to
							// that list.
							copy(jobList, index, (Boolean) value);
						}
					};
					switches[i].addListener(l);
					bound.add(switches[i]);
					listeners.add(l);
				}
			}
		}
	}

	private void copy(ObservableList<Job> jobList, int index, boolean value) {
		// set() fires the listeners of every section again, including the one that changed. This
		// flag ends that second round.
		if (updating)
			return;
		updating = true;
		try {
			for (Job job : jobList)
				if (job != null)
					for (CutSection cs : job.getCutSections().getList())
						getSwitches(cs.getJobParts())[index].set(value);
		} finally {
			updating = false;
		}
	}

}
