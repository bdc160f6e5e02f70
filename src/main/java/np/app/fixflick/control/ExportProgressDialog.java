package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.Job;
import org.op.video.job.JobProcessor;
import org.op.video.job.JobProgress;

/**
 * Export dialog: runs each job of the map through a JobProcessor on a worker thread, with
 * progress, cancel and the result; an optional post-process runs after a successful export.
 */
public class ExportProgressDialog extends PseudoModalDialog2 {

    @FXML
    public Label fxLblFile;

    @FXML
    public ProgressBar fxProgressBar;

    @FXML
    public Label fxLblResult;

    @FXML
    public Button fxBtnCancel;

    @FXML
    public Button fxBtnClose;

    protected final List<Job> jobs = new ArrayList<Job>();

    protected String outFolder = null;

    protected Runnable postProcess = null;

    protected boolean closeWhenDone = false;

    protected volatile boolean cancelled = false;

    protected volatile boolean success = false;

    protected final List<String> errors = new ArrayList<String>();

    private volatile JobProcessor processor = null;

    /**
     * @param jobsMap each job with the jobs made from it (e.g. one per cut section); these are run
     * @param outFolder the output folder, or null for each job's own output settings
     */
    public void setJobs(HashMap<Job, List<Job>> jobsMap, String outFolder) {
        // Only the jobs made from each key are run, not the keys. The order follows HashMap
        // iteration, not the user's order.
        this.jobs.clear();
        for (Map.Entry<Job, List<Job>> e : jobsMap.entrySet()) {
            this.jobs.addAll(e.getValue());
        }
        this.outFolder = outFolder;
    }

    /**
     * Runs after every job was exported without error (e.g. writes the HTML5 page).
     */
    public void setPostProcess(Runnable postProcess) {
        this.postProcess = postProcess;
    }

    /**
     * Shows the dialog over the main window and runs the export; returns when the dialog closes.
     *
     * @param closeWhenDone true to close the dialog at once when the export ends
     */
    public void show(FxRootControl<?> root, String title, boolean closeWhenDone) {
        this.closeWhenDone = closeWhenDone;
        // Modal: returns only when the dialog closes, after the export ends.
        showModal(root, FxApp.getApp().getMainStage(), title, StageStyle.UTILITY, true, FxDialogs.cssSheets);
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doWhenDialogOpen() {
        fxBtnClose.setDisable(true);
        fxLblResult.setText("");
        fxProgressBar.setProgress(0);
        // The export runs off the FX thread. It is a daemon thread, so a running export does not
        // keep the JVM alive.
        Thread worker = new Thread(this::runJobs, "export");
        worker.setDaemon(true);
        worker.start();
    }

    @FXML
    public void fxHandleBtnCancel() {
        // A second click does nothing.
        if (!cancelled) {
            cancelled = true;
            fxBtnCancel.setDisable(true);
            fxBtnCancel.setText(JavaApplication.getLabel("ccancelling"));
            // Read once, because the worker sets processor to null between jobs.
            JobProcessor p = processor;
            if (p != null) {
                p.cancel();
            }
        }
    }

    @FXML
    public void fxHandleBtnClose() {
        close();
    }

    /**
     * Worker: each job in turn; progress = (finished jobs + fraction of the current) / all jobs.
     */
    protected void runJobs() {
        final int count = jobs.size();
        // An empty job list counts as failure.
        boolean ok = count > 0;
        // Cancel is checked before each job; the running job is stopped through processor.cancel.
        for (int i = 0; i < count && !cancelled; i++) {
            final Job job = jobs.get(i);
            final int index = i;
            Platform.runLater(() -> fxLblFile.setText(job.getInputFile().getFileName()));
            final List<String> jobErrors = new ArrayList<String>();
            // A new processor for each job, published so that cancel can reach it.
            processor = new JobProcessor(outFolder);
            boolean done;
            try {
                done = processor.process(job, new JobProgress.JobProgressObserver() {
                    @Override
                    public void invoke(JobProgress p) {
                        // Only the first error of a job is reported.
                        if (p.getError() != null) {
                            jobErrors.add(p.getError().getMessage());
                        } else {
                            // Progress is clamped to 0..1 per job. For example, with 4 jobs and
                            // the second job half done: (1 + 0.5) / 4 = 0.375.
                            final double progress = (index + Math.max(0, Math.min(1, p.getProgress()))) / count;
                            Platform.runLater(() -> fxProgressBar.setProgress(progress));
                        }
                    }
                }, null, false, false);
            } catch (Exception e) {
                JavaApplication.log(e);
                jobErrors.add(String.valueOf(e.getMessage()));
                done = false;
            }
            processor = null;
            // A job stopped by cancel is not listed as an error.
            if (!done && !cancelled) {
                ok = false;
                errors.add(job.getInputFile().getFileName()
                        + (jobErrors.isEmpty() ? "" : ": " + jobErrors.get(0)));
            }
        }
        // Cancel never counts as success, even if every job had finished.
        success = ok && !cancelled;
        // The post-process runs on this worker thread, and only after every job succeeded.
        if (success && postProcess != null) {
            try {
                postProcess.run();
            } catch (Exception e) {
                JavaApplication.log(e);
                success = false;
                errors.add(String.valueOf(e.getMessage()));
            }
        }
        // The result is shown on the FX thread.
        Platform.runLater(this::showResult);
    }

    /**
     * Shows the result (done, cancelled or the errors) and lets the user close the dialog.
     */
    protected void showResult() {
        // On failure or cancel, the bar stays where the export stopped.
        fxProgressBar.setProgress(success ? 1 : fxProgressBar.getProgress());
        if (cancelled) {
            fxLblResult.setText(JavaApplication.getLabel("expcancelled"));
        } else if (success) {
            fxLblResult.setText(JavaApplication.getLabel("expdone"));
        } else {
            fxLblResult.setText(JavaApplication.getLabel("experror") + "\n" + String.join("\n", errors));
        }
        fxBtnCancel.setDisable(true);
        fxBtnClose.setDisable(false);
        // After an error or cancel, the dialog stays open so the message can be read.
        if (closeWhenDone && success) {
            close();
        }
    }

}
