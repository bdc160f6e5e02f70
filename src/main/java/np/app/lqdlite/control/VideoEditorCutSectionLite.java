/*
 * A horizontal bar that edits one CutSection's start and end frames through a RangeSlider, two
 * buttons that take the player's shown frame, and a popover with times, duration and a thumbnail.
 * setVideoEditor must run first, since it builds the slider, and showDetails then attaches a
 * section. Sync runs both ways: section property changes call refreshSliders, which scales frames
 * onto slider values, and thumb moves call applyRangeToCutSection, which scales back to frames.
 * The shared updating flag makes each direction a no-op while the other runs. Both end by calling
 * updateExpectedSize and the editor's updateExportOor.
 */
package np.app.lqdlite.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.VideoPlayerV;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipTextAndImage;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class VideoEditorCutSectionLite extends HBox {

    /**
     * Supplies the player, job and root pane; null until setVideoEditor, which nearly every other
     * method depends on.
     */
    VideoEditorLite videoEditor;
    /**
     * Section currently shown; null until showDetails, and refreshSliders, applyRangeToCutSection
     * and updateTooltipAndThumbnail do nothing while it is null.
     */
    CutSection cutSection = null;
    @FXML
    public javafx.scene.layout.HBox fxHboxRoot;
    @FXML
    public javafx.scene.control.Label fxLblTimestamp;
    @FXML
    public javafx.scene.control.Button fxBtnStart;
    @FXML
    public javafx.scene.control.Button fxBtnEnd;
    @FXML
    public Label fxLblPopOver;
    private NpPropertyListener propertyListener;
    /**
     * The two thumb listeners are attached only while a section is shown (see showDetails) and
     * record which thumb moved before applying the range.
     */
    private ChangeListener<Object> lowThumbListener;
    private ChangeListener<Object> highThumbListener;
    private ChangeListener<Object> adjustingListener;
    // Set while slider and cut section are being synchronized, to suppress feedback updates
    private volatile boolean updating = false;
    PopOverTooltipTextAndImage popOver;
    /**
     * Last moved thumb; the adjusting listener passes it on so the popover thumbnail shows the end
     * that was dragged.
     */
    private boolean highThumbActive = false;
    public static final int POPDELAY = 50;

    public VideoEditorCutSectionLite() {
        this.propertyListener = new NpPropertyListener() {
            @Override
            public final void invoke(NpProperty property, Object newValue) {
                refreshSliders();
            }
        };
        this.lowThumbListener = new ChangeListener<Object>() {
            @Override
            public final void changed(ObservableValue<? extends Object> observableValue, Object oldValue, Object newValue) {
                highThumbActive = false;
                applyRangeToCutSection(highThumbActive);
            }
        };
        this.highThumbListener = new ChangeListener<Object>() {
            @Override
            public final void changed(ObservableValue<? extends Object> observableValue, Object oldValue, Object newValue) {
                highThumbActive = true;
                applyRangeToCutSection(highThumbActive);
            }
        };
        // Applies the range once a dragged thumb is released (see createRangeSlider).
        this.adjustingListener = new ChangeListener<Object>() {
            @Override
            public final void changed(ObservableValue<? extends Object> observableValue, Object oldValue, Object newValue) {
                applyRangeToCutSection(highThumbActive);
            }
        };
    }

    @FXML
    public void fxHandleBtnEnd() {
        int frame = ((VideoPlayerV) videoEditor.getPlayer()).getShowingFrameIndex();
        // Setting the end fires propertyListener, which moves the slider thumb through
        // refreshSliders.
        cutSection.endFrameProperty().set(frame);
    }

    @FXML
    public void fxHandleBtnStart() {
        int frame = ((VideoPlayerV) videoEditor.getPlayer()).getShowingFrameIndex();
        // Start is one frame before the shown frame, clamped at zero: showing frame 120 stores
        // 119, showing frame 0 stores 0.
        frame = Math.max(0, frame - 1);
        cutSection.startFrameProperty().set(frame);
    }

    private RangeSlider createRangeSlider(int max) {
        // Held true until all listeners are attached, so refreshSliders and applyRangeToCutSection
        // return at once if triggered during setup.
        this.updating = true;
        RangeSlider sliderResult = new RangeSlider(0.0d, max, 10.0d, max);
        // Double click on a thumb jumps the player to that frame
        EventHandler<MouseEvent> evtDoubleClick = new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2) {
                    Object source = mouseEvent.getSource();
                    // Compares with the rangeSlider field, which setVideoEditor assigns from this
                    // method's result before any click can arrive.
                    if (source == rangeSlider.getHighThumb()) {
                        ((VideoPlayerV) videoEditor.getPlayer()).goToFrame(cutSection.endFrameProperty().get(), true);
                    } else if (source == rangeSlider.getLowThumb()) {
                        int frame = cutSection.startFrameProperty().get();
                        ((VideoPlayerV) videoEditor.getPlayer()).goToFrame(frame, true);
                    }
                }
            }
        };
        sliderResult.getHighThumb().setOnMouseClicked(evtDoubleClick);
        sliderResult.getLowThumb().setOnMouseClicked(evtDoubleClick);
        try {
            // Binding makes the slider's scale follow the player's timeline slider; if it fails
            // the error is logged and the max stays at the frame count passed in.
            sliderResult.maxProperty().bind(((VideoPlayerV) videoEditor.getPlayer()).getSlider().maxProperty());
        } catch (Exception e) {
            JavaApplication.log(e);
        }
        // A new max changes how frames map to slider units, so the thumbs are recomputed from the
        // section's frames.
        sliderResult.maxProperty().addListener(new ChangeListener<Object>() {
            @Override
            public final void changed(ObservableValue observable, Object oldVal, Object newVal) {
                refreshSliders();
            }
        });
        this.popOver = new PopOverTooltipTextAndImage(this.fxLblPopOver, PopOver.ArrowLocation.RIGHT_CENTER);
        sliderResult.setMinWidth(1.0d);
        sliderResult.getLowThumb().setOnMouseEntered(new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent mouseEvent) {
                try {
                    updateTooltipAndThumbnail(false);
                } catch (Exception e) {
                }
            }
        });
        sliderResult.getHighThumb().setOnMouseEntered(new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent mouseEvent) {
                try {
                    updateTooltipAndThumbnail(true);
                } catch (Exception e) {
                }
            }
        });
        sliderResult.setOnMouseEntered(new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent mouseEvent) {
                try {
                    // Entering the slider arms the popover and names the low thumb as the node to
                    // press when it closes.
                    popOver.setNodeToPressWhenClosing(sliderResult.getLowThumb());
                    popOver.handleMouseEntered();
                } catch (Exception e) {
                }
            }
        });
        sliderResult.setOnMouseExited(new EventHandler<MouseEvent>() {
            public final void handle(MouseEvent mouseEvent) {
                popOver.handleMouseExited();
            }
        });
        // These refresh the popover text and thumbnail on every value change, while the section
        // itself is only written after a drag ends.
        ChangeListener<Object> lowListener = new ChangeListener<Object>() {
            @Override
            public final void changed(ObservableValue observable, Object oldVal, Object newVal) {
                updateTooltipAndThumbnail(false);
            }
        };
        ChangeListener<Object> highListener = new ChangeListener<Object>() {
            @Override
            public final void changed(ObservableValue observable, Object oldVal, Object newVal) {
                updateTooltipAndThumbnail(true);
            }
        };
        sliderResult.highValueProperty().addListener(highListener);
        sliderResult.lowValueProperty().addListener(lowListener);
        // While a thumb is dragged, applyRangeToCutSection returns early; this listener applies
        // the range once adjusting changes.
        sliderResult.adjustingProperty().addListener(adjustingListener);
        this.updating = false;
        // A zero minimum width lets the surrounding HBox shrink the slider freely.
        sliderResult.minWidthProperty().set(0);
        return sliderResult;
    }

    public void setVideoEditor(VideoEditorLite videoEditor) {
        this.videoEditor = videoEditor;
        // The frame count is only the starting max; the binding in createRangeSlider replaces it
        // with the player slider's max.
        this.rangeSlider = createRangeSlider((int) videoEditor.getJob().getFramesCount());
        fxHboxRoot.getChildren().add(rangeSlider);
        // ALWAYS lets the slider take all spare width in the row beside the buttons.
        HBox.setHgrow(rangeSlider, Priority.ALWAYS);
    }

    RangeSlider rangeSlider;

    /**
     * Detaches from the previous section and the slider first, then syncs the slider before
     * re-attaching, so the initial refresh is not fed back into the section.
     */
    public void showDetails(CutSection aCutSection) {
        // A null argument gets past refreshSliders, which skips a null section, but then throws
        // NullPointerException at the first addListener call.
        if (this.cutSection != null) {
            this.cutSection.enabledProperty().removeListener(this.propertyListener);
            this.cutSection.endFrameProperty().removeListener(this.propertyListener);
            this.cutSection.startFrameProperty().removeListener(this.propertyListener);
        }
        rangeSlider.lowValueProperty().removeListener(lowThumbListener);
        rangeSlider.highValueProperty().removeListener(highThumbListener);
        this.cutSection = aCutSection;
        refreshSliders();
        this.cutSection.enabledProperty().addListener(propertyListener);
        this.cutSection.endFrameProperty().addListener(propertyListener);
        this.cutSection.startFrameProperty().addListener(propertyListener);
        rangeSlider.lowValueProperty().addListener(lowThumbListener);
        rangeSlider.highValueProperty().addListener(highThumbListener);
    }

    private void updateExpectedSize() {
        // Needs setRootPane to have been called on the editor, otherwise getRootPane returns null.
        videoEditor.getRootPane().updateExpectedSizeUi();
    }

    /**
     * Text shows start and end times and a duration of (end - start) / fps * 1000 ms; start 100
     * and end 400 at 30 fps give 300 frames and 10000 ms. Any exception is swallowed, leaving the
     * popover as it was.
     */
    final void updateTooltipAndThumbnail(boolean isGoingForward) {
        if (this.cutSection != null) {
            try {
                int startFrame = cutSection.startFrameProperty().get();
                int endFrame = cutSection.endFrameProperty().get();
                VideoPlayerV player = (VideoPlayerV) videoEditor.getPlayer();
                String stringStartTime = player.getTooltipText(startFrame);
                String stringEndTime = player.getTooltipText(endFrame);
                double fps = player.getFps(true);
                String strDuration = StringTools.getMsToTimeStringReadable((int) ((endFrame - startFrame) / fps * 1000.0)) + " @ " + StringTools.toString(fps, 2) + JavaApplication.getLabel("speedfps") + " (" + (endFrame - startFrame) + " " + JavaApplication.getLabel("frames") + ")";
                String str = stringStartTime + " - " + stringEndTime + "\n" + JavaApplication.getLabel("duration") + ": " + strDuration;
                this.popOver.setText(str);
                Job j = videoEditor.getJob();
                long time = 0;
                // Thumbnail time comes from the end frame when going forward, else from the start;
                // end 300 at 25 fps asks for the thumbnail at 12000 ms.
                if (isGoingForward) {
                    time = (long) (endFrame / player.getFps(false) * 1000.0);
                } else {
                    time = (long) (startFrame / player.getFps(false) * 1000.0);
                }
                Mat frame = j.getVideoThumbnails().getTn(time);
                // With no thumbnail for that time, the old image is cleared rather than left
                // showing another frame.
                if (frame == null) {
                    this.popOver.setImage(null);
                    return;
                }
                javafx.scene.image.Image img = org.op.video.tools.FxCvTools.getImage(frame);
                this.popOver.setImage(img);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps frames to slider units as frame / frameCount * max; with 1000 frames and max 500, start
     * 200 puts the low thumb at 100.
     */
    private void refreshSliders() {
        if (!this.updating && this.cutSection != null) {
            // Set while writing thumb values so the thumb listeners, which reach
            // applyRangeToCutSection, do not write the values back.
            this.updating = true;
            double max = rangeSlider.getMax();
            double frames = ((VideoPlayerV) videoEditor.getPlayer()).getJobFramesCount();
            double lowValue = 0;
            if (cutSection != null) {
                lowValue = (cutSection.startFrameProperty().get()) / frames * max;
            }
            double highValue = 0;
            if (cutSection != null) {
                highValue = (cutSection.endFrameProperty().get()) / frames * max;
            }
            rangeSlider.setHighValue(highValue);
            rangeSlider.setLowValue(lowValue);
            this.updating = false;
            updateExpectedSize();
            videoEditor.updateExportOor();
        }
    }

    /**
     * Inverse of refreshSliders with rounding: low value 100.4 on max 500 over 1000 frames gives
     * round(200.8) = 201 as the start frame.
     */
    void applyRangeToCutSection(boolean isGoingForwards) {
        if (!this.updating && this.cutSection != null) {
            if (rangeSlider.isAdjusting()) {
                return;
            }
            // Open popovers are closed before the section changes.
            PopOverCreator.closeAllPops();
            // The start and end writes below fire propertyListener; with updating set, the
            // resulting refreshSliders call returns without touching the slider.
            this.updating = true;
            double max = rangeSlider.getMax();
            double frames = ((VideoPlayerV) videoEditor.getPlayer()).getJobFramesCount();
            int low = (int) Math.round(rangeSlider.getLowValue() / max * frames);
            int high = (int) Math.round(rangeSlider.getHighValue() / max * frames);
            cutSection.startFrameProperty().set(low);
            cutSection.endFrameProperty().set(high);
            updateTooltipAndThumbnail(isGoingForwards);
            if (videoEditor != null) {
                // Asks the editor to refresh its filter cache and redraw the current frame after a
                // delay, so the preview follows the new range.
                videoEditor.updateFilterCacheAndShowCurrentFrameDelayed();
            }
            this.updating = false;
            updateExpectedSize();
            videoEditor.updateExportOor();
        }
    }
}//end VideoEditorCutSectionLite
