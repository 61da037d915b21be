/*
 * Drives the SDK avdmanager batch tool: every command is the tool's absolute path, a space and a
 * parameter string, handed to the inherited execute. createAVDImage first lists the existing AVDs
 * and deletes the fixed-name one if it is found. It then creates that AVD again from one fixed
 * system image, piping a scripted answer to the tool's prompt. AVD_NAME is shared with the
 * emulator workers, which launch the image made here.
 */
package com.daldenix.wmextractor.tasks.avd;

import com.daldenix.wmextractor.tasks.AbstractProcessExecTask;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.SystemCommons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javafx.scene.Node;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * "Abstract" class for AVDManager tool
 *
 */
public abstract class AbstractAVDManagerWorker<T> extends AbstractProcessExecTask<T> {

	/**
	 * Public so that the emulator start command targets this same image; the list output is
	 * matched against it as a substring.
	 */
	public static final String AVD_NAME = "WAEmulator2";

	private static final String PATH_BIN = "tools" + File.separator + "bin";

	private static final String PATH_BIN_AVDMANAGER = PATH_BIN + File.separator + "avdmanager.bat";

	@Override
	public Node getIcon() {
		return fontAwesome.create(FontAwesome.Glyph.FOLDER);
	}

	@Override
	public ByteArrayOutputStream command(String params, boolean yesPipe) throws Exception {
		return execute(getExecutableBin().getAbsolutePath() + " " + params, yesPipe);
	}

	public ByteArrayOutputStream command(String params, ByteArrayInputStream inputStream) throws Exception {
		return execute(getExecutableBin().getAbsolutePath() + " " + params, inputStream);
	}

	@Override
	public File getExecutableBin() {
		// Resolves tools/bin/avdmanager.bat, passed through SystemCommons.getOSCommand, under the
		// command-line tools folder.
		return new File(SystemCommons.getAndroidCommandLineToolsFolder(), SystemCommons.getOSCommand(PATH_BIN_AVDMANAGER));
	}

	public void createAVDImage() throws Exception {
		if (isAVDImageExisting()) {
			App.LOG.warning("AVD " + AVD_NAME + " existing already");
			// delete this existing AVD
			deleteAVDImage();
		}
		// say No to create a "Custom hardware profile"
		ByteArrayInputStream inputStream = new ByteArrayInputStream("n\n".getBytes(StandardCharsets.UTF_8));
		command(String.format("create avd --force --name %s -k system-images;android-26;google_apis;x86", AVD_NAME), inputStream);
	}

	private boolean isAVDImageExisting() throws Exception {
		ByteArrayOutputStream output = command("list avd", false);
		// Null output counts as absent; the substring test also matches any AVD name that contains
		// AVD_NAME.
		return output != null && output.toString().contains(AVD_NAME);
	}

	public boolean deleteAVDImage() throws Exception {
		App.LOG.warning("Deleting existing AVD image " + AVD_NAME);
		ByteArrayOutputStream output = command("delete avd -n " + AVD_NAME, false);
		// True only when the output mentions "deleted"; createAVDImage goes on to create the AVD
		// whatever this returns.
		return (output != null && output.toString().contains("deleted"));
	}
}
