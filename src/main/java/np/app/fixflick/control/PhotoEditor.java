/*
 * Hosts a photo job in the editor. When FXML loads it, initialize builds the filters panel into
 * the right-hand pane. Each setJob call loads a PhotoPreview and puts it at the top of the photo
 * column, stretched to fill. Filter refreshes go on to that preview only while no jobs view is set
 * or the view is showing. initialize hands the panel whatever job is set at that moment, and
 * setJob hands the job on later if the panel already exists.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class PhotoEditor extends EditorBase {
	
	@FXML public VBox fxVboxPhoto;
	@FXML public SplitPane fxSplitPlayer;
	@FXML public AnchorPane fxAnchorRight;
	
	private Job job = null;
	
	public PhotoPreview pPreview;
	
	private FiltersPanel filtersPanel;
	
	private AnchorPane previewPane;
	
	private JobsViewAdvanced jobsView = null;
	
	
	
//----------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void analyzeVideo(Delegs.BooleanObserver observer) {
	}
	
	@Override
	public void dispose() {
		disposed = true;
		// This ends the preview's quick-update loop thread, which polls until its disposed flag is
		// set.
		pPreview.dispose();
	}

	@Override
	public Stage getEditorDialogStage() {
		// The editor's dialogs use the application's main stage as their owner.
		return FxApp.getApp().getMainStage();
	}
	
	@Override
	public FiltersPanel getFiltersPanel() {
		return filtersPanel;
	}

	@Override
	public Job getJob() {
		return job;
	}
	
	@Override
	public PlayerAnchorPane getPlayer() {
		return pPreview;
	}
	
	@FXML
	public void initialize() { 
		FxRootControl fxFilterPanel = FiltersPanel.getNewFiltersPanel();
		filtersPanel = (FiltersPanel) fxFilterPanel.controller;
		// If setJob has not run yet, job is still null here, and setJob passes the real job on
		// later.
		filtersPanel.setJob(job);
		filtersPanel.setEditor(this);
		fxAnchorRight.getChildren().add((AnchorPane) fxFilterPanel.root);
		
		startDelayedUpdateThread();
	}
	
	@Override
	protected void quickUpdatePreview() {
		// While pPreview is null (before setJob has run), the quick refresh is skipped.
		if ( (jobsView == null) || jobsView.isShowing() ) {
			if (pPreview != null) pPreview.updateFiltersQuick();
		}
	}
	
	@Override
	public boolean setJob(Job job) {
		this.job = job;
		if (filtersPanel != null)
			filtersPanel.setJob(job);
		
		// Load photo preview
		FxRootControl fxPreview = FxTools.load(AppFace.get().getFxml("PhotoPreview"));
		
		pPreview = (PhotoPreview) fxPreview.controller;
		pPreview.setJob(this.job);
		
		previewPane = (AnchorPane) fxPreview.root;
		// Unbounded maximum sizes, together with Vgrow ALWAYS, let the preview take all spare
		// height in the column.
		previewPane.setMaxHeight(Double.MAX_VALUE);
		previewPane.setMaxWidth(Double.MAX_VALUE);
		VBox.setVgrow(previewPane, Priority.ALWAYS);
		// Index 0 puts the preview above any children the VBox already holds.
		fxVboxPhoto.getChildren().add(0, previewPane);
		
		ChangeListener<? super Number> listener =
				new ChangeListener<Number>() {
					@Override
					public final void changed(ObservableValue<? extends Number> observable,
											  Number oldValue,
					  						  Number newValue) {
					}
				};
		previewPane.widthProperty().addListener(listener);
		previewPane.heightProperty().addListener(listener);
		
		// The result is true only when the job's input is an image, and it requires a non-null
		// job.
		return this.job.getInputFile().isImage();
	}
	
	@Override
	public void setJobsView(JobsViewAdvanced jobsView) {
		this.jobsView = jobsView;
	}
	
	@Override
	public void updateFilterCacheAndShowCurrentFrame() {
		if ( (jobsView == null) || jobsView.isShowing() ) {
			if (pPreview != null) pPreview.updateFilters();
		}
	}
	
}
