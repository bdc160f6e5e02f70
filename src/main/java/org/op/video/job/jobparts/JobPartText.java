/*
 * Keeps the job's text overlays in one synchronized list; the overlays themselves are the filters,
 * so getFilters hands out a snapshot of that list.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Texts shown over frame ranges
 */
public class JobPartText extends JobPart
{
	private final List<TextOverlay> textList = Collections.synchronizedList(new ArrayList<TextOverlay>());

	public JobPartText(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	/**
	 * each overlay draws itself within its frame range
	 */
	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		// Copying under the list's lock keeps other threads from changing it mid-copy, and callers
		// get their own list that later edits don't reach.
		synchronized (textList)
		{
			return new ArrayList<FilterBase>(textList);
		}
	}

	public List<TextOverlay> getTextList() { return textList; }

	@Override
	public boolean isAvailable() { return true; }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		setEnabled(false);
		textList.clear();
		job.changed(doUpdateJobThumbnail);
	}
}
