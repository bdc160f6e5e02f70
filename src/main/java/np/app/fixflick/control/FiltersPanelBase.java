/*
 * Builds a column of filter sub-panels from FXML, binds them to a Job and keeps their controls in
 * step with it. initialize first refreshes the still-empty panel list, then initSubPanels loads
 * each panel, records it in subPanels and appends its root to fxVboxFilters, with subclass hooks
 * deciding which optional panels exist. setJob then detaches video-only panels for image input,
 * refreshes the UI, notifies obsJobSet and hands each sub-panel the job together with the
 * subclass's JobParts. The isAdjusting flag is raised around bulk changes such as preset
 * application and analysis results so automatic updates can be skipped, and it is cleared in
 * finally blocks.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.FilterPanelBasicColor;
import np.app.fixflick.control.filterpanels.FilterPanelEffect;
import np.app.fixflick.control.filterpanels.FilterPanelFishEye;
import np.app.fixflick.control.filterpanels.FilterPanelFlicker;
import np.app.fixflick.control.filterpanels.FilterPanelMeta;
import np.app.fixflick.control.filterpanels.FilterPanelNoise;
import np.app.fixflick.control.filterpanels.FilterPanelRotateCrop;
import np.app.fixflick.control.filterpanels.FilterPanelRoundedCorner;
import np.app.fixflick.control.filterpanels.FilterPanelShake;
import np.app.fixflick.control.filterpanels.FilterPanelSharpness;
import np.app.fixflick.control.filterpanels.FilterPanelSpeed;
import np.app.fixflick.control.filterpanels.FilterPanelText;
import np.app.fixflick.control.filterpanels.FilterPanelTiltShift;
import np.app.fixflick.control.filterpanels.FilterPanelWatermark;
import np.app.fixflick.control.filterpanels.OutPanelBase;
import np.app.fixflick.control.filterpanels.OutPanelOutput;
import np.app.fixflick.control.filterpanels.OutPanelVideoPreview;
import np.app.fixflick.control.filterpanels.SubPanel;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

/**
 * Base class for whole filter panel (object within controller)
 *
 */
public abstract class FiltersPanelBase extends AnchorPane {

    /**
     * Name of the FXML resource loaded for the colour panel; it is static and non-final, so a
     * different name only takes effect if it is set before initSubPanels runs.
     */
    public static String COLORPANEL_FXML="FilterPanelColor";

    /**
     * Each sub-panel field stays null until initSubPanels runs; the optional ones (noise, flicker,
     * rounded corners, text, meta, watermark and both out panels) stay null when their hook or the
     * app property excludes them, so callers must check them for null.
     */
    public FilterPanelBasicColor fpColor=null;
    public FilterPanelSharpness fpSharpness=null;
    public FilterPanelEffect fpEffect=null;
    public FilterPanelFishEye fpFisheye=null;
    public FilterPanelTiltShift fpTiltShift=null;
    public FilterPanelRotateCrop fpRotate = null;
    public FilterPanelRoundedCorner fpRounded = null;
    public FilterPanelNoise fpNoise=null;
    public FilterPanelShake fpShake=null;
    public FilterPanelFlicker fpFlicker=null;
    public FilterPanelSpeed fpSpeed = null;
    public FilterPanelText fpText=null;
    public FilterPanelMeta fpMeta=null;
    public FilterPanelWatermark fpWatermark=null;
    public OutPanelVideoPreview opVideoPreview = null;
    public OutPanelOutput opOutput = null;

    /**
     * Every panel built by initSubPanels, in creation order; that order is the display order in
     * fxVboxFilters and the order used for updateUi, setParent, setModel and unbind.
     */
    private List<SubPanel> subPanels=new ArrayList<>();

    @FXML
    public Label xShakeLbOrigSize1,fxShakeLbOrigSize1;

    @FXML
    public AnchorPane fxApContainer;
    @FXML
    public VBox fxVboxFilters, fxVbMain;

    /**
     * Set through setEditor; analyzeVideo and applyPreset call it without a null check, so it must
     * be set before either runs.
     */
    IEditor editor=null;

    protected Job job=null;

    /**
     * If this is true then don't update automatically
     */
    protected boolean isAdjusting=false;

    /**
     * Key presses reaching fxHandleKeyPressed are dropped while this is null.
     */
    VideoPlayerKeyHandler keyHandler=null;

    /**
     * Presets offered to the user; this class only declares the list and subclasses fill it.
     */
    protected List<Preset> presets=new ArrayList<Preset>();

    /**
     * Run by setJob after the UI refresh and before the sub-panels receive the new model; null
     * entries are skipped.
     */
    public List<Delegs.VoidObserver> obsJobSet = new ArrayList<Delegs.VoidObserver>();

    /**
     * Stops analyzeVideo from starting a second analysis before the callback of the first one has
     * finished.
     */
    private boolean analysisRunning=false;

