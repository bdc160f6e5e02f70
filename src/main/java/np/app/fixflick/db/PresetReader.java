package np.app.fixflick.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.op.tools.app.JavaApplication;
import org.op.tools.os.OsTools;
import org.op.video.job.ILplPresetLoader;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetCategory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the preset files (*.xml) of the presets folder in the app folder. A file holds one preset:
 * 
 * <pre>
 * &lt;preset name="..." group="..." category="..."&gt; &lt;job&gt;...&lt;/job&gt; &lt;copychoice&gt;...&lt;/copychoice&gt; &lt;/preset&gt;
 * </pre>
 * 
 * with the job XML of Preset.getJobXml() and the choice XML of Preset.getCopyChoiceXml(). Presets
 * of the group Preset.GROUP_LPL form the preset library.
 */
public class PresetReader implements ILplPresetLoader {

	private static File getPresetsFolder() {
		// The folder sits under OsTools.getUserDir(). A missing folder simply gives no presets.
		return new File(OsTools.getUserDir(), "presets");
	}

	/**
	 * all presets, the library's included
	 */
	public List<Preset> readPresets() {
		List<Preset> presets = new ArrayList<>();
		// The suffix check ignores case, so ".XML" files are read too.
		File[] files = getPresetsFolder().listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		// listFiles returns null when the folder is missing or cannot be listed.
		if (files == null) {
			return presets;
		}
		for (File f : files) {
			try {
				presets.add(readPreset(f));
			} catch (Exception e) {
				JavaApplication.log("preset not readable: " + f);
				JavaApplication.log(e);
			}
		}
		return presets;
	}

	/**
	 * the presets of the preset library
	 */
	public List<Preset> readLplPresets() {
		List<Preset> presets = new ArrayList<>();
		for (Preset p : readPresets()) {
			if (p.isFromLpl()) {
				presets.add(p);
			}
		}
		return presets;
	}

	@Override
	public Preset getLplPreset(String presetName) {
		// Each lookup rereads and parses every preset file.
		return Preset.get(readLplPresets(), presetName);
	}

	private Preset readPreset(File f) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A file that contains a DOCTYPE fails to parse, and readPresets skips it.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(f).getDocumentElement();

		Job job = JobFactory.getJobDummy();
		job.getInputFile().setIsImage(false);
		SettingsCopyChoice choice = new SettingsCopyChoice();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Other child nodes (text, comments) are ignored. Without a choice element the preset
			// keeps a new default SettingsCopyChoice.
			if (n.getNodeName().equals(JobXml.S_JOB)) {
				new JobXml().parseXml(job, n.getChildNodes(), true);
			} else if (n.getNodeName().equals(SettingsCopyChoiceXml.S_CHOICE)) {
				choice = new SettingsCopyChoiceXml().parse(n);
			}
		}
		// getAttribute returns "" for a missing attribute, so the group is checked first. A
		// missing name stays "".
		String group = root.hasAttribute("group") ? root.getAttribute("group") : null;
		Preset preset = new Preset(root.getAttribute("name"), group, job, choice);
		if (root.hasAttribute("category")) {
			preset.setCat(new PresetCategory(root.getAttribute("category")));
		}
		return preset;
	}
}
