package com.daldenix.wmextractor.utils;

import com.daldenix.wmextractor.models.ItunesBackupInfo;

import java.util.Comparator;

/**
 * Orders backups by their last backup date, oldest first.
 */
public class ITunesBackupInfoComparator implements Comparator<ItunesBackupInfo> {

	@Override
	public int compare(ItunesBackupInfo first, ItunesBackupInfo second) {
		// Both dates must be set: a null date throws.
		return first.getDate().compareTo(second.getDate());
	}
}
