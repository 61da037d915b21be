/*
 * Finds iTunes device backups on disk and returns their descriptions, sorted in reverse
 * ITunesBackupInfoComparator order. call collects candidate backup folders, taken from a given
 * starting folder or from per-OS default locations under the user's home. For each folder it looks
 * for the manifest files, reads the sibling Info.plist into an ItunesBackupInfo, and sorts the
 * results. Missing locations and unreadable manifests are logged and skipped. An unreadable root
 * fails the whole run, and finding no backups at all raises NoITunesBackupException.
 */
package com.daldenix.wmextractor.tasks;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.ITunesBackupFolderFilter;
import com.daldenix.wmextractor.utils.ITunesBackupInfoComparator;
import com.daldenix.wmextractor.utils.SystemCommons;
import com.daldenix.wmextractor.utils.exceptions.NoITunesBackupException;
import com.daldenix.wmextractor.utils.exceptions.ReadPermissionException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;

public class AvailableBackupsListWorker extends Task<List<ItunesBackupInfo>> {

	public static final String MANIFEST_FILENAME = "Manifest.db";

	/**
	 * A folder holding both this and Manifest.db yields two entries, one per manifest.
	 */
	public static final String MANIFEST_MBDB_FILENAME = "Manifest.mbdb";
	public static final String MANIFEST_MBDX_FILENAME = "Manifest.mbdx";

	/**
	 * Mac roots, both searched, each resolved against the user's home directory.
	 */
	private static final String OSX_BACKUP_FOLDER1 = "Library/Application Support/MobileSync/Backup";
	private static final String OSX_BACKUP_FOLDER2 = "MobileSync/Backup";

	private static final String WIN_BACKUP_FOLDER_SUFFIX = "MobileSync\\Backup";
	/**
	 * Windows roots, all four searched, each resolved against the user's home directory.
	 */
	private static final String WIN_BACKUP_FOLDER1 = "AppData\\Roaming\\Apple Computer\\MobileSync\\Backup";
	private static final String WIN_BACKUP_FOLDER2 = "AppData\\Roaming\\Apple\\MobileSync\\Backup";

	private static final String WIN_BACKUP_FOLDER3 = "Apple\\MobileSync\\Backup";

	private static final String WIN_BACKUP_FOLDER4 = "Apple Computer\\MobileSync\\Backup";

	/**
	 * Keys read from each backup's Info.plist.
	 */
	private static final String LAST_BACKUP_DATE = "Last Backup Date";
	private static final String PRODUCT_VERSION = "Product Version";
	private static final String PRODUCT_TYPE = "Product Type";
	private static final String DEVICE_NAME = "Device Name";
	private static final String PRODUCT_NAME = "Product Name";
	private static final String UNIQUE_IDENTIFIER = "Unique Identifier";

	/**
	 * Consulted only when the OS checks in getItunesBackupFoldersRoot match neither Windows nor
	 * Mac.
	 */
	private static Map<SystemCommons.OS, String> BACKUP_FOLDER_MAPPING = new HashMap<>();

	static {
		BACKUP_FOLDER_MAPPING.put(SystemCommons.OS.MAC, OSX_BACKUP_FOLDER1);
		BACKUP_FOLDER_MAPPING.put(SystemCommons.OS.WINDOWS, WIN_BACKUP_FOLDER1);
	}

	/**
	 * Null means the default locations are used; a given folder that does not exist also falls
	 * back to them.
	 */
	private final File startingFolder;

	public AvailableBackupsListWorker() {
		startingFolder = null;
	}

	public AvailableBackupsListWorker(File startingFolder) {
		this.startingFolder = startingFolder;
	}

	/**
	 * Lists the entries accepted by ITunesBackupFolderFilter under each existing root. Missing
	 * roots are logged and skipped, but an existing unreadable root throws ReadPermissionException
	 * and stops the scan.
	 */
	private List<File> getBackupFolders() throws Exception {
		File[] backupFoldersRoot = getItunesBackupFoldersRoot();
		List<File> backupFolders = new ArrayList<File>();

		for (File backupFolder : backupFoldersRoot) {
			if (backupFolder.exists()) {
				App.LOG.info("Reading " + backupFolder);
				if (!backupFolder.canRead()) {
					throw new ReadPermissionException("Missing permission to read " + backupFolder.getAbsolutePath());
				}
				File[] found = backupFolder.listFiles(new ITunesBackupFolderFilter());
				// listFiles gives null when the root is not a directory or cannot be listed, which
				// is treated as no entries.
				if (found != null) {
					backupFolders.addAll(Arrays.asList(found));
				}
			} else {
				App.LOG.warning(backupFolder.getAbsolutePath() + " does not exist");
			}
		}
		return backupFolders;
	}

	private File[] getItunesBackupFoldersRoot() {
		// A usable starting folder becomes the only root, and the OS defaults are not searched.
		if (startingFolder != null && startingFolder.exists()) {
			App.LOG.info("Using starting folder " + startingFolder.getAbsolutePath());
			return new File[] { startingFolder };
		}

		File home = FileUtils.getUserDirectory();

		if (SystemCommons.isWinOS()) {
			return new File[] { new File(home, WIN_BACKUP_FOLDER1), new File(home, WIN_BACKUP_FOLDER2), new File(home, WIN_BACKUP_FOLDER3),
					new File(home, WIN_BACKUP_FOLDER4) };
		} else if (SystemCommons.isMac()) {
			return new File[] { new File(home, OSX_BACKUP_FOLDER1), new File(home, OSX_BACKUP_FOLDER2) };
		}

		// Any OS other than Mac or Windows has no default folder, so there is nothing to search.
		String defaultFolder = BACKUP_FOLDER_MAPPING.get(SystemCommons.getOS());
		return defaultFolder == null ? new File[0] : new File[] { new File(home, defaultFolder) };
	}

