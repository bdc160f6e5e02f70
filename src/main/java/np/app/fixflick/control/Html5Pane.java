/*
 * Controller for an FXML pane of HTML5 export options. Each checkbox keeps its state through a
 * ValueRestore key bound in initialize. setJob must come before setCodecs and setPostProcessor,
 * since both read the job. setCodecs fills the job's output codec list from the three format
 * boxes. setPostProcessor hands the export dialog a step that writes HTML for the job using the
 * player option boxes. Ticking a format box refreshes the browser logos.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.controls.ValueRestore;
import org.op.video.html5.Html5CodeWriter;
import org.op.video.html5.Html5CodecBuilder;
import org.op.video.html5.Html5Options;
import org.op.video.job.Job;

public class Html5Pane {
    public static final int PREFHEIGHT = 120;
    private Job job;

    @FXML
    public CheckBox fxChkMp4;
    @FXML
    public CheckBox fxChkWebM;
    @FXML
    public CheckBox fxChkOgg;

    @FXML
    public CheckBox fxChkLoop;
    @FXML
    public CheckBox fxChkAutoplay;
    @FXML
    public CheckBox fxChkControls;
    @FXML
    public CheckBox fxChkPoster;
    @FXML
    public CheckBox fxChkPreload;
    @FXML
    public CheckBox fxChkMuted;

    @FXML
    public HBox fxHbBrowserLogos;
    @FXML
    public HBox fxHbFormat;
    @FXML
    public VBox fxVbCodecOpts;

    /**
     * One writer per pane; the getter and the post-process step share it.
     */
    private final Html5CodeWriter codeWriter;

    public Html5Pane(){
        codeWriter = new Html5CodeWriter();
    }

    @FXML
    public void fxHandleChkAutoControls() {
        // At least one of autoplay or controls stays ticked: clearing the last one re-ticks
        // autoplay and shows a warning.
        if (!fxChkAutoplay.isSelected() && !fxChkControls.isSelected()){
            fxChkAutoplay.setSelected(true);
            FxDialogs.warn(
                    FxApp.getApp().getMainStage(),
                    JavaApplication.getLabel("h5htmlopts"),
                    JavaApplication.getLabel("h5warn1"));
        }
    }

    @FXML
    public void fxHandleChkCodec() {
        showBrowserCompatibility();
    }
    
    public Html5CodeWriter getHtml5CodeWriter(){
        return codeWriter;
    }
    
    @FXML
    public void initialize(){
        // The keys are fixed strings, so renaming one drops the state saved under the old key.
        ValueRestore.bind(fxChkMp4, "html5codecmp4");
        ValueRestore.bind(fxChkOgg, "html5codecogg");
        ValueRestore.bind(fxChkWebM, "html5codecwebm");

        ValueRestore.bind(fxChkAutoplay, "html5fxChkAutoplay");
        ValueRestore.bind(fxChkControls, "html5fxChkControls");
        ValueRestore.bind(fxChkLoop, "html5fxChkLoop");
        ValueRestore.bind(fxChkMuted, "html5fxChkMuted");
        ValueRestore.bind(fxChkPoster, "html5fxChkPoster");
        ValueRestore.bind(fxChkPreload, "html5fxChkPreload");
    }

    public void setCodecs(){
        // The list is cleared and refilled in the fixed order MP4, Ogg, WebM. With no box ticked
        // it stays empty.
        final List outCodecs = job.getOutputSettings().getOutCodecs();
        outCodecs.clear();
        if (fxChkMp4.isSelected()) {
            outCodecs.add(Html5CodecBuilder.getMp4());
        }
        if (fxChkOgg.isSelected()) {
            outCodecs.add(Html5CodecBuilder.getOgg());
        }
        if (fxChkWebM.isSelected()){
            outCodecs.add(Html5CodecBuilder.getWebM());
        }
    }

    public void setJob(Job job){
        this.job = job;
    }

    public void setPostProcessor(ExportProgressDialog exportProgressDialog) {
        // The poster stays null when unticked. Otherwise it is a label built from the overlay's
        // frame index, so index 42 gives "Frame #42".
        String poster = null;
        if (fxChkPoster.isSelected()) {
            final int index = job.getJobParts().getMaskedOverlay().getOverlayFromVideoFrameIndex();
            poster = "Frame #" + index;
        }
        // The options are captured now, so checkbox changes made after this call do not reach the
        // queued write.
        final Html5Options options = new Html5Options(
                -1,
                -1,
                fxChkControls.isSelected(),
                fxChkAutoplay.isSelected(),
                fxChkPreload.isSelected(),
                fxChkLoop.isSelected(),
                fxChkMuted.isSelected(),
                poster,
                false);
        // The HTML is written only when the dialog runs its post-process step, not here.
        exportProgressDialog.setPostProcess(new Runnable() {
            @Override
            public final void run() {
                codeWriter.writeHtml(job, options);
            }
        });
    }
    
    public void showBrowserCompatibility(){
        new Html5BrowserCompatibility()
            .show(
                fxHbBrowserLogos, 
                fxChkMp4.isSelected(),
                fxChkWebM.isSelected(),
                fxChkOgg.isSelected());
    }
}
