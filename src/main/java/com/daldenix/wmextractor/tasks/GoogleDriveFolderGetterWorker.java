/*
 * Background task that returns the Drive folder named Constants.TARGET_GDRIVE_FOLDER_DEFAULT_NAME,
 * creating it when no match is found. checkParentFolder searches for such a folder, and if none
 * matches, createFolder makes one. Whichever File results becomes the task's value.
 */
package com.daldenix.wmextractor.tasks;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.Constants;

import java.io.IOException;
import java.util.List;

import javafx.scene.Node;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Task in charge of grabbing App's folder on Google Drive or creating it.
 *
 */
public class GoogleDriveFolderGetterWorker extends AbstractFAWMTask<File> {

    private final Drive driveService;

    public GoogleDriveFolderGetterWorker(Drive driveService) {
        this.driveService = driveService;
    }
    @Override
    public Node getIcon() {
        return fontAwesome.create(FontAwesome.Glyph.FOLDER);
    }

    @Override
    protected File call() throws Exception {
        updateTitle(getString("google.drive.folder"));
        return checkParentFolder();
    }

    private File checkParentFolder() throws Exception {
        // Matches the folder MIME type and the exact name, and leaves out trashed items. Only the
        // first page of the list response is read.
        String query = "mimeType='" + Constants.MIME_GDRIVE_FOLDER + "' and name='" + Constants.TARGET_GDRIVE_FOLDER_DEFAULT_NAME + "' and trashed = false";
        FileList result = driveService.files().list().setCorpora("user")
                .setQ(query).setFields("files(id, name, mimeType, webViewLink)").execute();

        // Progress reads as complete right after the search, even when a folder still has to be
        // created.
        updateProgress(100,100);
        List<File> files = result.getFiles();
        if (files != null && !files.isEmpty()) {
            for(File file: files) {
                // The first listed file whose name matches exactly wins, and any later duplicates
                // are ignored.
                if (file.getName().equals(Constants.TARGET_GDRIVE_FOLDER_DEFAULT_NAME)) {
                    updateMessage("Google Drive folder existing already");
                    return file;
                }
            }
        }
        App.LOG.warning("No folder available on Google Drive");
        // Any case without a match ends here, including a null or empty file list.
        return createFolder();
    }

    private File createFolder() throws IOException {
        App.LOG.info("Creating folder DaldeNix on Google Drive");
        updateMessage("Creating Google Drive folder");
        File fileMetadata = new File();
        fileMetadata.setName(Constants.TARGET_GDRIVE_FOLDER_DEFAULT_NAME);
        fileMetadata.setMimeType(Constants.MIME_GDRIVE_FOLDER);
        // Only "id" is requested, so a newly created folder comes back with just its id. A found
        // folder also carries name, mimeType and webViewLink.
        File createdFolder = driveService.files().create(fileMetadata)
            .setFields("id")
            .execute();
        App.LOG.info("Created folder on Google Drive with ID " + createdFolder.getId());
        updateMessage("Google Drive folder created");
        return createdFolder;
    }
}
