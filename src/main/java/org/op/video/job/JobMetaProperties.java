/*
 * Keeps a Job's output settings and filter parts in step with a set of observable properties, in
 * both directions. Every property shares one listener, so setting any of them pushes the whole
 * property set back into the job through applyToJob. updateFromJob copies the job into the
 * properties and then applies them once. The updating and applying flags keep the two passes from
 * re-entering each other, since each set made inside a pass fires the listener again. Setting
 * lplPresetName to a non-empty name makes the next apply load that preset through the static
 * JOBPRESETLOADER, apply it to the job and refresh the properties.
 */
package org.op.video.job;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.misc.ArrayTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.tools.properties.NpPropertyString;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class JobMetaProperties {
	/**
	 * Joins codec display names in outFormat, so two codecs A and B are held as "A&&B".
	 */
	public final static String CODECSEP = "&&";

	/**
	 * Each property change re-applies every property to the job, not only the changed one; the
	 * call returns at once while either sync pass is running.
	 */
	private final NpPropertyListener listener = new NpPropertyListener() {
		@Override
		public final void invoke(NpProperty changedProperty, Object newValue) {
			applyToJob();
		}
	};

	//props to watch
	public final NpPropertyInteger outWidth, outHeight, outQuality; //out dimensions
	public final NpPropertyString outFormat; //out formats, can be encoded as codec1&&..&&codecN
	/**
	 * Used as a one-shot trigger: applyToJob consumes a non-empty name and resets the property to
	 * "".
	 */
	public final NpPropertyString lplPresetName;
	/**
	 * Holds a camera display name; when it is null, applyToJob leaves the fisheye camera as it is.
	 */
	public final NpPropertyString camera;
	//filter switches and values, applied to the job's parts
	public final NpPropertyBoolean isColorEnabled, isFisheyeEnabled, isSharpenEnabled, isRotateCropEnabled,
			isNoiseEnabled, isShakeEnabled, isTiltShiftEnabled, isSpeedEnabled, isEffectEnabled, isFlickerEnabled,
			isWatermarkEnabled, rotateCropFlipH, rotateCropFlipV;
	public final NpPropertyBoolean isRemoveAudio;
	public final NpPropertyInteger speed; //speed in percent
	public final NpPropertyInteger outFps; //whole frames per second
	public final NpPropertyDouble effectOpacity, rotateCropAngle;
	public final NpPropertyString effectName;


	/**
	 * True while updateFromJob writes job values into the properties, so the listener's applyToJob
	 * calls return early.
	 */
	private boolean updating = false;
	/**
	 * True while applyToJob forces the output size and writes the resulting width and height back
	 * into the properties.
	 */
	private boolean resizing = false;
	private boolean applying = false; //applying job from properties

	private final Job job;

	/**
	 * Each property starts from the job's current value; camera starts as "" and is filled by the
	 * closing updateFromJob, which also applies everything once.
	 */
	public JobMetaProperties(Job job_) {
		job = job_;
		OutputSettings os = job.getOutputSettings();
		outWidth = new NpPropertyInteger(listener, os.getOutWidth());
		outHeight = new NpPropertyInteger(listener, os.getOutHeight());
		outQuality = new NpPropertyInteger(listener, os.getQuality());
		outFormat = new NpPropertyString(listener, getAllOutFormats(os)); //any out format
		lplPresetName = new NpPropertyString(listener, "");
		camera = new NpPropertyString(listener, "");
		JobParts jp = job.getJobParts();
		isColorEnabled = new NpPropertyBoolean(listener, jp.getColor().isEnabled());
		isFisheyeEnabled = new NpPropertyBoolean(listener, jp.getFisheye().isEnabled());
		isSharpenEnabled = new NpPropertyBoolean(listener, jp.getSharpen().isEnabled());
		isRotateCropEnabled = new NpPropertyBoolean(listener, jp.getRotateCrop().isEnabled());
		isNoiseEnabled = new NpPropertyBoolean(listener, jp.getNoise().isEnabled());
		isShakeEnabled = new NpPropertyBoolean(listener, jp.getShake().isEnabled());
		isTiltShiftEnabled = new NpPropertyBoolean(listener, jp.getTiltShift().isEnabled());
		isSpeedEnabled = new NpPropertyBoolean(listener, jp.getSpeed().isEnabled());
		isEffectEnabled = new NpPropertyBoolean(listener, jp.getEffect().isEnabled());
		isFlickerEnabled = new NpPropertyBoolean(listener, jp.getFlicker().isEnabled());
		isWatermarkEnabled = new NpPropertyBoolean(listener, jp.getWatermark().isEnabled());
		rotateCropFlipH = new NpPropertyBoolean(listener, jp.getRotateCrop().isFlipH());
		rotateCropFlipV = new NpPropertyBoolean(listener, jp.getRotateCrop().isFlipV());
		isRemoveAudio = new NpPropertyBoolean(listener, os.isRemoveAudio());
		speed = new NpPropertyInteger(listener, jp.getSpeed().speedProperty().get());
		outFps = new NpPropertyInteger(listener, os.outFpsProperty().get());
		effectOpacity = new NpPropertyDouble(listener, jp.getEffect().getOpacity());
		rotateCropAngle = new NpPropertyDouble(listener, jp.getRotateCrop().getAngle());
		effectName = new NpPropertyString(listener, jp.getEffect().getEffectName());
		updateFromJob();
	}
	/**
	 * Appends each display name followed by CODECSEP and then trims the trailing separator, so
	 * codecs A and B give "A&&B&&" and then "A&&B"; an empty codec list gives "".
	 */
	protected String getAllOutFormats(OutputSettings os) {
		String result = "";
		for (OutputCodec oc : os.getOutCodecs()) {
			result += oc.getDisplayName() + CODECSEP;
		}
		if (result.endsWith(CODECSEP))
			result = result.substring(0, result.length() - CODECSEP.length());
		return result;
	}
	/**
	 * A value of "" splits to a single empty element and returns ""; a null value makes split
	 * throw, which is caught and also gives "".
	 */
	public String getFirstOutFormat() {
		try {
			return outFormat.get().split(CODECSEP)[0];
		} catch(Exception e) { }
		return "";
	}
	/**
	 * The named codec must be in the image codec list for image input, or in the video list
	 * otherwise; any other name leaves outFormat unchanged.
	 */
	public void setOutFormatIfSupported(String f) {
		OutputCodec oc = OutputCodec.getCodec(f);
		if (job.getInputFile().isImage() && ArrayTools.contains(OutputSettings.OUT_CODECS_IMG, oc)) {
			outFormat.set(f);
		} else if (!job.getInputFile().isImage() && ArrayTools.contains(OutputSettings.OUT_CODECS_VID, oc)) {
			outFormat.set(f);
		}
	}

	/**
	 * Does nothing while either pass is running, which stops the listener calls made by the sets
	 * below from applying half-copied values.
	 */
	public void updateFromJob() {
		if (applying || updating)
			return;
		try {
			updating = true;
			OutputSettings os = job.getOutputSettings();
			outWidth.set(os.getOutWidth());
			outHeight.set(os.getOutHeight());
			outQuality.set(os.getQuality());
			outFormat.set(getAllOutFormats(os));
			// A fisheye part with no camera is shown as Camera.UNKNOWN.
			camera.set(job.getJobParts().getFisheye().getCamera() != null ? job.getJobParts().getFisheye().getCamera().getDisplayName() : Camera.UNKNOWN);
			JobParts jp = job.getJobParts();
			isColorEnabled.set(jp.getColor().isEnabled());
			isFisheyeEnabled.set(jp.getFisheye().isEnabled());
			isSharpenEnabled.set(jp.getSharpen().isEnabled());
			isRotateCropEnabled.set(jp.getRotateCrop().isEnabled());
			isNoiseEnabled.set(jp.getNoise().isEnabled());
			isShakeEnabled.set(jp.getShake().isEnabled());
			isTiltShiftEnabled.set(jp.getTiltShift().isEnabled());
			isSpeedEnabled.set(jp.getSpeed().isEnabled());
			isEffectEnabled.set(jp.getEffect().isEnabled());
			isFlickerEnabled.set(jp.getFlicker().isEnabled());
			isWatermarkEnabled.set(jp.getWatermark().isEnabled());
			rotateCropFlipH.set(jp.getRotateCrop().isFlipH());
			rotateCropFlipV.set(jp.getRotateCrop().isFlipV());
			isRemoveAudio.set(os.isRemoveAudio());
			speed.set(jp.getSpeed().speedProperty().get());
			outFps.set(os.outFpsProperty().get());
			effectOpacity.set(jp.getEffect().getOpacity());
			rotateCropAngle.set(jp.getRotateCrop().getAngle());
			effectName.set(jp.getEffect().getEffectName());
		} finally {
			updating = false;
		}
		// Runs after the flag is cleared, otherwise applyToJob would return at once; it pushes
		// values back so that, for example, the forced output size is written into the properties.
		applyToJob();
	}
	/**
	 * Writes every property into the job's output settings and parts under the applying flag, then
	 * handles a pending preset after the flag is cleared.
	 */
	private void applyToJob() {
		if (updating || applying)
			return;
		try {
			applying = true;
			OutputSettings os = job.getOutputSettings();
			JobParts jp = job.getJobParts();

			//output formats - from property, updates active codecs
			OutputCodec oc;
			// Only index 0 is passed to setOutCodec, and every later name that maps to a codec is
			// appended to the codec list; names with no codec are skipped.
			String codecs[] = outFormat.get().split(CODECSEP);
			for (int i=0; i < codecs.length; i ++) {
				oc = OutputCodec.getCodec(codecs[i]);
				if (oc != null) {
					if (i == 0)
						os.setOutCodec(oc);
					else
						os.getOutCodecs().add(oc);
				}
			}

			os.setQuality(outQuality.get()); //quality affects active codecs

			//camera profile
			if (camera.get() != null) {
				Camera c = CameraLibrary.getInstance().getCameraByDisplayName(camera.get());
				jp.getFisheye().setCamera(c);
			}

			//filter switches and values
			jp.getColor().setEnabled(isColorEnabled.get());
			jp.getFisheye().setEnabled(isFisheyeEnabled.get());
			jp.getSharpen().setEnabled(isSharpenEnabled.get());
			jp.getRotateCrop().setEnabled(isRotateCropEnabled.get());
			jp.getNoise().setEnabled(isNoiseEnabled.get());
			jp.getShake().setEnabled(isShakeEnabled.get());
			jp.getTiltShift().setEnabled(isTiltShiftEnabled.get());
			jp.getSpeed().setEnabled(isSpeedEnabled.get());
			jp.getEffect().setEnabled(isEffectEnabled.get());
			jp.getFlicker().setEnabled(isFlickerEnabled.get());
			jp.getWatermark().setEnabled(isWatermarkEnabled.get());
			jp.getRotateCrop().setFlipH(rotateCropFlipH.get());
			jp.getRotateCrop().setFlipV(rotateCropFlipV.get());
			jp.getRotateCrop().setAngle(rotateCropAngle.get());
			jp.getSpeed().speedProperty().set(speed.get());
			jp.getEffect().setOpacity(effectOpacity.get());
			jp.getEffect().setEffectName(effectName.get());
			os.setRemoveAudio(isRemoveAudio.get());
			os.outFpsProperty().set(outFps.get());

			// setOutSize may change the requested size, so the width and height actually set are
			// read back; those sets fire the listener, which returns because applying is still
			// true.
			if (!resizing) {
				resizing = true;
				//force size
				os.setOutSize(outWidth.get(), outHeight.get());
				outWidth.set( os.getOutWidth() );
				outHeight.set( os.getOutHeight() );
				resizing = false;
			}
		} finally {
			applying = false;
		}
		//applying a preset
		String preset;
		// Checked after applying is cleared so that the updateFromJob below is not skipped.
		if ((preset=lplPresetName.get()) != null && preset.length() > 0) {
			// Cleared before loading: the listener call from this set runs a full apply that sees
			// an empty name and so does not load the preset again.
			lplPresetName.set("");
			if (JOBPRESETLOADER != null) {
				Preset p = JOBPRESETLOADER.getLplPreset(preset);
				if (p != null)
					p.apply(job);
				// Runs even when no preset matches the name.
				updateFromJob(); //update prop after applying
			}
		}
	}

	/**
	 * Static hook shared by all instances; while it is null, a preset name is cleared and
	 * otherwise ignored.
	 */
	public static ILplPresetLoader JOBPRESETLOADER = null;
}