    /**
     * Subclass hooks for optional panels: a false result keeps the matching field null and the
     * panel out of both the layout and subPanels.
     */
    protected abstract boolean hasFilterPanelText();
    protected abstract boolean hasFilterPanelMeta();
    protected abstract boolean hasFilterPanelWatermark();
    protected abstract boolean hasFilterPanelNoise();
    protected abstract boolean hasFilterPanelFlicker();
    protected abstract boolean hasOutPanels();

    protected abstract boolean isMultiFrameDenoiseAvailable();

    /**
     * Close any popups that are still open
     */
    public abstract void closeOpenPops();

    public abstract CutSection getCutSection();

    public IEditor getEditor() {
        return editor;
    }

    public Job getJob() {
        return job;
    }

    /**
     * Valid only when hasOutPanels() returns true; otherwise opOutput is never created and this
     * dereferences null.
     */
    public ListOutputHelper getListOutHelper() {return opOutput.getListOutHelper();}

    /**
     * Fixed 400 by 400 fit box for the rotate/crop view; subclasses may override either size.
     */
    public int getRotCropFitHeight() {
        return 400;
    }

    public int getRotCropFitWidth() {
        return 400;
    }

    protected abstract JobParts getJobParts();
    protected abstract PopOver.ArrowLocation getRotatePopupArrowLocation();

    protected abstract void handleCbPresetSelected(String pName);

