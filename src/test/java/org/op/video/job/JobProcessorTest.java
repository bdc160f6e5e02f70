package org.op.video.job;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import np.app.fixflick.db.JobPersistor;
import np.app.lqdlite.LqdLiteApp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.TestMedia;
import org.op.video.job.codec.CodecGif;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.VideoProcessorPaletteGen;

/** The export of a job through JobProcessor, each output checked with ffprobe. */
class JobProcessorTest {

	/** A job of a fresh copy of the media (no stored settings), as the import makes it. */
	static Job job(String media, Path dir) throws Exception {
		Path in = Files.copy(Path.of(media), dir.resolve(Path.of(media).getFileName()));
		return JobFactory.getJob(in.toString(), JobPersistor.getInstance());
	}

	/** Exports into dir/out and returns the file (or frame folder) written for the codec. */
	static String export(Job j, Path dir) {
		assertTrue(new JobProcessor(dir.resolve("out").toString()).process(j, null, null, false, false));
		String f = j.getOutputSettings().getWrittenOutputFile(j.getOutputSettings().getOutCodec().getFileExtension());
		assertTrue(new File(f).exists(), f);
		return f;
	}

	static double num(String file, String entry, String stream) {
		return Double.parseDouble(TestMedia.probe(file, entry, stream));
	}

	static String video1s() {
		return TestMedia.video("exp.mp4", "160x120", 25, 1, true);
	}

	/** Each ffmpeg container gets its video codec, the audio and the meta it supports. */
	@Test
	void writesEachVideoContainer(@TempDir Path dir) throws Exception {
		// Expected video codec names for OUT_CODECS_VID indices 0 to 6, in that order.
		String[] codecs = { "h264", "mjpeg", "prores", "rawvideo", "msmpeg4v3", "vp8", "theora" };
		for (int i = 0; i < codecs.length; i++) {
			Job j = job(video1s(), Files.createDirectory(dir.resolve("c" + i)));
			OutputCodec oc = OutputSettings.OUT_CODECS_VID[i];
			j.getOutputSettings().setOutCodec(oc);
			j.getOutputSettings().getMeta().setEnabled(true);
			j.getOutputSettings().getMeta().setTitle("TheTitle");
			j.getOutputSettings().getMeta().setArtist("TheArtist");
			String f = export(j, dir.resolve("c" + i));
			assertEquals(codecs[i], TestMedia.probe(f, "stream=codec_name", "v:0"), oc.getDisplayName());
			assertEquals(160, num(f, "stream=width", "v:0"));
			// Index 2 is written in the HQ profile.
			if (i == 2)
				assertEquals("HQ", TestMedia.probe(f, "stream=profile", "v:0"));
			if (i == 3) // uncompressed: the frames as they were decoded
				assertArrayEquals(firstFrame(video1s()), firstFrame(f));
			// The source clip is 1 s long.
			assertEquals(1.0, num(f, "format=duration", null), 0.1, oc.getDisplayName());
			assertEquals("audio", TestMedia.probe(f, "stream=codec_type", "a:0"), oc.getDisplayName());
			String tags = TestMedia.probe(f, "format_tags:stream_tags", null).toLowerCase();
			assertTrue(tags.contains("thetitle"), oc.getDisplayName() + ": " + tags);
			// The artist tag is present exactly when the codec says it supports it.
			assertEquals(oc.supportsMeta("metaartist"), tags.contains("theartist"), oc.getDisplayName());
		}
	}

	/** GIF takes a palette pass and a palette-use pass; bounce plays it forward then back. */
	@Test
	void writesGifInTwoPasses(@TempDir Path dir) throws Exception {
		// The JavaFX toolkit and the app are started before the GIF export.
		TestMedia.startFx();
		LqdLiteApp.getApp();
		Job j = job(video1s(), dir);
		j.getOutputSettings().setOutCodec(new CodecGif());
		j.getOutputSettings().setBounce(true);
		String f = export(j, dir);
		assertEquals("gif", TestMedia.probe(f, "stream=codec_name", "v:0"));
		// A GIF carries no audio stream.
		assertEquals("", TestMedia.probe(f, "stream=codec_type", "a"));
		// Bounce plays the 1 s clip forward and then back: 2 s.
		assertEquals(2.0, num(f, "format=duration", null), 0.15);
	}

