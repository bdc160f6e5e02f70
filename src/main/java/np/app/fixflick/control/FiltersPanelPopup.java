/*
 * Opens a pseudo-modal dialog hosting a FiltersPanelCutSection for one cut section. show loads the
 * dialog's FXML, stores the cut and the editor in the controller, and picks an undecorated,
 * draggable, resizable stage when the FXML has an OK button, otherwise a utility stage; any
 * failure is logged. Once the dialog is open, doWhenDialogOpen loads the cut-section panel, wires
 * it, and places it in fxContainer.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.StageResizeHelper;
import org.op.tools.fx.WindowDrag;
import org.op.tools.fx.dialogs.IDialogStageCustomizer;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.CutSection;

public class FiltersPanelPopup extends PseudoModalDialog2 {

    public static void show(CutSection cut,VideoEditor editor) {
        // With a null cut or editor, nothing is shown.
        if (cut != null && editor != null) {
            try {
                FxRootControl<FiltersPanelPopup> root = FxTools.load(AppFace.get().getFxml("FiltersPanelPopup"));
                FiltersPanelPopup controller = root.controller;
                controller.cutSectModel = cut;
                controller.editor = editor;

                StageStyle style = StageStyle.UTILITY;
                IDialogStageCustomizer customizer = null;
                // Without an OK button the default utility window is kept; with one, the stage has
                // no title bar, so the customizer adds resizing and dragging by the dialog's root
                // node.
                if (null != controller.fxBtnOk) {
                    style = StageStyle.UNDECORATED;
                    customizer = new IDialogStageCustomizer() {
                        @Override
                        public final void customize(Stage stage) {
                            StageResizeHelper.addResizeListener(stage);
                            WindowDrag wd = new WindowDrag(stage);
                            wd.addDraggableNode((Node) root.root);
                        }
                    };
                }

                controller.showModal(root, FxApp.getApp().getMainStage(),
                        JavaApplication.getLabel("csect"),
                        style, false, FxDialogs.cssSheets,
                    null, null, customizer);
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    @FXML
    public HBox fxContainer;
    @FXML
    public Button fxBtnOk;

    private CutSection cutSectModel=null;
    private VideoEditor editor=null;

    @Override
    protected boolean isShowCloseButton() {
        return false;
    }

    @Override
    protected boolean isResizeWithStage() {
        return false;
    }

    /**
     * Order matters: the editor and the section are set before setJob, because setJob binds the
     * sub-panels to getJobParts(), which is null until setCutSection runs.
     */
    @Override
    protected void doWhenDialogOpen() {
        FxRootControl<FiltersPanelCutSection> root = FxTools.load(AppFace.get().getFxml("FiltersPanelCutSection"));
        FiltersPanelCutSection controller = root.controller;
        controller.setEditor(editor);
        // The section's frames are made with the parts enabled here in place of the job's.
        cutSectModel.setMergeOwnJobPartsWithJob(true);
        controller.setCutSection(cutSectModel);
        fxContainer.getChildren().add((Node) root.root);
        controller.setJob(cutSectModel.getJob());
    }

    /**
     * OK only closes the dialog.
     */
    @FXML public void fxHandleBtnOk() {
        this.close();
    }

    /**
     * Places the dialog at the right-centre of its owner with a transparent overlay, so the main
     * window stays visible behind it.
     */
    @Override
    public Pos getAlignOverride() {
        return Pos.CENTER_RIGHT;
    }

    @Override
    public String getOverlayCssOverride() {
        return "-fx-background-color: transparent;";
    }
}
