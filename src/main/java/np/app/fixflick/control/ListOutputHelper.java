package np.app.fixflick.control;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;

/**
 * Output format box and quality slider of a job: offers the formats for the job's kind (photo or
 * video), shows the quality only for the formats that have one, and keeps the expected file size
 * and the quality hint up to date.
 */
public class ListOutputHelper {

	/**
	 * Text of the expected output size of a job.
	 */
	public interface IExpectedSizeStringProvider {
		String getExpectedSizeString(Job job);
	}

	private final ChoiceBox<String> cbFormat;
	private final SliderWithTextField quality;
	private final Label lblQuality, lblExpectedSize, lblQualityHint;
	private final Job job;

	private final IExpectedSizeStringProvider sizeProvider = new IExpectedSizeStringProvider() {
		@Override
		public String getExpectedSizeString(Job job) {
			return toSizeText(job.getOutEstimatedFileSize());
		}
	};

	/**
	 * Set while the controls follow the job, so their listeners do not write back.
	 */
	private boolean updating = false;

	public ListOutputHelper(ChoiceBox<String> cbFormat, SliderWithTextField quality, Label lblQuality, Label lblExpectedSize,
			Label lblQualityHint, Job job) {
		this.cbFormat = cbFormat;
		this.quality = quality;
		this.lblQuality = lblQuality;
		this.lblExpectedSize = lblExpectedSize;
		this.lblQualityHint = lblQualityHint;
		this.job = job;
	}

	/**
	 * E.g. "850 KB", "12.3 MB".
	 */
	static String toSizeText(long bytes) {
		// Below 1 MiB, whole KB with at least 1: 300 bytes gives "1 KB", 870400 gives "850 KB". MB
		// has one decimal, GB two.
		if (bytes < 1024 * 1024)
			return Math.max(1, bytes / 1024) + " KB";
		if (bytes < 1024L * 1024 * 1024)
			return StringTools.toString(bytes / (1024.0 * 1024), 1) + " MB";
		return StringTools.toString(bytes / (1024.0 * 1024 * 1024), 2) + " GB";
	}

	/**
	 * Fills the controls from the job and wires them to it.
	 */
	public void init() {
		// Image input gets the image codecs, anything else the video codecs.
		OutputCodec[] codecs = job.getInputFile().isImage() ? OutputSettings.OUT_CODECS_IMG : OutputSettings.OUT_CODECS_VID;
		// Filling the box may change its selection. While updating is set, that is not written to
		// the job.
		updating = true;
		try {
			cbFormat.getItems().clear();
			for (OutputCodec oc : codecs)
				cbFormat.getItems().add(oc.getDisplayName());
		} finally {
			updating = false;
		}
		cbFormat.getSelectionModel().selectedItemProperty().addListener((o, was, is) -> {
			// The item is null when the selection is cleared.
			if (!updating && is != null)
				job.metaProps.outFormat.set(is);
		});
		quality.fxSlider.valueProperty().addListener((o, was, is) -> {
			if (!updating)
				job.metaProps.outQuality.set(is.intValue());
		});
		// One listener serves all four properties, and any of them redraws everything on the FX
		// thread, since the expected size depends on format, quality and size.
		NpPropertyListener jobListener = new NpPropertyListener() {
			@Override
			public void invoke(NpProperty prop, Object value) {
				FxTools.runInFx(() -> updateUi());
			}
		};
		job.metaProps.outFormat.addListener(jobListener);
		job.metaProps.outQuality.addListener(jobListener);
		job.metaProps.outWidth.addListener(jobListener);
		job.metaProps.outHeight.addListener(jobListener);
		updateUi();
	}

	/**
	 * Shows the job's format, quality, expected size and quality hint.
	 */
	public void updateUi() {
		updating = true;
		try {
			OutputSettings os = job.getOutputSettings();
			OutputCodec oc = os.getOutCodec();
			// With no codec, the box keeps its current selection.
			if (oc != null)
				cbFormat.getSelectionModel().select(oc.getDisplayName());
			boolean hasQuality = oc != null && oc.canChooseQuality();
			// Both visible and managed are set, so a hidden slider takes no space.
			quality.fxRoot.setVisible(hasQuality);
			quality.fxRoot.setManaged(hasQuality);
			if (lblQuality != null) {
				lblQuality.setVisible(hasQuality);
				lblQuality.setManaged(hasQuality);
			}
			// The quality is set even while hidden, so it is right once a format with quality is
			// chosen.
			quality.set(os.getQuality());
			if (lblExpectedSize != null)
				lblExpectedSize.setText(sizeProvider.getExpectedSizeString(job));
			if (lblQualityHint != null) {
				int q = os.getQuality();
				// Below 50 is low, 50 to 84 is mid, 85 and up is high. Formats without quality get
				// no hint.
				lblQualityHint.setText(!hasQuality ? "" : JavaApplication.getLabel(q < 50 ? "qhintlow" : q < 85 ? "qhintmid" : "qhinthigh"));
			}
		} catch (Exception e) {
			// Any error is only logged, and the finally still resets updating.
			JavaApplication.log(e);
		} finally {
			updating = false;
		}
	}

}
