package com.daldenix.wmextractor.models;

import com.daldenix.wmextractor.utils.Constants;

import java.io.File;

import javax.activation.MimetypesFileTypeMap;

/**
 * One entry of a backup listing: the id under which the backup stores the file, plus its original
 * relative path. Everything is fixed at construction.
 */
public class BackupRecord {

	/**
	 * Content types are looked up from the path's extension, not from the file bytes.
	 */
	private static final MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();

	private final String fileID;
	private final String relativePath;
	private final boolean directory;
	private final RECORDTYPE type;

	public BackupRecord(String fileID, String relativePath) {
		this.fileID = fileID;
		this.relativePath = relativePath;
		// a path without any '.' (ignoring WhatsApp JID suffixes) is treated as a directory
		this.directory = relativePath.replace("@g.", "").replace("@s.whatsapp.net", "").lastIndexOf(".") == -1;
		// Must run after directory is set, because determineRecordType returns FOLDER from that
		// flag first.
		this.type = determineRecordType();
	}

	/**
	 * Checks run in this order: folder, then the chat database by name, then content type. ".opus"
	 * only counts as audio when a content type was found and it was not image or video.
	 */
	private RECORDTYPE determineRecordType() {
		if (directory) {
			return RECORDTYPE.FOLDER;
		}
		//TODO: Find a better approach, this may blow up
		if (relativePath.endsWith(Constants.CHATSTORAGE)) {
			return RECORDTYPE.MESSAGES;
		}
		String mimeType = mimetypesFileTypeMap.getContentType(relativePath);
		if (mimeType != null) {
			if (mimeType.startsWith("image")) {
				return RECORDTYPE.IMAGE;
			} else if (mimeType.startsWith("video")) {
				return RECORDTYPE.VIDEO;
			} else if (mimeType.startsWith("audio") || relativePath.endsWith(".opus")) {
				return RECORDTYPE.AUDIO;
			}
		}
		return RECORDTYPE.FILE;
	}

	public String getRelativePath() {
		return relativePath;
	}

	/**
	 * The backup type decides the layout. For MBDB, a file with id "ab12" is parent/ab12; for any
	 * other type it is parent/ab/ab12. fileID needs at least two characters for the second form.
	 */
	public File getDereferencedFile(File parent, ItunesBackupInfo.BACKUPTYPE backuptype) {
		switch (backuptype) {
			case MBDB:
				// Manifest.mbdb backups keep the files directly in the backup folder, named by their id
				return new File(parent, fileID);
			default:
				// Manifest.db backups keep the files in subfolders named after the first two characters of their id
				return new File(new File(parent, fileID.substring(0, 2)), fileID);
		}
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isFile() {
		return !isDirectory();
	}

	/**
	 * Built from the relative path only; this is not the stored file inside the backup.
	 */
	public File getFile() {
		return new File(relativePath);
	}

	public RECORDTYPE getType() {
		return type;
	}

	@Override
	public String toString() {
		return relativePath;
	}

	public enum RECORDTYPE {
		FILE,
		FOLDER,
		MESSAGES,
		IMAGE,
		VIDEO,
		AUDIO
	}
}
