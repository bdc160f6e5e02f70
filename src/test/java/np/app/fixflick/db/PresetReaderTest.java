/*
 * Checks that PresetReader reads a preset file from the user's presets folder. It then checks that
 * applying the preset copies only the parts its copy choice selects.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.op.TestMedia;
import org.op.tools.os.OsTools;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;

class PresetReaderTest {

	/** A library preset file is read back and applies only the parts it chose. */
	@Test
	void readsAndAppliesALibraryPreset() throws Exception {
		Job look = JobFactory.getJob(TestMedia.video("preset-a.mp4", "160x120", 25, 1, false));
		look.getJobParts().getSharpen().setStrength(0.8);
		look.getJobParts().getSharpen().setEnabled(true);
		look.getJobParts().getColor().setSaturation(1.7);
		SettingsCopyChoice choice = new SettingsCopyChoice();
		choice.sharpen = true;
		File folder = new File(OsTools.getUserDir(), "presets");
		folder.mkdirs();
		// The preset file holds a whole job's XML and a copy choice that selects only sharpen. The
		// 1.7 saturation is in that XML but not in the choice, so it must not reach the target
		// job.
		Files.writeString(new File(folder, "crisp.xml").toPath(), "<preset name=\"Crisp\" group=\"" + Preset.GROUP_LPL
				+ "\" category=\"Look\">" + new JobXml().getXml(look) + new SettingsCopyChoiceXml().getXml(choice) + "</preset>");

		Preset preset = new PresetReader().getLplPreset("Crisp");
		assertEquals("Look", preset.getCat().getName());
		Job job = JobFactory.getJob(TestMedia.video("preset-b.mp4", "160x120", 25, 1, false));
		// The target job's saturation is read before apply so the check after apply can show it
		// did not change.
		double saturation = job.getJobParts().getColor().getSaturation();
		preset.apply(job);
		assertTrue(job.getJobParts().getSharpen().isEnabled());
		assertEquals(0.8, job.getJobParts().getSharpen().getStrength(), 1e-9);
		assertEquals(saturation, job.getJobParts().getColor().getSaturation(), 1e-9);
	}
}
