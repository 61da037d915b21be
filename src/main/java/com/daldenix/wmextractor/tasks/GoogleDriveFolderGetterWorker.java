package com.daldenix.wmextractor.tasks;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.daldenix.wmextractor.ui.App;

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
        String query = "mimeType='application/vnd.google-apps.folder' and name='DaldeNix' and trashed = false";
        FileList result = driveService.files().list().setCorpora("user")
                .setQ(query).setFields("files(id, name, mimeType, webViewLink)").execute();

        updateProgress(100,100);
        List<File> files = result.getFiles();
        if (files != null && !files.isEmpty()) {
            for(File file: files) {
                if (file.getName().equals("DaldeNix")) {
                    updateMessage("Google Drive folder existing already");
                    return file;
                }
            }
        }
        App.LOG.warning("No folder available on Google Drive");
        return createFolder();
    }

    private File createFolder() throws IOException {
        App.LOG.info("Creating folder DaldeNix on Google Drive");
        updateMessage("Creating Google Drive folder");
        File fileMetadata = new File();
        fileMetadata.setName("DaldeNix");
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        File createdFolder = driveService.files().create(fileMetadata)
            .setFields("id")
            .execute();
        App.LOG.info("Created folder on Google Drive with ID " + createdFolder.getId());
        updateMessage("Google Drive folder created");
        return createdFolder;
    }
}
