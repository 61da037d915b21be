/*
 * Runs the Android emulator executable from the emulator folder, building each command from its
 * absolute path plus a parameter string. start boots the image named by
 * AVDManagerImageCreatorWorker.AVD_NAME, so that image must have been created first.
 */
package com.daldenix.wmextractor.tasks.emulator;

import com.daldenix.wmextractor.tasks.AbstractProcessExecTask;
import com.daldenix.wmextractor.tasks.avd.AVDManagerImageCreatorWorker;
import com.daldenix.wmextractor.utils.SystemCommons;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javafx.scene.Node;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * "Abstract" class for the Emulator process
 *
 */
public abstract class AbstractEmulatorWorker<T> extends AbstractProcessExecTask<T> {

	/**
	 * The emulator executable, resolved inside the Android emulator folder.
	 */
	private static final String PATH_BIN_EMULATOR = "emulator.exe";

	@Override
	public Node getIcon() {
		return fontAwesome.create(FontAwesome.Glyph.FOLDER);
	}

	@Override
	public ByteArrayOutputStream command(String params, boolean yesPipe) throws Exception {
		return execute(getExecutableBin().getAbsolutePath() + " " + params, yesPipe);
	}

	@Override
	public File getExecutableBin() {
		return new File(SystemCommons.getAndroidEmulatorFolder(), SystemCommons.getOSCommand(PATH_BIN_EMULATOR));
	}

	public void start() throws Exception {
		// Boots with no boot animation, no audio and no snapshot, with a 2047 MB partition size.
		command(String.format("-avd %s -no-boot-anim -noaudio -no-snapshot -partition-size 2047", AVDManagerImageCreatorWorker.AVD_NAME),
				false);
	}
}
