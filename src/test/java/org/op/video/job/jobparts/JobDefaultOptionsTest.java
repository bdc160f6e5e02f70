/*
 * Checks that a newly created job picks up values stored in the default export settings store:
 * codec, quality, artist meta, the meta switch and audio removal. It also checks that a photo gets
 * a different codec from a video.
 */
package org.op.video.job.jobparts;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.op.TestMedia;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.codec.CodecWebm;

class JobDefaultOptionsTest {

	/** A new job takes the stored default export settings: codec per kind of input, quality, meta, audio. */
	@Test
	void newJobsTakeTheStoredDefaults() throws Exception {
		DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance();
		s.setOption(106, CodecWebm.OUT_FORMAT_WEBM);
		s.setOption(107, CodecPng.OUT_FORMAT_PNG);
		s.setOption(108, 42);
		s.setOption(103, "Ann");
		int[] on = { 3, 6, 7, 8, 9 };
		// The store comes from getInstance, so the flags in on are reset in finally, even if an
		// assertion fails.
		try {
			for (int id : on) s.setOption(id, true);
			Job v = JobFactory.getJob(TestMedia.video("defaults.mp4", "160x120", 25, 1, true));
			Job p = JobFactory.getJob(TestMedia.image("defaults.jpg", "160x120"));
			OutputSettings os = v.getOutputSettings();
			assertEquals(new CodecWebm(), os.getOutCodec());
			assertEquals(42, os.getQuality());
			assertEquals("Ann", os.getMeta().getArtist());
			assertTrue(os.getMeta().isEnabled());
			assertTrue(os.isRemoveAudio());
			assertEquals(new CodecPng(), p.getOutputSettings().getOutCodec());
		} finally {
			for (int id : on) s.setOption(id, false);
		}
	}
}
