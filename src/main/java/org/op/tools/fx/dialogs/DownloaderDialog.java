/*
 * Downloads url into saveLocation + ".part" on a worker thread, counting bytes and computing MD5
 * while writing. The file is moved onto saveLocation only when the length and hash match the
 * values given to setData, which must be called before the dialog is shown. Progress updates and
 * the final finish call go back to the FX thread through Platform.runLater; finish gets null on
 * success or the error message. When a download fails, the dialog stays open showing the message,
 * and the Cancel button becomes a close button.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;

/**
 * Downloads one file with a progress bar, checks its size and md5, and only then puts it at the
 * save location. Show it with wait=true and read isSuccess() afterwards.
 */
public class DownloaderDialog extends PseudoModalDialog2 {
	@FXML public ProgressBar fxProgressBar;
	@FXML public Label fxLblStatus;
	@FXML public Button fxBtnCancel;

	private String url;
	private String saveLocation;
	private String md5;
	private long size;
	/**
	 * Volatile because the worker reads cancelled while the FX thread sets it.
	 */
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private boolean success = false;

	public void setData(String url, String saveLocation, String md5, long size) {
		this.url = url;
		this.saveLocation = saveLocation;
		this.md5 = md5;
		this.size = size;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	protected boolean isShowCloseButton() {
		return false;
	}

	@Override
	protected void doWhenDialogOpen() {
		fxLblStatus.setText(JavaApplication.getLabel("dlrunning"));
		// A size of 0 or less means the length is unknown, so the bar is indeterminate (-1).
		fxProgressBar.setProgress(size > 0 ? 0 : -1);
		FxTools.runInWorker(() -> {
			String error = null;
			try {
				download();
			} catch (Exception e) {
				JavaApplication.log(e, true);
				error = e.getMessage();
			}
			// Copied into a final local so the runLater lambda can capture it.
			final String err = error;
			Platform.runLater(() -> finish(err));
		});
	}

	private void download() throws Exception {
		File target = new File(saveLocation);
		File part = new File(saveLocation + ".part");
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (con.getResponseCode() != 200) {
				throw new IOException("HTTP " + con.getResponseCode());
			}
			MessageDigest digest = MessageDigest.getInstance("MD5");
			long count = 0;
			try (InputStream in = con.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) {
					// Cancellation is checked only after a chunk arrives, so a read that is
					// blocked ends only when the next data comes in.
					if (cancelled) {
						throw new IOException(JavaApplication.getLabel("dlcancelled"));
					}
					out.write(buf, 0, n);
					digest.update(buf, 0, n);
					count += n;
					// For example, with size 200000 and count 65536 the bar shows about 0.33; the
					// cap keeps it at 1 if the server sends more.
					final double p = size > 0 ? Math.min(1.0, (double) count / size) : -1;
					Platform.runLater(() -> fxProgressBar.setProgress(p));
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte x : digest.digest()) {
				// Two lowercase hex digits per byte give 32 characters; equalsIgnoreCase below
				// also accepts an expected value in uppercase.
				hex.append(String.format("%02x", x));
			}
			// A size of 0 or less skips the length check, and a null or empty md5 skips the hash
			// check.
			if ((size > 0 && count != size) || (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(hex.toString()))) {
				throw new IOException(JavaApplication.getLabel("dlcorrupt"));
			}
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			con.disconnect();
			// After a successful move the part file is already gone; on any failure this removes
			// the partial download and leaves the target untouched.
			part.delete();
		}
	}

	private void finish(String error) {
		finished = true;
		success = error == null;
		// A cancelled download closes the dialog without a message, and isSuccess() stays false.
		if (success || cancelled) {
			close();
		} else {
			fxLblStatus.setText(JavaApplication.getLabel("dlfailed") + ":\n" + error);
			fxProgressBar.setProgress(0);
			fxBtnCancel.setText(JavaApplication.getLabel("dlclose"));
			if (dialogStage != null) {
				dialogStage.sizeToScene();
			}
		}
	}

	/**
	 * Closing the dialog stops a running download.
	 */
	@Override
	protected void close() {
		// Closing before finish marks the download as cancelled, so the worker stops at the next
		// chunk.
		cancelled = cancelled || !finished;
		super.close();
	}

	@FXML
	public void fxHandleBtnCancel() {
		cancelled = true;
		if (finished) {
			close();
		} else {
			// While the download runs, the dialog stays open; finish sees the flag and closes it.
			fxBtnCancel.setDisable(true);
		}
	}
}
