/*
 * Lists the device backups found on disk, parses the chosen one into a browsable file tree, and
 * extracts, compresses or opens its contents from the main window. initialize attaches icons,
 * preference-backed menu toggles and listeners, then schedules a background search whose results
 * fill the shared combo list. Picking a combo entry parses that backup on a worker thread under a
 * progress dialog and installs the returned tree. Search, parse, extraction and compression each
 * start a worker on a new thread and react through its succeeded, failed or cancelled handlers,
 * which re-enable controls and show notifications or error dialogs. The static selected backup,
 * backup list and primary stage are shared state: menu handlers read them and open modal windows
 * owned by that stage.
 */
package com.daldenix.wmextractor.ui;

import com.daldenix.wmextractor.models.BackupRecord;
import com.daldenix.wmextractor.models.BackupRecordWrapper;
import com.daldenix.wmextractor.models.ExtractionResult;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.tasks.AvailableBackupsListWorker;
import com.daldenix.wmextractor.tasks.BackupExtractorWorker;
import com.daldenix.wmextractor.tasks.BackupParserWorker;
import com.daldenix.wmextractor.tasks.FolderCompressorWorker;
import com.daldenix.wmextractor.ui.utils.BackupRecordWrapperTreeCellImpl;
import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.HumanReadableSize;
import com.daldenix.wmextractor.utils.SystemCommons;
import com.daldenix.wmextractor.utils.exceptions.EncryptedBackupException;
import com.daldenix.wmextractor.utils.exceptions.MalformedManifestException;
import com.daldenix.wmextractor.utils.exceptions.NoITunesBackupException;
import com.daldenix.wmextractor.utils.exceptions.ReadPermissionException;

import impl.org.controlsfx.i18n.Localization;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import org.apache.commons.io.FileUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.controlsfx.glyphfont.FontAwesome;

/**
 * Dialog, notification, explorer, web page and string lookup helpers, plus the fontAwesome glyph
 * font, come from the superclass chain and are used throughout without being defined here.
 */
public class MainController extends AbstractController implements Initializable {

    public static final String ROOT_TITLE = "iTunesBackup";
    /**
     * Written only by the combo box listener when a different backup is chosen, and read by
     * onReplaceManifest and onActionShowChat. It stays null until the first selection, and those
     * handlers check for that case.
     */
    public static ItunesBackupInfo selectedItunesBackupInfo;
    /**
     * Static, so every instance and the combo box share one list. In this class, entries are only
     * appended by a successful search; nothing here removes them.
     */
    private static ObservableList<ItunesBackupInfo> backupsList = FXCollections.observableArrayList();
    /**
     * Set through the instance setter and read through the static getter. Modal windows opened
     * here use it as their owner, so it should be set before any of them opens.
     */
    private static Stage primaryStage;

    @FXML
    public VBox mainWindow;
    @FXML
    public Button extractButton;
    @FXML
    public ComboBox<ItunesBackupInfo> comboBackupList;
    @FXML
    public TreeView<BackupRecordWrapper> treeFiles;
    @FXML
    public CheckMenuItem menuItemLowPerformance;
    @FXML

