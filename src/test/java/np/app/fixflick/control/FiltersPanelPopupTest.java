/*
 * Opens an editor on the test media, shows the popup for its first cut section, changes the
 * sharpen filter there, and checks the values stored under the section's own keys against the
 * job-wide ones.
 */
package np.app.fixflick.control;

import static np.app.fixflick.control.filterpanels.FilterPanelsTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.op.TestMedia.*;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;

/** The filters of one cut section, edited in its popup: they land under the section in the job, and reset, copy and paste. */
class FiltersPanelPopupTest {

	/** Presses the button of that text (on the FX thread). */
	static void button(Scene sc, String text) {
		// Takes the first node with the button style class whose text matches exactly; get()
		// throws and fails the test when no such button exists.
		sc.getRoot().lookupAll(".button").stream().map(n -> (Button) n).filter(b -> text.equals(b.getText())).findFirst().get().fire();
	}

	@Test
	void sectionFiltersResetCopyPaste() throws Exception {
		VideoEditor ed = open("VideoEditor", media());
		Job job = ed.getJob();
		// The job-wide strength before any edit, used to check that it stays apart from the
		// section's value.
		String plain = val(job, "jpSharpen", "strength");
		Platform.runLater(() -> FiltersPanelPopup.show(ed.getCutSections().get(0), ed));
		Stage st = window(JavaApplication.getLabel("csect"));
		Scene sc = st.getScene();
		Parent sharp = fx(() -> (Parent) sc.lookup("#fxHbSharpness"));
		Node tp = sharp;
		while (!(tp instanceof TitledPane)) tp = tp.getParent();
		CheckBox fix = (CheckBox) ((TitledPane) tp).getGraphic().lookup("#fxChkFix");
		previewChanges(ed, () -> {
			fix.setSelected(true);
			slider(sharp).setValue(2.5);
		});
		assertEquals("2.5", val(job, "section jpSharpen", "strength"));
		assertEquals("true", val(job, "section jpSharpen", null));
		assertEquals(plain, val(job, "jpSharpen", "strength"));

		run(() -> button(sc, "Copy"));
		Stage copy = window(JavaApplication.getLabel("copy"));
		run(() -> button(copy.getScene(), "Copy"));
		// Reset must bring the section's strength back to the job-wide value and untick fix; paste
		// then restores both from the copy.
		previewChanges(ed, () -> button(sc, "Reset"));
		assertEquals(plain, val(job, "section jpSharpen", "strength"));
		assertFalse(fx(fix::isSelected));
		run(() -> button(sc, "Paste"));
		assertEquals("2.5", val(job, "section jpSharpen", "strength"));
		assertTrue(fx(fix::isSelected));
		run(st::close);
		close(ed);
	}
}
