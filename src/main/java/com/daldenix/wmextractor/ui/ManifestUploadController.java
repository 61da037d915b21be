/*
 * Uploads the selected backup's manifest file to Google Drive after the user grants access, then
 * shows the file's share link. doFirst turns on single-file mode and starts the flow; a background
 * worker resolves the target Drive folder, and on success the inherited upload runs with that
 * folder as parent. Analytics events record the start and whether access was granted or denied.
 * The upload-complete hook builds the link dialog on the JavaFX thread.
 */
package com.daldenix.wmextractor.ui;

import com.google.api.services.drive.Drive;
import com.daldenix.wmextractor.tasks.GoogleDriveFolderGetterWorker;
import com.daldenix.wmextractor.utils.Constants;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

public class ManifestUploadController extends GoogleDriveController {

    @Override
    protected void doFirst() throws Exception {
        singleFileMode = true;
        doManifestUpload();
    }

    /**
     * Asks for Drive authorization first; the manifest is read from MainController's shared static
     * selection, so a backup must already be selected. Only OK proceeds, and any other choice just
     * logs a denial.
     */
    public void doManifestUpload() throws Exception {
        App.ga.event()
                .eventCategory(Constants.SHORT_NAME)
                .eventAction("manifest_upload").sendAsync();
        Optional<ButtonType> result = showGoogleDriveRequestForAuth();
        File manifest = MainController.selectedItunesBackupInfo.getManifest();
        if (result.get() == ButtonType.OK){
            App.ga.event()
                    .eventCategory(Constants.SHORT_NAME)
                    .eventAction("googledrive_auth_granted").sendAsync();
            withDriveService(driveService -> {
                GoogleDriveFolderGetterWorker googleDriveFolderGetterWorker = setupGoogleDriveFolderGetterWorker(manifest, driveService);
                // The worker runs on its own thread so the Drive folder lookup does not block the
                // UI thread.
                new Thread(googleDriveFolderGetterWorker).start();
            });
        } else {
            App.ga.event()
                    .eventCategory(Constants.SHORT_NAME)
                    .eventAction("googledrive_auth_denied").sendAsync();
        }
    }

    /**
     * Handlers are attached and the task is listed in the progress view here, before the caller
     * starts its thread, so no state change is missed.
     */
    private GoogleDriveFolderGetterWorker setupGoogleDriveFolderGetterWorker(File manifest, Drive driveService) {
        GoogleDriveFolderGetterWorker googleDriveFolderGetterWorker = new GoogleDriveFolderGetterWorker(driveService);
        // On failure the worker's exception is shown in an error dialog and nothing is uploaded.
        googleDriveFolderGetterWorker.setOnFailed((WorkerStateEvent event) -> dialogError(googleDriveFolderGetterWorker.getException()));

        googleDriveFolderGetterWorker.setOnSucceeded((WorkerStateEvent event) -> {
            // The worker's value is the Drive folder, and the manifest is uploaded into that folder.
            com.google.api.services.drive.model.File parent = googleDriveFolderGetterWorker.getValue();
            doUploadFile(parent, manifest, driveService);
        });

        taskProgressView.getTasks().add(googleDriveFolderGetterWorker);
        return googleDriveFolderGetterWorker;
    }

    @Override
    protected void afterUploadParentHandler(com.google.api.services.drive.model.File parent) {}

    @Override
    protected void afterUploadFileHandler(com.google.api.services.drive.model.File file) {
        // The hook may be called off the JavaFX thread, so the dialog is built inside runLater.
        Platform.runLater(() -> {
            Alert alert =  new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(getString("success"));
            alert.setHeaderText(getString("uploaded.completed"));
            TextArea textArea = new TextArea("Kindly share this link with DaldeNix support:\n\n" + file.getWebViewLink());
            textArea.setEditable(false);
            textArea.setWrapText(true);
            GridPane gridPane = new GridPane();
            gridPane.setMaxWidth(Double.MAX_VALUE);
            gridPane.add(textArea, 0, 0);
            alert.getDialogPane().setContent(gridPane);
            ButtonType copyButton = new ButtonType(getString("copy"), ButtonBar.ButtonData.OK_DONE);
            // Replaces the default buttons with the single copy button.
            alert.getButtonTypes().setAll(copyButton);
            Optional<ButtonType> result = alert.showAndWait();
            // Closing the dialog any other way leaves the result empty, so nothing is copied.
            if (result.isPresent() && result.get() == copyButton) {
                StringSelection stringSelection = new StringSelection(file.getWebViewLink());
                // Uses the AWT system clipboard; passing null as owner means no notice when the
                // contents are replaced later.
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
            }
        });
    }
}
