/*
 * Holds the editing state of one imported video or photo: its input file, probed metadata,
 * original size, cut sections, filter parts, output settings, analysis and extra data, thumbnails
 * and extracted audio. Edits flow into changed(), which acts only after JobFactory has set
 * initialized. It then clears the filtered thumbnail and queues it for rebuilding, saves settings
 * through the persistor when persistence is on, refreshes metaProps and notifies the data-changed
 * observers. The filtered and per-effect thumbnails are built lazily on first request. Audio
 * extraction runs through an AudioExtractor and reports back through the got-audio observers.
 */
package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs.StringObserver;
import org.op.tools.observers.Delegs.VoidObserver;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.MetaInfo;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.processor.ffmpeg.AudioExtractor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class Job {
	// triggered if some "thing" changed. cause is undefined
	public final List<VoidObserver> observersDataReset = Collections.synchronizedList(new ArrayList<VoidObserver>());
	/**
	 * Called by triggerDataChanged at the end of each changed() call on an initialized job.
	 */
	public final List<VoidObserver> observersDataChanged = Collections.synchronizedList(new ArrayList<VoidObserver>());
	/**
	 * Entries are added and removed only while holding thumbnailLock.
	 */
	final List<VoidObserver> observersThumbnailReset = Collections
			.synchronizedList(new ArrayList<VoidObserver>());
	public final List<VoidObserver> observersGotAudioFile = Collections.synchronizedList(new ArrayList<VoidObserver>());

	/**
	 * Attached to interlacedProperty, so toggling it reports a change without invalidating
	 * thumbnails.
	 */
	protected final NpPropertyListener jobChange = new NpPropertyListener() {
		@Override
		public final void invoke(NpProperty property, Object newValue) {
			changed(false);
		}
	};

	// --------------------------------------------------
	//
	// private attributes
	//
	// --------------------------------------------------
	private final IJobPersistor persistor;
	/**
	 * Replaced by the filename constructor; the no-argument constructor keeps this empty
	 * InputFile.
	 */
	InputFile inputFile = new InputFile();

	String additionalNamingInfo = "";

	/**
	 * Reassigned in clone, so a clone shares this object with its source.
	 */
	private JobAnalysisData analysisData = new JobAnalysisData(this);

	private final JobAdditionalData additionalData = new JobAdditionalData(this);

	private MetaInfo meta = null;
	private Size originalSize = null;

	private File audioFile = null;
	/**
	 * Set only when an extractor reports completion; until then startExtractAudioFile starts a new
	 * extractor on every call.
	 */
	private boolean audioFileExtracted = false;

	final CutSections cutSections = new CutSections(this);

	private JobParts jobParts = new JobParts(this, true, null);

	private final OutputSettings outputSettings = new OutputSettings(this);

	/**
	 * While off, changed() still notifies observers but does not save; JobFactory turns it on
	 * before loading settings.
	 */
	private boolean enablePersistance = false;

	private NpPropertyBoolean interlacedProperty = new NpPropertyBoolean(jobChange, false);

	private String extractedAudioStreamFile = null;

	/**
	 * Cleared by changedThumbnails and rebuilt on demand by getThumbnailFiltered.
	 */
	MatImagePair thumbnailFiltered = new MatImagePair();

	private MatImagePair thumbnail = new MatImagePair();

	private VideoThumbnails videoThumbnails = new VideoThumbnails(this);

	private int playerCurrentFrame = 0;

	private final List<SavedJobData> savedData = new ArrayList<SavedJobData>();

	/**
	 * Passed through to persistor.saveSettings on each save.
	 */
	private boolean undoingOrRedoing = false;

	/**
	 * Cache of effect thumbnails keyed by effect name, filled by getThumbnailEffect and emptied by
	 * setThumbnail.
	 */
	private final HashMap<String, Mat> thumbnailEffects = new HashMap<>();

	final Object thumbnailLock = new Object();

	private final Object syncWriteData = new Object();

	/**
	 * Set by JobFactory once the job is fully set up; until then changed() does nothing, so
	 * applying defaults or saved settings during import triggers no saves or notifications.
	 */
	boolean initialized = false;

	private String lastHistoryUseDate = "";

	private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Used as both the width and the height limit passed to the preview for the filtered
	 * thumbnail.
	 */
	public final static int THUMB_WIDTH = 200;

	public final JobMetaProperties metaProps = new JobMetaProperties(this);

	// --------------------------------------------------
	//
	// methods
	//
	// --------------------------------------------------

	/**
	 * for internal use only!
	 */
	Job() {
		// A job built this way has no persistor, so changed() never saves it.
		persistor = null;
	}

	Job(String filename, IJobPersistor persistor) {
		this.inputFile = new InputFile(filename);
		this.persistor = persistor;
	}

	public void addError(String msg) {
		// Duplicate messages are ignored, so each error text is kept once.
		if (!isError(msg)) {
			errors.add(msg);
		}
	}

	public void addObserverThumbnailReset(VoidObserver observer) {
		synchronized (thumbnailLock) {
			observersThumbnailReset.add(observer);
		}
	}

	/**
	 * Ignored before initialization. Thumbnails are invalidated first, then settings are saved,
	 * then metaProps is refreshed, so the observers notified last see the refreshed meta
	 * properties.
	 */
	public void changed(boolean thumbnailDataChanged) {
		if (initialized) {
			if (thumbnailDataChanged) {
				changedThumbnails();
			}

			if (persistor != null && enablePersistance) {
				persistor.saveSettings(this, undoingOrRedoing);
			}

			metaProps.updateFromJob();
			triggerDataChanged();
		}

	}

	/**
	 * Runs the edits with saving held back, then reports them as one change, so that they are
	 * saved once, as one history entry (one undo step).
	 */
	public void changedAtOnce(Runnable edits) {
		boolean persist = enablePersistance;
		enablePersistance = false;
		// The finally block restores the previous flag even if an edit throws; in that case the
		// exception propagates and changed(true) is not reached.
		try {
			edits.run();
		} finally {
			enablePersistance = persist;
		}
		changed(true);
	}

	private void changedThumbnails() {
		synchronized (thumbnailLock) {
			// Releasing and nulling the mat makes getThumbnailFiltered rebuild it on the next
			// request.
			thumbnailFiltered.release();
			thumbnailFiltered.setMat(null);

			JobThumbnailUpdater.getInstance().post(this);
		}
	}

	@Override
	public Object clone() {
		// operates heavy on JobXml for cloning
		JobXml copy = new JobXml();

		// Settings are captured as XML first and replayed onto the copy by parseXml at the end.
		String xml = copy.getXml(this);

		// The dummy has no persistor and its initialized flag stays false, so changed() calls made
		// while parsing do nothing on the copy.
		Job job = JobFactory.getJobDummy();
		job.inputFile = inputFile;
		job.additionalNamingInfo = additionalNamingInfo;

		job.enablePersistance = false;
		if (this.thumbnail != null && this.thumbnail.getMat() != null) {
			job.thumbnail.setMat(CvTools.clone(this.thumbnail.getMat()));
		}
		if (this.thumbnailFiltered != null && this.thumbnailFiltered.getMat() != null) {
			job.thumbnailFiltered.setMat(CvTools.clone(this.thumbnailFiltered.getMat()));
		}

		// These fields are assigned by reference, so the clone shares the input file, interlaced
		// property, analysis data and metadata with this job.
		job.interlacedProperty = interlacedProperty;
		job.analysisData = analysisData;
		job.meta = meta;
		job.originalSize = originalSize;
		job.setMeta(this.getMeta());

		copy.parseXml(job, xml, false);

		return job;
	}

	@Override
	public boolean equals(Object obj) {
		// Jobs are equal when they have the same input file name and the same
		// additionalNamingInfo, whatever their settings, so one file can yield several distinct
		// jobs.
		if (obj instanceof Job && inputFile.getFileName().equals(((Job) obj).getInputFile().getFileName())
				&& getAdditionalNamingInfo().equals(((Job) obj).getAdditionalNamingInfo())) {
			return true;
		} else {
			return false;
		}
	}

	public JobAdditionalData getAdditionalData() {
		return additionalData;
	}

	public String getAdditionalNamingInfo() {
		return additionalNamingInfo;
	}

	public JobAnalysisData getAnalysisData() {
		return analysisData;
	}

	public File getAudioFile() {
		return audioFile;
	}

	public CutSections getCutSections() {
		return cutSections;
	}

	public long getDurationMs(boolean accountCutsections, boolean accountSpeedfactor) {
		long duration = 0;
		// Photos always report 0.
		if (!inputFile.isImage()) {
			if (!accountCutsections) {
				duration = getVideoInfo().getDuration();

				if (accountSpeedfactor && jobParts.getSpeed().isEnabled()) {
					// Example: a 60000 ms video at speed 2.0 gives 30000 ms.
					duration = (long) (duration / jobParts.getSpeed().getSpeed());
				}
			} else {
				// Cut-section durations come from CutSections, which also receives the
				// image-as-video duration in seconds from the output settings.
				duration = cutSections.getDurationMs(accountSpeedfactor, outputSettings.getImageOutputAsVideoDurationS());
			}
		}

		return duration;
	}

	public String getExtractedAudioStreamFile() {
		return extractedAudioStreamFile;
	}

	/**
	 * returns a list of filters
	 * 
	 * @param preView
	 *            whether the list is for a preview rather than the export
	 * @return the list of filters, empty on error
	 */

	public List<FilterBase> getFilters(boolean preView) {
		return getFilters(preView, null);
	}

	/**
	 * returns a list of filters
	 * 
	 * @param preView
	 *            whether the list is for a preview rather than the export
	 * @param outputSize
	 *            size for output
	 * @return the list of filters, empty on error
	 */
	public List<FilterBase> getFilters(boolean preView, Size outputSize) {
		try {
			return jobParts.getFilters(preView, outputSize);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<FilterBase>();
		}
	}

	public double getFps() {
		try {
			// Any failure, such as meta not being a VideoInfo or lacking video data, yields 1.0.
			return ((VideoInfo) meta).getVideo().getFrameRate();
		} catch (Exception e) {
			return 1.0;
		}
	}

	public int getFramesCount() {
		return getFramesCount(false);
	}

	public int getFramesCount(boolean accountCutsections) {
		int frames = 0;

		if (inputFile.isImage()) {
			frames = 1;
		} else {
			// Without video info the count stays 0.
			if (getVideoInfo() != null && getVideoInfo().getVideo() != null) {
				if (!accountCutsections) {
					// Example: 10000 ms at 25 fps gives floor(250.0) = 250 frames.
					frames = (int) Math
							.floor(1.0 * getVideoInfo().getDuration() * getVideoInfo().getVideo().getFrameRate() / 1000.0);
				} else {
					frames = cutSections.getFramesCount();
				}
			}
		}

		return frames;
	}

	public InputFile getInputFile() {
		return inputFile;
	}

	public JobParts getJobParts() {
		return jobParts;
	}

	public String getLastHistoryUseDate() {
		return lastHistoryUseDate;
	}

	public MetaInfo getMeta() {
		return meta;
	}

	public Size getOptimumProcessingSize() {
		Size size = null;
		try {
			Size original = getOriginalSize();
			// A size is returned only when the output is narrower than the source and the job
			// parts' optimum input width is narrower still; otherwise null, and any exception,
			// such as an unset original size, also yields null.
			if (getOutputSettings().getOutSize().width < original.width) {
				int width = (int) Math.min(original.width, getJobParts().getOptimumInputWidth());

				if (width < original.width) {
					// Height keeps the source aspect ratio: 1920x1080 with an optimum width of 960
					// gives 960 / 1920 * 1080 = 540.
					int height = (int) (width / original.width * original.height);
					size = new Size(width, height);
				}
			}
		} catch (Exception se) {
		}

		return size;
	}

	public double getOriginalAspectRatio() {
		if (originalSize != null) {
			// Example: 1920x1080 gives about 1.78.
			return originalSize.width / originalSize.height;
		} else {
			return 1.0;
		}
	}

	public Size getOriginalSize() {
		return originalSize;
	}

	public OutputSettings getOutputSettings() {
		return outputSettings;
	}

	/**
	 * The expected size of the export in bytes, summed over the output codecs (0 for photos).
	 */
	public long getOutEstimatedFileSize() {
		// Each codec reports kilobytes and the sum is turned into bytes at the end, e.g. 2048 KB
		// becomes 2097152 bytes.
		long kb = 0;
		synchronized (outputSettings.getOutCodecs()) {
			for (OutputCodec oc : outputSettings.getOutCodecs()) {
				kb += oc.getExpectedOutSize(outputSettings);
			}
		}
		return kb * 1024;
	}

	public int getPlayerCurrentFrame() {
		return playerCurrentFrame;
	}

	public List<QueueProcessor> getQueueFilters() {
		return jobParts.getQueueFilters();
	}

	public List<SavedJobData> getSavedData() {
		return savedData;
	}

	public Object getSyncWriteData() {
		return syncWriteData;
	}

	public MatImagePair getThumbnail() {
		return thumbnail;
	}

	public Mat getThumbnailEffect(String name) {
		try {
			// Each effect is run once, with argument 1.0, on a clone of the thumbnail, and the
			// result is cached under its name until setThumbnail clears the cache.
			if (thumbnailEffects.get(name) == null) {
				JMat effThumb = CvTools.clone(getThumbnail().getMat());
				EffectsLibrary lib = new EffectsLibrary();
				lib.getEffect(name).filter(effThumb, 1.0);

				thumbnailEffects.put(name, effThumb);
			}
			return thumbnailEffects.get(name);
		} catch (Exception e) {
			JavaApplication.log(e);
			// On any failure the unfiltered thumbnail mat is returned and nothing is cached.
			return getThumbnail().getMat();
		}
	}

	public MatImagePair getThumbnailFiltered() {
		MatImagePair pair = thumbnailFiltered;

		// Built lazily once changedThumbnails or setThumbnail has left the pair without a mat.
		if (pair.getMat() == null && thumbnail != null) {
			JMat thumb = null;
			try {
				thumb = CvTools.clone(getThumbnail().getMat());
				ImageReader reader = new ImageReader();
				Image2Process i2p = reader.createI2p(this, thumb);
				Preview pre = new Preview();

				Mat thumbnailFiltered = pre.getPreview(this, i2p, THUMB_WIDTH, THUMB_WIDTH);

				// The working image is released once the preview exists, since only the preview is
				// kept.
				CvTools.release(i2p.getMat());

				pair.setMat(thumbnailFiltered);
			} catch (Exception se) {
				CvTools.release(thumb);
				// On failure the pair falls back to a clone of the raw thumbnail, so callers still
				// get an image.
				pair.setMat(CvTools.clone(thumbnail.getMat()));
			}
		}

		return pair;
	}

	public VideoInfo getVideoInfo() {
		return (VideoInfo) meta;
	}

	public VideoThumbnails getVideoThumbnails() {
		return videoThumbnails;
	}

	protected void initNoiseMode() {
		// Called by JobFactory after metadata is read, before saved settings or defaults are
		// applied.
		jobParts.getNoise().setDenoiseDevice("cpu");
	}

	public boolean isChangeSpeed(boolean accountCutsections) {
		boolean changeSpeed = jobParts.getSpeed().isEnabled();

		if (!accountCutsections) {
			return changeSpeed;
		} else {
			// With cut sections counted, speed changes if the job's own speed is on or any section
			// that merges its own job parts has speed enabled; null sections are skipped.
			for (CutSection section : cutSections.getList()) {
				if (section != null) {
					if (section.isMergeOwnJobPartsWithJob()) {
						if (section.getMergedJobParts().getSpeed().isEnabled()) {
							changeSpeed = true;
						}
					}
				}
			}

			return changeSpeed;
		}
	}

	public boolean isError(String msg) {
		return errors.contains(msg);
	}

	public boolean isInterlaced() {
		return interlacedProperty.get();
	}

	public NpPropertyBoolean isInterlacedProperty() {
		return interlacedProperty;
	}

	public boolean isVertical() {
		// An unknown size counts as not vertical, and so does a square one.
		if (originalSize == null) {
			return false;
		} else {
			if (originalSize.width < originalSize.height) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void removeObserverThumbnailReset(VoidObserver observer) {
		synchronized (thumbnailLock) {
			observersThumbnailReset.remove(observer);
		}
	}

	public void setEnablePersistance(boolean enablePersistance) {
		this.enablePersistance = enablePersistance;
	}

	public void setExtractedAudioStreamFile(String extractedAudioStreamFile) {
		this.extractedAudioStreamFile = extractedAudioStreamFile;
	}

	public void setInterlaced(boolean interlaced) {
		this.interlacedProperty.set(interlaced);
	}

	public void setLastHistoryUseDate(String historyDate) {
		this.lastHistoryUseDate = historyDate;
	}

	public void setMeta(MetaInfo meta) {
		this.meta = meta;
	}

	public void setOriginalSize(Size size) {
		// Only the first size is kept and later calls are ignored, so the size set during import
		// stays fixed.
		if (this.originalSize == null) {
			this.originalSize = size;
		}
	}

	public void setPlayerCurrentFrame(int frame) {
		this.playerCurrentFrame = frame;
	}

	public void setThumbnail(Mat thumbnail) {
		// Old mats are released before the pairs are replaced with fresh objects; a null argument
		// leaves an empty thumbnail.
		this.thumbnail.release();
		this.thumbnailFiltered.release();
		CvTools.release(thumbnailEffects.values());

		this.thumbnail = new MatImagePair();
		if (thumbnail != null) {
			this.thumbnail.setMat(thumbnail);
		}

		this.thumbnailFiltered = new MatImagePair();
		// The effect cache is emptied after its mats are released, so effect thumbnails are
		// rebuilt from the new image.
		this.thumbnailEffects.clear();
	}

	public void setUndoingOrRedoing(boolean undoingOrRedoing) {
		this.undoingOrRedoing = undoingOrRedoing;
	}

	public AudioExtractor startExtractAudioFile() {
		AudioExtractor extractor = null;

		// Returns null when extraction has already finished; callers then read getAudioFile
		// instead.
		if (!audioFileExtracted) {
			extractor = new AudioExtractor();
			extractor.obsExtractFinished.add(new StringObserver() {

				@Override
				public final void invoke(String path) {
					audioFileExtracted = true;

					audioFile = null;
					// A null or nonexistent path leaves audioFile null, but the job is still
					// marked extracted and observers are still notified.
					if (path != null) {
						File file = new File(path);
						if (file.exists()) {
							audioFile = file;
						}
					}

					triggerGotAudioFile();
				}
			});

			extractor.startExtractAudioWav(getInputFile().getReadFileName());
		}

		return extractor;
	}

	// --------------------------------------------------
	//
	// public methods
	//
	// --------------------------------------------------

	/**
	 * calls all data changed listeners
	 */
	public void triggerDataChanged() {
		for (VoidObserver observer : observersDataChanged) {
			observer.invoke();
		}
	}

	/**
	 * calls all data reset listeners
	 */
	public void triggerDataReset() {
		for (VoidObserver observer : observersDataReset) {
			observer.invoke();
		}
	}

	public void triggerGotAudioFile() {
		for (VoidObserver observer : observersGotAudioFile) {
			observer.invoke();
		}
	}

}
