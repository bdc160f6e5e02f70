package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

import np.app.fixflick.FxApp;

import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.jobparts.JobParts;

/**
 * Dialog where the user ticks which settings of a job (or a cut section) are copied to the
 * settings clipboard that Paste reads.
 */
public class FiltersCopy extends PseudoModalDialog2 {

    @FXML
    public CheckBox fxChkColor;
    @FXML
    public CheckBox fxChkEffect;
    @FXML
    public CheckBox fxChkFisheye;
    @FXML
    public CheckBox fxChkRotateCrop;
    @FXML
    public CheckBox fxChkSharpen;
    @FXML
    public CheckBox fxChkNoise;
    @FXML
    public CheckBox fxChkShake;
    @FXML
    public CheckBox fxChkTiltShift;
    @FXML
    public CheckBox fxChkSpeed;
    @FXML
    public CheckBox fxChkFlicker;
    @FXML
    public CheckBox fxChkRoundedCorners;
    @FXML
    public CheckBox fxChkText;
    @FXML
    public CheckBox fxChkWatermark;
    @FXML
    public CheckBox fxChkOutput;

    private JobParts parts;

    private OutputSettings os;

    /**
     * @param job the job copied from, or null for a cut section
     * @param parts the settings copied
     * @param os the output settings copied, or null (then output is not offered)
     * @param isImage true for a photo: the video-only settings are not offered
     */
    public void setJob(Job job, JobParts parts, OutputSettings os, boolean isImage) {
        this.parts = parts;
        this.os = os;
        // Output is offered only when output settings were given, and it always starts unticked.
        fxChkOutput.setDisable(os == null);
        fxChkOutput.setSelected(false);
        // For a photo, shake, speed and flicker are disabled and unticked. For a video they are
        // enabled and keep their earlier tick.
        for (CheckBox cb : new CheckBox[] { fxChkShake, fxChkSpeed, fxChkFlicker }) {
            cb.setDisable(isImage);
            if (isImage) {
                cb.setSelected(false);
            }
        }
    }

    @Override
    protected void doWhenDialogOpen() {
    }

    @FXML
    public void fxHandleBtnAll() {
        selectAll(true);
    }

    @FXML
    public void fxHandleBtnNone() {
        selectAll(false);
    }

    @FXML
    public void fxHandleBtnCopy() {
        SettingsCopyChoice choice = new SettingsCopyChoice();
        choice.color = fxChkColor.isSelected();
        // The color box also copies the color map.
        choice.colorMap = fxChkColor.isSelected();
        choice.effect = fxChkEffect.isSelected();
        choice.fisheye = fxChkFisheye.isSelected();
        choice.rotateCrop = fxChkRotateCrop.isSelected();
        choice.sharpen = fxChkSharpen.isSelected();
        choice.noise = fxChkNoise.isSelected();
        choice.shake = fxChkShake.isSelected();
        choice.tiltShift = fxChkTiltShift.isSelected();
        choice.speed = fxChkSpeed.isSelected();
        choice.flicker = fxChkFlicker.isSelected();
        choice.roundedCorners = fxChkRoundedCorners.isSelected();
        choice.text = fxChkText.isSelected();
        // The text box also copies the masked overlay.
        choice.maskedOverlay = fxChkText.isSelected();
        choice.watermark = fxChkWatermark.isSelected();
        // Output is never copied without output settings.
        choice.output = fxChkOutput.isSelected() && os != null;
        // Goes to the UI clipboard, the one that Paste reads.
        SettingsClipboard.getInstance(SettingsClipboard.ID_UI).copySettings(parts, os, choice);
        // The selection is unchanged, so Paste is enabled here rather than by a selection change.
        Toolbar toolbar = FxApp.getApp().getToolbar();
        if (toolbar != null) {
            toolbar.fxBtnPaste.setDisable(false);
        }
        close();
    }

    @FXML
    public void fxHandleBtnCancel() {
        close();
    }

    private void selectAll(boolean on) {
        for (CheckBox cb : new CheckBox[] { fxChkColor, fxChkEffect, fxChkFisheye, fxChkRotateCrop, fxChkSharpen,
                fxChkNoise, fxChkShake, fxChkTiltShift, fxChkSpeed, fxChkFlicker, fxChkRoundedCorners, fxChkText,
                fxChkWatermark, fxChkOutput }) {
            // Disabled boxes keep their state, so All never ticks settings that are not offered.
            if (!cb.isDisabled()) {
                cb.setSelected(on);
            }
        }
    }

}
