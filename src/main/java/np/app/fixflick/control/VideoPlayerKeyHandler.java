package np.app.fixflick.control;

import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Player keys: space plays or pauses, left and right step one frame (one second with shift), home
 * and end go to the first and last frame.
 */
public class VideoPlayerKeyHandler {

	private final VideoPlayerV player;

	public VideoPlayerKeyHandler(VideoPlayerV player) {
		this.player = player;
	}

	/**
	 * Handles the key if it is a player key, and then consumes it.
	 */
	public void handle(KeyEvent e) {
		// Without a player or a job the key is not consumed, so it goes on to the focused control
		// as usual.
		if (player == null || player.getJob() == null)
			return;
		KeyCode code = e.getCode();
		int frame = player.getShowingFrameIndex();
		// With shift a step is one second of frames, and never less than one: 29.97 fps gives 30,
		// and a rate under 0.5 still gives 1.
		int step = e.isShiftDown() ? (int) Math.max(1, Math.round(player.getFps(false))) : 1;
		if (code == KeyCode.SPACE) {
			player.fxHandleBtnPlay();
		} else if (code == KeyCode.LEFT) {
			player.goToFrame(frame - step, true);
		} else if (code == KeyCode.RIGHT) {
			player.goToFrame(frame + step, true);
		} else if (code == KeyCode.HOME) {
			player.goToFrame(0, true);
		} else if (code == KeyCode.END) {
			player.goToFrame(player.getJobFramesCount() - 1, true);
		} else
			return;
		// Only the five player keys are consumed; any other key returns above and reaches the
		// control.
		e.consume();
	}

	/**
	 * The given controls would use the player keys themselves (a radio button takes space and the
	 * arrows); their key presses go to the player first.
	 */
	public void setControlEventFilters(Control[] controls) {
		// A filter runs before the control's own handler, so a consumed key never also moves a
		// radio button. Null entries are skipped.
		for (Control c : controls)
			if (c != null)
				c.addEventFilter(KeyEvent.KEY_PRESSED, this::handle);
	}

}
