/*
 * Toolbar for a job list: its buttons open media files as new jobs, copy, paste or reset the
 * settings of the selected jobs, and show the about, settings and contact dialogs and outside
 * links. The selected jobs and the active editor come from dataProv, and opened files go to
 * rootScene.createJobs, so both must be set before those buttons are used. initialize starts a
 * background version check and hides the rating button when there is no review link.
 * updateSelectedItems must be called on each selection change, because it is the only code here
 * that enables or disables copy, paste and reset.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.web.LinkSocial;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.misc.ListTools;
import org.op.tools.misc.StringTools;
import org.op.tools.ui.SystemBrowser;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.Job;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.jobparts.JobDefaultOptions;

public class Toolbar extends AnchorPane {

    /**
     * May stay null: getStage and getWindow then fall back to the main stage, but opening files
     * calls createJobs on it, and a null here ends in a logged exception.
     */
    protected RootScene      rootScene          = null;

    @FXML
    public Control           fxSep2;

    @FXML
    public Hyperlink         fxHypNewerVersion;

    @FXML
    public Button            fxBtnOpen;

    @FXML
    public Button            fxBtnSettings;

    @FXML
    public Button            fxBtnMail;

    @FXML
    public Button            fxBtnRating;

    @FXML
    public Button            fxBtnCopy;

    @FXML
    public Button            fxBtnPaste;

    @FXML
    public Button            fxBtnReset;

    @FXML
    public Button            fxBtnAbout;

    @FXML
    public HBox              fxHBoxButtons;

    @FXML
    public HBox              fxHbLicense;

    /**
     * True uses the multi-select dialog; false uses the single-file dialog.
     */
    private boolean          openMultipleFiles  = true;

    /**
     * Resolved once at construction; setFxmlSettings can swap the dialog before the settings
     * button is pressed.
     */
    private String           fxmlSettings       = AppFace.get().getFxml("Settings");

    /**
     * Passed with openPhotos as the two flags of FileChooserManager.createFileChooser.
     */
    private boolean          openVideos         = true;

    private boolean          openPhotos         = true;

    /**
     * Copy, paste, reset and refreshActiveEditor use this without a null check, so a missing
     * provider surfaces as an exception caught inside those handlers.
     */
    protected IToolbarDataProvider dataProv     = null;

    /**
     * Fills fxHbLicense through LicenseCheckUi; it is also run again after the About dialog is
     * shown.
     */
    public void checkLicense () {

        LicenseCheckUi chlic = new LicenseCheckUi();
        chlic.checkLicense(fxHbLicense);

    }

    @FXML
    public void fxHandleBtnAbout () {

        // The cast below requires this FXML to declare an AboutDialogPdf controller.
        FxRootControl froot = FxTools.load("/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml");

        AboutDialogPdf controller = (AboutDialogPdf) froot.controller;
        controller.setLicenseCheck(new FxLicenseCheck());
        controller.setVersion(JavaApplication.getApp().getFullVersionInfo());
        controller.setWeblinks(JavaApplication.getApp().getWebLinks());

        controller.setEulaPdfPath(JavaApplication.getLabel("eulapath"));
        controller.setManualPdfPath(JavaApplication.getLabel("manpath"));

        controller.showModal(froot, getStage(), JavaApplication.getLabel("about"), StageStyle.UTILITY, false, FxDialogs.cssSheets);

        checkLicense();

    }

    @FXML
    public void fxHandleBtnCopy () {

        try {

            // Copy is enabled only when exactly one job is selected (see updateSelectedItems); a
            // null job fails on the next line and is printed.
            Job job = dataProv.getSelectedJobForCopy();

            FxRootControl froot = FxTools.load(AppFace.get().getFxml("FiltersCopy"));

            FiltersCopy controller = (FiltersCopy) froot.controller;
            controller.setJob(job, job.getJobParts(), job.getOutputSettings(), job.getInputFile().isImage());

            controller.showModal(froot, FxApp.getApp().getMainStage(), JavaApplication.getLabel("copy"), StageStyle.UTILITY, false, FxDialogs.cssSheets);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @FXML
    public void fxHandleBtnMail () {

        new ContactUs().contact(getStage());

    }

    @FXML
    public void fxHandleBtnOpen () {

        try {

            // If a cancelled multi-select returns null, that null replaces the empty list, while a
            // cancelled single-file dialog leaves the list empty, so the check below must cover
            // both.
            FileChooser fc = FileChooserManager.createFileChooser(openPhotos, openVideos);

            List<File> files = new ArrayList<File>();

            if (openMultipleFiles) {

                files = fc.showOpenMultipleDialog(getWindow());

            } else {

                File file = fc.showOpenDialog(getWindow());

                if (file != null) files.add(file);

            }

            if (!ListTools.isEmptyList(files)) {

                // The directory of the first chosen file is remembered for the next dialog.
                FileChooserManager.saveOpenedDir(files.get(0), FileChooserManager.OPTION_LAST_DIR);

                // Copied into a list owned here before sorting, so jobs are created in name order,
                // e.g. b.mp4 then a.mp4 becomes a.mp4, b.mp4.
                ArrayList<File> asc = new ArrayList<File>();

                asc.addAll(files);

                FileTools.sortByName(asc);

                rootScene.createJobs(asc);

            }

        } catch (Exception ex) {

            JavaApplication.log(ex);

        }

    }

    @FXML
    public void fxHandleBtnPaste () {

        try {

            // Each selected job receives the clipboard's parts and output settings inside
            // changedAtOnce; the active editor is refreshed once, after the whole loop.
            Job[] affected = dataProv.getSelectedJobsForPasteReset();

            for (Job f : affected) {

                f.changedAtOnce(() -> SettingsClipboard.getInstance(SettingsClipboard.ID_UI).pasteSettings(f.getJobParts(), f.getOutputSettings(), f));

            }

            refreshActiveEditor();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @FXML
    public void fxHandleBtnRate () {

        try {

            // String.valueOf turns a missing property into "null"; initialize removes this button
            // in that case.
            SystemBrowser.navigate((String.valueOf(FxApp.getApp().getPropertyString("reviewlink"))));

        } catch (Exception ex) {

            JavaApplication.log(ex);

        }

    }

    @FXML
    public void fxHandleBtnRedo () {

        try {

            // Failures are swallowed so the toolbar stays silent when there is nothing to redo.
            JavaApplication.getApp().getUndoRedo().redo();

        } catch (Exception e) {

        }

    }

    @FXML
    public void fxHandleBtnReset () {

        try {

            Job[] affected = dataProv.getSelectedJobsForPasteReset();

            for (Job f : affected) {

                // One save (one undo step) for the whole reset.
                f.changedAtOnce(() -> {

                    // Everything is cleared first so the defaults applied next are not wiped
                    // again.
                    f.getJobParts().reset();
                    f.getOutputSettings().reset();
                    f.setInterlaced(false);

                    // getDefaultOptions is a protected hook; a fresh instance is made for each
                    // job.
                    JobDefaultOptions defaultOptions = getDefaultOptions();
                    defaultOptions.setDefaultOptions(f, true);

                });

            }

            refreshActiveEditor();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @FXML
    public void fxHandleBtnSettings () {

        // The controller of whichever FXML fxmlSettings names must be a PseudoModalDialog2.
        FxRootControl froot = FxTools.load(fxmlSettings);

        PseudoModalDialog2 dialog = (PseudoModalDialog2) froot.controller;
        dialog.showModal(froot, getStage(), JavaApplication.getLabel("cset"), StageStyle.UTILITY, false, FxDialogs.cssSheets);

    }

    @FXML
    public void fxHandleBtnSocial () {

        LinkSocial.navigate();

    }

    @FXML
    public void fxHandleBtnUndo () {

        try {

            JavaApplication.getApp().getUndoRedo().undo();

        } catch (Exception e) {

        }

    }

    @FXML
    public void fxHandleHypNewerVersion () {

        // The label link wins; the downloadlink property is the fallback, and if both are empty
        // nothing opens.
        String link = JavaApplication.getLabel("linkdownload");

        if (!StringTools.isEmpty(link)) {

            FxBrowser.navigate(link);

        } else {

            link = JavaApplication.getApp().getPropertyString("downloadlink");

            if (!StringTools.isEmpty(link)) {

                FxBrowser.navigate(link);

            }

        }

    }

    /**
     * Subclasses override this to change what Reset applies after clearing a job.
     */
    protected JobDefaultOptions getDefaultOptions () {

        return new JobDefaultOptions();

    }

    private Stage getStage () {

        if (rootScene != null)
            return rootScene.getStage();

        return FxApp.getApp().getMainStage();

    }

    private Window getWindow () {

        if (rootScene != null)
            return rootScene.getWindow();

        return getStage();

    }

    @FXML
    public void initialize () {

        // A missing property reads as "null" via String.valueOf, so that text counts as unset; the
        // HTTP request runs on a worker and the result is applied with Platform.runLater because
        // nodes must be changed on the FX thread.
        String checkNewVersionUrl = String.valueOf(FxApp.getApp().getPropertyString("checknewversion")).trim();

        if (checkNewVersionUrl.length() > 0 && !checkNewVersionUrl.equalsIgnoreCase("null")) {

            FxTools.runInWorker(new Runnable() {

                @Override
                public void run () {

                    final String checkNewVersionUrl = String.valueOf(FxApp.getApp().getPropertyString("checknewversion")).trim();

                    // The worker re-reads the property and also treats "false" as off, which the
                    // outer check does not.
                    if (!"null".equals(checkNewVersionUrl) && !"false".equals(checkNewVersionUrl)) {

                        final String latestVersion = new HttpRequestHelper().executeGetRequest(checkNewVersionUrl);

                        Platform.runLater(new Runnable() {

                            @Override
                            public void run () {

                                // A null response leaves the hyperlink as it was.
                                if (latestVersion != null) {

                                    // With a running version of 1.2.4, an answer of "1.2.5" shows
                                    // the link; an HTML page, an answer of 10 or more characters,
                                    // or "1.2.4" hides it.
                                    String lv;

                                    // a short non-HTML answer that differs from the running version means an update exists
                                    if ((!(lv = latestVersion.trim()).startsWith("<") && lv.length() < 10) && !lv.equals(FxApp.getApp().getAppDesc().appVersion)) {

                                        fxHypNewerVersion.setVisible(true);
                                        fxHypNewerVersion.setText(JavaApplication.getLabel("cnewversion"));

                                    } else {

                                        fxHypNewerVersion.setText("");
                                        fxHypNewerVersion.setVisible(false);

                                    }

                                }

                            }

                        });

                    }

                }

            }, null);

        }

        fxBtnOpen.setVisible(true);

        String reviewLink = String.valueOf(FxApp.getApp().getPropertyString("reviewlink"));

        // Without a link the button is removed from the box, not just hidden; otherwise its icon
        // is loaded from the reviewicon property and scaled to 16.
        if (reviewLink.length() == 0 || reviewLink.equals("null")) {

            fxHBoxButtons.getChildren().remove(fxBtnRating);

        } else {

            Image img = new Image(AppFace.get().getImageResource(FxApp.getApp().getPropertyString("reviewicon")).toExternalForm());
            ImageView iv = FxTools.getImageView(img, 16.0);
            fxBtnRating.setGraphic(iv);

        }

    }

    public IToolbarDataProvider getDataProvider () {

        return dataProv;

    }

    public void setDataProvider (IToolbarDataProvider dataProv) {

        this.dataProv = dataProv;

    }

    public void setFxmlSettings (String fxmlSettings) {

        this.fxmlSettings = fxmlSettings;

    }

    public void setOpenMultipleFiles (boolean openMultipleFiles) {

        this.openMultipleFiles = openMultipleFiles;

    }

    public void setOpenPhotos (boolean openPhotos) {

        this.openPhotos = openPhotos;

    }

    public void setOpenVideos (boolean openVideos) {

        this.openVideos = openVideos;

    }

    public void setRootScene (RootScene rootScene) {

        this.rootScene = rootScene;

    }

    /**
     * The filters panel is first reloaded from the job, then the editor rebuilds its filter cache
     * and redraws the frame.
     */
    private void refreshActiveEditor () {

        IEditor e = dataProv.getActiveEditor();

        if (e != null) {

            e.getFiltersPanel().updateUiFromJob();
            e.updateFilterCacheAndShowCurrentFrame();

        }

    }

    /**
     * Copy needs exactly one job, reset at least one, and paste at least one plus a stored copy;
     * e.g. two selected with an empty clipboard leaves only reset enabled.
     */
    public void updateSelectedItems (ObservableList<Job> selectedItems) {

        try {

            int cnt = selectedItems.size();
            fxBtnCopy.setDisable(cnt != 1);
            fxBtnReset.setDisable(cnt == 0);
            fxBtnPaste.setDisable(cnt == 0 || !SettingsClipboard.getInstance(SettingsClipboard.ID_UI).hasCopy());

        } catch (Exception e) {
        }

    }

}
