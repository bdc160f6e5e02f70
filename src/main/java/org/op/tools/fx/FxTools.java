package org.op.tools.fx;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.op.tools.app.JavaApplication;

/**
 * Static JavaFX helpers: FXML loading, thread hand-over and small node utilities.
 */
public class FxTools {
	/**
	 * Daemon threads do not keep the JVM alive; the cached pool adds a thread whenever all are
	 * busy.
	 */
	private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "FxTools-worker");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Labels for FXML texts written as "%key".
	 */
	public static final ResourceBundle labels = new ResourceBundle() {
		@Override
		protected Object handleGetObject(String key) {
			return JavaApplication.getLabel(key);
		}

		@Override
		public boolean containsKey(String key) {
			// Claiming every key means FXMLLoader never fails on an unknown %key; getLabel then
			// shows the key itself.
			return true;
		}

		@Override
		public Enumeration<String> getKeys() {
			// The bundle cannot be enumerated; only direct lookups work.
			return Collections.emptyEnumeration();
		}
	};

	/**
	 * Loads the FXML at the given class path resource; the controller is the one its fx:controller
	 * names.
	 */
	public static <T> FxRootControl<T> load(String fxmlPath) {
		// A missing file throws IllegalArgumentException; a read or parse failure is logged and
		// rethrown as IllegalStateException.
		URL url = FxTools.class.getResource(fxmlPath);
		if (url == null) {
			throw new IllegalArgumentException("FXML not found: " + fxmlPath);
		}
		FXMLLoader loader = new FXMLLoader(url, labels);
		try {
			Object root = loader.load();
			// T is unchecked: a wrong T fails with ClassCastException where the controller is
			// used.
			return new FxRootControl<T>(root, loader.getController());
		} catch (IOException e) {
			JavaApplication.log(e);
			throw new IllegalStateException("FXML not loaded: " + fxmlPath, e);
		}
	}

	public static void removeControlFromParent(Node n) {
		Parent p = n == null ? null : n.getParent();
		// Only Pane and Group parents are handled; a node under another parent, or with none,
		// stays where it is.
		if (p instanceof Pane) {
			((Pane) p).getChildren().remove(n);
		} else if (p instanceof Group) {
			((Group) p).getChildren().remove(n);
		}
	}

	/**
	 * Runs r on the FX thread: at once when called there, else later.
	 */
	public static void runInUiThread(Runnable r) {
		// On the FX thread r finishes before this returns; otherwise this returns at once.
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}

	public static void runInFx(Runnable r) {
		runInUiThread(r);
	}

	public static void runInWorker(Runnable work) {
		runInWorker(work, null);
	}

	/**
	 * Runs work on a background thread, then afterOnFx (may be null) on the FX thread.
	 */
	public static void runInWorker(final Runnable work, final Runnable afterOnFx) {
		workers.execute(() -> {
			try {
				// Failures are logged, so afterOnFx runs even when work threw.
				work.run();
			} catch (Throwable e) {
				JavaApplication.log(e);
			}
			if (afterOnFx != null) {
				Platform.runLater(afterOnFx);
			}
		});
	}

	public static ImageView getImageView(Image img, double size) {
		ImageView iv = new ImageView(img);
		iv.setFitWidth(size);
		iv.setFitHeight(size);
		// Fits inside a size by size box, keeping the aspect ratio.
		iv.setPreserveRatio(true);
		iv.setSmooth(true);
		return iv;
	}

	public static java.awt.Color getAwtColorFromFx(Color c) {
		// Both use components from 0 to 1, so they pass straight through.
		return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
	}

	/**
	 * The first node under n (n included, skin nodes too) that has the style class.
	 */
	public static Node getSubNodeWithStyleClass(Node n, String styleClass) {
		// null when no node matches; lookup also tests n itself.
		return n.lookup("." + styleClass);
	}

	public static void setButtonImage(Button b, Image img) {
		b.setGraphic(new ImageView(img));
	}

	public static void setAllHeights(Region r, double h) {
		r.setMinHeight(h);
		r.setPrefHeight(h);
		r.setMaxHeight(h);
	}

	public static void setAllWidths(Region r, double w) {
		r.setMinWidth(w);
		r.setPrefWidth(w);
		r.setMaxWidth(w);
	}

	/**
	 * A width x height image, transparent outside the given borders, with img scaled into the box
	 * the borders leave.
	 */
	public static Image copyMakeBorder(Image img, int width, int height, int top, int right, int bottom, int left) {
		// At least 1 by 1, since WritableImage rejects zero sizes.
		WritableImage out = new WritableImage(Math.max(1, width), Math.max(1, height));
		int bw = width - left - right;
		int bh = height - top - bottom;
		PixelReader pr = img.getPixelReader();
		// No room inside the borders, or an image with no pixel reader, gives a fully transparent
		// image.
		if (bw <= 0 || bh <= 0 || pr == null) {
			return out;
		}
		PixelWriter pw = out.getPixelWriter();
		int iw = (int) img.getWidth();
		int ih = (int) img.getHeight();
		// A negative top or left is clipped at the output's edge.
		for (int y = Math.max(0, top); y < Math.min(height, top + bh); y++) {
			// Nearest-neighbour mapping; the long product avoids int overflow on large images.
			// Example: a 200 by 100 image, width 120, all borders 10: the box is 100 by 50, and x
			// 60 reads sx (60 - 10) * 200 / 100 = 100.
			int sy = Math.min(ih - 1, (int) ((long) (y - top) * ih / bh));
			for (int x = Math.max(0, left); x < Math.min(width, left + bw); x++) {
				int sx = Math.min(iw - 1, (int) ((long) (x - left) * iw / bw));
				pw.setArgb(x, y, pr.getArgb(sx, sy));
			}
		}
		return out;
	}
}
