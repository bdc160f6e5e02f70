/*
 * Opens jobs on generated media and checks what JobFactory reads. For video that is size, rate,
 * frame count, duration, thumbnail, cut sections and audio. A photo must get its defaults, and a
 * text file must be refused. Further tests check that a clone gives the same JobXml as its source,
 * that a fractional rate and a large frame are handled, how sections and speed change frame counts
 * and durations, and that reads from a start frame match a full read.
 */
package org.op.video.job;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import np.app.fixflick.db.JobPersistor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.TestMedia;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.codec.CodecJpg;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.opencv.core.Core;
import org.opencv.core.Mat;

class JobTest {

	@Test
	void opensVideoAndPhotoAndRefusesText(@TempDir Path dir) throws Exception {
		// A 2 s clip at 25 fps with audio.
		String mp4 = TestMedia.video("job.mp4", "320x240", 25, 2, true);
		Job v = JobFactory.getJob(mp4, JobPersistor.getInstance());
		assertEquals(320, v.getOriginalSize().width);
		assertEquals(240, v.getOriginalSize().height);
		assertEquals(25.0, v.getFps(), 0.001);
		// The frame count is compared with ffprobe's nb_frames for the same file, not with a fixed
		// number.
		assertEquals(Integer.parseInt(TestMedia.probe(mp4, "stream=nb_frames", "v:0")), v.getFramesCount());
		// 2 s must read as 2000 ms, within 50.
		assertEquals(2000, v.getDurationMs(false, false), 50);
		assertEquals(320, v.getThumbnail().getMat().width());
		assertEquals(1, v.getCutSections().size());
		assertEquals(v.getFramesCount(), v.getCutSections().get(0).getFramesCount());
		// The generated clip's audio is expected to be mono at 44100 Hz.
		assertEquals(1, v.getVideoInfo().getAudio().getChannels());
		assertEquals(44100, v.getVideoInfo().getAudio().getSamplingRate());

		Job p = JobFactory.getJob(TestMedia.image("job.jpg", "160x120"), JobPersistor.getInstance());
		assertTrue(p.getInputFile().isImage());
		assertEquals(160, p.getOriginalSize().width);
		assertEquals(1, p.getFramesCount());
		assertEquals(0, p.getDurationMs(false, false));
		// A photo has no cut section, while the video above has one section covering all its
		// frames.
		assertEquals(0, p.getCutSections().size());
		assertEquals(120, p.getThumbnail().getMat().height());
		assertEquals(new CodecJpg(), p.getOutputSettings().getOutCodec());

		Path txt = Files.writeString(dir.resolve("notes.txt"), "no media");
		// A text file is not media, so opening it must throw JobCreateException.
		assertThrows(JobCreateException.class, () -> JobFactory.getJob(txt.toString(), JobPersistor.getInstance()));
	}

	/** A clone carries the settings of every part (the colour map is for photos), the sections' own parts and the output settings. */
	@Test
	void cloneKeepsAllSettings() throws Exception {
		Job v = JobFactory.getJob(TestMedia.video("clone.mp4", "160x120", 25, 2, false));
		// The XML before any change lets the assertNotEquals below show that the changed settings
		// appear in the XML.
		String plain = new JobXml().getXml(v);
		JobParts p = v.getJobParts();
		p.getColor().setSaturation(1.4);
		p.getEffect().setEffectName("sepia");
		p.getFisheye().setStrength(0.4);
		p.getFlicker().setWindow(6);
		p.getMaskedOverlay().setOverlayFromVideoFrameIndex(7);
		p.getNoise().setStrength(0.3);
		p.getRotateCrop().setAngle(12);
		p.getRoundedCorners().setRadius(0.2);
		p.getShake().setSensitivity(0.6);
		p.getSharpen().setStrength(0.8);
		p.getSpeed().setSpeed(1.5);
		FormattedText t = new FormattedText(v);
		t.setText("Hello");
		p.getText().getTextList().add(new TextOverlay(v, t, 3, 20));
		p.getTiltShift().setX(0.25);
		p.getWatermark().setAlpha(0.5);
		p.getSharpen().setEnabled(true);
		v.getCutSections().get(0).setStartFrame(5);
		// The section's own colour part is changed as well, so the clone must also carry
		// per-section parts.
		v.getCutSections().get(0).getJobParts().getColor().setTemp(9);
		v.getOutputSettings().setQuality(33);
		v.setInterlaced(true);
		String xml = new JobXml().getXml(v);

		Job c = (Job) v.clone();
		assertNotEquals(plain, xml);
		assertEquals(xml, new JobXml().getXml(c));
		// The clone's sharpen part must be a separate object from the source's.
		assertNotSame(v.getJobParts().getSharpen(), c.getJobParts().getSharpen());
	}

