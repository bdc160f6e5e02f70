package np.app.fixflick.control;

import javafx.fxml.FXML;

import org.op.video.job.Job;
import org.op.video.player.EndOfVideoHandling;
import org.op.video.player.EndOfVideoHandlingLoopFirstSection;

/**
 * The small player of a job row (FXML "VideoPlayerMiniV2"): the frame, play/pause and a position
 * slider. The shared engine serves one player at a time; a row takes it over when it is used.
 */
public class VideoPlayerMiniV2 extends VideoPlayerBase {

	/**
	 * The row's range plays in a loop.
	 */
	@Override
	public EndOfVideoHandling getEndOfVideoHandling() {
		return new EndOfVideoHandlingLoopFirstSection();
	}

	@FXML
	public void initialize() {
		initPlayerControls();
	}

	/**
	 * Shows the job's thumbnail; frames come once the row's player is used.
	 */
	@Override
	public void setJob(Job job) {
		// Stops the shared engine only when this row holds it and the job really changes. Another
		// row's playback is left alone, and setting the same job again does nothing.
		if (this.job != null && this.job != job && vpc.getUi() == this)
			vpc.stop();
		super.setJob(job);
	}

}
