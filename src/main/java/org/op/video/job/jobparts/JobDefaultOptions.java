/*
 * Prepares a job with default settings before the user changes anything. It first turns off every
 * job part and picks JPEG for image input or H.264 MP4 for video. It sets quality from the input
 * size and can take the overlay from frame 0. It then applies the saved export defaults from
 * DefaultExportSettingsStore: camera, interlacing, a codec override, metadata, fixed quality,
 * audio removal and fisheye. Each default is applied only when its switch option is on. Later
 * steps override earlier ones, so a fixed quality (option 8) wins over the size-matched quality.
 */
package org.op.video.job.jobparts;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.OutputCodec;

public class JobDefaultOptions
{
	private static final OutputCodec jpgCodec = new CodecJpg();
	private static final OutputCodec h264Codec = new CodecH264Mp4();

	public void setDefaultOptions(Job job, boolean createOverlay)
	{
		// Starts from a clean state so that parts enabled by an earlier job do not carry over.
		job.getJobParts().disableAll();

		if (job.getInputFile().isImage()) job.getOutputSettings().setOutCodec(jpgCodec);
		else job.getOutputSettings().setOutCodec(h264Codec);
		job.getOutputSettings().setQualityToMatchInputSize();

		if (createOverlay) job.getJobParts().getMaskedOverlay().setOverlayFromVideoFrameIndex(0);

		DefaultExportSettingsStore settings = DefaultExportSettingsStore.getInstance();

		// option n switches a setting on, option 100 + n holds its value
		if (settings.getOptionBool(2))
		{
			try
			{
				// A camera name with no library match leaves the input file and fisheye camera
				// unchanged. Any exception clears only the input file's camera.
				String camName = settings.getOption(102);
				Camera cam = CameraLibrary.getInstance().getCameraByDisplayName(camName);
				if (cam != null)
				{
					job.getInputFile().setCamera(cam);
					// The fisheye part gets the same camera as the input file so its correction
					// matches the lens.
					job.getJobParts().getFisheye().setCamera(cam);
				}
			}
			catch (Exception e)
			{
				job.getInputFile().setCamera(null);
			}
		}

		if (settings.getOptionBool(10)) job.setInterlaced(true);

		OutputSettings outSettings = job.getOutputSettings();
		if (job.getInputFile().isImage())
		{
			if (settings.getOptionBool(7))
			{
				try
				{
					// An unreadable or unknown stored codec name falls back to JPEG for images.
					outSettings.setOutCodec(OutputCodec.getCodec(settings.getOption(107)));
				}
				catch (Exception e)
				{
					outSettings.setOutCodec(jpgCodec);
				}
			}
		}
		else
		{
			if (settings.getOptionBool(6))
			{
				try
				{
					// An unknown stored video codec falls back to H.264.
					outSettings.setOutCodec(OutputCodec.getCodec(settings.getOption(106)));
				}
				catch (Exception e)
				{
					outSettings.setOutCodec(h264Codec);
				}
				// Quality is recomputed because it depends on the codec just chosen.
				job.getOutputSettings().setQualityToMatchInputSize();
			}
		}

		if (settings.getOptionBool(3))
		{
			outSettings.getMeta().setArtist(settings.getOption(103));
			// Any of the three metadata fields turns metadata writing on. Fields whose switch is
			// off keep their current values.
			outSettings.getMeta().setEnabled(true);
		}
		if (settings.getOptionBool(5))
		{
			outSettings.getMeta().setComment(settings.getOption(105));
			outSettings.getMeta().setEnabled(true);
		}
		if (settings.getOptionBool(4))
		{
			outSettings.getMeta().setCopyright(settings.getOption(104));
			outSettings.getMeta().setEnabled(true);
		}

		// Runs after every size-matched quality call, so this stored quality is the final one.
		if (settings.getOptionBool(8)) outSettings.setQuality(settings.getOptionAsInt(108));

		if (settings.getOptionBool(9)) outSettings.setRemoveAudio(true);

		// Only turns the fisheye on; it never turns it off, since disableAll already did that.
		if (settings.getOptionBool(1)) job.getJobParts().getFisheye().setEnabled(true);
	}
}
