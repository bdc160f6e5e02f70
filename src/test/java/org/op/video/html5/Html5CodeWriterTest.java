package org.op.video.html5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import np.app.fixflick.db.JobPersistor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.TestMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.job.codec.OutputCodec;

class Html5CodeWriterTest {

	/** The HTML5 mode exports mp4, ogv and webm in one pass, then writes the page (with poster) beside them. */
	@Test
	void writesThreeVideosAndPage(@TempDir Path dir) throws Exception {
		Path in = Files.copy(Path.of(TestMedia.video("h5.mp4", "160x120", 25, 1, true)), dir.resolve("h5.mp4"));
		Job j = JobFactory.getJob(in.toString(), JobPersistor.getInstance());
		List<OutputCodec> codecs = j.getOutputSettings().getOutCodecs();
		codecs.clear();
		codecs.add(Html5CodecBuilder.getMp4());
		codecs.add(Html5CodecBuilder.getOgg());
		codecs.add(Html5CodecBuilder.getWebM());
		assertTrue(new JobProcessor(dir.resolve("web").toString()).process(j, null, null, false, false));
		Html5CodeWriter w = new Html5CodeWriter();
		w.writeHtml(j, new Html5Options(-1, -1, true, false, true, true, false, "Frame #10", false));

		String[][] expected = { { "mp4", "h264" }, { "ogv", "theora" }, { "webm", "vp8" } };
		for (String[] e : expected) {
			String f = dir.resolve("web/h5." + e[0]).toString();
			assertEquals(e[1], TestMedia.probe(f, "stream=codec_name", "v:0"));
			assertEquals(1.0, Double.parseDouble(TestMedia.probe(f, "format=duration", null)), 0.1);
		}
		assertEquals(dir.resolve("web/h5.html").toString(), w.getWrittenFile());
		String html = Files.readString(Path.of(w.getWrittenFile()));
		for (String s : new String[] { "src=\"h5.mp4\" type=\"video/mp4\"", "src=\"h5.webm\"", "src=\"h5.ogv\" type=\"video/ogg\"",
				"poster=\"h5_poster.jpg\"", " controls", " loop" })
			assertTrue(html.contains(s), html);
		assertFalse(html.contains("autoplay"));
		assertEquals("mjpeg", TestMedia.probe(new File(dir.toFile(), "web/h5_poster.jpg").getPath(), "stream=codec_name", "v:0"));
	}
}
