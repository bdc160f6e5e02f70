/*
 * Keeps one clipboard of job settings per id, each backed by a dummy job that holds the copied
 * values. A copy moves every group into that dummy job and stores the caller's choice apart from
 * it. A paste then moves only the chosen groups from the dummy to the target. Both directions go
 * through the same group-by-group copySettings, which ends by marking the receiving job as
 * changed. Output settings and the interlace flag move only when both sides supply them.
 */
package org.op.video.job.copypaste;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.palette.ColorMap;
import org.op.tools.misc.ArrayTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobPartWatermark;

/**
 * A named clipboard of job settings. A copy keeps all settings of the source; a paste transfers
 * the groups the copy's choice allows.
 */
public class SettingsClipboard {
	/**
	 * Ids of separate clipboards; any other int also gets its own instance on first use.
	 */
	public static final int ID_UI = 0;
	public static final int ID_PRESETS = 1;

	/**
	 * Read and filled only under the class lock in getInstance. An instance is made once per id
	 * and never removed.
	 */
	private static final HashMap<Integer, SettingsClipboard> INSTANCES = new HashMap<>();

	private final Job clipJob;
	/**
	 * Replaced on each copy by a new object built from the caller's choice. It decides what later
	 * pastes transfer.
	 */
	private SettingsCopyChoice choice = new SettingsCopyChoice();
	private boolean hasCopy = false;
	/**
	 * Whether the last copy included output settings. If not, a paste leaves the target's output
	 * settings and interlace flag alone.
	 */
	private boolean hasOutput = false;

	public static synchronized SettingsClipboard getInstance(int id) {
		SettingsClipboard c = INSTANCES.get(id);
		if (c == null) {
			c = new SettingsClipboard();
			INSTANCES.put(id, c);
		}
		return c;
	}

	private SettingsClipboard() {
		clipJob = JobFactory.getJobDummy();
		clipJob.getInputFile().setIsImage(false);
	}

	public boolean hasCopy() {
		return hasCopy;
	}

	public SettingsCopyChoice getCopyChoice() {
		return choice;
	}

	/**
	 * Copies all settings of the job; the choice limits what a paste transfers.
	 */
	public void copySettings(Job src, SettingsCopyChoice choice) {
		copySettings(src.getJobParts(), src.getOutputSettings(), choice);
		// Set directly because the inner copy receives no jobs, so its output branch cannot
		// transfer the interlace flag.
		clipJob.setInterlaced(src.isInterlaced());
	}

	/**
	 * @param srcOs
	 *            null to copy the parts only
	 */
	public void copySettings(JobParts src, OutputSettings srcOs, SettingsCopyChoice choice) {
		// The copy ignores the caller's choice and takes every group. A later paste can then apply
		// the stored choice without the source still existing.
		SettingsCopyChoice all = new SettingsCopyChoice();
		all.setAll(true);
		// The dummy's output settings are passed only when the source has some, so a parts-only
		// copy skips the output group.
		copySettings(src, clipJob.getJobParts(), srcOs, srcOs != null ? clipJob.getOutputSettings() : null, null, null, all);
		this.hasOutput = srcOs != null;
		this.choice = new SettingsCopyChoice(choice);
		this.hasCopy = true;
	}

	public void pasteSettings(Job dst) {
		pasteSettings(dst.getJobParts(), dst.getOutputSettings(), dst);
	}

	/**
	 * @param dstOs
	 *            null to paste the parts only
	 * @param dstJob
	 *            receives the interlace flag with the output settings; may be null
	 */
	public void pasteSettings(JobParts dst, OutputSettings dstOs, Job dstJob) {
		// Without a prior copy the dummy holds only defaults, so nothing is pasted.
		if (!hasCopy) {
			return;
		}
		// The dummy's output settings and job go in only when the copy included output. Otherwise
		// the output group and interlace flag are skipped even if the choice enables output.
		copySettings(clipJob.getJobParts(), dst, hasOutput ? clipJob.getOutputSettings() : null, dstOs,
				hasOutput ? clipJob : null, dstJob, choice);
	}

