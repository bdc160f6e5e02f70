/*
 * Checks two ways job settings travel between jobs: the settings clipboard, which copies only the
 * groups a SettingsCopyChoice selects, and the job XML, which must carry a colour map intact. The
 * first test edits a source video job, copies the colour and output groups, then pastes onto a
 * second video and onto a photo. The second test writes a job to XML and parses that XML into
 * another job.
 */
package org.op.video.job.copypaste;

import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.op.opencv.palette.ColorMap;
import org.op.TestMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.codec.CodecWebm;

class SettingsClipboardTest {

	/** A paste moves the chosen groups only, as they were at the copy; photos keep a photo codec. */
	@Test
	void pasteHonoursTheChoice() throws Exception {
		Job src = JobFactory.getJob(TestMedia.video("clip-a.mp4", "160x120", 25, 1, false));
		Job dst = JobFactory.getJob(TestMedia.video("clip-b.mp4", "160x120", 25, 1, false));
		Job photo = JobFactory.getJob(TestMedia.image("clip-c.jpg", "160x120"));
		src.getJobParts().getColor().setSaturation(1.4);
		src.getJobParts().getColor().setEnabled(true);
		src.getJobParts().getSharpen().setStrength(0.9);
		src.getJobParts().getSharpen().setEnabled(true);
		src.getOutputSettings().setOutCodec(new CodecWebm());
		src.getOutputSettings().setQuality(20);
		// Recorded before pasting, so the later check can show that the sharpen group, which was
		// not chosen, is left as it was.
		double sharpen = dst.getJobParts().getSharpen().getStrength();

		SettingsCopyChoice choice = new SettingsCopyChoice();
		choice.color = true;
		choice.output = true;
		// The clipboard is fetched by the ID_UI id rather than built with new.
		SettingsClipboard clip = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
		clip.copySettings(src, choice);
		// Changed after the copy, so the later 1.4 checks prove the clipboard kept the values from
		// copy time and not the current 0.2.
		src.getJobParts().getColor().setSaturation(0.2);
		clip.pasteSettings(dst);
		// The photo gets the same output group, yet it must end with CodecJpg instead of the
		// copied CodecWebm.
		clip.pasteSettings(photo);

		assertEquals(1.4, dst.getJobParts().getColor().getSaturation(), 1e-9);
		assertTrue(dst.getJobParts().getColor().isEnabled());
		// Sharpen was enabled on the source, but it was outside the choice, so it must not arrive
		// here.
		assertFalse(dst.getJobParts().getSharpen().isEnabled());
		assertEquals(sharpen, dst.getJobParts().getSharpen().getStrength(), 1e-9);
		// Compares against a fresh instance, so this relies on codec equals and not on identity.
		assertEquals(new CodecWebm(), dst.getOutputSettings().getOutCodec());
		assertEquals(20, dst.getOutputSettings().getQuality());
		assertEquals(1.4, photo.getJobParts().getColor().getSaturation(), 1e-9);
		assertEquals(new CodecJpg(), photo.getOutputSettings().getOutCodec());
	}

	/** A colour map goes through the job's XML (clones, presets, history) and back. */
	@Test
	void colourMapSurvivesTheXml() throws Exception {
		Job src = JobFactory.getJob(TestMedia.image("map-a.jpg", "160x120"));
		Job dst = JobFactory.getJob(TestMedia.image("map-b.jpg", "160x120"));
		ColorMap map = new ColorMap();
		map.put(Color.RED, Color.LIME);
		map.mapBackground(Color.BLACK);
		src.getJobParts().getColorMap().setColorMap(map);
		src.getJobParts().getColorMap().setEnabled(true);
		new JobXml().parseXml(dst, new JobXml().getXml(src), true);
		assertTrue(dst.getJobParts().getColorMap().isEnabled());
		// The maps are compared through their toSerializable forms, not directly.
		assertEquals(ColorMap.toSerializable(map), ColorMap.toSerializable(dst.getJobParts().getColorMap().getColorMap()));
	}
}
