/*
 * Copies generated clips into a temporary folder, opens jobs on them and runs the MP3 and
 * original-codec audio extractors. A clip with audio must give, from each extractor, an audio-only
 * file named after the input, with the expected codec and about one second long. A clip without
 * audio must make the MP3 extractor fail, leave no file and report an error.
 */
package org.op.video.converting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import np.app.fixflick.db.JobPersistor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.TestMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

class VideoAudioExtractorTest {

	/**
	 * Each test works on its own copy of the media inside its own temporary folder.
	 */
	static Job job(String media, Path dir) throws Exception {
		Path in = Files.copy(Path.of(media), dir.resolve(Path.of(media).getFileName()));
		return JobFactory.getJob(in.toString(), JobPersistor.getInstance());
	}

	/** The audio track is written as MP3, or copied unchanged into a file of its own codec's type. */
	@Test
	void exportsMp3AndOriginalAudio(@TempDir Path dir) throws Exception {
		Job j = job(TestMedia.video("aud.mp4", "160x120", 25, 1, true), dir);
		VideoAudioExtractor[] all = { new VideoAudioExtractorMp3(j), new VideoAudioExtractorOriginal(j) };
		// The extension is expected to equal the codec name: mp3 for the MP3 extractor, and aac
		// for the copied track of the generated clip.
		String[] expected = { "mp3", "aac" };
		for (int i = 0; i < all.length; i++) {
			assertEquals("aud." + expected[i], all[i].getDefaultFileName());
			String f = dir.resolve(all[i].getDefaultFileName()).toString();
			assertTrue(all[i].extract(f), all[i].getError());
			assertEquals(expected[i], TestMedia.probe(f, "stream=codec_name", "a:0"));
			// An empty probe result for the "v" streams means the file has no video stream.
			assertEquals("", TestMedia.probe(f, "stream=codec_type", "v"));
			// The 1 s clip must give audio of 1.0 s within 0.1 s.
			assertEquals(1.0, Double.parseDouble(TestMedia.probe(f, "format=duration", null)), 0.1);
		}
	}

	/** A video without audio fails with ffmpeg's error and leaves no file. */
	@Test
	void failsWithoutAudio(@TempDir Path dir) throws Exception {
		Job j = job(TestMedia.video("mute.mp4", "160x120", 25, 1, false), dir);
		VideoAudioExtractor x = new VideoAudioExtractorMp3(j);
		File f = dir.resolve(x.getDefaultFileName()).toFile();
		// The extraction has to report failure, leave nothing at the default path and set an
		// error.
		assertFalse(x.extract(f.getPath()));
		assertFalse(f.exists());
		assertNotNull(x.getError());
	}
}
