/*
 * Runs an external executable through Apache Commons Exec and returns its captured standard
 * output. Subclasses supply the binary and a command entry point. The two-argument execute checks
 * that the binary exists and builds standard input, either empty or a run of "y" answers. It then
 * hands off to the stream-based execute, which runs the command from the binary's folder with
 * JAVA_HOME and ANDROID_HOME set, logs the output and throws on a non-zero exit.
 */
package com.daldenix.wmextractor.tasks;

import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.SystemCommons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractProcessExecTask<T> extends AbstractFAWMTask<T> {

	public abstract ByteArrayOutputStream command(String command, boolean yesPipe) throws Exception;

	/**
	 * Its parent folder becomes the working directory, and the two-argument execute fails if the
	 * file does not exist.
	 */
	public abstract File getExecutableBin();

	protected ByteArrayOutputStream execute(String command, ByteArrayInputStream inputStream) throws Exception {
		App.LOG.info("\"" + command + "\"");

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ByteArrayOutputStream outputErrorStream = new ByteArrayOutputStream();

		PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream, outputErrorStream, inputStream);

		DefaultExecutor executor = new DefaultExecutor();
		// Relative file arguments in the command resolve against the folder holding the
		// executable.
		executor.setWorkingDirectory(getExecutableBin().getParentFile());
		CommandLine cmdLine = CommandLine.parse(command);
		executor.setStreamHandler(streamHandler);
		// every exit value is returned, so a failure is logged below before it is thrown
		executor.setExitValues(null);

		// The process gets this map as its environment, with JAVA_HOME pointing at the running
		// JVM.
		Map<String, String> environmentVariables = new HashMap<>();
		environmentVariables.put("JAVA_HOME", System.getProperty("java.home"));
		environmentVariables.put("ANDROID_HOME", SystemCommons.getAndroidFolder().toString());

		int result = executor.execute(cmdLine, environmentVariables);

		if (!StringUtils.isEmpty(outputStream.toString())) {
			App.LOG.info(outputStream.toString());
		}

		// Standard error is logged only when the command fails, and is dropped on success.
		if (result != 0 && !StringUtils.isEmpty(outputErrorStream.toString())) {
			App.LOG.severe(outputErrorStream.toString());
		}

		if (result != 0) {
			throw new Exception("Command failed (return=" + result + ")");
		}
		return outputStream;
	}

	/**
	 * Checks the executable first, so a missing binary fails before any process starts.
	 */
	protected ByteArrayOutputStream execute(String command, boolean yesPipe) throws Exception {
		if (!getExecutableBin().exists()) {
			throw new Exception("Executable not found: " + getExecutableBin().getAbsolutePath());
		}

		// Without yesPipe, stdin is empty, so a prompt that reads it sees end of input at once.
		ByteArrayInputStream inputStream = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));

		if (yesPipe) {
			// One "y" line plus 20 from the loop gives 21 "y" lines, then an empty line, to answer
			// repeated confirmation prompts.
			String yes = "y\n";
			for (int i = 0; i < 20; i++) {
				yes += "y\n";
			}
			inputStream = new ByteArrayInputStream((yes + "\n").getBytes(StandardCharsets.UTF_8));
		}

		return execute(command, inputStream);
	}
}
