// Stand-in for the phone's native ffmpeg library (com.dorsalia.ffmpeg.Videokit), which can't be had
// here: it runs Debian's `ffmpeg` with the same arguments instead.
package com.dorsalia.ffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Videokit {
	private static final Videokit instance = new Videokit();

	public static Videokit getInstance() {
		return instance;
	}

	/**
	 * Runs ffmpeg with args (no program name), one call at a time, and waits for it. True only
	 * when ffmpeg exits with 0; a failure returns false and never ends the JVM.
	 */
	public synchronized boolean process(String[] args) {
		List<String> command = new ArrayList<String>();
		command.add("ffmpeg");
		for (int i = 0; i < args.length; i++) {
			// The phone's library reads concat lists naming files by absolute path; Debian's
			// ffmpeg does so only with "-safe 0" before "-f concat".
			if (args[i].equals("-f") && i + 1 < args.length && args[i + 1].equals("concat")) {
				command.add("-safe");
				command.add("0");
			}
			command.add(args[i]);
		}
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectInput(new File("/dev/null"))
					.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
			return p.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
