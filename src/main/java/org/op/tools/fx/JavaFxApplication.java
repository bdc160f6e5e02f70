package org.op.tools.fx;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.logging.Logger;
import org.opencv.core.Core;

/**
 * JavaFX application base: starts the FX toolkit itself (Platform.startup), builds the main stage,
 * holds the overlay pane of the pseudo-modal dialogs and keeps the window open while a dialog asks
 * for it. The log is written when the program ends.
 */
public abstract class JavaFxApplication extends JavaApplication {

    protected Stage mainStage = null;

    /**
     * The pane over the whole window that pseudo-modal dialogs are shown on; its child 0 holds the
     * dialogs.
     */
    protected Pane overlayPane = null;

    /** Stylesheets given to the main scene and to every dialog. */
    protected static final String CSS = "/css/app.css";

    /**
     * Close requests still to swallow before the main window may close; values of 0 or below skip
     * none.
     */
    private int skipWindowCloseEvents = 0;

    /**
     * Loads what the program needs before the main window is built (not on the FX thread).
     */
    protected void init() {
        initCss();
    }

    /**
     * Builds the main window's scene; the stage exists, but is not shown yet.
     */
    protected abstract Scene createMainScene();

    /**
     * Starts the FX toolkit, so that the subclass may already load images and controls.
     */
    protected JavaFxApplication() {
        // Lets the constructor wait until the FX toolkit is running, so subclass fields may create
        // controls and images.
        final CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyRunning) {
            started.countDown();
        }
        await(started);
    }

    /**
     * Starts the program: runs init(), then builds and shows the main stage. Returns once the
     * window is shown; the program ends when the main window closes.
     */
    public void start() {
        init();
        // Released in the finally block even when building the stage fails, so start() always
        // returns.
        final CountDownLatch shown = new CountDownLatch(1);
        // start() must not run on the FX thread: await would block that thread, and this runnable
        // would never run.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    mainStage = new Stage();
                    mainStage.setTitle(String.valueOf(getPropertyString("appname")));
                    Scene scene = createMainScene();
                    scene.getStylesheets().addAll(FxDialogs.cssSheets);
                    mainStage.setScene(scene);
                    mainStage.setOnCloseRequest(e -> {
                        // A dialog that prevents closing, or an explicit skip count, keeps the
                        // window open.
                        if (skipWindowCloseEvents > 0) {
                            skipWindowCloseEvents--;
                            e.consume();
                        } else if (isPreventClose()) {
                            e.consume();
                        }
                    });
                    // Hiding the main window ends the whole program.
                    mainStage.setOnHidden(e -> exit());
                    mainStage.show();
                } catch (Throwable t) {
                    JavaApplication.log(t);
                    // A main stage that cannot be built ends the program instead of leaving it
                    // without a window.
                    exit();
                } finally {
                    shown.countDown();
                }
            }
        });
        await(shown);
    }

    /**
     * On interrupt this returns before the latch is released and sets the thread's interrupt flag
     * again.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the program: writes the log and stops the FX toolkit.
     */
    protected void exit() {
        // The log is written before the toolkit stops; a failure there is printed but does not
        // stop the exit.
        try {
            Logger.getLogger().finish();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Platform.exit();
        // Ends the JVM even if other non-daemon threads still run.
        System.exit(0);
    }

    /**
     * Logs whether the OpenCV build has OpenCL; the OpenCV library must be loaded.
     */
    protected void checkOclStatus() {
        String status = "OpenCL: unknown";
        try {
            for (String line : Core.getBuildInformation().split("\n")) {
                if (line.trim().startsWith("OpenCL:")) {
                    status = line.trim();
                    break;
                }
            }
        } catch (Throwable t) {
            JavaApplication.log(t);
        }
        JavaApplication.log(status);
    }

    /**
     * Puts the app stylesheet in the list every scene and dialog uses.
     */
    protected void initCss() {
        // The stylesheet must be on the classpath; getResource returns null when it is not.
        String css = JavaFxApplication.class.getResource(CSS).toExternalForm();
        // Keeps the shared list free of duplicates when init() runs more than once.
        if (!FxDialogs.cssSheets.contains(css)) {
            FxDialogs.cssSheets.add(css);
        }
    }

    public Stage getMainStage() {
        return mainStage;
    }

    public Pane getOverlayPane() {
        return overlayPane;
    }

    /**
     * The output scale of the main screen (1.0, or e.g. 1.5 or 2.0 on HiDPI screens).
     */
    public double getUiScale() {
        Screen screen = Screen.getPrimary();
        // Falls back to 1.0 when no primary screen is known.
        return screen == null ? 1.0 : screen.getOutputScaleX();
    }

    /**
     * Sets the cursor of the main window.
     */
    public void setCursor(Cursor cursor) {
        // Does nothing before start() has built the main scene.
        if (mainStage != null && mainStage.getScene() != null) {
            mainStage.getScene().setCursor(cursor);
        }
    }

    /**
     * Skips the next n close requests of the main window; 0 stops skipping.
     */
    public void setSkipWindowCloseEvents(int n) {
        skipWindowCloseEvents = n;
    }

}
