package org.op.video.processor.ffmpeg.execute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

/**
 * Runs ffmpeg (or ffprobe) with the collected arguments. Every started process is registered, so
 * destroyAll can end them all.
 */
public class FfMpegExecutor {
	/**
	 * option that holds the path of a downloaded ffmpeg
	 */
	public static final int OPTION_FFMPEG_LOCATION = 54967435;

	/**
	 * A process leaves this set when it exits or is destroyed. The set is concurrent because exits
	 * are reported on other threads.
	 */
	private static final Set<Process> RUNNING = ConcurrentHashMap.newKeySet();

	/**
	 * Only the last 65536 characters of the error output are kept. Older text is cut from the
	 * front.
	 */
	private static final int MAX_ERROR_OUTPUT = 64 * 1024;

	private final String binary;
	private final List<String> arguments = new ArrayList<>();
	private final StringBuilder errorOutput = new StringBuilder();
	/**
	 * This is the last process started by this executor. It is volatile because destroy may run on
	 * another thread than start.
	 */
	private volatile Process process = null;

	public FfMpegExecutor() {
		this(getFfMpegBinary());
	}

	/**
	 * @param binary
	 *            the program to run, e.g. getFfProbeBinary()
	 */
	public FfMpegExecutor(String binary) {
		this.binary = binary;
	}

	/**
	 * The ffmpeg program: the downloaded one when that is an executable file, else "ffmpeg" from the
	 * path.
	 */
	public static String getFfMpegBinary() {
		// Any failure while reading the option falls back to "ffmpeg" from the path, as does an
		// empty or non-executable location.
		try {
			String loc = AppOptionsStore.getInstance().getOption(OPTION_FFMPEG_LOCATION);
			if (loc != null && loc.length() > 0) {
				File f = new File(loc);
				if (f.isFile() && f.canExecute()) {
					return f.getAbsolutePath();
				}
			}
		} catch (Exception e) {
		}
		return "ffmpeg";
	}

	/**
	 * ffprobe beside the ffmpeg program in use, else "ffprobe" from the path.
	 */
	public static String getFfProbeBinary() {
		return getToolBinary("ffprobe");
	}

	/**
	 * The tool (ffprobe, ffplay) beside the ffmpeg program in use, else the tool from the path.
	 */
	static String getToolBinary(String tool) {
		File f = new File(getFfMpegBinary());
		// A bare name from the path has no folder to look in, so the tool's bare name is used.
		if (f.isAbsolute()) {
			// The name is derived by replacing "ffmpeg", so "ffmpeg.exe" gives "ffprobe.exe" in
			// the same folder.
			File t = new File(f.getParentFile(), f.getName().replace("ffmpeg", tool));
			if (t.isFile() && t.canExecute()) {
				return t.getAbsolutePath();
			}
		}
		return tool;
	}

	public void addArgument(String arg) {
		arguments.add(arg);
	}

	/**
	 * Starts the program. Its input and output stay pipes for the caller; its error output is read
	 * into a buffer by a daemon thread.
	 */
	public Process start() throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(binary);
		cmd.addAll(arguments);
		JavaApplication.log("run: " + String.join(" ", cmd));
		final Process p = new ProcessBuilder(cmd).start();
		process = p;
		RUNNING.add(p);
		p.onExit().thenRun(() -> RUNNING.remove(p));
		// The error stream is read all the time, so a full pipe cannot stall the program.
		Thread t = new Thread(() -> drain(p.getErrorStream(), true), "ffmpeg-stderr");
		t.setDaemon(true);
		t.start();
		return p;
	}

	private void drain(InputStream in, boolean keep) {
		char[] buf = new char[4096];
		try (Reader r = new InputStreamReader(in)) {
			int n;
			while ((n = r.read(buf)) >= 0) {
				if (keep) {
					synchronized (errorOutput) {
						errorOutput.append(buf, 0, n);
						if (errorOutput.length() > MAX_ERROR_OUTPUT) {
							// With 70000 characters buffered, the first 4464 are deleted.
							errorOutput.delete(0, errorOutput.length() - MAX_ERROR_OUTPUT);
						}
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Runs the program to its end; its standard output is discarded.
	 * 
	 * @return the exit code
	 */
	public int execute() throws IOException, InterruptedException {
		Process p = start();
		// Closing the input gives the program end of input at once, so it does not wait on it.
		p.getOutputStream().close();
		// Standard output is read to its end before waitFor, so a full pipe cannot block the
		// program.
		drain(p.getInputStream(), false);
		return p.waitFor();
	}

	/**
	 * Runs the program to its end and returns its standard output (null when it failed).
	 */
	public String executeForOutput() throws IOException, InterruptedException {
		Process p = start();
		p.getOutputStream().close();
		// The output is read before waiting and decoded with the platform's default charset.
		String out = new String(p.getInputStream().readAllBytes());
		return p.waitFor() == 0 ? out : null;
	}

	/**
	 * the error output (where ffmpeg logs) so far
	 */
	public String getErrorOutput() {
		synchronized (errorOutput) {
			return errorOutput.toString();
		}
	}

	public void destroy() {
		Process p = process;
		if (p != null) {
			// Only the last process started here is ended.
			p.destroyForcibly();
			RUNNING.remove(p);
		}
	}

	/**
	 * Ends every process started here that still runs.
	 */
	public static void destroyAll() {
		// This works on a copy, because exit callbacks remove entries at the same time.
		List<Process> list = new ArrayList<>(RUNNING);
		for (Process p : list) {
			p.destroyForcibly();
		}
		RUNNING.removeAll(list);
	}

	/**
	 * true if the ffmpeg program can be run
	 */
	public boolean isFfMpegInstalled() {
		try {
			// A separate executor keeps "-version" out of this one's arguments and process.
			FfMpegExecutor ex = new FfMpegExecutor(binary);
			ex.addArgument("-version");
			return ex.execute() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