	/**
	 * Transfers the chosen groups from one set of parts (and output settings, when both are given)
	 * to another.
	 */
	public void copySettings(JobParts src, JobParts dst, OutputSettings srcOs, OutputSettings dstOs, Job srcJob,
			Job dstJob, SettingsCopyChoice choice) {
		// Each block runs only when its flag in the choice is set. Within a block every listed
		// setting is copied and the enabled flag is set last.
		if (choice.color) {
			JobPartColor s = src.getColor(), d = dst.getColor();
			d.setSaturation(s.getSaturation());
			d.setLevels(s.getLevelsLow(), s.getLevelsMid(), s.getLevelsHigh());
			d.setTemp(s.getTemp());
			d.setTint(s.getTint());
			d.setExposure(s.getExposure());
			d.setShadowRecovery(s.getShadowRecovery());
			d.setHighlightRecovery(s.getHighlightRecovery());
			d.setShadowColor(s.getShadowColor());
			d.setShadowColorStrength(s.getShadowColorStrength());
			d.setHighlightColor(s.getHighlightColor());
			d.setHighlightColorStrength(s.getHighlightColorStrength());
			d.setBlackPoint(s.getBlackPoint());
			d.setWhitePoint(s.getWhitePoint());
			d.setVignette(s.getVignette());
			d.setAutoLevelsRequested(s.isAutoLevelsRequested());
			d.setEnabled(s.isEnabled());
		}
		if (choice.colorMap) {
			ColorMap cm = src.getColorMap().getColorMap();
			// A null map stays null instead of going through the toSerializable and
			// fromSerializable round trip.
			dst.getColorMap().setColorMap(cm == null ? null : ColorMap.fromSerializable(ColorMap.toSerializable(cm)));
			dst.getColorMap().setEnabled(src.getColorMap().isEnabled());
		}
		if (choice.effect) {
			JobPartEffect s = src.getEffect(), d = dst.getEffect();
			d.setEffectName(s.getEffectName());
			d.setOpacity(s.getOpacity());
			d.setBlendMode(s.getBlendMode());
			d.setEnabled(s.isEnabled());
		}
		if (choice.fisheye) {
			dst.getFisheye().setCamera(src.getFisheye().getCamera());
			dst.getFisheye().setStrength(src.getFisheye().getStrength());
			dst.getFisheye().setEnabled(src.getFisheye().isEnabled());
		}
		if (choice.flicker) {
			dst.getFlicker().setThreshold(src.getFlicker().getThreshold());
			dst.getFlicker().setWindow(src.getFlicker().getWindow());
			dst.getFlicker().setEnabled(src.getFlicker().isEnabled());
		}
		if (choice.maskedOverlay) {
			dst.getMaskedOverlay().setOverlayFromFile(src.getMaskedOverlay().getOverlayFromFile());
			dst.getMaskedOverlay().setOverlayFromVideoFrameIndex(src.getMaskedOverlay().getOverlayFromVideoFrameIndex());
			dst.getMaskedOverlay().setEnabled(src.getMaskedOverlay().isEnabled());
		}
		if (choice.noise) {
			dst.getNoise().setStrength(src.getNoise().getStrength());
			dst.getNoise().setMultiFrames(src.getNoise().isMultiFrames());
			dst.getNoise().setDenoiseDevice(src.getNoise().getDenoiseDevice());
			dst.getNoise().setEnabled(src.getNoise().isEnabled());
		}
		if (choice.rotateCrop) {
			JobPartRotate s = src.getRotateCrop(), d = dst.getRotateCrop();
			d.setAngle(s.getAngle());
			d.setFlipH(s.isFlipH());
			d.setFlipV(s.isFlipV());
			d.setAspect(s.getAspectW(), s.getAspectH());
			d.setAspectRatioLocked(s.isAspectRatioLocked());
			Rectangle4d r = s.getCropRect();
			// A new rectangle is built from the four fields, so the destination never holds the
			// source's Rectangle4d instance.
			d.setCropRect(new Rectangle4d(r.x, r.y, r.w, r.h));
			d.setEnabled(s.isEnabled());
		}
		if (choice.roundedCorners) {
			dst.getRoundedCorners().setRadius(src.getRoundedCorners().getRadius());
			dst.getRoundedCorners().setColor(src.getRoundedCorners().getColor());
			dst.getRoundedCorners().setEnabled(src.getRoundedCorners().isEnabled());
		}
		if (choice.shake) {
			dst.getShake().setSensitivity(src.getShake().getSensitivity());
			dst.getShake().setSmoothNrFrames(src.getShake().getSmoothNrFrames());
			dst.getShake().setAdaptiveCrop(src.getShake().isAdaptiveCrop());
			dst.getShake().setEnabled(src.getShake().isEnabled());
		}
		if (choice.sharpen) {
			dst.getSharpen().setStrength(src.getSharpen().getStrength());
			dst.getSharpen().setEnabled(src.getSharpen().isEnabled());
		}
		if (choice.speed) {
			dst.getSpeed().setSpeed(src.getSpeed().getSpeed());
			dst.getSpeed().setEnabled(src.getSpeed().isEnabled());
		}
		if (choice.text) {
			List<TextOverlay> texts = new ArrayList<>();
			// The source list is read under its own lock. This excludes only other code that
			// synchronizes on the same list.
			synchronized (src.getText().getTextList()) {
				for (TextOverlay t : src.getText().getTextList()) {
					// Each overlay is rebuilt with the destination job as owner. It copies the
					// text, font, colors, stroke and alignments and keeps the start and end frame.
					FormattedText f = new FormattedText(dst.getJob());
					f.setText(t.getText().getText());
					f.setFont(t.getText().getFont());
					f.setColorText(t.getText().getColorText());
					f.setColorStroke(t.getText().getColorStroke());
					f.setStroke(t.getText().isStroke());
					f.sethAlign(t.getText().gethAlign());
					f.setvAlign(t.getText().getvAlign());
					texts.add(new TextOverlay(dst.getJob(), f, t.getStartFrame(), t.getEndFrame()));
				}
			}
			// Skipped when both sides hold the very same list, which would otherwise replace each
			// overlay with a copy of itself.
			if (dst.getText().getTextList() != src.getText().getTextList()) {
				dst.getText().getTextList().clear();
				dst.getText().getTextList().addAll(texts);
			}
			dst.getText().setEnabled(src.getText().isEnabled());
		}
		if (choice.tiltShift) {
			JobPartTiltShift s = src.getTiltShift(), d = dst.getTiltShift();
			d.setX(s.getX());
			d.setY(s.getY());
			d.setStrength(s.getStrength());
			d.setAlpha(s.getAlpha());
			d.setSize(s.getSize());
			d.setHiQuality(s.isHiQuality());
			d.setZoom(s.isZoom());
			d.setEnabled(s.isEnabled());
		}
		if (choice.watermark) {
			JobPartWatermark s = src.getWatermark(), d = dst.getWatermark();
			d.setWatermarkId(s.getWatermarkId());
			d.setAlpha(s.getAlpha());
			d.sethAlign(s.gethAlign());
			d.setvAlign(s.getvAlign());
			d.setSize(s.getSize());
			d.setEnabled(s.isEnabled());
		}
		// Needs the output flag and both output settings. The interlace flag additionally needs
		// both jobs, which a paste supplies only after a copy that included output.
		if (choice.output && srcOs != null && dstOs != null) {
			copyOutput(srcOs, dstOs);
			if (srcJob != null && dstJob != null) {
				dstJob.setInterlaced(srcJob.isInterlaced());
			}
		}
		// Runs once after all groups, also when only some groups were chosen. Parts without a job
		// are not notified.
		if (dst.getJob() != null) {
			dst.getJob().changed(true);
		}
	}

