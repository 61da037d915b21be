/*
 * Background task that uploads one local file into a given Drive folder and returns the resulting
 * Drive File. uploadFile rejects directories and then asks getAlreadyUploadedFile for a same-named
 * file in the folder. A copy with the same MD5 is returned without uploading, while same-named
 * copies with another checksum are deleted. Otherwise the size and quota are checked, and the file
 * goes up as a resumable upload whose listener drives the task's progress and message. Uploading a
 * manifest file also makes the parent folder readable by anyone.
 */
package com.daldenix.wmextractor.tasks;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.HumanReadableSize;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import javafx.scene.Node;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.controlsfx.glyphfont.FontAwesome;

/**
 * Worker uploading one file to Google Drive
 *
 */
public class GoogleDriveUploadWorker extends AbstractFAWMTask<File> {

    private final java.io.File file;
    private final Drive driveService;
    /**
     * The destination folder. Only its id is used, both in the search query and as the new file's
     * parent.
     */
    private final File parent;

    public GoogleDriveUploadWorker(File parent, java.io.File file, Drive driveService) {
        this.file = file;
        this.driveService = driveService;
        this.parent = parent;
    }

    @Override
    public Node getIcon() {
        return fontAwesome.create(FontAwesome.Glyph.UPLOAD);
    }

    @Override
    protected File call() throws Exception {
        updateTitle(String.format(getString("s.upload"), file.getName()) + " (" + HumanReadableSize.humanReadableByteCount(file.length()) + ")");
        return uploadFile(file);
    }

    private File getAlreadyUploadedFile()  throws Exception {
        updateMessage(String.format(getString("checking.if.s.available.already.on.google.drive"), file.getName()));
        try (InputStream is = Files.newInputStream(file.toPath())) {
            // The whole local file is read once to get its hex MD5, which is then compared against
            // Drive's md5Checksum.
            String md5 = DigestUtils.md5Hex(is);
            // escape backslashes and quotes so the file name cannot break the query
            String escapedName = file.getName().replace("\\", "\\\\").replace("'", "\\'");
            String query = "name='" + escapedName + "' and '" + parent.getId() + "' in parents and trashed = false";
            Drive.Files.List req = driveService.files().list();
            // nextPageToken is requested so that the loop can walk through every page of matches.
            req.setCorpora("user").setQ(query).setFields("nextPageToken,files(id,md5Checksum,name,mimeType,webViewLink)");
            do {
                FileList response = req.execute();
                // The next page token is stored before this page is handled, and a null response
                // leaves the token null, which ends the loop.
                req.setPageToken(response != null ? response.getNextPageToken() : null);
                if (response != null && response.getFiles() != null) {
                    if (!response.getFiles().isEmpty()) {
                        // This loop variable hides the field, so the local file's name is read
                        // through this.file below.
                        for (File file : response.getFiles()) {
                            // Matches are checked in listing order. With A (different), B (same)
                            // and C (different), A is deleted, B is returned and C is left
                            // untouched.
                            if (md5.equals(file.getMd5Checksum())) {
                                updateMessage(String.format(getString("already.available.on.google.drive.s"), file.getName()));
                                updateProgress(1, 1);
                                App.LOG.warning(this.file.getName() + " already available as #" + file.getId() + " (" + file.getMd5Checksum() + ")");
                                return file;
                            } else {
                                // remove file because appears to be different
                                App.LOG.warning("Deleting pre-existing " + file.getName() + " (#" + file.getId() + ")");
                                // Deletion happens during the scan, before any upload, so a failed
                                // upload afterwards leaves no copy in the folder.
                                driveService.files().delete(file.getId()).execute();
                            }
                        }
                    }
                }
            } while (req.getPageToken() != null && req.getPageToken().length() > 0);
        }
        App.LOG.warning("File not already available in Google Drive");
        // A null result tells uploadFile to go ahead with a real upload.
        return null;
    }

