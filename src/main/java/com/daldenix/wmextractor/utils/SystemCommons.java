package com.daldenix.wmextractor.utils;

import com.daldenix.wmextractor.ui.App;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Operating system checks and the folders the program reads and writes.
 */
public class SystemCommons {

	public enum OS {
		WINDOWS, MAC, OTHER
	}

	public static OS getOS() {
		// Windows is checked first; a system that is neither Windows nor macOS is OTHER.
		if (SystemUtils.IS_OS_WINDOWS) {
			return OS.WINDOWS;
		}
		return SystemUtils.IS_OS_MAC ? OS.MAC : OS.OTHER;
	}

	public static boolean isMac() {
		return getOS() == OS.MAC;
	}

	public static boolean isWinOS() {
		return getOS() == OS.WINDOWS;
	}

	/**
	 * The user's Downloads folder, created when missing: the file choosers open in it.
	 */
	public static File getDownloadFolder() {
		File folder = new File(FileUtils.getUserDirectory(), "Downloads");
		// mkdirs does nothing when the folder already exists.
		folder.mkdirs();
		return folder;
	}

	/**
	 * The folder chosen by the user, else a folder of its own in the download folder.
	 */
	public static File getExtractionFolder() {
		String folder = App.getPreference(Constants.PREFS_EXTRACTION_FOLDER);
		// The preference is read on every call, so a newly chosen folder takes effect at once.
		return folder != null ? new File(folder) : new File(getDownloadFolder(), Constants.TARGET_FOLDER_DEFAULT_NAME);
	}

	public static File getExtractionMediaFolder() {
		return new File(getExtractionFolder(), "Media");
	}

	public static File getExtractionChatStorage() {
		return new File(getExtractionFolder(), Constants.CHATSTORAGE);
	}

	/**
	 * The program's own folder in the user's home, created when missing.
	 */
	private static File getAppFolder() {
		File folder = new File(FileUtils.getUserDirectory(), "." + Constants.SHORT_NAME);
		folder.mkdirs();
		return folder;
	}

	public static File getLogFile() {
		return new File(getAppFolder(), Constants.LOGFILE);
	}

	public static File getTokenFolder() {
		return new File(getAppFolder(), Constants.TOKENS_DIRECTORY_PATH);
	}

	public static boolean isIgnoreExtractionErrorsMode() {
		return App.getBooleanPreference(Constants.IGNORE_EXTRACTION_ERRORS_MODE);
	}

	/**
	 * Set with -Ddebug=true.
	 */
	public static boolean isDebugMode() {
		// Reads a system property, not an environment variable; only "true", in any case, turns it
		// on.
		return Boolean.getBoolean("debug");
	}
}
