/*
 * Copies each file record of one iTunes backup from its stored location into the extraction
 * folder, posting progress and messages as a JavaFX task. Each record's source is resolved from
 * the manifest's folder and the backup type, and its target path is rewritten before copying.
 * Missing sources are counted as errors and skipped. Other failures are counted and rethrown
 * unless ignore-extraction-errors mode is on. The result holds the record count, the extracted
 * count and the error count.
 */
package com.daldenix.wmextractor.tasks;

import com.daldenix.wmextractor.db.sqlite.ManifestItunesBackupParser;
import com.daldenix.wmextractor.models.BackupRecord;
import com.daldenix.wmextractor.models.ExtractionResult;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.SystemCommons;
import com.daldenix.wmextractor.utils.exceptions.MissingFileException;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class BackupExtractorWorker extends AbstractWMTask<ExtractionResult> {

	/**
	 * Pause per file record, applied only in debug mode.
	 */
	private static final int SLOWDOWN_MS = 50;

	private final ItunesBackupInfo itunesBackupInfo;

	public BackupExtractorWorker(ItunesBackupInfo itunesBackupInfo) {
		this.itunesBackupInfo = itunesBackupInfo;
	}

	@Override
	protected ExtractionResult call() throws Exception {
		int extracted = 0;
		int error = 0;
		int size = itunesBackupInfo.getBackupRecords().size();

		File extractionFolder = SystemCommons.getExtractionFolder();
		extractionFolder.mkdirs();

		int i = 0;
		updateProgress(0, size);
		updateMessage(getString("extracting"));
		boolean ignoreExtractionErrorsMode = SystemCommons.isIgnoreExtractionErrorsMode();
		// Progress advances for every record, including skipped and failed ones, so it reaches
		// size when the loop runs to the end.
		for (BackupRecord backupRecord : itunesBackupInfo.getBackupRecords()) {
			if (isCancelled()) {
				updateMessage(getString("cancelled"));
				// Cancelling yields null instead of a partial ExtractionResult.
				return null;
			}
			try {
				extractBackupRecord(backupRecord, extractionFolder);
				// Records that are not files return early from extractBackupRecord and still count
				// as extracted.
				extracted++;
			} catch (MissingFileException | FileNotFoundException ex) {
				// file to extract could not be found
				error++;
				App.LOG.warning(ex.getMessage());
			} catch (Exception ex) {
				error++;
				App.LOG.warning(ExceptionUtils.getStackTrace(ex));
				if (!ignoreExtractionErrorsMode) {
					// Rethrowing ends the task with this exception, and files copied so far stay
					// on disk.
					throw ex;
				}
			}
			updateProgress(i + 1, size);
			updateMessage(String.format(getString("extracting.d.d.items"), (i + 1), size));
			i++;
		}
		return new ExtractionResult(size, extracted, error);
	}

	/**
	 * Builds the target from the record's relative path. A ChatStorage match collapses to the bare
	 * name at the folder root, and every occurrence of each media path becomes "Media/". On
	 * Windows, colons become underscores, so "a:b.jpg" becomes "a_b.jpg".
	 */
	private File getTargetFile(BackupRecord backupRecord, File targetFolder) {
		String relativePath = backupRecord.getRelativePath();

		// use a specific ChatStorage.sqlite name
		if (StringUtils.endsWith(relativePath, Constants.CHATSTORAGE)) {
			relativePath = Constants.CHATSTORAGE;
		}

		// force saving media path in Media/ folder
		for (String mediaPath : ManifestItunesBackupParser.MEDIA_PATHS) {
			relativePath = relativePath.replace(mediaPath, "Media/");
		}

		// for windows, replace : with _
		if (SystemCommons.isWinOS()) {
			relativePath = relativePath.replace(":", "_");
		}
		return new File(targetFolder, relativePath);
	}

	private void extractBackupRecord(BackupRecord backupRecord, File targetFolder) throws Exception {
		if (!backupRecord.isFile()) {
			return;
		}

		try {
			if (SystemCommons.isDebugMode()) {
				// slow down for debug
				Thread.sleep(SLOWDOWN_MS);
			}
		} catch (InterruptedException e) {
		}

		// Source location inside the backup, derived from the backup's own folder and type.
		File referencedFile = backupRecord.getDereferencedFile(itunesBackupInfo.getManifest().getParentFile(), itunesBackupInfo.getBackupType());

		File targetFile = getTargetFile(backupRecord, targetFolder);
		// Any earlier copy is removed before the source check, so a missing source leaves no stale
		// target behind.
		if (targetFile.exists()) {
			targetFile.delete();
		}

		if (!referencedFile.exists() || !referencedFile.canRead()) {
			throw new MissingFileException(
					"Skipping not existing file " + backupRecord.getRelativePath() + " (" + referencedFile.getAbsolutePath() + ")");
		}
		// Parent folders are created as needed, since rewritten paths may nest.
		targetFile.getParentFile().mkdirs();
		FileUtils.copyFile(referencedFile, targetFile);

		App.LOG.info("Extracted " + backupRecord.getRelativePath() + " to " + targetFile.getAbsolutePath());
	}
}