	/** A palette pass that fails once is run again as a palette pass, which writes the palette. */
	@Test
	void retriesTheFailedPalettePass(@TempDir Path dir) throws Exception {
		Job j = job(video1s(), dir);
		j.getOutputSettings().setOutCodec(new CodecGif());
		File png = dir.resolve("palette.png").toFile();
		// An array, so the anonymous subclass can change the flag.
		boolean[] failed = { false };
		VideoProcessor gen = new VideoProcessorPaletteGen(j, png.getPath()) {
			@Override
			public Exception process(boolean justPrep) {
				if (failed[0])
					return super.process(justPrep);
				failed[0] = true;
				return new Exception("ffmpeg crashed");
			}
		};
		// Passes only if the palette pass that failed is run again.
		assertTrue(new JobProcessor(dir.resolve("out").toString()).processVideo(j, null, null, false, gen, false));
		assertTrue(png.length() > 0);
	}

	/** The frame codecs write one numbered picture per output frame into a folder. */
	@Test
	void writesFrameSequences(@TempDir Path dir) throws Exception {
		// Indices 8 and 9 of OUT_CODECS_VID are the frame codecs.
		for (int i = 8; i < 10; i++) {
			Job j = job(video1s(), Files.createDirectory(dir.resolve("f" + i)));
			OutputCodecVideo oc = (OutputCodecVideo) OutputSettings.OUT_CODECS_VID[i];
			j.getOutputSettings().setOutCodec(oc);
			File[] frames = new File(export(j, dir.resolve("f" + i))).listFiles();
			// 1 s at 25 fps gives 25 pictures.
			assertEquals(25, frames.length, oc.getDisplayName());
			// Sorted by name; the numbering starts at _000001.
			Arrays.sort(frames);
			String first = frames[0].getPath();
			assertTrue(first.endsWith("_000001." + oc.getFileExtension()), first);
			assertEquals(oc.getFileExtension().equals("jpg") ? "mjpeg" : "png", TestMedia.probe(first, "stream=codec_name", "v:0"));
		}
	}

	/** Enabled sections are merged into one file or written one file each, at the set size, rate and speed. */
	@Test
	void exportsSectionsAtSizeFpsAndSpeed(@TempDir Path dir) throws Exception {
		Job j = job(TestMedia.video("secs.mp4", "160x120", 25, 2, true), dir);
		OutputSettings os = j.getOutputSettings();
		// Section a covers frames 0-9 (0.4 s) and b covers 25-49 (1 s); off is disabled. At 10 fps
		// that gives 4 + 10 = 14 frames and 1.4 s.
		os.setOutSize(80, 60);
		os.setOutFps(10);
		CutSection a = j.getCutSections().get(0);
		a.setEndFrame(10);
		CutSection b = new CutSection(j);
		b.setStartFrame(25);
		b.setEndFrame(50);
		j.getCutSections().add(b);
		CutSection off = new CutSection(j);
		off.setStartFrame(40);
		off.setEnabled(false);
		j.getCutSections().add(off);

		os.setExplicitOutputFile(dir.resolve("merged.mp4").toString());
		String f = export(j, dir);
		assertEquals(80, num(f, "stream=width", "v:0"));
		assertEquals(60, num(f, "stream=height", "v:0"));
		assertEquals("10/1", TestMedia.probe(f, "stream=r_frame_rate", "v:0"));
		assertEquals(14, num(f, "stream=nb_frames", "v:0"));
		assertEquals(1.4, num(f, "format=duration", null), 0.1);

		os.setCutSectionsExportIndividually(true);
		os.setExplicitOutputFile(dir.resolve("each.mp4").toString());
		export(j, dir);
		// each_1 is section a with 4 frames, and each_2 is section b with 10 frames.
		assertEquals(4, num(dir.resolve("each_1.mp4").toString(), "stream=nb_frames", "v:0"));
		assertEquals(10, num(dir.resolve("each_2.mp4").toString(), "stream=nb_frames", "v:0"));
		assertEquals(1.0, num(dir.resolve("each_2.mp4").toString(), "format=duration", null), 0.1);

		os.setCutSectionsExportIndividually(false);
		j.getJobParts().getSpeed().setSpeed(2.0);
		j.getJobParts().getSpeed().setEnabled(true);
		os.setExplicitOutputFile(dir.resolve("fast.mp4").toString());
		f = export(j, dir);
		// Speed 2 halves the merged output: 7 frames, 0.7 s.
		assertEquals(7, num(f, "stream=nb_frames", "v:0"));
		assertEquals(0.7, num(f, "format=duration", null), 0.1);
	}

