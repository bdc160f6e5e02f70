package org.op.tools.fx;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Short fade animations.
 */
public class FxAnimations {
	public static final Duration FADE = Duration.millis(250);

	/**
	 * Fades each node (null entries skipped) to its target opacity, then runs onFinished (may be
	 * null) on the FX thread.
	 */
	public static void animateOpacity(final Node[] nodes, final double[] targetOpacities, final Runnable onFinished) {
		// Transitions are built and played on the FX thread; from another thread this returns
		// before any fade starts.
		FxTools.runInUiThread(() -> {
			ParallelTransition all = new ParallelTransition();
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i] != null) {
					FadeTransition ft = new FadeTransition(FADE, nodes[i]);
					// targetOpacities is indexed like nodes, so it must be at least as long. Each
					// fade starts from the node's current opacity.
					ft.setToValue(targetOpacities[i]);
					all.getChildren().add(ft);
				}
			}
			if (onFinished != null) {
				all.setOnFinished(e -> onFinished.run());
			}
			all.play();
		});
	}
}
