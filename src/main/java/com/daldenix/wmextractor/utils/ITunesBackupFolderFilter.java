package com.daldenix.wmextractor.utils;

import com.daldenix.wmextractor.tasks.AvailableBackupsListWorker;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts a folder holding a backup: a Manifest.db or Manifest.mbdb beside its Info.plist.
 */
public class ITunesBackupFolderFilter implements FileFilter {

	@Override
	public boolean accept(File folder) {
		// Info.plist alone is not enough; one of the two manifests must be beside it.
		return folder.isDirectory() && new File(folder, "Info.plist").isFile()
				&& (new File(folder, AvailableBackupsListWorker.MANIFEST_FILENAME).isFile()
						|| new File(folder, AvailableBackupsListWorker.MANIFEST_MBDB_FILENAME).isFile());
	}
}
