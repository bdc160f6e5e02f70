/*
 * Job-level filter panel built on FiltersPanelBase. It is loaded from FXML either by name through
 * FxTools or from raw text with its own FXMLLoader. Its overrides answer yes to every optional sub
 * panel, report no cut section, and hand over the job's JobParts, so edits change the whole job.
 * Preset names picked in the combo box are looked up among the presets and applied.
 */
package np.app.fixflick.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.fxml.FXMLLoader;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.CutSection;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

/**
 * The filter panel of a whole job (FXML "FiltersPanel"): every sub panel, edits go to the job's
 * own JobParts.
 */
public class FiltersPanel extends FiltersPanelBase {

    public static FxRootControl<FiltersPanel> getNewFiltersPanel() {
        return FxTools.load(AppFace.get().getFxml("FiltersPanel"));
    }

    /**
     * Builds a panel from FXML text, so every call gives a fresh controller.
     */
    public static FxRootControl<FiltersPanel> getNewFiltersPanelFromString(String fxml) {
        // No location is given, so the FXML cannot resolve relative references; FxTools.labels
        // supplies the resource bundle for %key texts.
        FXMLLoader loader = new FXMLLoader(null, FxTools.labels);
        try {
            Object root = loader.load(new ByteArrayInputStream(fxml.getBytes(StandardCharsets.UTF_8)));
            return new FxRootControl<>(root, loader.getController());
        } catch (IOException e) {
            JavaApplication.log(e);
            return new FxRootControl<>(null, null);
        }
    }

    public void setVideoPlayerKeyHandler(VideoPlayerKeyHandler handler) {
        this.keyHandler = handler;
    }

    @Override
    public void closeOpenPops() {
        // The text panel's own popover is closed separately; fpText is null until that sub panel
        // exists.
        PopOverCreator.closeAllPops();
        if (fpText != null) fpText.closePopOver();
    }

    @Override
    public CutSection getCutSection() {
        return null;
    }

    @Override
    protected JobParts getJobParts() {
        // Null until a job is set, so callers must allow for no parts.
        return job == null ? null : job.getJobParts();
    }

    @Override
    protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
        return PopOver.ArrowLocation.RIGHT_CENTER;
    }

    @Override
    protected void handleCbPresetSelected(String pName) {
        // When no preset has that name, the lookup gives null and the panel stays unchanged.
        Preset p = Preset.get(presets, pName);
        if (p != null) applyPreset(p);
    }

    @Override protected boolean hasFilterPanelText() {return true;}

    @Override protected boolean hasFilterPanelMeta() {return true;}

    @Override protected boolean hasFilterPanelWatermark() {return true;}

    @Override protected boolean hasFilterPanelNoise() {return true;}

    @Override protected boolean hasFilterPanelFlicker() {return true;}

    @Override protected boolean hasOutPanels() {return true;}

    @Override protected boolean isMultiFrameDenoiseAvailable() {return true;}
}