	/** Cancelling stops the export and leaves no half written file. */
	@Test
	void cancelLeavesNoFile(@TempDir Path dir) throws Exception {
		Job j = job(video1s(), dir);
		JobProcessor jp = new JobProcessor(dir.resolve("out").toString());
		// The progress callback cancels at its first call.
		jp.process(j, p -> jp.cancel(), null, false, false);
		assertFalse(dir.resolve("out/exp.mp4").toFile().exists());
		assertNull(j.getOutputSettings().getWrittenOutputFile("mp4"));
	}

	/** The source audio is kept, removed, or replaced by the music at the set volume. */
	@Test
	void keepsRemovesOrReplacesAudio(@TempDir Path dir) throws Exception {
		Job j = job(video1s(), dir);
		OutputSettings os = j.getOutputSettings();
		String music = TestMedia.audio("music.wav", 3);
		os.setExplicitOutputFile(dir.resolve("kept.mp4").toString());
		String f = export(j, dir);
		// The kept audio must match the source within 1 dB.
		assertEquals(meanVolume(j.getInputFile().getFileName()), meanVolume(f), 1.0);

		os.setRemoveAudio(true);
		os.setExplicitOutputFile(dir.resolve("none.mp4").toString());
		assertEquals("", TestMedia.probe(export(j, dir), "stream=codec_type", "a"));

		os.setRemoveAudio(false);
		os.setMusicStream(music);
		os.setAudioVolume(0.5);
		os.setExplicitOutputFile(dir.resolve("music.mp4").toString());
		f = export(j, dir);
		// Volume 0.5 is about -6 dB, since 20·log10(0.5) ≈ -6.02.
		assertEquals(meanVolume(music) - 6.0, meanVolume(f), 1.0);
		// The 3 s music is cut to the length of the 1 s video.
		assertEquals(1.0, num(f, "stream=duration", "a:0"), 0.1);
	}

	/** The file's first frame as ffmpeg decodes it to BGR. */
	static byte[] firstFrame(String file) throws Exception {
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "bgr24", "-").start();
		// Read fully before waitFor, so a full pipe cannot block ffmpeg.
		byte[] b = p.getInputStream().readAllBytes();
		p.waitFor();
		return b;
	}

	/** ffmpeg's mean volume (dB) of the file's audio. */
	static double meanVolume(String file) throws Exception {
		// ffmpeg prints the volumedetect result on stderr, so stderr is merged into the read
		// stream.
		Process p = new ProcessBuilder("ffmpeg", "-i", file, "-vn", "-af", "volumedetect", "-f", "null", "-")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		// 12 is the length of "mean_volume:", and the number runs up to "dB".
		String v = out.substring(out.indexOf("mean_volume:") + 12);
		return Double.parseDouble(v.substring(0, v.indexOf("dB")).trim());
	}
}
