package org.op.video.processor.ffmpeg.execute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;

/**
 * Runs ffplay with the collected arguments, e.g. to play a video's
 * sound.
 */
public class FfPlayExecutor {
	private final List<String> arguments = new ArrayList<>();
	/**
	 * This is the last ffplay started. It is volatile because destroy may be called from another
	 * thread.
	 */
	private volatile Process process = null;

	public static FfPlayExecutor create() {
		return new FfPlayExecutor();
	}

	public void addArgument(String arg) {
		arguments.add(arg);
	}

	/**
	 * Kills the running ffplay.
	 * 
	 * @param wait
	 *            wait until it ended
	 */
	public void destroy(boolean wait) {
		Process p = process;
		if (p != null) {
			// The process is asked to end rather than forced. An interrupted wait just returns.
			p.destroy();
			if (wait) {
				try {
					p.waitFor();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Starts ffplay, which ends by itself at the end of the input.
	 * 
	 * @param async
	 *            return at once, else wait until ffplay ended
	 * @param name
	 *            name of the run, for the log
	 * @return the process
	 */
	public Process execute(boolean async, String name) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(FfMpegExecutor.getToolBinary("ffplay"));
		// ffplay quits at the end of the input and logs errors only.
		cmd.add("-autoexit");
		cmd.add("-loglevel");
		cmd.add("error");
		cmd.addAll(arguments);
		JavaApplication.log("ffplay (" + name + "): " + String.join(" ", cmd));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Error output is merged into standard output and both are discarded, so no pipe can fill.
		// Input stays a pipe for the caller to feed.
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectInput(ProcessBuilder.Redirect.PIPE);
		process = pb.start();
		if (!async)
			process.waitFor();
		return process;
	}
}
