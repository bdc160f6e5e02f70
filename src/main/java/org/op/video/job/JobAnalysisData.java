/*
 * Stores analysis results for a job, namely camera-shake frame transforms, a histogram with its
 * min/max, and frame-number-to-timestamp pairs, as persistable data in the S_DATA column. Each
 * whole-value setter reports a change to the job and then marks the data dirty. setPersistedData
 * restores all four values from a map keyed by the string constants, and getPersistableData writes
 * them back under the same keys.
 */
package org.op.video.job;

import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.video.analyzer.MinMax;

public class JobAnalysisData extends PersistableJobData {
	public final static String HISTOGRAM_MINMAX = "histogram_minmax";
	public final static String HISTOGRAM_HIST = "histogram_hist";
	/**
	 * Stored maps are read under this exact key; an absent key makes map.get return null, so the
	 * transforms load as null.
	 */
	public final static String FRAME_TRANSFORMATION_CAMSHAKE = "framestranscamshake_v200_dev_0h";
	public final static String FRAME_TIMESTAMPS = "frames_timestamps";

	private List<Trans2D> frameTransList = null;
	private long[] histogramHist = null;
	private MinMax histogramMinMax = null;
	private HashMap<Integer, Double> frameNumberMap = null;

	private final Job job;

	public JobAnalysisData(Job j) {
		super();

		this.job = j;
	}

	@Override
	public String getDbColumn() {
		return "S_DATA";
	}

	public HashMap<Integer, Double> getFrameNumberMap() {
		return frameNumberMap;
	}

	public double getFrameNumberTimestamp(int frameNumber) {
		if (frameNumberMap == null) {
			// -1 means no timestamp is known, either because no map exists yet or because the
			// frame is absent.
			return -1;
		}

		if (frameNumberMap.containsKey(frameNumber)) {
			return frameNumberMap.get(frameNumber);
		}

		return -1;
	}

	public List<Trans2D> getFrameTransList() {
		return frameTransList;
	}

	public long[] getHistogramHist() {
		return histogramHist;
	}

	public MinMax getHistogramMinMax() {
		return histogramMinMax;
	}

	@Override
	public HashMap<String, Object> getPersistableData() {
		HashMap<String, Object> map = new HashMap<>();

		map.put(FRAME_TRANSFORMATION_CAMSHAKE, frameTransList);
		map.put(HISTOGRAM_MINMAX, histogramMinMax);
		map.put(HISTOGRAM_HIST, histogramHist);
		map.put(FRAME_TIMESTAMPS, frameNumberMap);

		return map;
	}

	public void setFrameNumberTimestamp(int frameNumber, double timestamp) {
		// Creates the map on first use; unlike the other setters it neither reports a change nor
		// marks the data dirty.
		if (frameNumberMap == null) {
			frameNumberMap = new HashMap<Integer, Double>();
		}

		frameNumberMap.put(frameNumber, timestamp);
	}

	public void setFrameNumberTimestamps(HashMap<Integer, Double> frameNumberPts) {
		this.frameNumberMap = frameNumberPts;
		// job.changed does nothing until the job is initialized, so data restored during import
		// triggers no save.
		job.changed(false);
		setDirty(true);
	}

	public void setFrameTransList(List<Trans2D> frameTransList) {
		this.frameTransList = frameTransList;
		job.changed(false);
		setDirty(true);
	}

	public void setHistogramHist(long[] histogramHist) {
		this.histogramHist = histogramHist;
		job.changed(false);
		setDirty(true);
	}

	public void setHistogramMinMax(MinMax histogramMinMax) {
		this.histogramMinMax = histogramMinMax;
		job.changed(false);
		setDirty(true);
	}

	@Override
	public void setPersistedData(HashMap<String, Object> map) {
		// Setters run in order; if any cast fails, all four values are reset to null, including
		// those already set.
		try {
			this.setFrameTransList((List<Trans2D>) map.get(FRAME_TRANSFORMATION_CAMSHAKE));
			this.setHistogramMinMax((MinMax) map.get(HISTOGRAM_MINMAX));
			this.setHistogramHist((long[]) map.get(HISTOGRAM_HIST));
			this.setFrameNumberTimestamps((HashMap<Integer, Double>) map.get(FRAME_TIMESTAMPS));
		} catch (Exception e) {
			this.setFrameTransList(null);
			this.setHistogramMinMax(null);
			this.setHistogramHist(null);
			this.setFrameNumberTimestamps(null);
		}
	}

}