	@Override
	protected List<ItunesBackupInfo> call() throws Exception {
		List<File> folders = getBackupFolders();

		// Raised here when no root held any backup folder; populateBackupList raises the same when
		// folders exist but none yields an entry.
		if (folders == null || folders.isEmpty()) {
			throw new NoITunesBackupException("No iTunes backup available");
		}

		return populateBackupList(folders);
	}

	/**
	 * Tries Manifest.db and Manifest.mbdb independently in each folder, so a folder contributes
	 * zero, one or two entries. Entries whose Info.plist is missing, or whose info cannot be
	 * built, are left out.
	 */
	private List<ItunesBackupInfo> populateBackupList(List<File> folders) throws Exception {
		List<ItunesBackupInfo> backupInfos = new ArrayList<ItunesBackupInfo>();
		File manifest = null;
		ItunesBackupInfo itunesBackupInfo = null;

		for (File folder : folders) {
			manifest = new File(folder, MANIFEST_FILENAME);

			if (manifest.exists() && manifest.canRead()) {
				itunesBackupInfo = parseBackupInfo(manifest);
				if (itunesBackupInfo != null) {
					backupInfos.add(itunesBackupInfo);
				}
			} else {
				App.LOG.warning(String.format("%s not found not found or readable at %s", MANIFEST_FILENAME, manifest.getAbsolutePath()));
			}

			manifest = new File(folder, MANIFEST_MBDB_FILENAME);
			if (manifest.exists() && manifest.canRead()) {
				itunesBackupInfo = parseBackupInfo(manifest);
				if (itunesBackupInfo != null) {
					backupInfos.add(itunesBackupInfo);
				}
			} else {
				App.LOG.warning(String.format("%s not found or readable at %s", MANIFEST_MBDB_FILENAME, manifest.getAbsolutePath()));
			}
		}
		if (backupInfos.isEmpty()) {
			throw new NoITunesBackupException("No iTunes backup available");
		}
		// Reversing the comparator sorts in descending ITunesBackupInfoComparator order.
		Collections.sort(backupInfos, Collections.reverseOrder(new ITunesBackupInfoComparator()));

		return backupInfos;
	}

	/**
	 * Info.plist is looked up next to the manifest, so both manifests in one folder share it.
	 * Returns null rather than throwing when the plist is missing or building the info fails, and
	 * the caller then skips it.
	 */
	private ItunesBackupInfo parseBackupInfo(File manifest) {
		// check if there is an Info.plist associated
		File plist = new File(manifest.getParentFile(), "Info.plist");

		if (!plist.exists() || !plist.canRead()) {
			App.LOG.warning("File not found, backup not parseable: " + plist.getAbsolutePath());
			return null;
		}

		App.LOG.info("Parsing plist " + plist.getAbsolutePath());

		try {
			ItunesBackupInfo itunesBackupInfo = new ItunesBackupInfo(manifest);
			populateItunesBackupProperties(itunesBackupInfo, plist);
			App.LOG.info(itunesBackupInfo.toString());
			return itunesBackupInfo;
		} catch (Exception e) {
			e.printStackTrace();
			App.LOG.warning(e.getMessage());
			return null;
		}
	}

	/**
	 * Any parse failure, including a missing date key whose null lookup is dereferenced, replaces
	 * every field with "Unknown" and the current date instead of dropping the backup.
	 */
	private void populateItunesBackupProperties(ItunesBackupInfo itunesBackupInfo, File plist) throws Exception {
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);

			Date date = rootDict.objectForKey(LAST_BACKUP_DATE).toJavaObject(Date.class);

			itunesBackupInfo.setDate(date);
			itunesBackupInfo.setProductVersion(getObjectForKey(rootDict, PRODUCT_VERSION));
			itunesBackupInfo.setProductType(getObjectForKey(rootDict, PRODUCT_TYPE));
			// Product Name falls back to Product Type when absent.
			itunesBackupInfo.setProductName(getObjectForKey(rootDict, PRODUCT_NAME, PRODUCT_TYPE));
			itunesBackupInfo.setUniqueIdentifier(getObjectForKey(rootDict, UNIQUE_IDENTIFIER));
			itunesBackupInfo.setDeviceName(getObjectForKey(rootDict, DEVICE_NAME));

		} catch (Exception ex) {
			App.LOG.warning("Unable to parse " + plist.getName() + " - " + ex.getMessage() + " - using default values");

			itunesBackupInfo.setDate(new Date());
			itunesBackupInfo.setProductVersion("Unknown");
			itunesBackupInfo.setProductType("Unknown");
			itunesBackupInfo.setProductName("Unknown");
			itunesBackupInfo.setUniqueIdentifier("Unknown");
			itunesBackupInfo.setDeviceName("Unknown");
			return;
		}

	}

	private String getObjectForKey(NSDictionary rootDict, String key) {
		return getObjectForKey(rootDict, key, null);
	}

	/**
	 * Returns the value's string form, or null when the key is absent and there is no fallback.
	 * The fallback is tried once, with no further fallback. Example: with no Product Name but a
	 * Product Type present, the type's text is returned; with both absent, the result is null with
	 * one warning naming the fallback key.
	 */
	private String getObjectForKey(NSDictionary rootDict, String key, String fallbackKey) {
		try {
			NSObject nsObject = rootDict.objectForKey(key);
			if (nsObject == null) {
				if (fallbackKey == null) {
					throw new Exception("No value found");
				} else {
					return getObjectForKey(rootDict, fallbackKey);
				}
			}
			return nsObject.toString();
		} catch (Exception ex) {
			App.LOG.warning("Unable to parse NSDictionary key " + key + " - " + ex.getMessage());
			return null;
		}
	}
}
