/*
 * Holds what is known about one iTunes backup: device details filled in through setters, the list
 * of backup records, and two values fixed at construction from the manifest file. The manifest's
 * name picks the backup type, and BackupRecord uses that type to find each file on disk.
 * Encryption is read once from a sibling .plist file. toString adds a warning prefix when the
 * backup is encrypted.
 */
package com.daldenix.wmextractor.models;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.common.io.Files;
import com.daldenix.wmextractor.tasks.AvailableBackupsListWorker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItunesBackupInfo {

	public static final String IS_ENCRYPTED = "IsEncrypted";
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private final boolean encrypted;
	private final File manifest;
	private final BACKUPTYPE backupType;
	private Date date;
	private String ProductVersion;
	private String ProductType;
	private String DeviceName;
	private String ProductName;
	private String UniqueIdentifier;
	private List<BackupRecord> backupRecords = new ArrayList<>();

	public ItunesBackupInfo(File manifest) {
		// Only an exact, case-sensitive match with MANIFEST_FILENAME gives SQLITE; any other
		// manifest name is treated as MBDB.
		this.backupType = AvailableBackupsListWorker.MANIFEST_FILENAME.equals(manifest.getName()) ? BACKUPTYPE.SQLITE : BACKUPTYPE.MBDB;
		this.manifest = manifest;
		this.encrypted = isBackupEncrypted(manifest);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getProductVersion() {
		return ProductVersion;
	}

	public void setProductVersion(String productVersion) {
		ProductVersion = productVersion;
	}

	public String getProductType() {
		return ProductType;
	}

	public void setProductType(String productType) {
		ProductType = productType;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public String getProductName() {
		return ProductName;
	}

	public void setProductName(String productName) {
		ProductName = productName;
	}

	public String getUniqueIdentifier() {
		return UniqueIdentifier;
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		UniqueIdentifier = uniqueIdentifier;
	}

	public String getHumanIdentifier() {
		return getDeviceName() + " - "
				+ getProductName() + " "
				+ "(iOS " + ProductVersion + ") - "
				+ sdf.format(getDate());
	}

	public File getManifest() {
		return manifest;
	}

	private boolean isBackupEncrypted(File manifest) {
		// The plist sits next to the manifest and shares its base name, so Manifest.db is paired
		// with Manifest.plist.
		File plist = new File(manifest.getParentFile(), Files.getNameWithoutExtension(manifest.getName()) + ".plist");
		if (plist.exists() && plist.canRead()) {
			try {
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
				// A non-dictionary root or a missing key throws here, and the catch below then
				// reports the backup as not encrypted.
				return rootDict.objectForKey(IS_ENCRYPTED).toJavaObject(Boolean.class);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public List<BackupRecord> getBackupRecords() {
		return backupRecords;
	}

	public void setBackupRecords(List<BackupRecord> backupRecords) {
		this.backupRecords = backupRecords;
	}

	public BACKUPTYPE getBackupType() {
		return backupType;
	}

	@Override
	public String toString() {
		return String.format("%s%s",
				encrypted ? "ENCRYPTED/CANNOT USE - " : "",
				getHumanIdentifier());
	}

	public enum BACKUPTYPE {SQLITE, MBDB}
}