    private void checkEnoughAvailableSpace(java.io.File file) throws Exception {
        updateMessage(getString("checking.available.space.on.google.drive"));
        // If the About response is null, every check is skipped and the upload proceeds.
        About about = driveService.about().get().setFields("maxUploadSize,storageQuota").execute();
        if (about == null) {
            App.LOG.severe("Unable to retrieve Google Drive quota info");
            return;
        }
        // check maxUploadSize first
        long fileSize = file.length();
        // A file larger than Drive's per-upload limit fails the task before anything is sent.
        if (fileSize > about.getMaxUploadSize()) {
            throw new Exception("File " + file.getName() + " (" + HumanReadableSize.humanReadableByteCount(fileSize) + ") exceeds maximum allowed size on your Google Drive (" + HumanReadableSize.humanReadableByteCount(about.getMaxUploadSize()) + ")");
        }
        About.StorageQuota storageQuota = about.getStorageQuota();
        if (storageQuota == null) {
            App.LOG.severe("Unable to retrieve Google Drive storage quota");
            return;
        }
        // without a limit the storage is unlimited
        if (storageQuota.containsKey("limit")) {
            // For example, a 15 GB limit with 14 GB used leaves 1 GB, so a 2 GB file throws while
            // a 500 MB file passes.
            long remainingSpace = storageQuota.getLimit() - storageQuota.getUsage();
            if (fileSize > remainingSpace) {
                throw new Exception("File " + file.getName() + " (" + HumanReadableSize.humanReadableByteCount(fileSize) + ") exceeds the available space on your Google Drive (" + HumanReadableSize.humanReadableByteCount(remainingSpace) + ")");
            } else {
                App.LOG.info("Google Drive storageQuota.limit=" + HumanReadableSize.humanReadableByteCount(storageQuota.getLimit()) + " storageQuota.usage=" + HumanReadableSize.humanReadableByteCount(storageQuota.getUsage()));
            }
        }

    }

    private File uploadFile(java.io.File file) throws Exception {
        if (file.isDirectory()) {
            throw new Exception("Not a file");
        }
        // The duplicate check runs before the quota check, so a file already on Drive never needs
        // the About request.
        File uploadedAlready = getAlreadyUploadedFile();
        if (uploadedAlready != null) {
            return uploadedAlready;
        }
        App.LOG.info("Uploading " + file.getAbsolutePath());
        checkEnoughAvailableSpace(file);
        updateMessage(String.format(getString("uploading.s"), file.getName()));
        // The content type is guessed from the file name alone.
        InputStreamContent mediaContent = new InputStreamContent(
                new MimetypesFileTypeMap().getContentType(file.getName()),
                new BufferedInputStream(new FileInputStream(file)));
        // A known length lets the listener's getProgress return a fraction from 0 to 1.
        mediaContent.setLength(file.length());

        File fileMetadata = new File();
        fileMetadata.setParents(Collections.singletonList(parent.getId()));
        fileMetadata.setName(file.getName());

        // A name and a parent are the only metadata sent with the upload.
        Drive.Files.Create request = driveService.files().create(fileMetadata, mediaContent);
        MediaHttpUploader uploader = request.getMediaHttpUploader();
        // resumable upload
        uploader.setDirectUploadEnabled(false);

        updateProgress(0,1);
        // Progress is reported as a fraction of 1, and the percent message truncates it, so 0.999
        // shows as 99.
        uploader.setProgressListener(mediaHttpUploader -> {
            updateProgress(mediaHttpUploader.getProgress(), 1);
            switch (mediaHttpUploader.getUploadState()) {
                case INITIATION_COMPLETE:
                    updateMessage(getString("initializing.upload"));
                    break;
                case INITIATION_STARTED:
                    updateMessage(getString("starting.upload"));
                    break;
                case MEDIA_IN_PROGRESS:
                    updateMessage(String.format(getString("uploading.d"), (int)(mediaHttpUploader.getProgress() * 100)));
                    break;
                case MEDIA_COMPLETE:
                    updateMessage(getString("uploaded"));
                    break;
                default:
                    break;
            }
        });
        File uploaded = request.execute();
        // A null result only skips this log line and is still returned below.
        if (uploaded != null) {
            App.LOG.info("Uploaded with ID " + uploaded.getId());
        }
        // sharing the parent folder with anyone as reader once the manifest is uploaded
        if (AvailableBackupsListWorker.MANIFEST_FILENAME.equals(file.getName()) || AvailableBackupsListWorker.MANIFEST_MBDB_FILENAME.equals(file.getName())) {
            Permission permission = new Permission().setType("anyone").setRole("reader");
            // A sharing failure is logged and swallowed, so the uploaded file is still returned.
            try {
                driveService.permissions().create(parent.getId(), permission).setFields("id").execute();
            } catch (Exception ex) {
                App.LOG.warning("Unable to create sharing link");
            }
        }
        return uploaded;
    }
}
