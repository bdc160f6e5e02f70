package org.op.video.job;

import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.ArrayTools;
import org.op.video.converting.VideoProxyMaker;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.op.video.meta.FileMetaReader;
import org.op.video.meta.ICachedFileMetaReader;
import org.op.video.meta.ICachedFileMetaWriter;

/**
 * Job factory for getting job data
 * 
 * 
 */
public class JobFactory {
	public static ICachedFileMetaReader FILEMETA_CACHE_READ = null;
	public static ICachedFileMetaWriter FILEMETA_CACHE_WRITE = null;

	public static boolean useCache = true;

	// caches already requested jobs
	private static HashMap<String, Job> jobCache = new HashMap<>();

	/**
	 * returns a job from file, without a persistor
	 * 
	 * @param path
	 *            the file
	 * @return the related job
	 * @throws JobCreateException
	 *             if the file can't be used
	 */
	public static Job getJob(String path) throws JobCreateException {
		return getJob(path, null);
	}

	/**
	 * returns a job from file
	 * 
	 * @param path
	 *            the file
	 * @param persistor
	 *            loads and saves the job settings, may be null
	 * @return the related job
	 * @throws JobCreateException
	 *             if the file can't be used
	 */
	public static Job getJob(String path, IJobPersistor persistor) throws JobCreateException {
		Job job = null;

		path = path.replace("%20", " ");

		if (useCache && (null != jobCache.get(path))) {
			JavaApplication.log("\nJobFactory: get from cache: " + path);
			job = jobCache.get(path);
		} else {
			JavaApplication.log("\nImporting file: " + path);

			// VOB files are refused when the "extras" property contains "novob".
			boolean onlyNovob = String.valueOf(FileTools.getExtension(path)).toLowerCase().trim().equals("vob")
					&& (String.valueOf(JavaApplication.getApp().getPropertyString("extras")).indexOf("novob") >= 0);

			if (onlyNovob) {
				throw new JobCreateException(path + " (forbidden)");
			}

			job = new Job(path, persistor);

			if (InputFileProxy.isProxyNeeded(path) && FileMetaReader.ALLOWVIDEO) {
				VideoProxyMaker proxyMaker = new VideoProxyMaker();
				String proxy = proxyMaker.getProxyVideo(path);

				job.getInputFile().proxyFileName = proxy;
			}

			FileMetaReader metaReader = new FileMetaReader();
			metaReader.readMeta(job, FILEMETA_CACHE_READ, FILEMETA_CACHE_WRITE);

			job.getOutputSettings().setDefaultsFromInput();
			job.initNoiseMode();

			// just check the minimum output data
			boolean error = job.getThumbnail() == null
					|| job.getThumbnail().getMat() == null
					|| job.getThumbnail().getMat().height() <= 0
					|| job.getThumbnail().getMat().width() <= 0
					|| job.getOriginalSize() == null
					|| job.getOriginalSize().height < 1
					|| job.getOriginalSize().width < 1;

			if (error) {
				throw new JobCreateException(path);
			}

			// videos need usable video info
			if (!job.getInputFile().isImage()) {
				// Videos additionally need video stream info.
				if (job.getVideoInfo() == null || job.getVideoInfo().getVideo() == null || job.getFps() < 0) {
					throw new JobCreateException(path);
				}
			}

			// create initial cut section for possible video jobs
			if (job.getCutSections().size() == 0 && !job.inputFile.isImage()) {
				job.cutSections.add(new CutSection(job));
			}

			job.getJobParts().getRotateCrop().setOriginalSize();

			// load saved settings, or apply the defaults
			job.setEnablePersistance(true);

			boolean loaded = false;
			try {
				if (persistor != null) {
					loaded = persistor.loadSettings(job);
				}
			} catch (Exception e) {
				JavaApplication.log(e);
			}

			if (persistor == null || !loaded) {
				new JobDefaultOptions().setDefaultOptions(job, persistor != null);
			}

			jobCache.put(path, job);

			// Set only after setup, which keeps earlier setter calls from triggering saves and
			// notifications.
			job.initialized = true;
			job.metaProps.updateFromJob();
		}

		return job;
	}

	/**
	 * returns a simple dummy job without any data
	 */
	public static Job getJobDummy() {
		return new Job();
	}

	/**
	 * returns array of non decodable file extensions
	 */

	public static String[] getNonDecodableFormats() {
		try {
			String nonDecodable = String.valueOf(JavaApplication.getApp().getPropertyString("ndec")).trim()
					.toLowerCase();

			return nonDecodable.split(",");
		} catch (Exception e) {
			return new String[] {};
		}
	}

	/**
	 * Matching ignores case and surrounding spaces; errors count as decodable.
	 */
	public static boolean isDecodable(String format) {
		try {
			String[] nonDecodable = getNonDecodableFormats();

			return !ArrayTools.contains(nonDecodable, format.toLowerCase().trim());
		} catch (Exception e) {
			return true;
		}
	}
}
