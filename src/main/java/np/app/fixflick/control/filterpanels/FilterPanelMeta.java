package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPart;

public class FilterPanelMeta extends FilterPanelBase {

	@FXML public Label fxLblMetaArtist,fxLblMetaTitle,fxLblMetaComment,fxLblMetaCopyright;
	@FXML public TextField fxTxtMetaArtist,fxTxtMetaTitle,fxTxtMetaComment,fxTxtMetaCopyright;
	/**
	 * Starts false and is not tied to any job; the base class receives it through
	 * getEnabledBooleanProperty.
	 */
	private NpPropertyBoolean fixEnabled=new NpPropertyBoolean(null, false);

	private void updateFieldsEnabled() {
		// Does nothing until a job model is set. Each text field and its label share one codec
		// key, so they are always enabled or disabled together.
		if(jobModel!=null) {
			OutputCodec codec=jobModel.getOutputSettings().getOutCodec();
			fxTxtMetaArtist.setDisable(!codec.supportsMeta("metaartist"));
			fxTxtMetaCopyright.setDisable(!codec.supportsMeta("metacopyright"));
			fxTxtMetaComment.setDisable(!codec.supportsMeta("metacomment"));
			fxTxtMetaTitle.setDisable(!codec.supportsMeta("metatitle"));

			fxLblMetaArtist.setDisable(!codec.supportsMeta("metaartist"));
			fxLblMetaCopyright.setDisable(!codec.supportsMeta("metacopyright"));
			fxLblMetaComment.setDisable(!codec.supportsMeta("metacomment"));
			fxLblMetaTitle.setDisable(!codec.supportsMeta("metatitle"));
		}
	}

	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return fixEnabled;
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{
		};
	}

	@Override
	public JobPart getJobPart() {
		return null;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpMeta";
	}

	@Override
	protected void initControls() {
		fixEnabled.addListener(new NpPropertyListener() {
			@Override
			public final void invoke(NpProperty p, Object newValue) {
				// Uses jobModel directly, so the flag must not change before a model is set.
				jobModel.getOutputSettings().getMeta().setEnabled((Boolean) newValue);
				updateUiFromJob();
			}
		});
		// The same two handlers are attached to all four fields, so any of them commits every
		// field, not only itself.
		for(final TextField t:new TextField[] {fxTxtMetaArtist,fxTxtMetaComment,fxTxtMetaCopyright,fxTxtMetaTitle}) {
			t.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if(event.getCode()==KeyCode.ENTER) {
						updateJobFromUi();

					}
				}
			});
			// Fires on both gaining and losing focus, so a value is written to the job as soon as
			// the user leaves the field.
			t.focusedProperty().addListener(new ChangeListener<Boolean>(){
				@Override
				public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					updateJobFromUi();
				}
			});

		}



	}


	@Override
	protected void updateJobFromUi() {
		OutputMeta meta=jobModel.getOutputSettings().getMeta();
		// Keeps fixEnabled in step with the base-class checkbox; its listener from initControls
		// also writes the meta flag and refreshes the fields.
		fixEnabled.set(fxChkFix.isSelected());
		meta.setEnabled(fxChkFix.isSelected());
		meta.setArtist(fxTxtMetaArtist.getText());
		meta.setComment(fxTxtMetaComment.getText());
		meta.setCopyright(fxTxtMetaCopyright.getText());
		meta.setTitle(fxTxtMetaTitle.getText());
		updateFieldsEnabled();

	}

	@Override
	protected void updateUiFromJob() {
		 OutputMeta meta=jobModel.getOutputSettings().getMeta();
		 fxChkFix.setSelected(meta.isEnabled());
		 // Focused fields are skipped so text being typed is not overwritten by the stored value
		 // during a refresh.
		 if(!fxTxtMetaArtist.isFocused())  fxTxtMetaArtist.setText(meta.getArtist());
		 if(!fxTxtMetaComment.isFocused())  fxTxtMetaComment.setText(meta.getComment());
		 if(!fxTxtMetaCopyright.isFocused())  fxTxtMetaCopyright.setText(meta.getCopyright());
		 if(!fxTxtMetaTitle.isFocused())  fxTxtMetaTitle.setText(meta.getTitle());
		 updateFieldsEnabled();
	}

}