    public MenuBar menuBar;
    @FXML
    public CheckMenuItem menuItemIgnoreExtractionErrors;
    @FXML
    public MenuItem menuItemChoooseExtractionFolder;
    @FXML
    public MenuItem menuItemUploadGoogleDrive;
    @FXML
    public MenuItem menuItemFolderCompress;
    @FXML
    public MenuItem menuItemShowItunesBackupFolder;
    @FXML
    public MenuItem menuItemUploadManifest;
    @FXML
    public MenuItem menuItemAbout;
    @FXML
    public MenuItem menuItemQuit;
    @FXML
    public MenuItem menuItemOpenLogs;
    @FXML
    public MenuItem menuItemShowExtractionFolder;
    @FXML
    public MenuItem menuItemChangeLanguage;
    @FXML
    public MenuItem menuItemReplaceManifest;
    @FXML
    public Menu menuItemManifest;
    @FXML
    public MenuItem menuSelectItunesBackupFolder;
    @FXML
    public CheckMenuItem menuItemW4BMode;
    @FXML
    public Button messagesButton;

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setPrimaryStage(Stage primaryStage) {
        MainController.primaryStage = primaryStage;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        setupIcons();

        // Each toggle writes its new state straight to the stored preferences and reports it with
        // a notification. There is no separate save step, so a click is persisted immediately.
        menuItemLowPerformance.selectedProperty().addListener((observable, oldValue, newValue) -> {
            App.saveLowPerformanceMode(newValue);
            notificationInfo(getString("low.performance.mode"), getString("low.performance.mode") + ": " + (newValue ? getString("enabled") : getString("disabled")));
        });
        menuItemIgnoreExtractionErrors.selectedProperty().addListener((observable, oldValue, newValue) -> {
            App.savePreference(Constants.IGNORE_EXTRACTION_ERRORS_MODE, newValue);
            notificationInfo(getString("ignore.extraction.errors"), (newValue ? getString("extraction.errors.will.be.ignored") : getString("extraction.errors.will.stop.the.extraction")));
        });

        menuItemW4BMode.selectedProperty().addListener((observable, oldValue, newValue) -> {
            App.savePreference(Constants.W4B_MODE, newValue);
            notificationInfo(getString("w4b.mode"), getString("w4b.mode") + ": " + (newValue ? getString("enabled") : getString("disabled")));
        });

        // The listeners above are already attached, so each preference restored as true flips its
        // item from false and fires the listener. That listener saves the same value back and
        // shows a notification at startup.
        restorePreferences();

        // Customize ComboBox list elements
        comboBackupList.setItems(backupsList);
        // Fires only for a non-null value that differs by identity from the previous one. For
        // example, select(0) after a search sets a new value and starts a parse, while reselecting
        // the current entry does nothing.
        comboBackupList.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue != oldValue) {
                selectedItunesBackupInfo = newValue;
                parseItunesBackup(newValue);
            }
        });

        // Each cell gets the shared glyph font so it can draw its own icon for the wrapped record.
        treeFiles.setCellFactory(param -> new BackupRecordWrapperTreeCellImpl(fontAwesome));
        treeFiles.setOnMouseClicked(event -> {
            // Single clicks only move the selection; only a double click acts on a row.
            if (event.getClickCount() != 2) {
                return;
            }
            if (treeFiles.getSelectionModel().getSelectedIndex() == -1) {
                return;
            }
            // The selected index is a visible row number, and getTreeItem maps it back to the tree
            // item shown in that row.
            showTreeItem(treeFiles.getTreeItem(treeFiles.getSelectionModel().getSelectedIndex()));
        });
        // Deferred with runLater so the search begins after initialize returns, rather than while
        // the FXML is still being loaded.
        Platform.runLater(() -> startSearchForBackups(null));
    }

    /**
     * Menu item glyphs are coloured black explicitly. The two buttons keep the glyph's default
     * colour.
     */
    private void setupIcons() {
        menuItemQuit.setGraphic(fontAwesome.create(FontAwesome.Glyph.SIGN_OUT).color(Color.BLACK));
        menuItemChoooseExtractionFolder.setGraphic(fontAwesome.create(FontAwesome.Glyph.FOLDER).color(Color.BLACK));
        menuItemOpenLogs.setGraphic(fontAwesome.create(FontAwesome.Glyph.HEARTBEAT).color(Color.BLACK));
        menuItemUploadGoogleDrive.setGraphic(fontAwesome.create(FontAwesome.Glyph.CLOUD_UPLOAD).color(Color.BLACK));
        menuItemFolderCompress.setGraphic(fontAwesome.create(FontAwesome.Glyph.FILE_ARCHIVE_ALT).color(Color.BLACK));
        menuItemShowItunesBackupFolder.setGraphic(fontAwesome.create(FontAwesome.Glyph.FOLDER_OPEN).color(Color.BLACK));
        menuItemShowExtractionFolder.setGraphic(fontAwesome.create(FontAwesome.Glyph.FOLDER_OPEN).color(Color.BLACK));
        menuSelectItunesBackupFolder.setGraphic(fontAwesome.create(FontAwesome.Glyph.FOLDER).color(Color.BLACK));

        menuItemUploadManifest.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD).color(Color.BLACK));
        menuItemAbout.setGraphic(fontAwesome.create(FontAwesome.Glyph.INFO_CIRCLE).color(Color.BLACK));
        menuItemLowPerformance.setGraphic(fontAwesome.create(FontAwesome.Glyph.TACHOMETER).color(Color.BLACK));
        menuItemIgnoreExtractionErrors.setGraphic(fontAwesome.create(FontAwesome.Glyph.FORWARD).color(Color.BLACK));
        menuItemChangeLanguage.setGraphic(fontAwesome.create(FontAwesome.Glyph.FLAG).color(Color.BLACK));
        menuItemReplaceManifest.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXCHANGE).color(Color.BLACK));
        menuItemManifest.setGraphic(fontAwesome.create(FontAwesome.Glyph.ARCHIVE).color(Color.BLACK));
        menuItemW4BMode.setGraphic(fontAwesome.create(FontAwesome.Glyph.BRIEFCASE).color(Color.BLACK));


        extractButton.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE));
        messagesButton.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE));
    }

    private void restorePreferences() {
        // Low-performance mode is read with PREFS_LOW_PERFORMANCE_MODE but saved through
        // App.saveLowPerformanceMode, while the other two toggles use the same constant for
        // reading and saving.
        menuItemLowPerformance.setSelected(App.getBooleanPreference(Constants.PREFS_LOW_PERFORMANCE_MODE));
        menuItemIgnoreExtractionErrors.setSelected(App.getBooleanPreference(Constants.IGNORE_EXTRACTION_ERRORS_MODE));
        menuItemW4BMode.setSelected(App.getBooleanPreference(Constants.W4B_MODE));
    }

    /**
     * Copies one leaf record out of the selected backup into the download folder and opens it
     * there. Null items, folders and leaves without a value are ignored.
     */
    private void showTreeItem(TreeItem<BackupRecordWrapper> treeItem) {
        if (treeItem == null) {
            return;
        }
        if (treeItem.isLeaf()) {
            if (treeItem.getValue() == null) {
                return;
            }
            try {
                BackupRecord backupRecord = treeItem.getValue().getBackupRecord();
                ItunesBackupInfo itunesBackupInfo = comboBackupList.getSelectionModel().getSelectedItem();
                // The record is resolved against the backup's own folder (the manifest's parent)
                // and its backup type, which together decide where the stored file actually lives.
                File sourceFile = backupRecord.getDereferencedFile(itunesBackupInfo.getManifest().getParentFile(), itunesBackupInfo.getBackupType());
                // Only the file name is kept, so a record such as a/b/photo.jpg lands at the
                // download folder's photo.jpg. FileUtils.copyFile overwrites an existing file of
                // that name.
                File targetFile = new File(SystemCommons.getDownloadFolder(), backupRecord.getFile().getName());
                // The chat storage database is never copied this way; the user gets an explanation
                // and the help page instead.
                if (targetFile.getName().equals(Constants.CHATSTORAGE)) {
                    dialogInfo(getString("chatstorage_must_be_copied"));
                    openWebpage(Constants.URL_HOW_MOVE_CHATSTORAGE);
                } else {
                    App.LOG.info("Extracting to " + targetFile);
                    FileUtils.copyFile(sourceFile, targetFile);
                    openExplorer(targetFile);
                }
            } catch (Exception ex) {
                App.LOG.info(ex.getMessage());
                dialogError(ex);
            }
        }
    }

    /**
     * A null folder is passed through to the worker unchanged. The combo stays disabled while the
     * search runs and is re-enabled only by the succeeded handler.
     */
    private void startSearchForBackups(File startingFolder) {
        comboBackupList.setDisable(true);
        AvailableBackupsListWorker availableBackupsListWorker = new AvailableBackupsListWorker(startingFolder);
        availableBackupsListWorker.setOnSucceeded(event -> {
            // Results are appended to the shared list, whose size is then reported in the
            // notification.
            backupsList.addAll(availableBackupsListWorker.getValue());
            comboBackupList.setDisable(false);
            if (!backupsList.isEmpty()) {
                notificationInfo(getString("itunes.backups.found"), String.format(getString("found.d.itunes.backups"), backupsList.size()));
                App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("found_backups").sendAsync();
                // Selecting the first entry changes the combo value, so the listener in initialize
                // immediately starts parsing that backup.
                comboBackupList.getSelectionModel().select(0);
            }
        });
        availableBackupsListWorker.setOnFailed(event -> {
            App.LOG.warning(availableBackupsListWorker.getException().getMessage());
            // A read-permission failure on macOS gets a guided dialog. Every other failure is
            // shown as a plain error.
            if (SystemCommons.isMac() && availableBackupsListWorker.getException() instanceof ReadPermissionException) {
                App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("osx_permission").sendAsync();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the dialog grows to its
                    // content's preferred height instead of cutting off long text. The same
                    // setting is used for the other dialogs here.
                    alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    alert.setTitle(getString("error"));
                    alert.setContentText(getString("kindly.grant.permission.to.read.itunes.backups"));
                    alert.setHeaderText(availableBackupsListWorker.getException().getMessage());
                    // The dialog has a single button, so showAndWait returns only after the user
                    // dismisses it. The help page and the system pane then open in that order.
                    alert.getDialogPane().getButtonTypes().setAll(new ButtonType(getString("show.me.how"), ButtonBar.ButtonData.OK_DONE));
                    alert.showAndWait();
                    openWebpage("https://www.chatmover.example/faq/chatmover-extractor-mac-osx");
                    showOsxAccessibilityPane();
                });
            } else {
                dialogError(availableBackupsListWorker.getException());
                // For this exception, the error dialog is followed by a help page about
                // unencrypted backups.
                if (availableBackupsListWorker.getException() instanceof NoITunesBackupException) {
                    openWebpage(Constants.URL_UNENCRYPTED_ITUNES_BACKUP);
                }
            }
        });
        // The worker runs on its own thread. As a JavaFX task, its handlers run on the application
        // thread, which is why they can touch controls directly.
        new Thread(availableBackupsListWorker).start();
    }

    /**
     * Parses the given backup's manifest into a tree for treeFiles. Without a manifest, it only
     * shows an error and logs it.
     */
    private void parseItunesBackup(ItunesBackupInfo itunesBackupInfo) {
        if (itunesBackupInfo == null || itunesBackupInfo.getManifest() == null) {
            dialogError(getString("error.parsing.itunes.backup"), getString("error_contact_support"));
            App.LOG.severe("No manifest found");
            return;
        }
        // Both buttons stay disabled while parsing. Only the succeeded handler re-enables them, so
        // after a failed parse they remain disabled until a later parse succeeds.
        extractButton.setDisable(true);
        messagesButton.setDisable(true);
        App.LOG.info("Loading iTunes backup at " + itunesBackupInfo.getManifest().getAbsolutePath() + " (" + HumanReadableSize.humanReadableByteCount(itunesBackupInfo.getManifest().length()) + ")");
        // The low-performance flag is read once here and handed to the worker, so toggling it
        // during a parse affects only the next parse.
        BackupParserWorker backupParserWorker = new BackupParserWorker(itunesBackupInfo, menuItemLowPerformance.isSelected());
        if (menuItemLowPerformance.isSelected()) {
            App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("low_performance_mode").sendAsync();
        }
        backupParserWorker.setOnSucceeded(event -> {
            // Replacing the root discards the previous backup's tree in one step.
            treeFiles.setRoot(backupParserWorker.getValue());
            extractButton.setDisable(false);
            messagesButton.setDisable(false);
        });
        backupParserWorker.setOnFailed(event -> {
            backupParserWorker.getException().printStackTrace();
            App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("error_parsing").sendAsync();

            Throwable exception = backupParserWorker.getException();
            // Encrypted and malformed manifests each get a dialog with their own help link. Any
            // other exception falls through to a dialog showing only its message.
            if (exception instanceof EncryptedBackupException) {
                dialogError(getString("error.parsing.itunes.backup"), exception.getMessage(), Constants.URL_UNENCRYPTED_ITUNES_BACKUP);
                return;
            }
            if (exception instanceof MalformedManifestException) {
                dialogError(getString("error.parsing.itunes.backup"), exception.getMessage(), Constants.URL_MALFORMED_ITUNES_BACKUP);
                return;
            }
            dialogError(getString("error.parsing.itunes.backup"), exception.getMessage());
        });
        // The ControlsFX ProgressDialog follows the worker's progress and closes itself when the
        // worker finishes.
        ProgressDialog progressDialog = new ProgressDialog(backupParserWorker);
        progressDialog.setTitle(getString("parsing.itunes.backup"));
        progressDialog.setContentText(itunesBackupInfo.toString());
        progressDialog.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        progressDialog.getDialogPane().setMaxHeight(Double.NEGATIVE_INFINITY);
        // The thread starts before showAndWait, because showAndWait does not return until the
        // dialog closes. Starting the worker afterwards would leave the dialog waiting for a task
        // that never runs.
        new Thread(backupParserWorker).start();
        progressDialog.showAndWait();
    }

    /**
     * Extracts the whole backup with a cancellable progress dialog. Exactly one of the succeeded,
     * failed or cancelled handlers re-enables the buttons.
     */
    private void extractBackup(ItunesBackupInfo itunesBackupInfo) {
        extractButton.setDisable(true);
        messagesButton.setDisable(true);
        BackupExtractorWorker backupExtractorWorker = new BackupExtractorWorker(itunesBackupInfo);
        ProgressDialog progressDialog = new ProgressDialog(backupExtractorWorker);
        progressDialog.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        progressDialog.getDialogPane().setMaxHeight(Double.NEGATIVE_INFINITY);
        // The added Cancel button makes the dialog closable; closing it triggers the close-request
        // handler set below.
        progressDialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        progressDialog.setGraphic(null);
        backupExtractorWorker.setOnSucceeded(event -> {
            extractButton.setDisable(false);
            messagesButton.setDisable(false);
            App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("success").sendAsync();
            // The progress dialog is closed explicitly before the result and post-extraction
            // choices are shown.
            progressDialog.close();
            ExtractionResult extractionResult = backupExtractorWorker.getValue();
            // The unextractable suffix appears only when some items failed. For example, ok=120
            // with ko=3 formats 120 with " (unextractable: 3)", while ko=0 formats 120 with an
            // empty string.
            String str = String.format(getString("extracted.d.items.s"), extractionResult.getOk(), extractionResult.getKo() > 0 ? " (unextractable: " + extractionResult.getKo() + ")" : "");
            notificationInfo(getString("completed.successfully"), str);
            handlePostExtraction(str);
        });
        backupExtractorWorker.setOnFailed(event -> {
            extractButton.setDisable(false);
            messagesButton.setDisable(false);
            Throwable ex = backupExtractorWorker.getException();
            App.LOG.warning(ex.getMessage());
            App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("failure").sendAsync();
            dialogError(ex);
        });
        backupExtractorWorker.setOnCancelled(event -> {
            extractButton.setDisable(false);
            messagesButton.setDisable(false);
        });
        // Any close request, including the Cancel button, cancels the worker, which then leads to
        // the cancelled handler.
        progressDialog.setOnCloseRequest(event -> backupExtractorWorker.cancel());
        new Thread(backupExtractorWorker).start();
        progressDialog.showAndWait();
    }

    /**
     * Zips mediaFolder into targetMediaZip on a background thread. The dialog's close request
     * cancels the worker, failures are shown as errors, and success is reported with the zip's
     * absolute path.
     */
    private void folderCompress(File mediaFolder, File targetMediaZip) {
        App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("mediafolder_compress").sendAsync();
        FolderCompressorWorker folderCompressorWorker = new FolderCompressorWorker(mediaFolder, targetMediaZip);
        ProgressDialog progressDialog = new ProgressDialog(folderCompressorWorker);
        progressDialog.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        progressDialog.getDialogPane().setMaxHeight(Double.NEGATIVE_INFINITY);
        progressDialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        progressDialog.setOnCloseRequest(event -> folderCompressorWorker.cancel());
        progressDialog.setGraphic(null);
        folderCompressorWorker.setOnFailed(event -> dialogError(folderCompressorWorker.getException()));
        folderCompressorWorker.setOnSucceeded(event -> {
            App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("zip_ok").sendAsync();
            notificationInfo(getString("media.folder.compressed"), String.format(getString("media.folder.compressed.in.s"), targetMediaZip.getAbsolutePath()));
        });
        new Thread(folderCompressorWorker).start();
    }

    private void handlePostExtraction(String str) {

        // Queued with runLater so the modal choice opens after the extraction handler has returned
        // and the progress dialog has closed.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(getString("extracted.successfully"));
            alert.setHeaderText(str);
            alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            // The wider minimum is applied everywhere except macOS.
            if (!SystemCommons.isMac()) {
                alert.getDialogPane().setMinWidth(410);
            }

            alert.setContentText(getString("post_extraction_message"));
            ButtonType openGoogleDriveFolderButton = new ButtonType(getString("upload.to.google.drive"), ButtonBar.ButtonData.OK_DONE);
            // This button carries CANCEL_CLOSE, so JavaFX also returns it when the user closes the
            // alert window. Closing therefore behaves like "show extracted files".
            ButtonType buttonTypeCancel = new ButtonType(getString("show.extracted.files"), ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType compressMediaFolder = new ButtonType(getString("compress.media.folder"), ButtonBar.ButtonData.OTHER);

            alert.getButtonTypes().setAll(openGoogleDriveFolderButton, buttonTypeCancel, compressMediaFolder);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == openGoogleDriveFolderButton) {
                onUploadGoogleDrive(null);
            } else if (result.get() == buttonTypeCancel) {
                try {

                    // The help page opens first. The extraction folder opens only if it exists on
                    // disk.
                    openWebpage(Constants.URL_HOW_MOVE_CHATSTORAGE);

                    if (SystemCommons.getExtractionFolder().exists()) {
                        openExplorer(SystemCommons.getExtractionFolder());
                    }
                } catch (IOException e) {
                    App.LOG.severe("Unable to open target folder - " + e.getMessage());
                }
            } else if (result.get() == compressMediaFolder) {
                onFolderCompress(null);
            }
        });
    }

    /**
     * With nothing selected in the combo, the click is ignored without any message.
     */
    public void onBtnExtract(ActionEvent actionEvent) {
        if (comboBackupList.getSelectionModel().getSelectedIndex() == -1) {
            return;
        }
        extractBackup(comboBackupList.getSelectionModel().getSelectedItem());
    }

    public void onActionMenuAbout(ActionEvent actionEvent) {

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        alert.setTitle(getString("about"));
        // The logo is loaded from the classpath root and scaled to 48 by 48 pixels.
        ImageView icon = new ImageView(new Image(getClass().getClassLoader().getResourceAsStream("logo.png")));
        icon.setFitHeight(48);
        icon.setFitWidth(48);
        alert.setGraphic(icon);
        alert.setHeaderText("ChatMover Extractor\n" + String.format(getString("release.s"), App.getRelease()));
        alert.setContentText(getString("app_description"));
        alert.showAndWait();
    }

    /**
     * Firing a close request, instead of exiting directly, lets any close handlers on the window
     * run just as if the user had closed it.
     */
    public void onQuit(ActionEvent actionEvent) {
        Window window = menuBar.getScene().getWindow();
        window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    public void onUploadGoogleDrive(ActionEvent actionEvent) {
        // Both the extracted media folder and the extracted chat storage must exist; otherwise the
        // user is asked to extract first.
        if (!SystemCommons.getExtractionMediaFolder().exists() || !SystemCommons.getExtractionChatStorage().exists()) {
            dialogError(getString("kindly.extract.before"));
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getClassLoader().getResource("postextraction.fxml"));

            AnchorPane page = loader.load();

            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.WINDOW_MODAL);
            // The window is modal to primaryStage, so the main window is blocked until the upload
            // dialog closes. Load failures are only logged.
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            dialogStage.showAndWait();

        } catch (Exception ex) {
            App.LOG.severe("Unable to load dialog " + ex.getMessage());
        }


    }

    public void onFolderCompress(ActionEvent actionEvent) {

        File mediaFolder = SystemCommons.getExtractionMediaFolder();
        // The zip is a sibling of the media folder with ".zip" appended; for example, /out/Media
        // becomes /out/Media.zip.
        File targetMediaZip = new File(SystemCommons.getExtractionMediaFolder().getAbsolutePath() + ".zip");

        if (mediaFolder.exists()) {
            folderCompress(mediaFolder, targetMediaZip);
            // we open the containing folder
            try {
                // This runs right after the compression thread starts, without waiting for it to
                // finish, and a failure to open the folder is ignored.
                openExplorer(SystemCommons.getExtractionFolder());
            } catch (IOException ex) {
            }
        } else {
            dialogError(String.format(getString("no.media.folder.at.s"), mediaFolder.getAbsolutePath()));
        }
    }

    public void onUploadManifest(ActionEvent actionEvent) {

        // A backup must be selected before anything else happens, including the confirmation.
        if (comboBackupList.getSelectionModel().getSelectedIndex() == -1) {
            dialogError(getString("kindly.select.an.itunes.backup.before"));
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(getString("confirmation"));
        alert.setHeaderText(getString("manifest.db.upload"));
        alert.setContentText(getString("manifest.upload.explanation"));

        Optional<ButtonType> result = alert.showAndWait();
        // Only the OK button continues to the upload window.
        if (result.get() != ButtonType.OK) {
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getClassLoader().getResource("manifestupload.fxml"));

            AnchorPane page = loader.load();

            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            dialogStage.showAndWait();

        } catch (Exception ex) {
            App.LOG.severe("Unable to load dialog " + ex.getMessage());
        }

    }

    /**
     * Lets the user pick the folder that extractions go to and stores its absolute path under
     * PREFS_EXTRACTION_FOLDER. Cancelling the chooser changes nothing.
     */
    public void onChooseExtractionFolder(ActionEvent actionEvent) {
        try {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select extraction folder");
            directoryChooser.setInitialDirectory(SystemCommons.getDownloadFolder());
            File file = directoryChooser.showDialog(App.getPrimaryStage());
            if (file == null) {
                return;
            }
            // A folder that is missing or not writable is rejected through the catch block below,
            // so nothing is saved.
            if (!file.exists() || !file.canWrite()) {
                throw new Exception("Unable to write to " + file.getAbsolutePath());
            }
            App.LOG.info("Backup will be extracted to " + file.getAbsolutePath());
            App.savePreference(Constants.PREFS_EXTRACTION_FOLDER, file.getAbsolutePath());
            dialogInfo("Backup will be extracted to " + file.getAbsolutePath());
        } catch (Exception ex) {
            dialogError(ex);
        }
    }

    public void onShowItunesBackupFolder(ActionEvent actionEvent) {

        if (comboBackupList.getSelectionModel().getSelectedIndex() == -1) {
            dialogError(getString("kindly.select.an.itunes.backup.before"));
            return;
        }

        try {
            // Opens the backup's own directory, which is the folder that contains its manifest.
            openExplorer(comboBackupList.getSelectionModel().getSelectedItem().getManifest().getParentFile());
        } catch (IOException ex) {
            dialogError(ex);
        }
    }

    /**
     * Opens the diagnostic log file in the system file browser. A missing file is turned into an
     * error dialog.
     */
    public void onShowLogs(ActionEvent actionEvent) {
        try {
            File logFile = SystemCommons.getLogFile();
            if (logFile == null || !logFile.exists()) {
                throw new Exception("Diagnostic log file not available at " + logFile.getAbsolutePath());
            }
            openExplorer(logFile);
        } catch (Exception ex) {
            dialogError(ex);
        }
    }

    public void onShowExtractionFolder(ActionEvent actionEvent) {
        try {
            // Same pattern as onShowLogs: check that the folder exists, open it, and report any
            // problem as an error dialog.
            File extractionFolder = SystemCommons.getExtractionFolder();
            if (extractionFolder == null || !extractionFolder.exists()) {
                throw new Exception("Extraction folder not available at " + extractionFolder.getAbsolutePath());
            }
            openExplorer(extractionFolder);
        } catch (Exception ex) {
            dialogError(ex);
        }
    }

    /**
     * Offers the available locales and saves the chosen language; the application then quits so it
     * can start again in that language.
     */
    public void onActionChangeLanguage(ActionEvent actionEvent) {

        Alert dialog = new Alert(Alert.AlertType.CONFIRMATION);
        dialog.setTitle(getString("choose.a.language"));
        dialog.setHeaderText(getString("language"));

        ComboBox<Locale> comboBox = new ComboBox<>();
        comboBox.getItems().addAll(Constants.availableLocales);
        comboBox.setValue(Localization.getLocale());
        // Each locale is shown in its own language; for example, French appears as "français".
        comboBox.setConverter(new StringConverter<Locale>() {
            @Override
            public String toString(Locale object) {
                if (object == null) {
                    return "";
                }
                return object.getDisplayLanguage(object);
            }

            @Override
            public Locale fromString(String string) {
                // The combo is not editable, so text is never converted back into a locale.
                return null;
            }

        });
        dialog.getDialogPane().setContent(comboBox);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.OK)) {
            Locale selectedLocale = comboBox.getValue();
            if (selectedLocale != null) {
                // Only the language code is stored, so a locale such as fr_CA is saved as "fr".
                App.savePreference(Constants.PREFS_LANGUAGE, selectedLocale.getLanguage());

                Alert infoDialog = new Alert(Alert.AlertType.INFORMATION);
                infoDialog.setTitle(getString("info"));
                infoDialog.setHeaderText(getString("language"));
                infoDialog.setContentText(String.format(getString("language.applied.will.quit"), "ChatMover Extractor"));
                infoDialog.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                infoDialog.showAndWait();
                // Quitting goes through the same close request as the Quit menu item.
                onQuit(null);
            }
        }

    }

    /**
     * Replaces the selected backup's manifest with a file the user picks, then parses the backup
     * again.
     */
    public void onReplaceManifest(ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(getString("confirmation"));
        alert.setHeaderText("Replacing corrupted Manifest.db");
        alert.setContentText("Did you get a fixed Manifest.db back from ChatMover support?");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() != ButtonType.OK) {
            return;
        }

        // The confirmation comes before this selection check, so the user confirms first and only
        // then learns that no backup is selected.
        if (comboBackupList.getSelectionModel().getSelectedIndex() == -1) {
            dialogError(getString("kindly.select.an.itunes.backup.before"));
            return;
        }

        try {

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select Manifest.db you got back from ChatMover support");
            fileChooser.setInitialDirectory(SystemCommons.getDownloadFolder());
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Manifest.db", "*.db"));
            File file = fileChooser.showOpenDialog(App.getPrimaryStage());
            if (file == null) {
                return;
            }
            // A missing or unreadable file is rejected before any existing manifest file is
            // touched.
            if (!file.exists() || !file.canRead()) {
                throw new Exception("Unable to read to " + file.getAbsolutePath());
            }

            // The manifest and every file whose name starts with its name (its -wal, -shm and
            // -journal files) are deleted before the copy, so none of them can be mixed with the new
            // database; Manifest.plist stays. A failed delete is only logged and the copy still
            // runs over the manifest path.
            File[] manifestfiles = selectedItunesBackupInfo.getManifest().getParentFile()
                    .listFiles((dir, name) -> name.startsWith(selectedItunesBackupInfo.getManifest().getName()));
            if (manifestfiles != null) {
                for (File manifestfile : manifestfiles) {
                    try {
                        FileUtils.forceDelete(manifestfile);
                    } catch (Exception e) {
                        App.LOG.warning("Unable to delete " + manifestfile.getAbsolutePath());
                    }
                }
            }

            // The chosen file is copied over the manifest path of selectedItunesBackupInfo, not of
            // the combo's current item; the two differ only if the combo changed without the
            // listener updating the field.
            FileUtils.copyFile(file, selectedItunesBackupInfo.getManifest());
            dialogInfo("Replaced correctly", "Manifest.db replaced at " + selectedItunesBackupInfo.getManifest().getAbsolutePath() + ", kindly restart ChatMover Extractor");
            // Parsing again rebuilds the tree from the new manifest through the same progress
            // dialog as a normal selection.
            parseItunesBackup(selectedItunesBackupInfo);

        } catch (Exception ex) {
            dialogError(ex);
        }

    }

    /**
     * Opens the macOS security pane at its full disk access anchor by running an AppleScript
     * through osascript.
     */
    private void showOsxAccessibilityPane() {
        final String appleScriptCommand =
                "tell application \"System Preferences\" \n"
                        + " reveal anchor \"Privacy_AllFiles\" of pane id \"com.apple.preference.security\" \n"
                        + " activate \n"
                        + " end tell";
        Runtime runtime = Runtime.getRuntime();
        String[] args = { "osascript", "-e", appleScriptCommand };
        try {
            // The process is started but not waited on; only a failure to start it is logged.
            runtime.exec(args);
        } catch (IOException e) {
            App.LOG.warning("Unable to show full disk access preference");
            e.printStackTrace();
        }
    }


    public void onSelectItunesBackupFolder(ActionEvent actionEvent) {
        try {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select iTunes backup folder");
            directoryChooser.setInitialDirectory(SystemCommons.getDownloadFolder());
            File file = directoryChooser.showDialog(App.getPrimaryStage());
            if (file == null) {
                return;
            }
            // The folder is only searched, so reading it is enough.
            if (!file.exists() || !file.canRead()) {
                throw new Exception("Unable to read " + file.getAbsolutePath());
            }
            App.LOG.info("iTunes backups will be searched from " + file.getAbsolutePath());
            // The chosen folder becomes the search root, and any results are appended to the
            // existing combo list.
            startSearchForBackups(file);
        } catch (Exception ex) {
            dialogError(ex);
        }
    }

    /**
     * Opens the conversation viewer on the selected backup's chat storage file.
     */
    public void onActionShowChat(ActionEvent actionEvent) throws IOException {
        // we look for the ChatStorage.sqlite record if any
        if (selectedItunesBackupInfo != null) {
            // The first record whose relative path ends with the chat storage name is used; any
            // later matches are ignored.
            Optional<BackupRecord> record = selectedItunesBackupInfo.getBackupRecords().stream()
                    .filter(backupRecord -> backupRecord.getRelativePath().endsWith(Constants.CHATSTORAGE))
                    .findFirst();
            if (record.isPresent()) {
                // The record is resolved to its real file inside the backup, the same way
                // showTreeItem resolves records.
                File file = record.get().getDereferencedFile(selectedItunesBackupInfo.getManifest().getParentFile(), selectedItunesBackupInfo.getBackupType());
                App.LOG.info("Using " + file.getAbsolutePath() + " (" + record.get().getRelativePath() + ")");
                showConversationsWindows(file);
            } else {
                dialogError("No ChatStorage.sqlite found");
            }
        } else {
            dialogError("No backup selected");
        }
    }

    /**
     * Loads the chat window and opens it modal to primaryStage. It blocks until the window closes,
     * and load errors propagate to the caller.
     */
    private void showConversationsWindows(File file) throws IOException {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getClassLoader().getResource("chatwindow.fxml"));
        Pane page = loader.load();
        ChatController chatController = loader.getController();
        // The controller receives the database file before the window is shown.
        chatController.setChatstorage(file);
        Stage dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(primaryStage);
        Scene scene = new Scene(page);
        dialogStage.setScene(scene);
        dialogStage.showAndWait();
    }

    public void onChooseChatstorage(ActionEvent actionEvent) {
        File file;
        try {
            // A chat storage file already in the download folder is used directly; only when it is
            // absent does the user get a file chooser.
            file = new File(SystemCommons.getDownloadFolder(), Constants.CHATSTORAGE);
            if (!file.exists()) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Select ChatStorage.sqlite you want to view");
                fileChooser.setInitialDirectory(SystemCommons.getDownloadFolder());
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ChatStorage.sqlite", "*.sqlite"));
                file = fileChooser.showOpenDialog(App.getPrimaryStage());
            }
            // The chooser returns null when it is cancelled, and in that case nothing opens.
            if (file == null) {
                return;
            }
            if (!file.exists() || !file.canRead()) {
                throw new Exception("Unable to read to " + file.getAbsolutePath());
            }
            showConversationsWindows(file);
        } catch (Exception ex) {
            dialogError(ex);
        }
    }
}