    /**
     * Must run after FXML injection because it appends to fxVboxFilters; each create call loads a
     * file from the "filterpanels" group, and the cast assumes that file's controller is of the
     * named type.
     */
    protected void initSubPanels() {

        fpColor=(FilterPanelBasicColor)FilterPanelBase.create(AppFace.get().getFxml(COLORPANEL_FXML,
                "filterpanels"));
        subPanels.add(fpColor);

        fpFisheye=(FilterPanelFishEye)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelFishEye",
                "filterpanels"));
        subPanels.add(fpFisheye);

        fpEffect=(FilterPanelEffect)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelEffect",
                "filterpanels"));
        subPanels.add(fpEffect);

        fpTiltShift=(FilterPanelTiltShift)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelTiltShift",
                "filterpanels"));
        subPanels.add(fpTiltShift);

        fpSharpness=(FilterPanelSharpness)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelSharpness",
                "filterpanels"));
        subPanels.add(fpSharpness);

        if (hasFilterPanelNoise()) {
            fpNoise=(FilterPanelNoise)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelNoise",
                    "filterpanels"));
            subPanels.add(fpNoise);
        }

        fpRotate = (FilterPanelRotateCrop)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelRotateCrop",
                "filterpanels"));
        // The rotate/crop control's sizing mode is fixed here, once, right after creation and
        // before setJob binds it to a model.
        fpRotate.getRotCropControl().setSetSizeToOutputSettings(isSetRotCropSizeToOutputSettings());
        subPanels.add(fpRotate);

        fpShake=(FilterPanelShake)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelShake",
                "filterpanels"));
        subPanels.add(fpShake);

        if (hasFilterPanelFlicker()) {
            fpFlicker=(FilterPanelFlicker)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelFlicker",
                    "filterpanels"));
            subPanels.add(fpFlicker);
        }

        fpSpeed=(FilterPanelSpeed)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelSpeed",
                "filterpanels"));
        subPanels.add(fpSpeed);

        // The rounded-corner panel is left out whenever the app's "extra" property contains "nrc".
        if (!FxApp.getApp().isPropertyContains("extra","nrc")) {
            fpRounded = (FilterPanelRoundedCorner) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelRoundedCorner",
                    "filterpanels"));
            subPanels.add(fpRounded);
        }

        if (hasFilterPanelText()) {
            fpText=(FilterPanelText)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelText",
                    "filterpanels"));
            subPanels.add(fpText);
        }

        if (hasFilterPanelWatermark()) {
            fpWatermark=(FilterPanelWatermark)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelWatermark",
                    "filterpanels"));
            subPanels.add(fpWatermark);
        }

        if (hasFilterPanelMeta()) {
            fpMeta=(FilterPanelMeta)FilterPanelBase.create(AppFace.get().getFxml("FilterPanelMeta",
                    "filterpanels"));
            subPanels.add(fpMeta);
        }

        // The output panel is added before the preview panel, so it is listed above it.
        if (hasOutPanels()) {
            opOutput = (OutPanelOutput) OutPanelBase.create(AppFace.get().getFxml("OutPanelOutput",
                    "filterpanels"));
            subPanels.add(opOutput);

            opVideoPreview = (OutPanelVideoPreview) OutPanelBase.create(AppFace.get().getFxml("OutPanelVideoPreview",
                    "filterpanels"));
            subPanels.add(opVideoPreview);
        }

        // Only each panel's fxTpRoot goes into the layout; setJob later detaches some roots but
        // leaves the panels in subPanels, so they still receive updateUi, setModel and unbind
        // calls.
        for (SubPanel sp : subPanels) {
            fxVboxFilters.getChildren().add(sp.fxTpRoot);
        }

    }

    /**
     * Default hook for the rotate/crop sizing mode set in initSubPanels; subclasses override it to
     * return true.
     */
    protected boolean isSetRotCropSizeToOutputSettings() {
        return false;
    }


    @FXML
    public void fxHandleKeyPressed(KeyEvent event) {
        if (keyHandler!=null) keyHandler.handle(event);
    }

    /**
     * Starts analysis only when none is running and either force is true or the job parts report
     * that analysis is needed; for example, analyzeVideo(true, false) on a job that needs none
     * does nothing. Requires job and editor to be set.
     */
    public void analyzeVideo(boolean skipLevels, boolean force) {
        if (!analysisRunning && (force || job.getJobParts().needsAnalysis())) {
            analysisRunning=true;
            editor.analyzeVideo(new Delegs.BooleanObserver() {
                @Override public final void invoke(boolean success) {
                    // The result check receives the current ticks of the shake and colour fix
                    // boxes, and the whole UI is reloaded only when it returns true.
                    VideoAnalysisRunner pr=new VideoAnalysisRunner(job);
                    if (pr.checkAnalysisResult(fpShake.fxChkFix.isSelected(),fpColor.fxChkFix.isSelected())) {
                        updateUiFromJob();
                    }
                    // isAdjusting is held while checkboxes are set from code; the finally block
                    // also clears analysisRunning, so a later analysis can start even if a step
                    // here throws.
                    try {
                        isAdjusting = true;
                        // The auto checkbox is touched only when the control exists, and it ends
                        // up ticked only if histogram min/max data exists and auto levels are on.
                        if (null != fpColor.fxColorChkAuto) {
                            fpColor.fxColorChkAuto.setSelected(job.getAnalysisData().getHistogramMinMax() != null &&
                                    getJobParts().getColor().isAutoLevels());
                        }
                        // The shake fix stays ticked only if it was already ticked and the
                        // analysis produced a frame transform list.
                        fpShake.fxChkFix.setSelected(fpShake.fxChkFix.isSelected() &&
                                job.getAnalysisData().getFrameTransList() != null);
                        fpColor.createHistogram();
                        // Automatic levels are applied only when the analysis succeeded, the
                        // caller did not pass skipLevels, and auto levels were requested.
                        if (success && !skipLevels && getJobParts().getColor().isAutoLevelsRequested())
                            fpColor.setColorLevelsValuesAuto();
                    } finally {
                        isAdjusting = false;
                        analysisRunning = false;
                    }
                }
            });
        }
    }

    /**
     * Applies the preset to the whole job, then analyses with skipLevels set to true, so the
     * callback does not set automatic colour levels. The UI refresh sits in finally after
     * isAdjusting is cleared, so it runs even when apply throws.
     */
    public void applyPreset(final Preset p) {
        try {
            isAdjusting=true;
            p.apply(getJob());
            analyzeVideo(true,false);
            editor.updateFilterCacheAndShowCurrentFrame();
        } finally {
            isAdjusting=false;
            updateUiFromJob();
        }
    }



    /**
     * subPanels is still empty when updateUiFromJob runs here, so that call changes nothing; the
     * panels are first refreshed in setJob.
     */
    @FXML
    public void initialize() {
        this.updateUiFromJob();
        initSubPanels();
    }

    public void setEditor(IEditor main) {
        this.editor = main;
    }


    /**
     * Requires initSubPanels to have run, since fpShake and fpSpeed are dereferenced unchecked for
     * image input. A null job is accepted: the panels get their parent but no model.
     */
    public void setJob(Job j) {
        this.job = j;

        // For images the video-only controls are detached; the flicker and out panels only where
        // this subclass built them.
        if (this.job!=null && this.job.getInputFile().isImage()) {
            // Remove some out panels if we're only dealing with images
            if (opOutput!=null) FxTools.removeControlFromParent(opOutput.fxVbOutputVideoStuff);
            FxTools.removeControlFromParent(fpShake.fxTpRoot);
            FxTools.removeControlFromParent(fpSpeed.fxTpRoot);
            if (fpFlicker!=null) FxTools.removeControlFromParent(fpFlicker.fxTpRoot);
            if (opVideoPreview!=null) FxTools.removeControlFromParent(opVideoPreview.fxTpRoot);
        }

        // The refresh and the observers both run before the loop below hands the new job to the
        // sub-panels.
        this.updateUiFromJob();

        for (Delegs.VoidObserver observer : obsJobSet) {
            if (observer != null) observer.invoke();
        }

        // setParent runs on every call; setModel receives the subclass's getJobParts(), which can
        // differ from job.getJobParts(), as it does for a cut section.
        for (SubPanel p : subPanels) {
            p.setParent(this);
            if (job!=null) p.setModel(job,getJobParts());
        }
    }

    /**
     * Unbind model
     * 
     */
    protected void unbind() {
    	// Unbinds every panel in subPanels, including any whose root was detached from the layout.
    	for (SubPanel p: subPanels) p.unbind();
    }


    /**
     * Redraws every panel in subPanels, including detached ones, from its current model.
     */
    public void updateUiFromJob() {
        for (SubPanel p : subPanels) {
            p.updateUi();
        }
    }



}
