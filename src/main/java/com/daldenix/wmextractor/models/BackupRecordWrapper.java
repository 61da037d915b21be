/*
 * Pairs a BackupRecord with the title that toString shows, so a list or tree lists the title
 * instead of the record's path.
 */
package com.daldenix.wmextractor.models;

public class BackupRecordWrapper{

		private final String title;
		private final BackupRecord backupRecord;

		public BackupRecordWrapper(String title, BackupRecord backupRecord) {
			this.title = title;
			this.backupRecord = backupRecord;
		}

		public BackupRecordWrapper(BackupRecord backupRecord) {
			// Without an explicit title, the last name element of the record's relative path is
			// used.
			this.title = backupRecord.getFile().getName();
			this.backupRecord = backupRecord;
		}

		public String getTitle() {
			return title;
		}

		public BackupRecord getBackupRecord() {
			return backupRecord;
		}

		@Override
		public String toString() {
			return title;
		}
}