	/**
	 * Output settings that do not depend on the input: codecs (those fitting the target's kind of
	 * input), quality, audio, metadata, GIF and section options. Size and frame rate stay.
	 */
	private static void copyOutput(OutputSettings s, OutputSettings d) {
		// A target without a job is treated as video.
		boolean image = d.getJob() != null && d.getJob().getInputFile().isImage();
		OutputCodec[] fitting = image ? OutputSettings.OUT_CODECS_IMG : OutputSettings.OUT_CODECS_VID;
		List<OutputCodec> codecs = new ArrayList<>();
		synchronized (s.getOutCodecs()) {
			for (OutputCodec oc : s.getOutCodecs()) {
				// Codecs not in the target's list are dropped. For example, pasting into an image
				// job keeps only the codecs from the image list.
				if (ArrayTools.contains(fitting, oc)) {
					codecs.add(oc);
				}
			}
		}
		// If none fits, the target keeps both its codecs and its quality.
		if (!codecs.isEmpty()) {
			// The first fitting codec goes through setOutCodec. The others are appended in their
			// source order, each looked up again by its display name.
			d.setOutCodec(codecs.get(0));
			for (int i = 1; i < codecs.size(); i++) {
				d.getOutCodecs().add(OutputCodec.getCodec(codecs.get(i).getDisplayName()));
			}
			// Quality is copied only together with codecs it applies to.
			d.setQuality(s.getQuality());
		}
		d.setRemoveAudio(s.isRemoveAudio());
		d.setAudioVolume(s.getAudioVolume());
		d.setMusicStream(s.getMusicStream());
		d.getMeta().setEnabled(s.getMeta().isEnabled());
		d.getMeta().setArtist(s.getMeta().getArtist());
		d.getMeta().setTitle(s.getMeta().getTitle());
		d.getMeta().setCopyright(s.getMeta().getCopyright());
		d.getMeta().setComment(s.getMeta().getComment());
		d.setLoopCount(s.getLoopCount());
		d.setFinalDelayMs(s.getFinalDelayMs());
		d.setBounce(s.isBounce());
		d.setCutSectionsExportIndividually(s.isExportSectionsIndividually());
		d.setImageOutputAsVideoDurationS(s.getImageOutputAsVideoDurationS());
	}
}
