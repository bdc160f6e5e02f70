package org.op.video.job.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.op.video.job.OutputSettings;

class OutputCodecTest {

	/** Every offered codec is found again by its display name, as a new instance; other names give null. */
	@Test
	void findsCodecsByName() {
		List<OutputCodec> all = new ArrayList<>(Arrays.asList(OutputSettings.OUT_CODECS_VID));
		all.addAll(Arrays.asList(OutputSettings.OUT_CODECS_IMG));
		for (OutputCodec oc : all) {
			OutputCodec found = OutputCodec.getCodec(oc.getDisplayName());
			assertSame(oc.getClass(), found.getClass(), oc.getDisplayName());
			// getCodec must build a fresh instance each time rather than hand back the shared
			// entry from the offered arrays.
			assertNotSame(oc, found);
		}
		// Display names must be unique, or a lookup by name could only ever find one of the
		// duplicates.
		assertEquals(all.size(), all.stream().map(OutputCodec::getDisplayName).distinct().count());
		assertNull(OutputCodec.getCodec("MPEG-1"));
	}
}
