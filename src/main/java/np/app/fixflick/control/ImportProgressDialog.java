/*
 * Imports a list of files or folders as jobs while showing progress. setFiles must be called
 * before init, which starts beginLoad. One worker expands the input into all contained files, then
 * ImportFfMpegCheck may drop non-image files, and a second worker builds a Job per remaining file,
 * updating the bar and checking the cancel flag after each one. When that worker ends, the built
 * list is stored for getJobs, the dialog closes and the collected error messages go to
 * JobImportErrorDialog.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;

import np.app.fixflick.RootScene;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;

import np.app.fixflick.db.JobPersistor;

/**
 * This dialog is displayed while importing files and creates a Job for
 * each of them.
 *
 */
public class ImportProgressDialog extends PseudoModalDialog {

    @FXML
    public ProgressBar fxProgressBar;
    @FXML
    public Button fxBtnCancel;
    /**
     * Null until the job-creating worker finishes; it stays null when beginLoad finds files null
     * or empty, because then no worker is started and this code never calls close.
     */
    List<Job> jobs = null;
    /**
     * Set by the cancel button and read by the job-creating worker after each file.
     */
    boolean canceled = false;
    private List<File> files = new ArrayList<>();

    public void beginLoad() {
        ((RootScene)np.app.fixflick.FxApp.getApp().getMainStage().getScene()).stopPlayers();
        canceled = false;
        if (fxProgressBar != null) {
            fxProgressBar.setProgress(-1);//indeterminate progress
        }

        if (files != null && files.size() != 0) {
            final List<File> foundFiles = new ArrayList<>();
            FxTools.runInWorker(new Runnable() {
                @Override
                public void run() {
                    List<File> allFiles = FileTools.getAllFiles(files);//find all files to import.
                    // Collected into a list created outside the worker so that the completion
                    // runnable can read the result.
                    foundFiles.addAll(allFiles);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // If ffmpeg is missing and the user answers no or the download fails,
                    // ImportFfMpegCheck removes every non-image file from foundFiles, so only the
                    // files left in it become jobs below.
                    ImportFfMpegCheck ffMpegCheck=new ImportFfMpegCheck(np.app.fixflick.FxApp.getApp().getMainStage());
                    ffMpegCheck.checkFfMpeg(foundFiles);
                    
                    if (fxProgressBar != null) {
                        fxProgressBar.setProgress(0.0);//show percentage
                    }
                    final ArrayList<Job> jobResults = new ArrayList<>();
                    final ArrayList<String> errorMessages = new ArrayList<>();
                    FxTools.runInWorker(new Runnable() {
                        public void run() {
                            // create job from each file.
                            int i = 0;
                            for (final File file : foundFiles) {
                                try {
                                    // A file that JobFactory cannot turn into a job adds its
                                    // message to errorMessages instead of stopping the loop.
                                    Job job = JobFactory.getJob(file.getAbsolutePath(), JobPersistor.getInstance());
                                    jobResults.add(job);
                                } catch (JobCreateException e) {
                                    errorMessages.add(e.getMsg());
                                }
                                // i counts processed files, successful or not, and is copied into
                                // the final index because the runLater closure needs an
                                // effectively final value.
                                i++;
                                final int index = i;

                                if (fxProgressBar != null) {
                                    Platform.runLater(new Runnable() {
                                        public void run() {
                                            double curProgress = index;
                                            double maxProgress = foundFiles.size();
                                            // Fraction done: after the third of four files this is
                                            // 3 / 4 = 0.75, and after the last file it is 1.0.
                                            double percentIx = curProgress / maxProgress;
                                            fxProgressBar.setProgress(percentIx);
                                        }
                                    });
                                }
                                ThreadTools.sleep(100);//dont eat up the cpu.
                                // A cancel is seen only after the current file and its 100 ms
                                // pause; clearing both lists makes getJobs return an empty list
                                // and passes no error messages on.
                                if (canceled) {
                                    jobResults.clear();
                                    errorMessages.clear();
                                    break;
                                }
                            }
                        }
                    }, new Runnable() {//end processing videos
                        public void run() {
                            // Runs once the loop ends or breaks, so after a cancel jobs becomes an
                            // empty list rather than null.
                            jobs = jobResults;
                            close();
                            JobImportErrorDialog.showIfNeeded(errorMessages);
                        }
                    });
                }
            });
        }

    }

    @Override
    protected void close() {
        super.close();
        // Sets the application's count of window close events to skip to 0 once this dialog goes
        // away.
        np.app.fixflick.FxApp.getApp().setSkipWindowCloseEvents(0);//stop skipping window close events.
        System.gc();
    }

    @FXML
    public void fxHandleBtnCancel() {
        // Only the first click has any effect; the button is relabelled and disabled while the
        // worker finishes its current file.
        if (!canceled) {
            canceled = true;
            fxBtnCancel.setText(JavaApplication.getLabel("ccancelling"));
            fxBtnCancel.setDisable(true);
        }

    }

    public List<Job> getJobs() {
        return jobs;
    }

    @Override
    protected void init() {
        // The import starts from init, so the files must already be set when init is invoked.
        beginLoad();
    }

    @Override
    public boolean isPreventCloseApp() {
        return true;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

}
