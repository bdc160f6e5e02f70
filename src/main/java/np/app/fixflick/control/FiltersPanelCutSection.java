/*
 * Filter column for a single cut section of a job: it keeps only the core panels, since flicker,
 * text, meta, watermark, noise and the out panels are switched off, and it routes edits to the
 * section's own JobParts instead of the job's. initialize builds the base panels and then fills
 * the preset choice box. setCutSection must supply the section before getJobParts returns
 * anything, and setJob then binds the panels to those parts. The copy, paste and reset buttons act
 * on the section's parts and redraw the current frame.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.PresetReader;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class FiltersPanelCutSection extends FiltersPanelBase {

    @FXML
    public HBox fxHbCopyPaste;
    @FXML
    public ChoiceBox<String> fxCbPresets;

    /**
     * Null until setCutSection runs; until then getJobParts returns null.
     */
    private CutSection cutSection=null;

    @Override
    public void closeOpenPops() {

    }

    @FXML
    public void fxHandleBtnCopy() {
        FxRootControl<FiltersCopy> root=FxTools.load(AppFace.get().getFxml("FiltersCopy"));
        FiltersCopy controller=root.controller;
        // The copy dialog gets only the section's parts; the image flag is read from the job's
        // input file, so a job must already be set.
        controller.setJob(null,getJobParts(),null,getJob().getInputFile().isImage());
        controller.showModal(root, FxApp.getApp().getMainStage(), JavaApplication.getLabel("copy"),
                StageStyle.UTILITY, false, FxDialogs.cssSheets);
    }

    @FXML
    public void fxHandleBtnPaste() {
        try {
            isAdjusting=true;
            // Pastes the UI clipboard into the section's parts while isAdjusting is set, so the
            // preset listener ignores the change; the refresh in finally runs even if the paste
            // throws.
            SettingsClipboard.getInstance(SettingsClipboard.ID_UI).pasteSettings(getJobParts(),null,null);
            editor.updateFilterCacheAndShowCurrentFrame();
        } finally {
            isAdjusting=false;
            updateUiFromJob();
        }
    }

    @FXML
    public void fxHandleBtnReset() {
        try {
            isAdjusting=true;
            getJobParts().reset();
            // Clears the preset selection while isAdjusting is true, so the choice-box listener
            // returns without applying anything.
            fxCbPresets.getSelectionModel().select(-1);
            editor.updateFilterCacheAndShowCurrentFrame();
        } finally {
            isAdjusting=false;
            updateUiFromJob();
        }
    }

    @Override
    public CutSection getCutSection() {
        return cutSection;
    }

    @Override
    protected JobParts getJobParts() {
        if (cutSection != null) return cutSection.getJobParts();
        return null;
    }

    @Override protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    protected void handleCbPresetSelected(String pName) {
        // When no preset in the list matches the name, nothing changes.
        Preset p=Preset.get(presets,pName);
        if (p!=null) {
            // Unlike applyPreset in the base class, this writes only to the section's parts and
            // runs no analysis.
            p.apply(cutSection.getJobParts());
            updateUiFromJob();
            editor.updateFilterCacheAndShowCurrentFrame();
        }
    }

    @Override protected boolean hasFilterPanelFlicker() {return false;}

    @Override protected boolean hasFilterPanelText() {
        return false;
    }

    @Override protected  boolean hasFilterPanelMeta() {return false;}

    @Override protected  boolean hasFilterPanelWatermark() {return false;}

    @Override protected boolean hasFilterPanelNoise() {
        return false;
    }

    @Override
    protected boolean hasOutPanels() {
        return false;
    }

    /**
     * Presets from readLplPresets come first and the rest follow, with any duplicates removed from
     * the second group; each group is sorted separately. For example, groups {X, Y} and {Y, Z}
     * give X and Y followed by Z.
     */
    protected void initCopyPasteHb() {

        // Fill the preset choice box
        List<Preset> ppresets=new PresetReader().readLplPresets(),npresets=new PresetReader().readPresets();
        npresets.removeAll(ppresets);
        Preset.sort(ppresets);
        Preset.sort(npresets);
        this.presets.addAll(ppresets);
        this.presets.addAll(npresets);

        fxCbPresets.getItems().clear();
        fxCbPresets.getItems().addAll(Preset.getNames(presets));

        // User selections apply the chosen preset; changes made while isAdjusting is set are
        // ignored.
        fxCbPresets.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>(){
            @Override public void changed(ObservableValue<? extends String> ov,String oldValue, String newValue) {
                if (isAdjusting) return;
                handleCbPresetSelected(newValue);
            }
        });
    }

    @Override
    @FXML
    public void initialize() {
        // The base call comes first so the sub-panels, including fpSpeed, exist before the presets
        // are loaded.
        super.initialize();
        initCopyPasteHb();
    }

    @Override
    protected boolean isMultiFrameDenoiseAvailable() {
        return false;
    }

    /**
     * Must follow initialize, since it uses fpSpeed, and precede setJob, which binds the panels to
     * this section's parts. It hides the speed panel's frame-rate labels and box.
     */
    public void setCutSection(CutSection c) {
        this.cutSection=c;
        fpSpeed.fxSpeedLbl2.setVisible(false);
        fpSpeed.fxSpeedLbl3.setVisible(false);
        fpSpeed.fxHboxFps.setVisible(false);
        fpSpeed.fxSpeedLblResetFps.setVisible(false);
    }

}
