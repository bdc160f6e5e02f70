/*
 * Places an overlay over the player's picture by taking its image view out of the parent pane,
 * putting the overlay root there instead and hosting the view inside the overlay's image
 * container. One shared listener on the view's image, fit width and fit height sends every change
 * to the subclass's handleImageChanged. install then hands the job to setModel and refreshes the
 * UI. uninstall reverses the swap and detaches the listener, and it relies on the view and parent
 * that install stored, so it must only follow an install.
 */
package np.app.fixflick.control.playeroverlays;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.filterpanels.FilterPanelBase;

import org.op.video.job.CutSection;
import org.op.video.job.Job;

abstract public class PlayerOverlayBase extends FilterPanelBase {

	protected static String OVERLAYSSUBFLDR = "playeroverlays";
	
	@FXML
	public StackPane fxSpRoot;
	
	@FXML
	public HBox fxHbImageContainer;
	
	
	protected ImageView theImageView = null;
	IEditor editor = null;
	private Pane imageViewParent = null;
	protected Job job;
	
	public CutSection getCutSection() {
		return null;
	}
	public IEditor getEditor() {
		return editor;
	}
	

	
	abstract protected void handleImageChanged();

	// Moves the player's image view into this overlay and attaches the change listener.
	public void install(IEditor editor, Job job) {
		this.installed = true;
		this.editor = editor;
		this.job = job;
		
		theImageView = editor.getPlayer().getImageView();
		
		theImageView.imageProperty().addListener(this.imageChangeListener);
		theImageView.fitWidthProperty().addListener(this.imageChangeListener);
		theImageView.fitHeightProperty().addListener(this.imageChangeListener);

		// The parent is kept so that uninstall can return the view to it.
		this.imageViewParent = (Pane)theImageView.getParent();
		
		this.imageViewParent.getChildren().remove(this.theImageView);
		// The overlay root is appended at the end of the parent's children, not at the view's
		// former index.
		this.imageViewParent.getChildren().add(fxSpRoot);
		
		this.fxHbImageContainer.getChildren().add(this.theImageView);
		
		// This runs after the view sits in the overlay, so subclasses that size their layers from
		// theImageView see its current fit size.
		this.setModel(job, job.getJobParts());
		
		this.updateUiFromJob();
		
	}

	@Override
	public boolean isFilterEnabled() {
		// Uses whichever job part the subclass returns.
		return getJobPart().isEnabled();
	}
	
	/**
	 * A single instance is registered on all three properties, so uninstall can remove it with the
	 * same reference.
	 */
	private final ChangeListener<Object> imageChangeListener = new ChangeListener<Object>() {
		public final void changed(final ObservableValue<? extends Object> dependency, Object oldState, Object newState) {
			handleImageChanged();
		};
	};


	public boolean isInstalled() {
		return this.installed;
	}
	private boolean installed = false;
	@Override
	public void enableSubControls() {
	}
	@Override
	public void setRootCheckBox() {
	}
	@Override
	public void enableRootFromChk() {
	}

	@Override
	protected void updateJobFromUi() {
	}
	public void uninstall() {
		this.fxHbImageContainer.getChildren().remove(theImageView);
		
		this.imageViewParent.getChildren().remove(fxSpRoot);
		// The view is appended at the end of the original parent's children rather than at its
		// former position.
		this.imageViewParent.getChildren().add(this.theImageView);
		
		theImageView.imageProperty().removeListener(this.imageChangeListener);
		theImageView.fitWidthProperty().removeListener(this.imageChangeListener);
		theImageView.fitHeightProperty().removeListener(this.imageChangeListener);
		this.installed = false;
	}
}