	/** ffprobe's fractional rate gives the frame count ffmpeg writes; big frames get a fitted thumbnail. */
	@Test
	void readsFractionalRateAndFitsThumbnail() throws Exception {
		// A 1 s 800x600 clip at 30000/1001 fps, which is about 29.97.
		String mp4 = TestMedia.make("ntsc.mp4", Arrays.asList("-f", "lavfi", "-i",
				"testsrc=size=800x600:rate=30000/1001:duration=1", "-pix_fmt", "yuv420p"));
		Job v = JobFactory.getJob(mp4);
		assertEquals(29.97, v.getFps(), 0.01);
		assertEquals(Integer.parseInt(TestMedia.probe(mp4, "stream=nb_frames", "v:0")), v.getFramesCount());
		// The 800x600 frame is fitted to 640x480, a factor of 0.8 that keeps the 4:3 shape.
		assertEquals(640, v.getThumbnail().getMat().width());
		assertEquals(480, v.getThumbnail().getMat().height());
	}

	/** Sections count their enabled frames; speed divides their time; a merging section's own speed wins. */
	@Test
	void cutSectionArithmetic() throws Exception {
		Job v = JobFactory.getJob(TestMedia.video("cuts.mp4", "160x120", 25, 2, false));
		CutSection a = v.getCutSections().get(0);
		a.setStartFrame(10);
		a.setEndFrame(30);
		CutSection b = new CutSection(v);
		b.setStartFrame(40);
		b.setEnabled(false);
		v.getCutSections().add(b);

		// Section a covers frames 10 to 29, with the end frame excluded, and b is disabled: 20
		// frames, which at 25 fps is 800 ms.
		assertEquals(20, v.getFramesCount(true));
		assertEquals(800, v.getDurationMs(true, true));
		assertTrue(v.getCutSections().isFrameInActiveCutSection(29));
		assertFalse(v.getCutSections().isFrameInActiveCutSection(30));
		assertFalse(v.getCutSections().isFrameInActiveCutSection(45));

		v.getJobParts().getSpeed().setSpeed(2.0);
		v.getJobParts().getSpeed().setEnabled(true);
		// With job speed 2, the 800 ms of the sections become 400 ms.
		assertEquals(400, v.getDurationMs(true, true));
		// Passing false as the second argument ignores speed, so the sections stay at 800 ms.
		assertEquals(800, v.getDurationMs(true, false));
		// Passing false as the first argument takes the whole clip, 50 frames or 2000 ms, which
		// speed 2 halves to 1000 ms.
		assertEquals(1000, v.getDurationMs(false, true));

		a.getJobParts().getSpeed().setSpeed(4.0);
		a.getJobParts().getSpeed().setEnabled(true);
		// Before merging, the section's speed 4 does not change the result, which stays at the
		// job's 400 ms.
		assertEquals(400, v.getDurationMs(true, true));
		a.setMergeOwnJobPartsWithJob(true);
		// Once merging, the section's speed 4 applies: 800/4 = 200 ms.
		assertEquals(200, v.getDurationMs(true, true));
	}

	/** A read from any start frame hands on the source frames start, start+1, ... each once. */
	@Test
	void readsFramesFromAStartFrame() throws Exception {
		Job v = JobFactory.getJob(TestMedia.video("read.mp4", "160x120", 25, 3, true));
		// 3 s at 25 fps gives 75 frames, read once as the reference.
		List<Mat> all = read(v, 0, 75);
		for (int start : new int[] { 1, 28, 57 }) {
			List<Mat> l = read(v, start, start + 3);
			for (int i = 0; i < 3; i++)
				assertEquals(0, Core.norm(l.get(i), all.get(start + i)), start + "+" + i);
		}
	}

	static List<Mat> read(Job v, int start, int end) {
		List<Mat> l = new ArrayList<>();
		// handleFrame keeps a frame only when its index equals start plus the number kept so far,
		// and it returns false for any other index. readFrames must return null.
		assertNull(new QpVideoFramesReaderBase() {
			@Override
			protected boolean handleFrame(Image2Process f) {
				return f.getFrameIndex() == start + l.size() && l.add(f.getMat());
			}
		}.readFrames(v, null, start, end, v.getOriginalSize()));
		// Exactly end - start frames must have been kept, so a skipped, repeated or extra frame
		// fails here.
		assertEquals(end - start, l.size());
		return l;
	}
}
